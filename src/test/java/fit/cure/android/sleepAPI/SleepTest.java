package fit.cure.android.sleepAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.SleepSegmentEvent;

import fit.cure.android.host.ReactHost;
import fit.cure.android.host.ShadowNativeMaps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Play services' activity recognition is not here: a mock client takes the requests, and the
 *  test sends the sleep segments through the pending intent as Play services would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNativeMaps.ReadMap.class, ShadowNativeMaps.WriteMap.class,
        ShadowNativeMaps.ReadArray.class, ShadowNativeMaps.WriteArray.class})
public class SleepTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ActivityRecognitionClient client = mock(ActivityRecognitionClient.class);

    /** The host as JS would have it running: the app's ReactInstanceManager holds its context. */
    private SleepRequestsManager start(ReactHost host) throws Exception {
        host.add(new SleepPackage());
        ReactInstanceManager manager = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
        Field current = ReactInstanceManager.class.getDeclaredField("mCurrentReactContext");
        current.setAccessible(true);
        current.set(manager, host.context);
        return host.module("SleepRequestsManager");
    }

    private static long at(int day, int hour, int minute) {
        return new GregorianCalendar(2026, 2, day, hour, minute).getTimeInMillis();
    }

    private void deliver(PendingIntent pendingIntent, SleepSegmentEvent... segments) throws Exception {
        ArrayList<byte[]> extra = new ArrayList<>();
        for (SleepSegmentEvent segment : segments) {
            extra.add(SafeParcelableSerializer.serializeToBytes(segment));
        }
        Intent data = new Intent();
        if (segments.length > 0) {
            data.putExtra("com.google.android.location.internal.EXTRA_SLEEP_SEGMENT_RESULT", extra);
        }
        pendingIntent.send(app, 0, data);
        ShadowLooper.idleMainLooper();
    }

    private PendingIntent requestUpdates(SleepRequestsManager module) {
        ArgumentCaptor<PendingIntent> target = ArgumentCaptor.forClass(PendingIntent.class);
        try (MockedStatic<ActivityRecognition> recognition = mockStatic(ActivityRecognition.class)) {
            recognition.when(() -> ActivityRecognition.getClient(any(Context.class))).thenReturn(client);
            module._requestSleepSegmentUpdates();
            module._removeSleepSegmentUpdates();
        }
        verify(client).requestSleepSegmentUpdates(target.capture(), any());
        verify(client).removeSleepSegmentUpdates(target.getValue());
        return target.getValue();
    }

    @Test
    public void sleepSegmentsReachJsGroupedByTheDayTheyEnd() throws Exception {
        ReactHost host = new ReactHost(app);
        PendingIntent target = requestUpdates(start(host));
        deliver(target,
                new SleepSegmentEvent(at(1, 23, 0), at(2, 6, 30), SleepSegmentEvent.STATUS_SUCCESSFUL, 0, 0),
                new SleepSegmentEvent(at(2, 14, 0), at(2, 14, 45), SleepSegmentEvent.STATUS_SUCCESSFUL, 0, 0),
                new SleepSegmentEvent(at(2, 23, 30), at(3, 7, 0), SleepSegmentEvent.STATUS_SUCCESSFUL, 0, 0),
                new SleepSegmentEvent(at(3, 22, 0), at(4, 6, 0), SleepSegmentEvent.STATUS_MISSING_DATA, 0, 0));

        assertEquals(1, host.events("SleepSegmentData").size());
        ReadableMap event = ((ReadableMap) host.events("SleepSegmentData").get(0)).getMap("sleepSegmentEvent");
        assertEquals(at(3, 7, 0), (long) event.getDouble("latestEndTime"));
        Map<String, List<Object>> intervals = new HashMap<>();
        ReadableArray info = event.getArray("sleepInfo");
        for (int i = 0; i < info.size(); i++) {
            intervals.put(info.getMap(i).getString("date"), info.getMap(i).getArray("sleepIntervals").toArrayList());
        }
        assertEquals(2, intervals.size());
        List<Object> second = intervals.get("2026-03-02");
        assertEquals(2, second.size());
        assertEquals((double) at(1, 23, 0), ((Map<?, ?>) second.get(0)).get("startTime"));
        assertEquals((double) at(2, 14, 45), ((Map<?, ?>) second.get(1)).get("endTime"));
        assertEquals(1, intervals.get("2026-03-03").size());
        ReadableArray raw = event.getArray("sleepRaw");
        assertEquals(2, raw.size());
        assertEquals(0, raw.getMap(0).getMap("data").getArray("computedData").size());
    }

    @Test
    public void broadcastsWithoutSuccessfulSegmentsSendNothing() throws Exception {
        ReactHost host = new ReactHost(app);
        start(host);
        PendingIntent target = SleepReceiver.createPendingIntent(app);
        deliver(target);
        deliver(target, new SleepSegmentEvent(at(1, 23, 0), at(2, 6, 0), SleepSegmentEvent.STATUS_NOT_DETECTED, 0, 0));
        assertTrue(host.events("SleepSegmentData").isEmpty());
    }

    @Test
    public void sleepComputationCanBeSwitchedOffAndOn() throws Exception {
        SleepRequestsManager module = start(new ReactHost(app));
        assertEquals(true, setting(module).getBoolean("showSetting"));
        assertEquals(true, setting(module).getBoolean("isSleepComputationEnabled"));
        module.disableSleepComputation();
        assertEquals(false, setting(module).getBoolean("isSleepComputationEnabled"));
        module.enableSleepComputation();
        assertEquals(true, setting(module).getBoolean("isSleepComputationEnabled"));
    }

    private static ReadableMap setting(SleepRequestsManager module) {
        ReactHost.JsPromise p = new ReactHost.JsPromise();
        module.sleepComputationSetting(p.promise);
        return (ReadableMap) p.value;
    }
}
