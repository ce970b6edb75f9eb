/*
 * Exposes the Play in-app review flow to React Native as SfInAppReview. requestReview asks a
 * ReviewManager for a ReviewInfo, then launches the review flow on the current activity with it,
 * and settles the JS promise from the two task listeners. The launch happens only after the
 * request task succeeds, because it needs that ReviewInfo.
 */
package fit.cure.android.inappreview;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class InAppReviewModule extends ReactContextBaseJavaModule {

    private static final String TAG = "InAppReview";
    private final ReactApplicationContext reactContext;

    public InAppReviewModule(@NonNull ReactApplicationContext context) {
        super(context);
        this.reactContext = context;
    }

    @Override
    public boolean canOverrideExistingModule() {
        // Returning true lets this module replace another registered module with the same name.
        return true;
    }

    @NonNull
    @Override
    public String getName() {
        // Module name we want to access from React Native
        return "SfInAppReview";
    }

    @ReactMethod
    public void requestReview(Promise promise) {
        Activity currentActivity = getCurrentActivity();

        // With no activity there is no screen to show the review on, so the promise is rejected.
        if (currentActivity == null) {
            String errorMessage = "No current activity available.";
            Log.e(TAG, errorMessage);
            promise.reject("NO_ACTIVITY", errorMessage);
            return;
        }

        // Create the ReviewManager
        ReviewManager manager = ReviewManagerFactory.create(currentActivity);
        // A new manager and request are made on every call, and the listener below captures both
        // the manager and the activity.
        Task<ReviewInfo> request = manager.requestReviewFlow();

        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();

                // Launch the review flow
                Task<Void> flow = manager.launchReviewFlow(currentActivity, reviewInfo);
                // Resolves whenever the flow completes without checking whether it succeeded, so
                // JS cannot learn whether a review was shown or left.
                flow.addOnCompleteListener(result -> {
                    // The flow has finished.
                    Log.d(TAG, "Review flow completed or dismissed");
                    promise.resolve("Review flow completed or dismissed");
                });
            } else {
                // There was some problem, log or handle the error code.
                if (task.getException() instanceof ReviewException) {
                    ReviewException reviewException = (ReviewException) task.getException();
                    Log.e(TAG, "Review flow request failed with error code: " + reviewException.getErrorCode());
                } else {
                    Log.e(TAG, "Review flow request failed: " + task.getException());
                }
                // Rejects with the task's exception, which carries the error code logged above
                // when it is a ReviewException.
                promise.reject(task.getException());
            }
        });
    }
}
