/* Stand-in for the Amazon Pay (PWAIN) SDK's payment failure (billing service, not served). */
package com.amazon.pwain.sdk;

public class PWAINException extends Exception {
    public PWAINException(String message) {
        super(message);
    }
}
