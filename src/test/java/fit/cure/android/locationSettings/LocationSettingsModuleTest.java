/*
 * Checks the location settings module against mocked Play services clients: getUserLocation
 * resolves the last known fix and then streams live fixes as LocationSuccess events, rejects when
 * the activity, permission or settings check is missing, and picks up the permission answer routed
 * through MainActivity. The mocks reach the module only while LocationServices is statically
 * mocked in setUp, and each test reshapes their answers afterwards. Synchronous checks cover the
 * GPS switch and the settings screen intent.
 */
package fit.cure.android.locationSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import fit.cure.android.MainActivity;
import fit.cure.android.host.ReactHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.Map;

/** Play services' fused location and settings clients are not here: Mockito mocks answer for them. */
@RunWith(RobolectricTestRunner.class)
public class LocationSettingsModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FusedLocationProviderClient fused = mock(FusedLocationProviderClient.class);
    private final SettingsClient settings = mock(SettingsClient.class);
    private ReactHost host;
    private LocationSettingsModule module;

    @Before
    public void setUp() {
        host = new ReactHost(app);
        // LocationServices is mocked only inside this block, so the package must be added here for
        // the module to receive the two mocks; calls after the block would reach the real class.
        try (MockedStatic<LocationServices> services = mockStatic(LocationServices.class)) {
            services.when(() -> LocationServices.getFusedLocationProviderClient(any(Context.class))).thenReturn(fused);
            services.when(() -> LocationServices.getSettingsClient(any(Context.class))).thenReturn(settings);
            host.add(new LocationSettingsPackage());
        }
        module = host.module("LocationSettingsModule");
        host.context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        // Defaults each test starts from: a passing settings check and a cached fix at 12.97,
        // 77.59; tests override them with later when calls on the same mocks.
        when(settings.checkLocationSettings(any())).thenReturn(passed());
        when(fused.getLastLocation()).thenReturn(Tasks.forResult(fix(12.97, 77.59)));
    }

    private static Task<LocationSettingsResponse> passed() {
        return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, null)));
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /** The settings check runs on its own thread and answers on the main looper. */
    private static ReactHost.JsPromise await(ReactHost.JsPromise p) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; the promise is returned even if still
        // pending, so a timeout shows up as a failed assertion on a null value.
        for (int i = 0; i < 500 && !p.settled; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return p;
    }

    private ReactHost.JsPromise getUserLocation() throws InterruptedException {
        ReactHost.JsPromise p = new ReactHost.JsPromise();
        module.getUserLocation("We need your location", 100, p.promise);
        return await(p);
    }

    @Test
    public void getUserLocationResolvesTheCachedFixThenSendsTheLiveOne() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // toHashMap compares the whole map, so the answer must hold exactly the lat and lng keys.
        assertEquals(Map.of("lat", 12.97, "lng", 77.59), ((ReadableMap) getUserLocation().value).toHashMap());

        ArgumentCaptor<LocationCallback> callback = ArgumentCaptor.forClass(LocationCallback.class);
        // Live updates are requested with a null looper argument; the captured callback is then
        // fed a second fix directly.
        verify(fused).requestLocationUpdates(any(LocationRequest.class), callback.capture(), (Looper) isNull());
        callback.getValue().onLocationResult(LocationResult.create(Collections.singletonList(fix(19.07, 72.87))));
        assertEquals(Map.of("lat", 19.07, "lng", 72.87), ((ReadableMap) host.events("LocationSuccess").get(0)).toHashMap());
    }

    @Test
    public void getUserLocationRejectsWithoutActivityPermissionOrSettings() throws Exception {
        // No permission has been granted yet, and this still fails with the settings message
        // rather than a permission one.
        assertEquals("Unable to access location settings", getUserLocation().errorMessage);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        when(settings.checkLocationSettings(any())).thenReturn(Tasks.forException(
                new ApiException(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED))));
        // With coarse permission granted, a settings check that needs resolution ends in the same
        // rejection.
        assertEquals("Unable to access location settings", getUserLocation().errorMessage);

        host.context.onHostDestroy();
        // Once the host is destroyed there is no current activity, and the rejection text changes.
        assertEquals("User denies the request", getUserLocation().errorMessage);
    }

    @Test
    public void mainActivityHandsThePermissionAnswerOn() throws Exception {
        // A task from a TaskCompletionSource that is never set stays pending, so every settings
        // check made under this stub never finishes.
        when(settings.checkLocationSettings(any())).thenReturn(
                new TaskCompletionSource<LocationSettingsResponse>().getTask());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

        ReactHost.JsPromise denied = new ReactHost.JsPromise();
        module.getUserLocation("We need your location", 100, denied.promise);
        // Request code 1 with both permissions denied rejects the pending call; this message
        // starts lower case, unlike the one given when there is no activity, so the two assertions
        // are not interchangeable.
        activity.onRequestPermissionsResult(1, asked,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("user denies the request", denied.errorMessage);

        ReactHost.JsPromise granted = new ReactHost.JsPromise();
        module.getUserLocation("We need your location", 100, granted.promise);
        // Waits until the second call has reached the settings check too, one check per call,
        // before asserting it has not settled.
        verify(settings, timeout(5000).times(2)).checkLocationSettings(any());
        assertFalse(granted.settled);
        // The stub and the grant change before the permission answer, since the first check's task
        // never completes and only a check made after this can return the passed response and the
        // cached fix.
        when(settings.checkLocationSettings(any())).thenReturn(passed());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(1, asked,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(12.97, ((ReadableMap) await(granted).value).getDouble("lat"), 0);
    }

    @Test
    public void locationChecksLookAtTheGpsProviderOnly() {
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Network is on and GPS off, so a false answer from both methods shows that neither counts
        // the network provider.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ReactHost.JsPromise enabled = new ReactHost.JsPromise();
        ReactHost.JsPromise gps = new ReactHost.JsPromise();
        module.isLocationEnabled(enabled.promise);
        module.checkGpsEnabled(gps.promise);
        assertEquals(false, enabled.value);
        assertEquals(Map.of("isGpsEnabled", false), ((ReadableMap) gps.value).toHashMap());
    }

    @Test
    public void openLocationSettingsStartsTheSystemScreen() {
        module.openLocationSettings();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.getAction());
        // The screen is started from the application context, where the shadow application records
        // it, and Android needs FLAG_ACTIVITY_NEW_TASK for an activity started outside an
        // activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
