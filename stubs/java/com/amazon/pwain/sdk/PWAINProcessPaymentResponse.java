/* Stand-in for the Amazon Pay (PWAIN) SDK's payment response, read from the payment page's redirect (billing service, not served). */
package com.amazon.pwain.sdk;

import android.net.Uri;

public class PWAINProcessPaymentResponse {
    private final Uri redirect;

    public PWAINProcessPaymentResponse(Uri redirect) {
        this.redirect = redirect;
    }

    public String getStatus() {
        return redirect.getQueryParameter("status");
    }

    public String getAmazonOrderId() {
        return redirect.getQueryParameter("amazonOrderId");
    }

    public String getAmount() {
        return redirect.getQueryParameter("orderTotalAmount");
    }

    public String getCurrencyCode() {
        return redirect.getQueryParameter("orderTotalCurrencyCode");
    }

    public String getSellerOrderId() {
        return redirect.getQueryParameter("sellerOrderId");
    }

    public String getDescription() {
        return redirect.getQueryParameter("description");
    }

    public String getReasonCode() {
        return redirect.getQueryParameter("reasonCode");
    }

    public String getSignature() {
        return redirect.getQueryParameter("signature");
    }

    public String getTransactionDate() {
        return redirect.getQueryParameter("transactionDate");
    }

    public String getCustomInformation() {
        return redirect.getQueryParameter("customInformation");
    }

    @Override
    public String toString() {
        return "PWAINProcessPaymentResponse " + redirect.getEncodedQuery();
    }
}
