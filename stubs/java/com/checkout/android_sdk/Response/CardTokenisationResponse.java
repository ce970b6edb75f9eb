/* Stand-in for the Checkout.com Frames SDK's card token (billing service, not served). */
package com.checkout.android_sdk.Response;

public class CardTokenisationResponse {
    private final String id;

    public CardTokenisationResponse(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
