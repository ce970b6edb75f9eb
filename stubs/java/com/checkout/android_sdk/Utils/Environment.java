/* Stand-in for the Checkout.com Frames SDK's environments (billing service, not served). */
package com.checkout.android_sdk.Utils;

public enum Environment { SANDBOX, LIVE }
