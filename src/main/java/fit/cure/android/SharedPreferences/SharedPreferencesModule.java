package fit.cure.android.SharedPreferences;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class SharedPreferencesModule extends ReactContextBaseJavaModule {
    @Override
    public String getName() {
        // JS code finds this module by this exact name.
        return "SharedPreferences";
    }

    MyModulePreference preferences;
    public SharedPreferencesModule(ReactApplicationContext reactContext) {
        super(reactContext);
        preferences = new MyModulePreference(reactContext);
    }

    // We have an String/Float key and callback function as the parameters to getValue function
    // Callback function here will do the actual return of the values, we will put our retrieval functions in the body of this callback function
    @ReactMethod // this tag marks this method as react native method. We are also passing the key and Callback function to it.
    public void getString(String key,Callback callback) {
        callback.invoke(preferences.getString(key,null));
    }
    @ReactMethod
    public void getNumber(String key,Callback callback)
    {
        // Returns -1 when the key is missing, so a stored -1 cannot be told apart from an absent
        // value.
        callback.invoke(preferences.getFloat(key,-1));
    }

    @ReactMethod
    public void getBoolean(String key, Callback callback) {
        callback.invoke(preferences.getBoolean(key, false));
    }

    @ReactMethod
    public void removeValue(String key) {
        preferences.remove(key);
    }

    @ReactMethod
    public void setString(String key,String value)
    {
        preferences.put(key,value);
    }
    /**
     * Numbers cross the bridge as float, so integers above 2^24 lose precision. For example,
     * 16777217 reads back as 16777216.
     */
    @ReactMethod
    public void setNumber(String key,float value) {
        preferences.put(key, value);
    }

    /**
     * Wipes every key in this store, not only the keys written through this module.
     */
    @ReactMethod
    public void clearAll(){
        preferences.wipe();
    }
}
