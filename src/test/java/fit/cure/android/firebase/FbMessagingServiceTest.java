/*
 * Runs the messaging service on a received message and a new token, then checks that the token
 * reaches JS as exactly one token refresh event. The shared Firebase event emitter is attached to
 * the host's context, subscribed to the refresh event and marked ready before the service runs.
 */
package fit.cure.android.firebase;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import fit.cure.android.host.ReactHost;

import io.invertase.firebase.common.ReactNativeFirebaseEventEmitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FbMessagingServiceTest {

    @Test
    public void handlesAMessageAndHandsANewTokenToJs() {
        ReactHost host = new ReactHost(RuntimeEnvironment.getApplication());
        // The emitter is one shared instance. JS receives the listener's name with the rnfb_
        // prefix.
        ReactNativeFirebaseEventEmitter emitter = ReactNativeFirebaseEventEmitter.getSharedInstance();
        emitter.attachReactContext(host.context);
        emitter.addListener("messaging_token_refresh");
        emitter.notifyJsReady(true);

        FbMessagingService service = Robolectric.setupService(FbMessagingService.class);
        Bundle data = new Bundle();
        data.putString("google.message_id", "m-1");
        data.putString("title", "Time to log your meal");
        service.onMessageReceived(new RemoteMessage(data));
        service.onNewToken("token-42");

        // Idling first lets anything the emitter posted to the main looper run before the events
        // are counted.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // Exactly one event: the received message itself produces no token refresh event.
        assertEquals(1, host.events("rnfb_messaging_token_refresh").size());
        assertEquals("token-42", ((com.facebook.react.bridge.ReadableMap)
                host.events("rnfb_messaging_token_refresh").get(0)).getString("token"));
    }
}
