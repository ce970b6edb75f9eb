/* Stand-in for a piece of the Amazon Pay (PWAIN) SDK (billing service, not served): form and query encoding, and reading an answer. */
package com.amazon.payments.hosted.mobile;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class n_2 {
    private n_2() {}

    public static String a(Map<?, ?> parameters) throws UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<?, ?> entry : parameters.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return form.toString();
    }

    public static Uri a(Uri uri, Map<?, ?> parameters) {
        Uri.Builder builder = uri.buildUpon();
        for (Map.Entry<?, ?> entry : parameters.entrySet()) {
            builder.appendQueryParameter(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        return builder.build();
    }

    public static String a(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
