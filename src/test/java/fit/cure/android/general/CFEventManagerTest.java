/*
 * Sends phone-state broadcasts to the app and checks which become telephoneCallState events. A
 * call start is reported as true and its end as false, a repeated state adds nothing, and nothing
 * is reported once the listener is detached.
 */
package fit.cure.android.general;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.ReadableMap;

import fit.cure.android.MainActivity;
import fit.cure.android.host.ReactHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CFEventManagerTest {

    /**
     * Broadcasts on the application and idles the main looper, so registered receivers run before
     * the next state is sent.
     */
    private static void phone(String state) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void callsStartAndEndAsEventsWhileAttached() {
        ReactHost host = new ReactHost(RuntimeEnvironment.getApplication()).add(new GeneralEventPackage());
        CFEventManager module = host.module("CFEventManager");
        host.context.onHostResume(Robolectric.buildActivity(MainActivity.class).setup().get());

        module.attachCallListener();
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_RINGING); // the same state again is not a new call
        phone(TelephonyManager.EXTRA_STATE_IDLE);    // missed
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK); // outgoing
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        module.detachCallListener();
        // Detaching a second time must not throw.
        module.detachCallListener();
        phone(TelephonyManager.EXTRA_STATE_RINGING);

        List<Boolean> states = new ArrayList<>();
        for (Object event : host.events("telephoneCallState")) {
            states.add(((ReadableMap) event).getBoolean("callState"));
        }
        // Ringing then idle gives true, false, and offhook then idle gives true, false. The
        // duplicate ringing and the ringing after detaching add nothing.
        assertEquals(List.of(true, false, true, false), states);
    }
}
