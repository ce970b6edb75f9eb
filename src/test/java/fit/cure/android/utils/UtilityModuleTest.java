/*
 * Tests UtilityModule through a ReactHost harness, settling each call on a JsPromise whose value,
 * error code or message the assertions read. Robolectric shadows supply the installed packages,
 * Bluetooth adapter, power manager and build fields. resumedActivity makes a MainActivity current
 * on the host context for calls that need an activity, such as permission requests and activity
 * results. Private @ReactMethods are reached by reflection through call().
 */
package fit.cure.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.PowerManager;
import android.provider.Settings;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;

import fit.cure.android.MainActivity;
import fit.cure.android.host.ReactHost;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class UtilityModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test method, so every test gets a fresh harness and
     * module.
     */
    private final ReactHost host = new ReactHost(app).add(new UtilityPackage());
    private final UtilityModule module = host.module("UtilityModule");

    /** Calls a @ReactMethod by name as the bridge does, private ones included. */
    private ReactHost.JsPromise call(String method) throws Exception {
        ReactHost.JsPromise js = new ReactHost.JsPromise();
        // Only methods taking a single Promise can be called this way; getDeclaredMethod finds
        // private ones, and setAccessible lets invoke run them.
        Method m = UtilityModule.class.getDeclaredMethod(method, Promise.class);
        m.setAccessible(true);
        m.invoke(module, js.promise);
        return js;
    }

    private ActivityController<MainActivity> resumedActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // onHostResume makes the activity current on the context; the controller is returned so
        // tests can pause and resume it around permission answers.
        host.context.onHostResume(controller.get());
        return controller;
    }

    private BluetoothAdapter bluetooth() {
        return app.getSystemService(BluetoothManager.class).getAdapter();
    }

    @Test
    public void isAppInstalledMatchesThePackageNameIgnoringCase() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.music";
        shadowOf(app.getPackageManager()).installPackage(other);
        ReactHost.JsPromise found = new ReactHost.JsPromise();
        ReactHost.JsPromise unnamed = new ReactHost.JsPromise();
        // The installed name differs only in case, and a map without packageName resolves false
        // instead of failing.
        module.isAppInstalled(JavaOnlyMap.of("packageName", "COM.example.Music"), found.promise);
        module.isAppInstalled(new JavaOnlyMap(), unnamed.promise);
        assertEquals(true, found.value);
        assertEquals(false, unnamed.value);
    }

    @Test
    public void isBluetoothEnabledReadsTheAdapter() {
        shadowOf(bluetooth()).setEnabled(true);
        ReactHost.JsPromise js = new ReactHost.JsPromise();
        module.isBluetoothEnabled(js.promise);
        assertEquals(true, js.value);
    }

    @Test
    public void getBluetoothPermissionsSwitchesBluetoothOn() throws Exception {
        // Robolectric's default adapter can be switched on, so the call resolves true at once and
        // leaves Bluetooth enabled.
        assertEquals(true, call("getBluetoothPermissions").value);
        assertTrue(bluetooth().isEnabled());
    }

    @Test
    public void getBluetoothPermissionsAsksWhenBluetoothCannotSwitchOnAndSettlesWithTheAnswer() throws Exception {
        // Without an adapter Bluetooth cannot be switched on, so the permissions are asked for.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityController<MainActivity> controller = resumedActivity();
        ReactHost.JsPromise js = call("getBluetoothPermissions");
        // The promise stays open until the permission answer arrives.
        assertFalse(js.settled);

        String[] asked = shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions;
        // The answer is delivered while the activity is paused, as when the permission dialog
        // covers it, with request code 1224; both grants are PERMISSION_GRANTED (0).
        controller.pause();
        controller.get().onRequestPermissionsResult(1224, asked, new int[] {0, 0});
        controller.resume();
        assertEquals(true, js.value);
    }

    @Test
    public void getBluetoothPermissionsRejectsWhenDenied() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityController<MainActivity> controller = resumedActivity();
        ReactHost.JsPromise js = call("getBluetoothPermissions");
        String[] asked = shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions;
        controller.pause();
        // A -1 (PERMISSION_DENIED) in the second place rejects the promise with the code "0".
        controller.get().onRequestPermissionsResult(1224, asked, new int[] {0, -1});
        controller.resume();
        assertEquals("0", js.errorCode);
    }

    @Test
    public void getDeviceHardwareInfoNamesTheHardware() throws Exception {
        ShadowBuild.setHardware("ranchu");
        ShadowBuild.setModel("Pixel 8");
        // Only the end of the string is fixed: the hardware and then the model, each after a
        // space.
        assertTrue(((String) call("getDeviceHardwareInfo").value).endsWith(" ranchu Pixel 8"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void getScreenHeightInInchesGivesTheDiagonalAndZeroWithoutActivity() throws Exception {
        // Before any activity is resumed, the call resolves 0.
        assertEquals(0, call("getScreenHeightInInches").value);
        resumedActivity();
        // 720 x 1280 px at 320 dpi: 2.25 x 4 in.
        assertEquals(Math.hypot(2.25, 4), (double) call("getScreenHeightInInches").value, 1e-6);
    }

    @Test
    public void openBluetoothSettingsStartsTheSettingsScreen() {
        module.openBluetoothSettings();
        // The settings screen is started from the application, so it is read from the app's
        // shadow, not from an activity's.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void isIgnoringBatteryOptimizationsAsksThePowerManager() throws Exception {
        // The power manager shadow marks this package as exempt, and the module must pass that
        // through as true.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ReactHost.JsPromise js = new ReactHost.JsPromise();
        module.isIgnoringBatteryOptimizations(js.promise);
        assertEquals(true, js.value);
    }

    @Test
    public void openBatteryOptimizationSettingsSettlesWithTheActivityResult() {
        ReactHost.JsPromise noActivity = new ReactHost.JsPromise();
        module.openBatteryOptimizationSettings(noActivity.promise);
        // Without a current activity, the call rejects with NO_ACTIVITY at once.
        assertEquals("NO_ACTIVITY", noActivity.errorCode);

        MainActivity activity = resumedActivity().get();
        ReactHost.JsPromise allowed = new ReactHost.JsPromise();
        module.openBatteryOptimizationSettings(allowed.promise);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The intent names this app with a package: URI.
        assertEquals("package:" + app.getPackageName(), asked.getDataString());
        // A new task would answer the request at once, cancelled, before the user decides.
        assertEquals(0, asked.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 1225 with RESULT_OK resolves true; a RESULT_CANCELED answer to a later call
        // rejects with the message denied.
        host.context.onActivityResult(activity, 1225, Activity.RESULT_OK, null);
        assertEquals(true, allowed.value);

        ReactHost.JsPromise denied = new ReactHost.JsPromise();
        module.openBatteryOptimizationSettings(denied.promise);
        host.context.onActivityResult(activity, 1225, Activity.RESULT_CANCELED, null);
        assertEquals("denied", denied.errorMessage);
    }
}
