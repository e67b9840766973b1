/*
 * Walks PermissionsActivity through its three rows in a fixed order, with all three missing at the
 * start: location, exact alarms and battery optimisation. Each tap on the status card asks for the
 * first missing permission. The test grants it through Robolectric's shadows and reports back as
 * the system would: onRequestPermissionsResult for location, an activity result for the two
 * settings screens. It then checks that the list and the card move on to the next row. Once all
 * three are granted the card takes the granted colour, and a further tap opens PurchaseActivity.
 */
package com.nornevan.androidclockwidgets.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nornevan.androidclockwidgets.PurchaseActivity;
import com.nornevan.androidclockwidgets.R;
import com.nornevan.androidclockwidgets.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import util.IntentHelper;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    /**
     * Set in the test before any helper reads it.
     */
    private PermissionsActivity screen;

    @Test
    public void cardLeadsThroughEachMissingPermissionThenToTheMainScreen() {
        // Makes exact alarms start missing.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // Reached as the user reaches it: the splash with "Destination" naming it.
        Intent start = new Intent();
        // The splash reads this target and must start PermissionsActivity with it.
        IntentHelper.putTargetActivity(start, PermissionsActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, start).setup().get();
        Intent opened = shadowOf(splash).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), opened.getComponent().getClassName());
        // Built from the intent the splash actually started, so whatever extras it passed arrive
        // too.
        screen = Robolectric.buildActivity(PermissionsActivity.class, opened).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        String location = screen.getString(R.string.permission_location);

        // With none granted, the card names the first missing row, location.
        assertList(false, false, false);
        assertCard(R.color.statusMissing, screen.getString(R.string.permissionMissing, location));

        // Location: the runtime permission request; granted, the list and card move on.
        tapCard();
        // The card asks for fine and coarse location in one request.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                request.requestedPermissions);
        // Granted at the application level before the callback, so a fresh permission check agrees
        // with the grant results passed in.
        shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Lets the screen's posted updates to the list and card run.
        idle();
        assertList(true, false, false);
        assertCard(R.color.statusMissing,
                screen.getString(R.string.permissionMissing, screen.getString(R.string.permission_exact_alarm)));

        // Exact alarms: their settings screen; back from it the state is read again.
        tapCard();
        Intent alarms = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, alarms.getAction());
        // The settings screen is opened for this package only.
        assertEquals("package:" + screen.getPackageName(), alarms.getDataString());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The result code is CANCELED, yet the row turns granted. The screen reads the alarm state
        // again and ignores the code.
        shadow.receiveResult(alarms, Activity.RESULT_CANCELED, null);
        idle();
        assertList(true, true, false);
        // Battery optimisation shows its bare name.
        assertCard(R.color.statusMissing, screen.getString(R.string.permission_battery));

        // Battery optimisation: the exemption dialog.
        tapCard();
        Intent battery = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + screen.getPackageName(), battery.getDataString());
        // The exemption is recorded for this package before the result returns.
        shadowOf(screen.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(screen.getPackageName(), true);
        shadow.receiveResult(battery, Activity.RESULT_OK, null);
        idle();
        assertList(true, true, true);
        assertCard(R.color.statusGranted, screen.getString(R.string.allPermissionsGranted));

        tapCard();
        // With nothing missing, the card leads on to PurchaseActivity.
        assertEquals(PurchaseActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    private void tapCard() {
        // performClick returns true only when a click listener is attached, so a card without one
        // fails here.
        assertTrue(screen.findViewById(R.id.statusCard).performClick());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertCard(int color, String text) {
        CardView card = screen.findViewById(R.id.statusCard);
        // Compares the default colour of the card's background ColorStateList with the resolved
        // colour resource.
        assertEquals(ContextCompat.getColor(screen, color), card.getCardBackgroundColor().getDefaultColor());
        assertEquals(text, ((TextView) screen.findViewById(R.id.statusText)).getText().toString());
    }

    /** The rows as shown: location, exact alarms, battery, each with its state. */
    private void assertList(boolean... granted) {
        RecyclerView list = screen.findViewById(R.id.permissionList);
        int[] names = {R.string.permission_location, R.string.permission_exact_alarm, R.string.permission_battery};
        // All three rows must be laid out as children of the list.
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.permissionName);
            TextView state = list.getChildAt(i).findViewById(R.id.permissionState);
            assertEquals(screen.getString(names[i]), name.getText().toString());
            // Row i must show the name at names[i] and its granted or missing state.
            assertEquals(screen.getString(granted[i] ? R.string.permission_state_granted : R.string.permission_state_missing),
                    state.getText().toString());
        }
    }
}
