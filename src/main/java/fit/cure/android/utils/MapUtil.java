/*
 * Flattens a React Native bridge map into a plain HashMap for native code. Each boolean, number
 * and string entry becomes text, and null entries stay as keys mapped to null.
 */
package fit.cure.android.utils;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;

import java.util.HashMap;

public class MapUtil {
    /**
     * Walks the map's keys once. Entries of map or array type match no case, so they are left out
     * of the result.
     */
    public static HashMap toStringMap(ReadableMap readableMap) {
        HashMap result = new HashMap<>();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType type = readableMap.getType(key);
            switch (type) {
                case Null : {
                    result.put(key, null);
                    break;
                }
                case Boolean: {
                    // Booleans become the text "true" or "false".
                    result.put(key, Boolean.toString(readableMap.getBoolean(key)));
                    break;
                }
                case Number: {
                    // Numbers come across as doubles, so an integer 5 becomes "5.0".
                    result.put(key, Double.toString(readableMap.getDouble(key)));
                    break;
                }
                case String: {
                    result.put(key, readableMap.getString(key));
                    break;
                }
            }
        }
        return result;
    }
}
