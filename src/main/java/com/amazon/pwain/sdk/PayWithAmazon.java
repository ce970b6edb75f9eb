/*
 * Starts a Pay with Amazon payment from an Android app and later checks the signature of its
 * result, keeping all per-payment state in static fields. The sign path stores the merchant
 * backend, runs MerchantBackendTask with SIGN and blocks on its result, turns that response into a
 * PWAINProcessPaymentRequest through the response processor, then hands it to the request overload
 * of processPayment. That overload builds custom-tab and browser URLs, stores the callback,
 * request id and result intent, and starts PWAINActivity. validateSignature fills
 * signatureParameters and runs the same task with VALIDATE, so merchantBackend, responseProcessor
 * and signatureParameters must be set before each task runs.
 */
package com.amazon.pwain.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.amazon.payments.hosted.mobile.a_2;
import com.amazon.payments.hosted.mobile.b_2;
import com.amazon.payments.hosted.mobile.c_2;
import com.amazon.payments.hosted.mobile.d_2;
import com.amazon.payments.hosted.mobile.e_2;
import com.amazon.payments.hosted.mobile.f_2;
import com.amazon.payments.hosted.mobile.g_2;
import com.amazon.payments.hosted.mobile.m;
import com.amazon.payments.hosted.mobile.n_2;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Pay with Amazon API main class. It contains the entry points to the PWAIN Mobile Library API, like
 * the one for starting a Pay with Amazon payment transaction.
 */
public abstract class PayWithAmazon {
    /**
     * Callback to be triggered with the results of a Pay with Amazon payment operation.
     */
    public static PWAINCallback callback;
    /**
     * Intent handed to processPayment, stored just before PWAINActivity is started and replaced by
     * each call that gets that far.
     */
    static Intent resultIntent;
    /**
     * Source of URLs, parameters and request method for MerchantBackendTask; only the sign
     * overload sets it, and it is set back to null after a validation attempt, so a later
     * validateSignature skips the backend until another sign payment sets it again.
     */
    static PWAINMerchantBackend merchantBackend;
    /**
     * Turns backend responses into results: the SIGN response into a payment request and the
     * VALIDATE response into a boolean.
     */
    static PWAINMerchantBackendResponseProcessor responseProcessor;
    /**
     * URL built from the current request for the CUSTOM_TAB variant.
     */
    static String customTabUrl;
    /**
     * URL built from the same request for the BROWSER variant.
     */
    static String browserUrl;
    /**
     * Parameters sent with the VALIDATE call, rebuilt from the payment response on each
     * validateSignature call that reaches the backend.
     */
    static Map signatureParameters;
    /**
     * Operation in progress, passed with every metrics event; it is never reset here, so after a
     * sign payment the direct overload keeps SIGN_AND_PROCESS_PAYMENT instead of switching to
     * PROCESS_PAYMENT.
     */
    public static f_2 paymentOperation;
    /**
     * Created once by initialize and kept for later calls; it stays null until initialize has run.
     */
    public static g_2 metrics;
    /**
     * Rebuilt from the context on every initialize call.
     */
    public static b_2 urlBuilder;
    public static String packageName;
    /**
     * Request id of the last request passed to the request overload of processPayment.
     */
    public static String requestId;
    public static Map<String, Long> pendingTimes = new HashMap<String, Long>();
    /**
     * Start time in milliseconds keyed by operation name, for example SIGN_AND_PROCESS_PAYMENT
     * mapped to System.currentTimeMillis() at the start of the sign path.
     */
    public static Map<String, Long> operationTimestamps = new HashMap<>();

    /**
     * True until a processPayment call has stored a callback.
     */
    static boolean hasNoCallback() {
        return (callback == null);
    }

