/*
 * Keeps React Native's native map and array contents in plain Java collections. The writable
 * shadows put or push each value into the collection inherited from ShadowNativeMap or
 * ShadowNativeArray, and the readable shadows hand it back through the import methods as arrays of
 * keys, values and types. Ints are widened to doubles on the way in, so numbers read back as
 * Double, and nested maps and arrays are kept as object references. typeOf gives each stored value
 * its ReadableType when the types are imported.
 */
package fit.cure.android.host;

import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeMap;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * React Native's JNI maps and arrays (WritableNativeMap, WritableNativeArray and their readable
 * bases) keep their values in C++, which cannot load on the JVM. These shadows keep them in Java
 * maps and lists instead; React Native's own Java code reads them back through the shadowed
 * import methods. robolectric.properties lists the six shadows for every test.
 */
public final class NativeCollectionShadows {
    private NativeCollectionShadows() {}

    /**
     * Checks in order: null is Null, then Boolean, Number, String and ReadableNativeMap. Any other
     * value falls through to Array, which is what a stored ReadableNativeArray gets; for example
     * the 3.0 stored by putInt reads as Number.
     */
    static ReadableType typeOf(Object value) {
        return value == null ? ReadableType.Null
                : value instanceof Boolean ? ReadableType.Boolean
                : value instanceof Number ? ReadableType.Number
                : value instanceof String ? ReadableType.String
                : value instanceof ReadableNativeMap ? ReadableType.Map : ReadableType.Array;
    }

    @Implements(value = NativeMap.class, isInAndroidSdk = false)
    public static class ShadowNativeMap {
        /**
         * importKeys, importValues and importTypes each walk this map separately, and insertion
         * order is what makes their arrays line up index by index. Putting an existing key again
         * replaces its value but keeps its first position.
         */
        final Map<String, Object> values = new LinkedHashMap<>();

        @Implementation
        public String toString() {
            return values.toString();
        }
    }

    @Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
    public static class ShadowReadableNativeMap extends ShadowNativeMap {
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
            // Types are derived from the current values at import time rather than stored, so they
            // follow the same order as importValues.
            return values.values().stream().map(NativeCollectionShadows::typeOf).toArray();
        }
    }

    @Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
    public static class ShadowWritableNativeMap extends ShadowReadableNativeMap {
        @Implementation
        public void putBoolean(String key, boolean value) {
            values.put(key, value);
        }

        @Implementation
        public void putDouble(String key, double value) {
            values.put(key, value);
        }

        @Implementation
        public void putInt(String key, int value) {
            // Widened to double so the readable side sees a Number: putInt("n", 3) stores 3.0, the
            // same as putDouble("n", 3).
            values.put(key, (double) value);
        }

        @Implementation
        public void putNull(String key) {
            // The key stays present with a null value, which typeOf reports as Null.
            values.put(key, null);
        }

        @Implementation
        public void putString(String key, String value) {
            values.put(key, value);
        }

        @Implementation
        protected void putNativeMap(String key, ReadableNativeMap value) {
            // The nested map is stored as a reference, so later writes to it show through this
            // map.
            values.put(key, value);
        }

        @Implementation
        protected void putNativeArray(String key, ReadableNativeArray value) {
            values.put(key, value);
        }

        @Implementation
        protected void mergeNativeMap(ReadableNativeMap source) {
            // Shallow merge: source entries overwrite equal keys in place, new keys are appended,
            // and nested maps and arrays are shared rather than copied.
            values.putAll(((ShadowNativeMap) Shadow.extract(source)).values);
        }
    }

    @Implements(value = NativeArray.class, isInAndroidSdk = false)
    public static class ShadowNativeArray {
        /**
         * Kept in push order; importArray and importTypeArray read it in that order, so element i
         * and type i belong together.
         */
        final List<Object> values = new ArrayList<>();

        @Implementation
        public String toString() {
            return values.toString();
        }
    }

    @Implements(value = ReadableNativeArray.class, isInAndroidSdk = false)
    public static class ShadowReadableNativeArray extends ShadowNativeArray {
        @Implementation
        protected Object[] importArray() {
            return values.toArray();
        }

        @Implementation
        protected Object[] importTypeArray() {
            return values.stream().map(NativeCollectionShadows::typeOf).toArray();
        }
    }

    @Implements(value = WritableNativeArray.class, isInAndroidSdk = false)
    public static class ShadowWritableNativeArray extends ShadowReadableNativeArray {
        @Implementation
        public void pushNull() {
            values.add(null);
        }

        @Implementation
        public void pushBoolean(boolean value) {
            values.add(value);
        }

        @Implementation
        public void pushDouble(double value) {
            values.add(value);
        }

        @Implementation
        public void pushInt(int value) {
            // Same widening as putInt: pushInt(7) stores 7.0.
            values.add((double) value);
        }

        @Implementation
        public void pushString(String value) {
            values.add(value);
        }

        @Implementation
        protected void pushNativeArray(ReadableNativeArray value) {
            // Stored by reference, like putNativeMap on the map side.
            values.add(value);
        }

        @Implementation
        protected void pushNativeMap(ReadableNativeMap value) {
            values.add(value);
        }
    }
}
