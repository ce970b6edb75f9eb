/* Stand-in for a piece of the Amazon Pay (PWAIN) SDK (billing service, not served): its error metrics, counted in its preferences. */
package com.amazon.payments.hosted.mobile;

public final class g_2 {
    public enum a_2 {
        PWAIN_PAYMENT_REQUEST_INITIALIZATION_ERROR, PWAIN_SIGNATURE_VALIDATION_ERROR,
        MERCHANT_BACKEND_UNREACHABLE, PWAIN_MERCHANT_BACKEND_TASK_ERROR
    }

    private final m store;
    private final String packageName;

    public g_2(m store, String packageName) {
        this.store = store;
        this.packageName = packageName;
    }

    public void a(a_2 event, f_2 operation) {
        store.a(packageName + "/" + operation + "/" + event);
    }
}
