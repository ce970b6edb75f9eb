/* Stand-in for a piece of the Amazon Pay (PWAIN) SDK (billing service, not served): its network check. */
package com.amazon.payments.hosted.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class e_2 {
    private e_2() {}

    public static boolean a(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
