package fit.cure.android.host;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * React Native's JNI maps and arrays keep their values in C++, which cannot load on the JVM: these
 * shadows keep them in Java (the members that the app and PromiseImpl use), so the real
 * ReadableNativeMap/-Array code reads what was written. A test takes all four in its @Config.
 */
public final class ShadowNativeMaps {
    private ShadowNativeMaps() {}

    static ReadableType type(Object value) {
        return value == null ? ReadableType.Null : value instanceof Boolean ? ReadableType.Boolean
                : value instanceof Number ? ReadableType.Number : value instanceof String ? ReadableType.String
                : value instanceof ReadableNativeMap ? ReadableType.Map : ReadableType.Array;
    }

    @Implements(ReadableNativeMap.class)
    public static class ReadMap {
        final Map<String, Object> values = new LinkedHashMap<>();

        @Implementation
        protected String[] importKeys() {
            return values.keySet().toArray(new String[0]);
        }

        @Implementation
        protected Object[] importValues() {
            return values.values().toArray();
        }

        @Implementation
        protected Object[] importTypes() {
            return values.values().stream().map(ShadowNativeMaps::type).toArray();
        }
    }

    @Implements(WritableNativeMap.class)
    public static class WriteMap extends ReadMap {
        @Implementation
        protected static HybridData initHybrid() {
            return null;
        }

        @Implementation protected void putBoolean(String key, boolean value) { values.put(key, value); }
        @Implementation protected void putDouble(String key, double value) { values.put(key, value); }
        @Implementation protected void putInt(String key, int value) { values.put(key, (double) value); }
        @Implementation protected void putNull(String key) { values.put(key, null); }
        @Implementation protected void putString(String key, String value) { values.put(key, value); }
        @Implementation protected void putNativeMap(String key, ReadableNativeMap value) { values.put(key, value); }
        @Implementation protected void putNativeArray(String key, ReadableNativeArray value) { values.put(key, value); }
    }

    @Implements(ReadableNativeArray.class)
    public static class ReadArray {
        final List<Object> values = new ArrayList<>();

        @Implementation
        protected Object[] importArray() {
            return values.toArray();
        }

        @Implementation
        protected Object[] importTypeArray() {
            return values.stream().map(ShadowNativeMaps::type).toArray(ReadableType[]::new);
        }
    }

    @Implements(WritableNativeArray.class)
    public static class WriteArray extends ReadArray {
        @Implementation
        protected static HybridData initHybrid() {
            return null;
        }

        @Implementation protected void pushNativeMap(ReadableNativeMap value) { values.add(value); }
    }
}
