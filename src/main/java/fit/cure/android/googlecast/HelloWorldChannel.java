/*
 * Receives Cast messages on the namespace that getNamespace returns and only logs each message
 * text; it sends nothing back and keeps no state.
 */
package fit.cure.android.googlecast;

import android.util.Log;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;

class HelloWorldChannel implements Cast.MessageReceivedCallback {
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        Log.d("CHROMECAST123", "onMessageReceived: " + message);
    }

    public String getNamespace() {
        return "urn:x-cast:fit.cure.app";
    }
}
