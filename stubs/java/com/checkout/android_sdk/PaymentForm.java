/*
 * Stand-in for the Checkout.com Frames SDK's card form (billing service, not served): a pay and a
 * back button. No card service is reachable from it: every submitted card fails to tokenise, unpaid.
 */
package com.checkout.android_sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.checkout.android_sdk.Response.CardTokenisationFail;
import com.checkout.android_sdk.Response.CardTokenisationResponse;
import com.checkout.android_sdk.Utils.Environment;

public class PaymentForm extends LinearLayout {
    public interface PaymentFormCallback {
        void onFormSubmit();

        void onTokenGenerated(CardTokenisationResponse response);

        void onError(CardTokenisationFail error);

        void onNetworkError(VolleyError error);

        void onBackPressed();
    }

    private PaymentFormCallback mListener;
    private Environment mEnvironment = Environment.SANDBOX;
    private String mKey;

    public PaymentForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        Button pay = new Button(context);
        pay.setText("Pay");
        // No card fields or request here: each Pay press gives onError, where the SDK tokenises
        // the card and can call onTokenGenerated.
        pay.setOnClickListener(v -> {
            mListener.onFormSubmit();
            mListener.onError(new CardTokenisationFail("No card service for " + mEnvironment + " key " + mKey));
        });
        Button back = new Button(context);
        back.setText("Back");
        back.setOnClickListener(v -> mListener.onBackPressed());
        addView(pay);
        addView(back);
    }

    public PaymentForm setFormListener(PaymentFormCallback listener) {
        mListener = listener;
        return this;
    }

    public PaymentForm setEnvironment(Environment environment) {
        mEnvironment = environment;
        return this;
    }

    public PaymentForm setKey(String key) {
        mKey = key;
        return this;
    }

    /**
     * Does nothing here; the SDK's clearForm empties the card fields.
     */
    public void clearForm() {
    }
}
