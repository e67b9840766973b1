package util;

import androidx.fragment.app.FragmentManager;

import com.zipoapps.premiumhelper.PremiumHelper;

import dialogs.ConfirmDialog;

public class DialogHelper {

    /** The premium check: true once the premium purchase is active. */
    public static boolean isPurchased() {
        return PremiumHelper.hasActivePurchase();
    }

    /** Shows the confirm dialog; the listener runs when the user confirms. */
    public static void showConfirmDialog(FragmentManager fragmentManager, ConfirmDialog.ConfirmListener listener) {
        new ConfirmDialog(listener).show(fragmentManager, "confirm");
    }
}
