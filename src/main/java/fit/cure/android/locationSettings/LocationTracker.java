/*
 * Base for location sources, holding request tuning values, the last accepted fix and the rule for
 * accepting a fix. Fields initialize in textual order, so locationRequest is built from the
 * default values above it. Changing a tuning field afterwards has no effect until
 * createLocationRequest is called again and its result assigned.
 */
package fit.cure.android.locationSettings;

import android.location.Location;

import com.google.android.gms.location.LocationRequest;

public abstract class LocationTracker {
  protected Location lastLocation;

  // The desired interval between updates in milliseconds
  protected long UPDATE_INTERVAL_MS = 10000;

  protected long FASTEST_INTERVAL = 2000;

  // The minimum distance to change for updates in meters
  protected long MIN_DISTANCE_CHANGE_FOR_UPDATES = 1;

  protected int GPS_ACCURACY_MODE = LocationRequest.PRIORITY_HIGH_ACCURACY;
  protected int GPS_RETRY_COUNT = 3;
  protected LocationRequest locationRequest = createLocationRequest();

  LocationTracker() {
  }

  protected LocationRequest createLocationRequest() {
    // The limit of one update makes each registration end after a single fix.
    LocationRequest locationRequest = new LocationRequest.Builder(GPS_ACCURACY_MODE, UPDATE_INTERVAL_MS)
      .setMinUpdateIntervalMillis(FASTEST_INTERVAL)
      .setMinUpdateDistanceMeters(MIN_DISTANCE_CHANGE_FOR_UPDATES)
      .setMaxUpdates(1)
      .build();
    return locationRequest;
  }

  protected void updateLastKnownLocation(Location location) {
    lastLocation = location;
  }

  protected boolean isValidLocation(Location location) {
    // Only null is rejected; accuracy and age are not checked.
    return location != null;
  }
}
