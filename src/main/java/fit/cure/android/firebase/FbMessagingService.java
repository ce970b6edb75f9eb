/*
 * Firebase messaging service whose message and token callbacks only delegate to the React Native
 * Firebase base class and add no behavior of their own.
 */
package fit.cure.android.firebase;

import com.google.firebase.messaging.RemoteMessage;

import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingService;

public class FbMessagingService extends ReactNativeFirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }
}
