/*
 * Drives the sleep module through a ReactHost harness. The tests request and remove sleep-segment
 * updates against a mocked ActivityRecognitionClient and capture the PendingIntent handed to it.
 * They then fire that intent with serialized SleepSegmentEvent extras, and whatever reaches JS
 * shows up as "SleepSegmentData" events in host.events. start() must run before segments are
 * delivered for any event to reach JS, because it installs the host's context on the app's
 * ReactInstanceManager; the test that skips it checks that nothing is sent. A last test reads and
 * flips the sleep computation setting through the module's promise-based method.
 */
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
import com.facebook.react.bridge.ReadableMap;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.SleepSegmentEvent;

import fit.cure.android.host.ReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Play services' activity recognition is not here: a mock client takes the requests, and the
 *  test sends sleep segments through the pending intent as Play services would. */
@RunWith(RobolectricTestRunner.class)
public class SleepTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test object for each test method, so every test gets its own host on the
     * Robolectric application.
     */
    private final ReactHost host = new ReactHost(app);

    /** The host as a running JS app has it: the app's ReactInstanceManager holds its context. */
    private SleepRequestsManager start() throws Exception {
        host.add(new SleepPackage());
        ReactInstanceManager manager = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
        // mCurrentReactContext is private to ReactInstanceManager, so it is set by reflection;
        // after this, code asking the manager for its current context gets host.context.
        Field current = ReactInstanceManager.class.getDeclaredField("mCurrentReactContext");
        current.setAccessible(true);
        current.set(manager, host.context);
        return host.module("SleepRequestsManager");
    }

    /**
     * GregorianCalendar counts months from 0, so 2 is March, and the time is in the default time
     * zone; at(2, 6, 30) is 06:30 on 2 March 2026, which is why the expected dates read
     * 2026-03-0x.
     */
    private static long at(int day, int hour, int minute) {
        return new GregorianCalendar(2026, 2, day, hour, minute).getTimeInMillis();
    }

    private static SleepSegmentEvent segment(long start, long end, int status) {
        // The two trailing zeros fill SleepSegmentEvent's remaining int constructor arguments,
        // which these tests never inspect.
        return new SleepSegmentEvent(start, end, status, 0, 0);
    }

    private void deliver(PendingIntent target, SleepSegmentEvent... segments) throws Exception {
        ArrayList<byte[]> extra = new ArrayList<>();
        for (SleepSegmentEvent segment : segments) {
            // Each segment is turned into a byte array with SafeParcelableSerializer, and the list
            // of arrays under this extra key is the form the test hands over as Play services
            // would.
            extra.add(SafeParcelableSerializer.serializeToBytes(segment));
        }
        Intent data = new Intent();
        // A call with no segments sends the intent with no extra at all, which is the first case
        // of broadcastsWithoutSuccessfulSegmentsSendNothing.
        if (segments.length > 0) {
            data.putExtra("com.google.android.location.internal.EXTRA_SLEEP_SEGMENT_RESULT", extra);
        }
        // Idling the main looper runs the delivery before the caller reads the events.
        target.send(app, 0, data);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void sleepSegmentsReachJsGroupedByTheDayTheyEnd() throws Exception {
        SleepRequestsManager module = start();
        ActivityRecognitionClient client = mock(ActivityRecognitionClient.class);
        try (MockedStatic<ActivityRecognition> recognition = mockStatic(ActivityRecognition.class)) {
            // getClient is stubbed only inside this block, so both the request and the removal
            // must run within it to reach the mock client.
            recognition.when(() -> ActivityRecognition.getClient(any(Context.class))).thenReturn(client);
            module._requestSleepSegmentUpdates();
            module._removeSleepSegmentUpdates();
        }
        ArgumentCaptor<PendingIntent> target = ArgumentCaptor.forClass(PendingIntent.class);
        verify(client).requestSleepSegmentUpdates(target.capture(), any());
        // The removal is checked against the captured value, so the module must remove updates
        // with the same pending intent it registered.
        verify(client).removeSleepSegmentUpdates(target.getValue());

        // Expected grouping by end date: the first two segments end on 2 March (06:30 and 14:45),
        // and the third ends at 07:00 on 3 March. The fourth, with STATUS_MISSING_DATA, ends on 4
        // March, but no 2026-03-04 entry is expected, so it must be left out.
        deliver(target.getValue(), segment(at(1, 23, 0), at(2, 6, 30), SleepSegmentEvent.STATUS_SUCCESSFUL),
                segment(at(2, 14, 0), at(2, 14, 45), SleepSegmentEvent.STATUS_SUCCESSFUL),
                segment(at(2, 23, 30), at(3, 7, 0), SleepSegmentEvent.STATUS_SUCCESSFUL),
                segment(at(3, 22, 0), at(4, 6, 0), SleepSegmentEvent.STATUS_MISSING_DATA));

        // Only the first SleepSegmentData event is read; numbers come back from the bridge map as
        // doubles, hence the (double) casts.
        Map<String, Object> event = ((ReadableMap) host.events("SleepSegmentData").get(0))
                .getMap("sleepSegmentEvent").toHashMap();
        // latestEndTime is the latest end among the three kept segments, 07:00 on 3 March, not
        // 06:00 on 4 March from the dropped one.
        assertEquals((double) at(3, 7, 0), event.get("latestEndTime"));
        // Keying the per-day sleepInfo entries by date makes the assertion independent of their
        // order.
        Map<Object, Object> byDate = new HashMap<>();
        for (Object day : (List<?>) event.get("sleepInfo")) {
            byDate.put(((Map<?, ?>) day).get("date"), ((Map<?, ?>) day).get("sleepIntervals"));
        }
        assertEquals(Map.of("2026-03-02", List.of(interval(at(1, 23, 0), at(2, 6, 30)), interval(at(2, 14, 0), at(2, 14, 45))),
                "2026-03-03", List.of(interval(at(2, 23, 30), at(3, 7, 0)))), byDate);
        List<?> raw = (List<?>) event.get("sleepRaw");
        // sleepRaw holds two entries, and the first one's data carries an empty computedData list.
        assertEquals(2, raw.size());
        assertEquals(Map.of("computedData", List.of()), ((Map<?, ?>) raw.get(0)).get("data"));
    }

    private static Map<String, Double> interval(long start, long end) {
        // Builds one expected sleepIntervals entry, with both times as doubles to match the bridge
        // map.
        return Map.of("startTime", (double) start, "endTime", (double) end);
    }

    @Test
    public void broadcastsWithoutSuccessfulSegmentsSendNothing() throws Exception {
        start();
        // The pending intent here comes straight from SleepReceiver, with no module request, since
        // only delivery is under test.
        PendingIntent target = SleepReceiver.createPendingIntent(app);
        deliver(target);
        // Neither an intent without the extra nor one whose only segment is STATUS_NOT_DETECTED
        // may produce a SleepSegmentData event.
        deliver(target, segment(at(1, 23, 0), at(2, 6, 0), SleepSegmentEvent.STATUS_NOT_DETECTED));
        assertTrue(host.events("SleepSegmentData").isEmpty());
    }

    @Test
    public void segmentsArrivingWhileReactIsNotRunningAreNotSent() throws Exception {
        // start() is never called, so no React context is set on the instance manager, and this
        // segment must not be sent even though it is successful.
        deliver(SleepReceiver.createPendingIntent(app), segment(at(1, 23, 0), at(2, 6, 0), SleepSegmentEvent.STATUS_SUCCESSFUL));
        assertTrue(host.events("SleepSegmentData").isEmpty());
    }

    @Test
    public void sleepComputationCanBeSwitchedOffAndOn() throws Exception {
        SleepRequestsManager module = start();
        // A fresh module reports both flags as true.
        assertEquals(Map.of("showSetting", true, "isSleepComputationEnabled", true), setting(module));
        module.disableSleepComputation();
        assertEquals(false, setting(module).get("isSleepComputationEnabled"));
        module.enableSleepComputation();
        assertEquals(true, setting(module).get("isSleepComputationEnabled"));
    }

    private static Map<String, Object> setting(SleepRequestsManager module) {
        ReactHost.JsPromise p = new ReactHost.JsPromise();
        // The setting arrives by resolving the promise; its map is converted to a HashMap for
        // comparison.
        module.sleepComputationSetting(p.promise);
        return ((ReadableMap) p.value).toHashMap();
    }
}
