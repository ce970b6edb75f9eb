/* Stand-in for a piece of the Amazon Pay (PWAIN) SDK (billing service, not served): the payment operations. */
package com.amazon.payments.hosted.mobile;

public enum f_2 { SIGN_AND_PROCESS_PAYMENT, PROCESS_PAYMENT }
