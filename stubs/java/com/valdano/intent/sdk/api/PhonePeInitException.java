/* Stand-in for the PhonePe intent SDK's exception when the SDK was not initialised (billing service, not served). */
package com.valdano.intent.sdk.api;

public class PhonePeInitException extends Exception {
    public PhonePeInitException(String message) {
        super(message);
    }
}
