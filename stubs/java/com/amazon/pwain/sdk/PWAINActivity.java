/*
 * Stand-in for the Amazon Pay (PWAIN) SDK's payment screen (billing service, not served). No payment
 * page is reachable from it: started without the page's redirect it answers cancelled, unpaid. A
 * redirect in its intent data is read as the payment page's answer: a successful payment has its
 * signature checked with the merchant backend before it is reported.
 */
package com.amazon.pwain.sdk;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

public class PWAINActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PWAINCallback callback = PayWithAmazon.callback;
        Uri redirect = getIntent().getData();
        if (redirect == null) {
            callback.onCancel();
        } else {
            PWAINProcessPaymentResponse response = new PWAINProcessPaymentResponse(redirect);
            if (!"SUCCESS".equalsIgnoreCase(response.getStatus())) {
                callback.onPaymentFailure(response, new PWAINException(response.getReasonCode()));
            } else {
                Boolean valid = PayWithAmazon.validateSignature(response);
                if (Boolean.TRUE.equals(valid)) {
                    callback.onPaymentSuccess(response);
                } else if (valid != null) {
                    callback.onPaymentValidationFailure(response);
                }
            }
        }
        finish();
    }
}
