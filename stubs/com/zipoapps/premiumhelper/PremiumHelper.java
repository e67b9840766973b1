/*
 * Stand-in for the billing side of the ad and billing SDK, which can't be had here. No purchase
 * goes through: premium is not active unless a test's own call sets it.
 */
package com.zipoapps.premiumhelper;

public class PremiumHelper {

    private static boolean purchased = false;

    public static boolean hasActivePurchase() {
        return purchased;
    }

    /** Starts a purchase; the stand-in answers unpaid. */
    public static boolean purchase() {
        return purchased;
    }

    /** For tests only. */
    public static void setPurchasedForTest(boolean value) {
        purchased = value;
    }
}