    /**
     * Initializes Pay with Amazon with a merchant backend
     * to sign and encrypt payment parameters
     * and trigger a payment transaction.
     * <p>
     * The call to the merchant backend is made from a background thread through an AsyncTask,
     * and this method waits for its result before starting the payment.
     * <p>
     *
     * @param merchant         your merchant backend implementation as an object which implements
     *                         PWAINMerchantBackend
     * @param context          your application's context
     * @param callback         a PWAINCallback to be triggered
     *                         with the results of the payment operation.
     * @param responseProcessor your implementation of PWAINMerchantBackendResponseProcessor
     * @param resultIntent     the intent kept for the Pay with Amazon activity
     */
    public static synchronized void processPayment(final PWAINMerchantBackend merchant,
                                                   final Context context,
                                                   PWAINCallback callback,
                                                   PWAINMerchantBackendResponseProcessor responseProcessor,
                                                   Intent resultIntent)
     {
        try {
            d_2.a(d_2.a_2.DEBUG,
                    "PWAIN", "Starting Sign And Process Payment call.",
                    null);
            // When e_2.a returns false for the context, only onNetworkUnavailable is called and no
            // static state is changed.
            if (!e_2.a(context)) {
                d_2.a(d_2.a_2.ERROR,
                        "PWAIN", "Network connectivity unavailable",
                        null);
                callback.onNetworkUnavailable();
                return;
            }

            // Each argument is passed to a_2.a together with its type name before any static field
            // is written.
            a_2.a(callback, "PWAINCallback");
            a_2.a(responseProcessor,
                    "PWAINMerchantBackendResponseProcessor");
            a_2.a(merchant, "PWAINMerchantBackend");

            // Callback and processor are stored before the background task runs, because
            // sendRequest reports failures through callback and the response is parsed through
            // responseProcessor.
            PayWithAmazon.callback = callback;
            paymentOperation = f_2.SIGN_AND_PROCESS_PAYMENT;
            PayWithAmazon.responseProcessor = responseProcessor;
            // The sign path overwrites any earlier timestamp for its operation on every call.
            operationTimestamps.put(paymentOperation.name(), System.currentTimeMillis());

            initialize(context);
            // Must be set before the task starts, since sendRequest reads the URL, parameters and
            // request method from it.
            merchantBackend = merchant;

            // get() blocks this call until doInBackground returns, giving the response body or
            // null when the request failed.
            String response = new MerchantBackendTask().execute(
                    PWAINMerchantBackend.a_2.SIGN).get();

            PWAINProcessPaymentRequest ppr = PayWithAmazon.responseProcessor.
                    processSignAndEncryptResponse(response);

            // A null request ends the call here without any callback method being invoked.
            if (ppr == null) {
                d_2.a(d_2.a_2.ERROR,
                        "PWAIN",
                        "Unable to build request from merchant backend response",
                        null);
                return;
            } else {
                // Because paymentOperation and its timestamp are already set, the request overload
                // keeps both.
                processPayment(ppr, context, callback, resultIntent);
            }
        } catch (Exception e) {
            // Any exception, including one thrown by get() or by the processor, ends in
            // onMobileSDKError on the stored callback.
            d_2.a(d_2.a_2.ERROR,
                    "PWAIN", "Failure in merchant backend background process",
                    e);
            PayWithAmazon.callback.onMobileSDKError("Failure in merchant backend background process");
        }
    }

    /**
     * Invokes Pay with Amazon with the payment request parameters
     * and triggers a payment transaction by launching the Pay with Amazon activity.
     * <p>
     * Note: this method returns after starting the activity. The status of the payment
     * will be informed asynchronously through the PWAINCallback its given as a parameter.
     *
     * @param ppr the payment request.
     * @param context your application's context.
     * @param callback  a PWAINCallback to be triggered
     *                 with the results of the payment operation.
     * @param resultIntent the intent kept for the Pay with Amazon activity.
     */
    public static synchronized void processPayment(PWAINProcessPaymentRequest ppr,
                                                   final Context context,
                                                   PWAINCallback callback,
                                                   Intent resultIntent)
     {
        try {
            if (!e_2.a(context)) {
                d_2.a(d_2.a_2.ERROR,
                        "PWAIN",
                        "Network connectivity unavailable",
                        null);
                callback.onNetworkUnavailable();
                return;
            }

            // Only null before the first payment; a value left by an earlier payment is reused.
            if (paymentOperation == null) {
                d_2.a(d_2.a_2.DEBUG,
                        "PWAIN",
                        "Starting Process Payment call.",
                        null);
                paymentOperation = f_2.PROCESS_PAYMENT;
            }
            // Keeps the first start time for the operation, so the sign path's timestamp is not
            // replaced here.
            if (!operationTimestamps.containsKey(paymentOperation.name())) {
                operationTimestamps.put(paymentOperation.name(), System.currentTimeMillis());
            }

            a_2.a(ppr, "PWAINProcessPaymentRequest");
            a_2.a(callback, "PWAINCallback");

            PayWithAmazon.callback = callback;
            // Stored before the URLs are built, so it stays set even if building them throws.
            requestId = ppr.getRequestId();

            initialize(context);

            Intent intent = new Intent(context,
                    PWAINActivity.class);

            // Both URLs come from the same request and context and differ only in the variant
            // passed.
            customTabUrl = urlBuilder.a(ppr, context,
                    c_2.a_2.CUSTOM_TAB);
            browserUrl = urlBuilder.a(ppr, context, c_2.a_2.BROWSER);

            // When urlBuilder.b returns false, FLAG_ACTIVITY_NO_HISTORY keeps PWAINActivity out of
            // the back stack once the user leaves it.
            if (!urlBuilder.b(context)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            }

            PayWithAmazon.resultIntent = resultIntent;
            // Starting the activity is the last step; the payment result arrives later through the
            // stored callback.
            context.startActivity(intent);
        } catch (Exception e) {
            d_2.a(d_2.a_2.ERROR,
                    "PWAIN",
                    "Something Went Wrong while making a process payment request", e);
            // metrics is still null if the failure happened before initialize ran, so the event is
            // skipped in that case.
            if (metrics != null) {
                metrics.a(g_2.a_2.PWAIN_PAYMENT_REQUEST_INITIALIZATION_ERROR,
                        paymentOperation);
            }
            PayWithAmazon.callback.onMobileSDKError("Something Went Wrong while making a process payment request");
        }
    }

