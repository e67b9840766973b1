/*
 * Checks the launch path and the main screen. SplashActivity opens the activity named in an
 * optional "Destination" extra, and falls back to PurchaseActivity on a plain launch, an unknown
 * class or an activity that is not exported. The second test reads the premium status text before
 * and after the purchase button is tapped.
 */
package com.nornevan.androidclockwidgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.nornevan.androidclockwidgets.Util.ColorPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private String opened(Intent start) {
        // setup runs create, start and resume, so the splash has already started its next
        // activity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, start).setup().get();
        // If the splash started nothing, getNextStartedActivity returns null and this line throws.
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashOpensTheMainScreenOrAnExportedDestination() {
        assertEquals(PurchaseActivity.class.getName(), opened(new Intent(Intent.ACTION_MAIN)));
        assertEquals(CenterTextWidgetConfigureActivity.class.getName(),
                opened(new Intent().putExtra("Destination", CenterTextWidgetConfigureActivity.class.getName())));
        // An unknown name and an activity that is not exported fall back to the main screen.
        assertEquals(PurchaseActivity.class.getName(), opened(new Intent().putExtra("Destination", "com.nornevan.Nothing")));
        assertEquals(PurchaseActivity.class.getName(),
                opened(new Intent().putExtra("Destination", ColorPickerActivity.class.getName())));
    }

    @Test
    public void mainScreenShowsPremiumInactiveAndThePurchaseAnswersUnpaid() {
        PurchaseActivity main = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        TextView status = main.findViewById(R.id.premiumStatus);
        assertEquals(main.getString(R.string.premium_inactive), status.getText().toString());
        // With no purchase made in the test, the tap turns the status to the unpaid message.
        main.findViewById(R.id.btPurchase).performClick();
        assertEquals(main.getString(R.string.purchase_unpaid), status.getText().toString());
    }
}
