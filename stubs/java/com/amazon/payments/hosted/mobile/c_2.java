/* Stand-in for a piece of the Amazon Pay (PWAIN) SDK (billing service, not served): where the payment page is shown. */
package com.amazon.payments.hosted.mobile;

public final class c_2 {
    private c_2() {}

    public enum a_2 { CUSTOM_TAB, BROWSER }
}
