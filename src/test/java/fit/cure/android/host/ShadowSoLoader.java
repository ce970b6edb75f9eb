package fit.cure.android.host;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** React Native's .so files are built for Android devices; here nothing is loaded. */
@Implements(SoLoader.class)
public class ShadowSoLoader {
    @Implementation
    public static void init(Context context, boolean nativeExopackage) {}

    @Implementation
    public static boolean loadLibrary(String name) {
        return true;
    }
}
