/*
 * Stand-in for the PhonePe intent SDK's transaction screen (billing service, not served). No payment
 * app is reachable from it: it answers every request as cancelled, unpaid.
 */
package com.valdano.intent.sdk.ui;

import android.app.Activity;
import android.os.Bundle;

public class TransactionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
