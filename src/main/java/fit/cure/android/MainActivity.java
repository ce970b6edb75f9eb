package fit.cure.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.google.android.gms.cast.framework.CastContext;

import fit.cure.android.locationSettings.LocationSettingsModule;
import fit.cure.android.locationSettings.PermissionUtils;

public class MainActivity extends ReactActivity {

    private static final String TAG = "MainActivity";

    /** Read by ChromeCastModule when it starts a scan; null where Cast is not available. */
    public CastContext mCastContext;

    /** The name of the component that the JavaScript side registers. */
    @Override
    protected String getMainComponentName() {
        return "CureFit";
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new DefaultReactActivityDelegate(this, getMainComponentName(),
                DefaultNewArchitectureEntryPoint.getFabricEnabled());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        try {
            mCastContext = CastContext.getSharedInstance(this);
        } catch (RuntimeException e) {
            Log.w(TAG, "Cast is not available: " + e);
        }
    }

    /** A tag tapped while the app runs arrives here; the NFC reader module reads it from getIntent. */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /** Hands a permission answer on to LocationSettingsModule, which waits for it. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PermissionUtils.getInstance().validateGrantResults(this, permissions, grantResults)) {
            LocationSettingsModule.onPermissionGranted();
        } else {
            LocationSettingsModule.onPermissionNotGranted();
        }
    }
}
