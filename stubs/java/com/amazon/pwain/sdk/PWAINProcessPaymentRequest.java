/* Stand-in for the Amazon Pay (PWAIN) SDK's payment request: the merchant backend's signed, encrypted order (billing service, not served). */
package com.amazon.pwain.sdk;

import java.util.UUID;

public class PWAINProcessPaymentRequest {
    private final String payload;
    private final String key;
    private final String iv;
    private final String requestId = UUID.randomUUID().toString();

    public PWAINProcessPaymentRequest(String payload, String key, String iv) {
        this.payload = payload;
        this.key = key;
        this.iv = iv;
    }

    public String getPayload() {
        return payload;
    }

    public String getKey() {
        return key;
    }

    public String getIv() {
        return iv;
    }

    public String getRequestId() {
        return requestId;
    }
}
