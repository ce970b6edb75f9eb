/*
 * Feeds accelerometer readings through Robolectric's sensor shadow and checks which device
 * orientations the orientation module emits as deviceOrientationDidChange events, and what
 * getDeviceOrientation reports afterwards.
 */
package fit.cure.android.orientation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.facebook.react.bridge.ReadableMap;

import fit.cure.android.host.ReactHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class RNOrientationModuleTest {

    @Test
    public void turningTheDeviceEmitsEachNewOrientation() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before the host builds the module, and the events below reach
        // the module with no further call, so it starts listening as it is created.
        shadow.addSensor(accelerometer);
        ReactHost host = new ReactHost(RuntimeEnvironment.getApplication()).add(new RNOrientationPackage());

        // Gravity along the device's axes: upright, on its right side, held between bands, upright.
        float[][] gravity = {{0, 9.8f, 0}, {-9.8f, 0, 0}, {-6.9f, 6.9f, 0}, {9.8f, 0, 0}};
        for (float[] g : gravity) {
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, g).build());
        }

        List<String> emitted = new ArrayList<>();
        for (Object event : host.events("deviceOrientationDidChange")) {
            emitted.add(((ReadableMap) event).getString("deviceOrientation"));
        }
        // Four readings give three events: at least one reading leaves the orientation unchanged
        // and emits nothing.
        assertEquals(List.of("PORTRAIT", "LANDSCAPE-RIGHT", "LANDSCAPE-LEFT"), emitted);
        List<Object> answer = new ArrayList<>();
        // Answered through a callback whose first argument is the current orientation, the last
        // one emitted.
        host.<RNOrientationModule>module("RNOrientation").getDeviceOrientation(args -> answer.add(args[0]));
        assertEquals(List.of("LANDSCAPE-LEFT"), answer);
    }
}
