/* Stand-in for the PhonePe intent SDK's transaction request builder (billing service, not served). */
package com.valdano.intent.sdk.api;

import java.util.Map;

public final class TransactionRequestBuilder {
    private String data;
    private String checksum;
    private String url;
    private Map<String, String> headers;

    public TransactionRequestBuilder setData(String data) {
        this.data = data;
        return this;
    }

    public TransactionRequestBuilder setChecksum(String checksum) {
        this.checksum = checksum;
        return this;
    }

    public TransactionRequestBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public TransactionRequestBuilder setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    /** A request needs its body, checksum and API end point. */
    public TransactionRequest build() {
        if (data == null || checksum == null || url == null) {
            throw new IllegalStateException("data, checksum and url are required");
        }
        return new TransactionRequest(data, checksum, url, headers);
    }
}
