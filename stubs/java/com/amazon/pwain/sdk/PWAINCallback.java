/* Stand-in for the Amazon Pay (PWAIN) SDK's result callback (billing service, not served). */
package com.amazon.pwain.sdk;

public interface PWAINCallback {
    void onPaymentSuccess(PWAINProcessPaymentResponse response);

    void onPaymentFailure(PWAINProcessPaymentResponse response, PWAINException exc);

    void onPaymentValidationFailure(PWAINProcessPaymentResponse response);

    void onMerchantBackendError(String errorCode);

    void onMobileSDKError(String errorCode);

    void onNetworkUnavailable();

    void onCancel();
}
