package fit.cure.android.sleepAPI;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Nullable;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.location.SleepSegmentEvent;

import java.util.List;
import java.util.Map;

/**
 * Target of the pending intent from createPendingIntent. Only status 0 segments are forwarded to
 * JS, as a "SleepSegmentData" event.
 */
public class SleepReceiver extends BroadcastReceiver {
    /**
     * called by the OS whenever sleep segment data is available
     * @param context the context the receiver is running in
     * @param intent an intent with the sleep segment data
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        //gets the application and it's react context to send sleep segments of the recent night to react native
        ReactApplication application = (ReactApplication) context.getApplicationContext();
        // Intents that carry no sleep segment events are ignored, so nothing is emitted.
        if (SleepSegmentEvent.hasEvents(intent)) {
            //creates list of sleep class instances so that the sleep segments can be sorted by date [stored in endTimeStamp]
            List<Sleep> sleepList = SleepReceiverHelper.createSleepList(SleepSegmentEvent.extractEvents(intent));
            // This list is also empty when every segment had a nonzero status.
            if (!sleepList.isEmpty()) {
                //only send event to react native if there are events
                //first get all sleep segments sorted by date
                Map<String, List<Sleep>> dateToSleepList = SleepReceiverHelper.createDateSleepMap(sleepList);
                //then convert it to a react map that react can understand
                //contains the sleep segments
                WritableMap jsObj = SleepReceiverHelper.createResponseObject(dateToSleepList);
                //latest end time of the sent segments
                jsObj.putDouble("latestEndTime", getLatestEndTime(sleepList));
                // The payload sits under "sleepSegmentEvent", so JS reads
                // event.sleepSegmentEvent.sleepInfo, sleepRaw and latestEndTime.
                WritableMap jsEvent = Arguments.createMap();
                jsEvent.putMap("sleepSegmentEvent", jsObj);
                //send event to react native
                sendEvent(application.getReactNativeHost().getReactInstanceManager().getCurrentReactContext(), "SleepSegmentData", jsEvent);
            }
        }
    }

    /**
     * creates a pending intent that triggers an android broadcast whenever sleep segment events are available
     * @param context context of the react app
     * @return a pending intent that triggers an android broadcast whenever sleep segment events are available
     */
    public static PendingIntent createPendingIntent(Context context) {
        //flags depend on the android version of the running device,
        //android 12 and newer require an explicit mutability flag
        int flags;
        // The sender adds the sleep events to this intent as extras, and a mutable pending intent
        // permits that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            //pending intent is mutable
            flags = PendingIntent.FLAG_MUTABLE;
        }
        else {
            //older versions cancel an existing pending intent and create a new one
            flags = PendingIntent.FLAG_CANCEL_CURRENT;
        }
        // Request code 0 plus an explicit intent to this class identify the pending intent. The
        // manager passes the same instance to both request and remove calls.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, SleepReceiver.class),flags);
    }

    /**
     * sends an event to the react native part of the app
     * @param reactContext app context
     * @param eventName react native event name
     * @param params react native event data [a react map]
     */
    private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        // With no React context (the app is not running) there is no JS side to send to.
        if (reactContext == null) {
            return;
        }
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * determines newest endTimeStamp in list
     * @param sleeps sleep segment list
     * @return the latest end time present in the list, -1 if the list is empty
     */
    private long getLatestEndTime(List<Sleep> sleeps) {
        // -1 never reaches JS, because onReceive only calls this with a nonempty list. For
        // example, end times 1000 and 5000 give 5000.
        long latestEndTime = -1;
        for (Sleep sleep : sleeps) {
            if (sleep.getEndTimeStamp() > latestEndTime)
                latestEndTime = sleep.getEndTimeStamp();
        }
        return latestEndTime;
    }


}
