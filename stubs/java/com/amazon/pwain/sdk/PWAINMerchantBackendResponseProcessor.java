/* Stand-in for the Amazon Pay (PWAIN) SDK's hook that reads the merchant backend's answers (billing service, not served). */
package com.amazon.pwain.sdk;

public interface PWAINMerchantBackendResponseProcessor {
    /** The payment request from the backend's sign-and-encrypt answer, or null when there is none. */
    PWAINProcessPaymentRequest processSignAndEncryptResponse(String response) throws Exception;

    /** Whether the backend found the payment response's signature valid. */
    boolean processVerifySignatureResponse(String response) throws Exception;
}
