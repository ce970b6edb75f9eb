/* Stand-in for a piece of the Amazon Pay (PWAIN) SDK (billing service, not served): its argument check. */
package com.amazon.payments.hosted.mobile;

public final class a_2 {
    private a_2() {}

    public static void a(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }
}
