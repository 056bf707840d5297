// Stand-in for the Play Store's billing service, written for this app: it answers unpaid.
// Nothing in the program sets purchased; only test code may change it, by reflection.
package com.android.vending.billing;

import android.content.Context;

public class PlayStoreBilling {
    private static boolean purchased = false;

    private PlayStoreBilling() {
    }

    public static boolean isPurchased(Context context, String sku) {
        return purchased;
    }
}