    /**
     * Fills packageName only when it is null or blank, builds a fresh urlBuilder each time, and
     * creates metrics once over the private SharedPreferences file PWAINMetricSharedPref.
     */
    static synchronized void initialize(Context context) {
        if (packageName == null || packageName.trim().length() < 1) {
            packageName = context.getPackageName();
        }

        urlBuilder = b_2.a(context);


        if (metrics == null) {
            metrics = new g_2(new m(
                    context.getSharedPreferences(
                            "PWAINMetricSharedPref", Context.MODE_PRIVATE)), packageName);
        }

    }

    /**
     * Returns true when no validation URI is set, the processor's verdict when the backend
     * returned a body, and null when it did not or an exception occurred, so callers must handle
     * all three values.
     */
    public static synchronized Boolean validateSignature(final PWAINProcessPaymentResponse response) {
        if (merchantBackend == null || merchantBackend.getValidationUri() == null || merchantBackend.getValidationUri().toString().trim().length() < 1) {
            d_2.a(d_2.a_2.INFO,
                    "PWAIN",
                    "No validation URL was provided. Skipping signature validation",
                    null);
            return true;
        }
        d_2.a(d_2.a_2.DEBUG,
                "PWAIN",
                "Starting response signature validation",
                null);
        // The keys are the parameter names the backend receives; every entry except
        // customInformation is put even when its getter returns null.
        signatureParameters = new HashMap<String, String>() {{
            put("signature", response.getSignature());
            put("amazonOrderId", response.getAmazonOrderId());
            put("description", response.getDescription());
            put("reasonCode", response.getReasonCode());
            put("sellerOrderId", response.getSellerOrderId());
            put("status", response.getStatus());
            put("orderTotalAmount", response.getAmount());
            put("orderTotalCurrencyCode", response.getCurrencyCode());
            put("transactionDate", response.getTransactionDate());

            // customInformation is added only when present, so the backend sees that key only for
            // responses that carry it.
            if (response.getCustomInformation() != null) {
                put("customInformation", response.getCustomInformation());
            }
        }};

        try {

            // Runs the VALIDATE branch of sendRequest, which sends signatureParameters, and blocks
            // until it returns.
            String validateResponse = new MerchantBackendTask().execute(
                    PWAINMerchantBackend.a_2.VALIDATE).get();

            // A null result means sendRequest already reported the failure, and the method falls
            // through to return null.
            if (validateResponse != null) {
                boolean validateResult = responseProcessor.processVerifySignatureResponse(validateResponse);

                merchantBackend = null;//The signature validation is done here

                return validateResult;
            }

        } catch (Exception e) {
            if (metrics != null) {
                d_2.a(d_2.a_2.ERROR,
                        "PWAIN",
                        "Error performing signature validation", e);
                metrics.a(g_2.a_2.PWAIN_SIGNATURE_VALIDATION_ERROR,
                        paymentOperation);
            }
            // Called whether or not metrics exists; the event and its message are recorded only
            // when metrics is non-null.
            callback.onMobileSDKError("Error performing signature validation");
            //The signature validation is done here
            merchantBackend = null;
        }

        // Reached when the backend gave no body or an exception was caught.
        return null;
    }

    /**
     * Background task for interactions with merchant backend. The background thread is needed
     * because of network calls.
     */
    static class MerchantBackendTask extends AsyncTask<PWAINMerchantBackend.a_2, Void, String> {
        /**
         * Private, so tasks are created only from within PayWithAmazon.
         */
        private MerchantBackendTask() {}

        @Override
        protected String doInBackground(
                PWAINMerchantBackend.a_2... actions) {
            // Runs on the AsyncTask background thread; its return value is what get() yields to
            // the waiting caller.
            return sendRequest(actions);
        }

