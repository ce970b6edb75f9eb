/*
 * Runs AmazonPayCheckout's startPayment against a local HttpServer that plays the merchant
 * backend, with AmazonPayEnvironment's static base URLs pointed at it. Its signrequest path
 * records the signing form and answers a payload, key and iv; every other path records the
 * verification form and answers the verification flag. pay() then opens the PWAINActivity the
 * module starts, with or without a redirect URI, and the mocked Promise is checked for the resolve
 * or reject the module makes.
 */
package fit.cure.android.amazonpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.amazon.pwain.sdk.PWAINActivity;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.sun.net.httpserver.HttpServer;

import fit.cure.android.MainActivity;
import fit.cure.android.host.ReactHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The merchant backend (the app's server) is stood in for by a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AmazonPaySceneTest {
    private HttpServer backend;
    /**
     * Form fields of the sign requests; each request's fields are merged in with putAll.
     */
    private final Map<String, String> signed = new HashMap<>();
    private final Map<String, String> verified = new HashMap<>();
    /**
     * Pasted as is into the verification JSON, so it must stay a JSON literal such as true or
     * false.
     */
    private String verification = "true";
    private Activity activity;
    private AmazonPayScene module;
    /**
     * A Mockito mock, so tests verify which of resolve or reject the module called and with what
     * arguments.
     */
    private final Promise promise = mock(Promise.class);

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URLs.
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/payment/amazonpay/", exchange -> {
            Map<String, String> form = new HashMap<>();
            // The request body is form-encoded, so prefixing a question mark lets Uri parse it as
            // a query string and decode the fields.
            Uri query = Uri.parse("?" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            for (String name : query.getQueryParameterNames()) {
                form.put(name, query.getQueryParameter(name));
            }
            boolean sign = exchange.getRequestURI().getPath().endsWith("/signrequest");
            (sign ? signed : verified).putAll(form);
            // The payload echoes sellerOrderId; order-7 gives enc-order-7.
            String answer = sign ? "{\"payload\":\"enc-" + form.get("sellerOrderId") + "\",\"key\":\"k1\",\"iv\":\"iv1\"}"
                    : "{\"verification\":" + verification + "}";
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // An empty sellerOrderId gets status 400 with the same body, and every other request
            // gets 200.
            exchange.sendResponseHeaders(sign && form.get("sellerOrderId").isEmpty() ? 400 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        backend.start();
        String local = "http://127.0.0.1:" + backend.getAddress().getPort() + "/";
        // Both environments point at the local server, so SANDBOX and production requests land
        // here alike.
        ReflectionHelpers.setStaticField(AmazonPayEnvironment.class, "STAGE_URL", local);
        ReflectionHelpers.setStaticField(AmazonPayEnvironment.class, "PROD_URL", local);

        ReactHost host = new ReactHost(RuntimeEnvironment.getApplication()).add(new AmazonPayPackage());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Makes the activity current, so the module starts PWAINActivity from it and the test can
        // read that intent back.
        host.context.onHostResume(activity);
        module = host.module("AmazonPayCheckout");
    }

    @After
    public void tearDown() {
        backend.stop(0);
    }

    /** Starts a payment and opens the payment screen it asks for, with the payment page's redirect if any. */
    private void pay(String environment, String orderId, String redirect) {
        module.startPayment(JavaOnlyMap.of("environment", environment, "orderId", orderId, "orderAmount", "499.00"), promise);
        // The payment screen must already be started when startPayment returns, after the order
        // has been signed.
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(PWAINActivity.class.getName(), screen.getComponent().getClassName());
        // A null data URI stands for leaving without paying; a redirect carries the payment result
        // as query parameters for the module to verify.
        Robolectric.buildActivity(PWAINActivity.class, screen.setData(redirect == null ? null : Uri.parse(redirect))).create();
    }

    @Test
    public void unpaidPaymentRejectsAsCancelledAfterTheOrderIsSigned() {
        pay("SANDBOX", "order-7", null);
        assertEquals("order-7", signed.get("sellerOrderId"));
        assertEquals("499.00", signed.get("orderTotalAmount"));
        // SANDBOX sends isSandbox as the string true.
        assertEquals("true", signed.get("isSandbox"));
        verify(promise).reject("AmazonpaySdk", "onCancel");
    }

    @Test
    public void paidPaymentIsVerifiedAndResolves() throws Exception {
        pay("SANDBOX", "order-7", "amzn.fit.cure.android://pwain?status=SUCCESS&amazonOrderId=S01-1&sellerOrderId=order-7"
                + "&orderTotalAmount=499.00&orderTotalCurrencyCode=INR&signature=sig1&reasonCode=001");
        // The redirect's signature and amazonOrderId reach the backend's verification form.
        assertEquals("sig1", verified.get("signature"));
        assertEquals("S01-1", verified.get("amazonOrderId"));
        ArgumentCaptor<String> answer = ArgumentCaptor.forClass(String.class);
        verify(promise).resolve(answer.capture());
        // The resolved value is a JSON string, and validitySignature inside it is itself a JSON
        // string.
        JSONObject payment = new JSONObject(answer.getValue());
        assertEquals("SUCCESS", payment.getString("status"));
        assertEquals("S01-1", payment.getString("paymentId"));
        assertEquals("sig1", new JSONObject(payment.getString("validitySignature")).getString("signature"));
    }

    @Test
    public void paymentWhoseSignatureFailsVerificationRejects() {
        verification = "false";
        // With the backend answering false, the promise rejects with a message starting
        // PWAINProcessPaymentResponse.
        pay("SANDBOX", "order-7", "amzn.fit.cure.android://pwain?status=SUCCESS&amazonOrderId=S01-1&signature=forged");
        verify(promise).reject(startsWith("AmazonpaySdk"), startsWith("PWAINProcessPaymentResponse"));
    }

    @Test
    public void productionInAnyCaseSendsNoSandboxFlag() {
        // The environment here is lower case, and the signing form carries no isSandbox field at
        // all.
        pay("production", "order-8", null);
        assertEquals("order-8", signed.get("sellerOrderId"));
        assertFalse(signed.containsKey("isSandbox"));
    }

    @Test
    public void emptyOrderIdIsRefusedByTheBackendAndRejects() {
        module.startPayment(JavaOnlyMap.of("environment", "SANDBOX", "orderId", "", "orderAmount", "499.00"), promise);
        // The backend's 400 becomes the rejection message, naming the status and the SIGN action.
        verify(promise).reject("AmazonpaySdk", "Obtained the following status code from merchant backend: 400 for action SIGN");
        // The request did reach the backend: the empty id was recorded before the 400 came back.
        assertTrue(signed.containsKey("sellerOrderId"));
    }

    @Test
    public void noNetworkRejectsBeforeTheBackendIsCalled() {
        // With no active network the module rejects before any request, so signed stays empty.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        module.startPayment(JavaOnlyMap.of("environment", "SANDBOX", "orderId", "order-9", "orderAmount", "499.00"), promise);
        verify(promise).reject("AmazonpaySdk", "onNetworkUnavailable");
        assertTrue(signed.isEmpty());
    }

    @Test
    public void missingEnvironmentRejectsWithTheModulesError() {
        // Without an environment key, the module rejects with its generic start-payment error.
        module.startPayment(JavaOnlyMap.of("orderId", "order-9", "orderAmount", "499.00"), promise);
        verify(promise).reject("AmazonpaySdk", "error in start payment");
    }
}
