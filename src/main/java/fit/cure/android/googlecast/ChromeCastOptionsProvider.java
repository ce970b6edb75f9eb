/*
 * Supplies the Cast framework with the CastOptions used to configure its context: the receiver
 * application ID, one custom message namespace, the reconnection service turned on, and the
 * receiver app stopped when the session ends.
 */
package fit.cure.android.googlecast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.ArrayList;
import java.util.List;

public class ChromeCastOptionsProvider implements OptionsProvider {

    private List<String> namespaces = new ArrayList<>();

    @Override
    public CastOptions getCastOptions(Context appContext) {
        namespaces.add("urn:x-cast:fit.cure.app");
        String receiverAppID = getAppID();
        return new CastOptions.Builder()
                .setReceiverApplicationId(receiverAppID)
                .setSupportedNamespaces(namespaces)
                .setEnableReconnectionService(true)
                .setStopReceiverApplicationWhenEndingSession(true)
                .build();
    }

    public static String getAppID() {
        return "YOUR_CAST_RECEIVER_APP_ID";
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
