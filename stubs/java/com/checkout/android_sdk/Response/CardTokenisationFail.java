/* Stand-in for the Checkout.com Frames SDK's tokenisation failure (billing service, not served). */
package com.checkout.android_sdk.Response;

public class CardTokenisationFail {
    private final String message;

    public CardTokenisationFail(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
