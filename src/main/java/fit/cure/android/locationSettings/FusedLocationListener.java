/*
 * Callbacks a location source uses to report a fix, a settings failure, or readiness.
 */
package fit.cure.android.locationSettings;

import android.location.Location;

public interface FusedLocationListener {
    void onLocationUpdated(Location location);
    void onLocationSettingsFailed(Exception e);
    void onConnect();
}
