/*
 * Runs the in-app review module's requestReview through a ReactHost with a resumed activity and a
 * substituted review manager, then reads how the JavaScript promise settled.
 * ReviewManagerFactory.create is mocked statically only for the length of the call, so the module
 * must ask the factory for its manager while requestReview runs. The fake manager lets the flow
 * finish and the promise resolves with a fixed message; a mock whose requestReviewFlow task fails
 * makes it reject.
 */
package fit.cure.android.inappreview;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import android.app.Activity;

import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.model.ReviewErrorCode;
import com.google.android.play.core.review.testing.FakeReviewManager;

import fit.cure.android.host.ReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The Play Store is not here: the review library's FakeReviewManager (or a failing mock) answers. */
@RunWith(RobolectricTestRunner.class)
public class InAppReviewModuleTest {

    private ReactHost.JsPromise requestReview(ReviewManager store) {
        ReactHost host = new ReactHost(RuntimeEnvironment.getApplication()).add(new InAppReviewPackage());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        host.context.onHostResume(activity);
        ReactHost.JsPromise p = new ReactHost.JsPromise();
        // The static mock answers only for the exact activity that was resumed, and only until
        // this try block closes.
        try (MockedStatic<ReviewManagerFactory> factory = mockStatic(ReviewManagerFactory.class)) {
            factory.when(() -> ReviewManagerFactory.create(activity)).thenReturn(store);
            ((InAppReviewModule) host.module("SfInAppReview")).requestReview(p.promise);
        }
        // Task listeners deliver on the main looper, which Robolectric holds until it is idled, so
        // without this the promise would still be pending when the tests read it.
        ShadowLooper.idleMainLooper();
        return p;
    }

    @Test
    public void requestReviewResolvesOnceTheFlowEnds() {
        ReactHost.JsPromise p = requestReview(new FakeReviewManager(RuntimeEnvironment.getApplication()));
        assertEquals("Review flow completed or dismissed", p.value);
    }

    @Test
    public void requestReviewRejectsWhenTheStoreRefuses() {
        ReviewException refused = new ReviewException(ReviewErrorCode.PLAY_STORE_NOT_FOUND);
        ReviewManager store = mock(ReviewManager.class);
        when(store.requestReviewFlow()).thenReturn(Tasks.forException(refused));
        ReactHost.JsPromise p = requestReview(store);
        // A refused review flow surfaces as the generic code with the exception's own message, not
        // as a code taken from PLAY_STORE_NOT_FOUND.
        assertEquals("EUNSPECIFIED", p.errorCode);
        assertEquals(refused.getMessage(), p.errorMessage);
    }
}