        protected String sendRequest(PWAINMerchantBackend.a_2... actions) {
            // Only the first action is used; any further actions passed to execute are ignored.
            PWAINMerchantBackend.a_2 action = actions[0];
            URL merchantBackendUrl = null;
            Map parameters = null;
            HttpURLConnection connection = null;
            try {
                switch (action) {
                    case SIGN:
                        d_2.a(d_2.a_2.INFO,
                                "PWAIN",
                                "Making a sign and encrypt call",
                                null);
                        merchantBackendUrl = merchantBackend.getSignatureUrl();
                        parameters = merchantBackend.getParameters();
                        break;
                    case VALIDATE:
                        d_2.a(d_2.a_2.INFO,
                                "PWAIN",
                                "Making a validate signature call",
                                null);
                        merchantBackendUrl = merchantBackend.getValidationUrl();
                        parameters = signatureParameters;
                        break;
                }

                // The backend decides between POST and GET for both SIGN and VALIDATE.
                switch (merchantBackend.getRequestMethod()) {
                    case POST: //Execute merchant URL through HTTP POST

                        // The parameters pass through n_2.a and are turned into bytes with the
                        // platform default charset before the request is built.
                        byte[] encodedParams = n_2.a(parameters).getBytes();

                        d_2.a(d_2.a_2.DEBUG,
                                "PWAIN",
                                String.format("Making POST request to: %s", merchantBackendUrl.toString()),
                                null);
                        connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(merchantBackendUrl.openConnection());

                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        connection.setRequestProperty("charset", "utf-8");
                        // Content-Length is the byte count of the encoded body, not its character
                        // count.
                        connection.setRequestProperty("Content-Length", Integer.toString(encodedParams.length));
                        connection.setUseCaches(false);

                        // Opening the output stream and writing the body sends the request; the
                        // response is read below through getResponseCode.
                        DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                        wr.write(encodedParams);
                        wr.flush();

                        break;
                    case GET: //Execute merchant URL through HTTP GET
                        // For GET the parameters go into the URL built by n_2.a from the base URI,
                        // and no body is written.
                        String parameterizedUrl =
                                n_2.a(Uri.parse(merchantBackendUrl.toString()), parameters).toString();

                        d_2.a(d_2.a_2.ERROR,
                                "PWAIN",
                                String.format("Making GET request to: %s", parameterizedUrl),
                                null);
                        connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(parameterizedUrl).openConnection());

                        break;
                }

                // Any status other than 200, including other 2xx codes, is treated as a failure
                // below.
                int code = connection.getResponseCode();
                d_2.a(d_2.a_2.DEBUG,
                        "PWAIN",
                        String.format(Locale.ENGLISH,
                                "Obtained the following status code from merchant backend: %d",
                                code),
                        null);
                if (code == 200) {

                    String response = n_2.a(connection.getInputStream());

                    // A body that is empty or only whitespace counts as no response, is reported
                    // through onMerchantBackendError and leads to the null return.
                    if (response.trim().length() < 1) {
                        d_2.a(d_2.a_2.ERROR,
                                "PWAIN",
                                "Received a null response from merchant backend",
                                null);
                        callback.onMerchantBackendError("Received a null response from merchant backend");
                    } else {
                        return response;
                    }

                } else {
                    // Unreachable is recorded for every non-200 status, and the status code and
                    // action name go into the callback message.
                    if (metrics != null) {
                        metrics.a(g_2.a_2.MERCHANT_BACKEND_UNREACHABLE,
                                paymentOperation);
                    }

                    d_2.a(d_2.a_2.ERROR,
                            "PWAIN",
                            String.format(Locale.ENGLISH,
                                    "Obtained the following status code from merchant backend: %d for action %s",
                                    code,
                                    action.name()),
                            null);
                    callback.onMerchantBackendError(String.format(Locale.ENGLISH,
                            "Obtained the following status code from merchant "
                                    + "backend: %d for action %s", code, action.name()));
                }

            } catch (MalformedURLException e) {
                // Thrown for an invalid backend URL; reported as a merchant backend error rather
                // than an SDK error.
                d_2.a(d_2.a_2.ERROR,
                        "PWAIN",
                        "The provided merchant backend url is invalid",
                        e);
                if (metrics != null) {
                    metrics.a(g_2.a_2.MERCHANT_BACKEND_UNREACHABLE,
                            paymentOperation);
                }
                callback.onMerchantBackendError("The merchant "
                        + "backend URL is malformed");
            } catch (IOException e) {
                // Connection and stream failures are reported through onMobileSDKError.
                d_2.a(d_2.a_2.ERROR,
                        "PWAIN", "Unable to make http request to merchant backend",
                        e);
                if (metrics != null) {
                    metrics.a(g_2.a_2.MERCHANT_BACKEND_UNREACHABLE,
                            paymentOperation);
                }
                callback.onMobileSDKError("Unable to make http request to merchant backend");
            } catch (Exception e) {
                // Other exceptions only record a metrics event and reach no callback here.
                d_2.a(d_2.a_2.ERROR, "PWAIN",
                        "Error while executing merchant backend task",
                        e);
                if (metrics != null) {
                    metrics.a(g_2.a_2.PWAIN_MERCHANT_BACKEND_TASK_ERROR,
                            paymentOperation);
                }
            }

            // Every path except a non-blank 200 response ends here, so callers receive null for
            // any failure.
            return null;
        }

    }
}
