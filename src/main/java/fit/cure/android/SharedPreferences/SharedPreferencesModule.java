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
    public void getString(String ss,Callback calBack) {
        calBack.invoke(preferences.getString(ss,null));
    }
    @ReactMethod
    public void getNumber(String ss,Callback calBack)
    {
        // Returns -1 when the key is missing, so a stored -1 cannot be told apart from an absent
        // value.
        calBack.invoke(preferences.getFloat(ss,-1));
    }

    @ReactMethod
    public void getBoolean(String ss, Callback calBack) {
        calBack.invoke(preferences.getBoolean(ss, false));
    }

    @ReactMethod
    public void removeValue(String ss) {
        preferences.remove(ss);
    }

    @ReactMethod
    public void setString(String key,String s)
    {
        preferences.put(key,s);
    }
    /**
     * Numbers cross the bridge as float, so integers above 2^24 lose precision. For example,
     * 16777217 reads back as 16777216.
     */
    @ReactMethod
    public void setNumber(String key,float s) {
        preferences.put(key, s);
    }

    /**
     * Wipes every key in this store, not only the keys written through this module.
     */
    @ReactMethod
    public void clearAll(){
        preferences.wipe();
    }
}
