package fit.cure.android.host;

import com.facebook.react.bridge.ReactMarker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Performance markers go to React Native's C++ side, which is not loaded here. */
@Implements(ReactMarker.class)
public class ShadowReactMarker {
    @Implementation
    protected static void nativeLogMarker(String markerName, long markerTime) {}
}
