/*
 * Holds the base content URI for sensor data and an empty nested class for accelerometer readings.
 */
package fit.cure.android.contract;

import android.net.Uri;

public class SensorDataContract {
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://fit.sugar.android.provider/sensorData");

    public SensorDataContract() {
    }

    public static abstract class AccelerometerReadings {
    }
}
