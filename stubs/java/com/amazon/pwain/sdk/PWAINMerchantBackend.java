/* Stand-in for the Amazon Pay (PWAIN) SDK's merchant backend description (billing service, not served). */
package com.amazon.pwain.sdk;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class PWAINMerchantBackend {
    public enum RequestMethod { POST, GET }

    /** The two calls made to the merchant backend. */
    enum a_2 { SIGN, VALIDATE }

    private final Uri signatureUri;
    private final Map parameters;
    private final Uri validationUri;
    private final RequestMethod requestMethod;

    public PWAINMerchantBackend(Uri signatureUri, Map parameters, Uri validationUri, RequestMethod requestMethod) {
        this.signatureUri = signatureUri;
        this.parameters = parameters;
        this.validationUri = validationUri;
        this.requestMethod = requestMethod;
    }

    public URL getSignatureUrl() throws MalformedURLException {
        return new URL(signatureUri.toString());
    }

    public Uri getValidationUri() {
        return validationUri;
    }

    public URL getValidationUrl() throws MalformedURLException {
        return new URL(validationUri.toString());
    }

    public Map getParameters() {
        return parameters;
    }

    public RequestMethod getRequestMethod() {
        return requestMethod;
    }
}
