package fit.cure.android.host;

import com.facebook.react.ReactInstanceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The JavaScript engine (Hermes) cannot run on the JVM: the JS bundle is never loaded here. */
@Implements(ReactInstanceManager.class)
public class ShadowReactInstanceManager {
    @Implementation
    protected void createReactContextInBackground() {}
}
