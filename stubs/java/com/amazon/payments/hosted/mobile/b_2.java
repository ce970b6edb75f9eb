/* Stand-in for a piece of the Amazon Pay (PWAIN) SDK (billing service, not served): the payment page's address for a request. */
package com.amazon.payments.hosted.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.amazon.pwain.sdk.PWAINProcessPaymentRequest;

public final class b_2 {
    private static final String PAYMENT_PAGE = "https://payments.amazon.invalid/initiatePayment";

    private b_2() {}

    public static b_2 a(Context context) {
        return new b_2();
    }

    public String a(PWAINProcessPaymentRequest request, Context context, c_2.a_2 channel) {
        return Uri.parse(PAYMENT_PAGE).buildUpon()
                .appendQueryParameter("payload", request.getPayload())
                .appendQueryParameter("key", request.getKey())
                .appendQueryParameter("iv", request.getIv())
                .appendQueryParameter("requestId", request.getRequestId())
                .appendQueryParameter("channel", channel.name())
                .appendQueryParameter("redirectUrl", "amzn." + context.getPackageName() + "://pwain")
                .build().toString();
    }

    /** Whether a browser offering custom tabs is installed. */
    public boolean b(Context context) {
        return !context.getPackageManager().queryIntentServices(
                new Intent("android.support.customtabs.action.CustomTabsService"), 0).isEmpty();
    }
}
