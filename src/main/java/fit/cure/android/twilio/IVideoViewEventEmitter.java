/*
 * Sends a named event with its data on behalf of a given view.
 */
package fit.cure.android.twilio;

import android.view.View;

import com.facebook.react.bridge.WritableMap;

public interface IVideoViewEventEmitter {
    void pushEvent(View view, String name, WritableMap data);
}
