/*
 * Stand-in for the PhonePe intent SDK's entry point (a billing service, not served by any registry).
 * It holds the context the app initialises it with and hands out the SDK's settings; its
 * transaction intent opens the stand-in transaction screen, which no payment app answers (unpaid).
 */
package com.valdano.intent.sdk.api;

import android.content.Context;
import android.content.Intent;

import com.valdano.intent.sdk.config.SdkSettings;
import com.valdano.intent.sdk.logging.SdkLogger;
import com.valdano.intent.sdk.ui.TransactionActivity;

import java.util.HashMap;

public final class PhonePe {
    private static Context sContext;
    private static ObjectFactory sObjectFactory;

    private PhonePe() {}

    public static void init(Context context) {
        sContext = context.getApplicationContext();
        sObjectFactory = new ObjectFactory(sContext);
        SdkLogger.init(sContext);
    }

    public static ObjectFactory getObjectFactory() {
        return sObjectFactory;
    }

    public static Intent getTransactionIntent(TransactionRequest request) throws PhonePeInitException {
        if (sContext == null) {
            throw new PhonePeInitException("PhonePe.init was not called");
        }
        SdkLogger.debug("PhonePe", "transaction request to " + request.getUrl());
        Intent intent = new Intent(sContext, TransactionActivity.class)
                .putExtra("data", request.getData())
                .putExtra("checksum", request.getChecksum())
                .putExtra("url", request.getUrl());
        if (request.getHeaders() != null) {
            intent.putExtra("headers", new HashMap<>(request.getHeaders()));
        }
        return intent;
    }

    /** Hands out the SDK's shared objects by type. */
    public static final class ObjectFactory {
        private final SdkSettings settings;

        ObjectFactory(Context context) {
            settings = new SdkSettings(context);
        }

        public Object get(Class<?> type) {
            return type == SdkSettings.class ? settings : null;
        }
    }
}
