/*
 * Requests location fixes from the fused provider after a device location settings check passes.
 * The constructor builds the settings request and a location callback that records each non-null
 * fix and forwards it to the listener supplied at construction. checkLocationSettings runs the
 * check; on success it starts updates and then calls that listener's onConnect, and on failure it
 * passes the exception to onLocationSettingsFailed. getLastKnownLocation reads the provider's
 * cached fix and reports to whichever listener is passed in. Both the update and cached-fix paths
 * first require fine or coarse location permission.
 */
package fit.cure.android.locationSettings;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Enables to track user's current location using Fused Google API Provider
 */


public class FusedLocationTracker extends LocationTracker {
    private Context context;

    private FusedLocationProviderClient fusedLocationClient;
    private SettingsClient settingsClient;
    private LocationSettingsRequest locationSettingsRequest;
    private LocationCallback locationCallback;

    private FusedLocationListener onConnectResultCallback;

    public FusedLocationTracker(Context context, FusedLocationListener onConnectResultCallback) {
        this.context = context;
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        this.settingsClient = LocationServices.getSettingsClient(context);
        // Built once from the locationRequest current at construction; later reassignments of
        // locationRequest change what startLocationUpdates asks for, but not what the settings
        // check verifies.
        this.locationSettingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true)
                .build();
        this.onConnectResultCallback = onConnectResultCallback;

        // Null results and fixes rejected by isValidLocation are dropped silently, so the listener
        // hears nothing for them.
        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                Location location = locationResult.getLastLocation();
                if (isValidLocation(location)) {
                    updateLastKnownLocation(location);
                    FusedLocationTracker.this.onConnectResultCallback.onLocationUpdated(location);
                }
            }
        };

    }

    /**
     * The executor only issues the call; the task's listeners are added without an executor, so
     * Play services delivers them on the main thread. Updates are started before onConnect, so
     * both the update callback and the cached-fix lookup can report to the listener.
     */
    public void checkLocationSettings() {
        // Execute in the background thread
        ExecutorService executorService = Executors.newSingleThreadExecutor();

        executorService.execute(() -> {
            settingsClient.checkLocationSettings(locationSettingsRequest)
                    .addOnSuccessListener(response -> {
                        startLocationUpdates();
                        onConnectResultCallback.onConnect();
                    })
                    .addOnFailureListener(e -> {
                        onConnectResultCallback.onLocationSettingsFailed(e);
                    });
        });
        // Lets the submitted task finish, then releases the thread
        executorService.shutdown();
    }

    /**
     * Always reports true; no permission or provider state is consulted.
     */
    public boolean canGetLocation() {
        return true;
    }

    /**
     * Either permission alone is enough; with neither, it returns without notifying anyone.
     */
    public void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permissions are not granted, so return
            return;
        }

        // The inherited request is built with a limit of one update, so a single fix ends this
        // registration.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    /**
     * Removes the same callback instance that startLocationUpdates registered.
     */
    public void stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Reports to the listener argument, not the one held in onConnectResultCallback.
     */
    public void getLastKnownLocation(FusedLocationListener listener) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permissions are not granted, so report the failure
            listener.onLocationSettingsFailed(new SecurityException("Location permission not granted"));
            // Returning here keeps the provider from being queried without permission.
            return;
        }
        // A null cached fix and a failed task both end in LocationNotFoundException; the task's
        // own exception is not passed on.
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(location -> {
                    if (isValidLocation(location)) {
                        updateLastKnownLocation(location);
                        listener.onLocationUpdated(location);
                    } else {
                        listener.onLocationSettingsFailed(new LocationNotFoundException());
                    }
                })
                .addOnFailureListener(e -> {
                    listener.onLocationSettingsFailed(new LocationNotFoundException());
                });
    }

    /**
     * Only runs the settings check.
     */
    public void connect() {
        this.checkLocationSettings();
    }
}
