package fit.cure.android.sleepAPI;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.location.SleepSegmentEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Converts Sleep segments into the map shapes sent to React Native.
 */
public class SleepReceiverHelper {

    /**
     * creates a react native map from sleep segment data
     * @param dateToSleepList mapping date to a list of sleep segments
     * @return react native map containing all sleep segments in that map
     */
    public static WritableMap createResponseObject(Map<String, List<Sleep>> dateToSleepList) {
        // sleepInfo lists the dates that have intervals. sleepRaw lists every date key with an
        // empty computedData array.
        WritableArray sleepInfoArray = new WritableNativeArray();
        WritableArray sleepRawArray = new WritableNativeArray();
        // HashMap iteration gives the dates in no set order. Intervals within one date keep their
        // input order. An empty map yields two empty arrays.
        for (String dateString : dateToSleepList.keySet()) {
            List<Sleep> sleepList = dateToSleepList.get(dateString);
            // createDateSleepMap never stores null or empty lists, so this check only matters for
            // other callers.
            if (sleepList != null) {
                WritableNativeArray sleepIntervalArray = new WritableNativeArray();
                for (Sleep sleep : sleepList) {
                    WritableMap sleepObj = new WritableNativeMap();
                    // Millisecond timestamps go out as doubles. These are exact up to 2^53 ms, far
                    // beyond current epoch values.
                    sleepObj.putDouble("startTime", sleep.getStartTimeStamp());
                    sleepObj.putDouble("endTime", sleep.getEndTimeStamp());
                    sleepIntervalArray.pushMap(sleepObj);
                }
                //only add sleepInfo array if there are events
                if (sleepIntervalArray.size() > 0) {
                    WritableMap sleepInfoItem = new WritableNativeMap();
                    sleepInfoItem.putString("date", dateString);
                    sleepInfoItem.putArray("sleepIntervals", sleepIntervalArray);
                    sleepInfoArray.pushMap(sleepInfoItem);
                }
            }
            //add every sleep date to raw array with empty computed data
            WritableMap sleepRawItem = new WritableNativeMap();
            // This runs even when the date's list is null, so sleepRaw can hold dates that are
            // missing from sleepInfo.
            sleepRawItem.putString("date", dateString);
            WritableMap data = new WritableNativeMap();
            WritableArray computedDataArray = new WritableNativeArray();
            data.putArray("computedData", computedDataArray);
            sleepRawItem.putMap("data", data);
            sleepRawArray.pushMap(sleepRawItem);
        }
        WritableMap sleepMap = new WritableNativeMap();
        sleepMap.putArray("sleepInfo", sleepInfoArray);
        sleepMap.putArray("sleepRaw", sleepRawArray);
        return sleepMap;
    }

    /**
     * creates a map from dates to sleep segment lists.
     * The date to use is based on the endTimeStamp
     * @param sleepList the list of sleep segments that should be sorted
     * @return a map from date to sleep segment list
     */
    public static Map<String,List<Sleep>> createDateSleepMap(List<Sleep> sleepList) {
        //maps date to a list of Sleep items
        Map<String, List<Sleep>> dateToSleepList = new HashMap<>();
        //so our keys are of the format YYYY-MM-DD
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Keys use the default time zone. A segment from 22:00 to 06:00 is keyed by the day of
        // 06:00.
        for (Sleep s : sleepList) {
            //sort sleep events into their end day
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(s.getEndTimeStamp());
            String dateString = formatter.format(calendar.getTime());
            // The list for a date is created the first time that date appears.
            List<Sleep> dateSleepList = dateToSleepList.get(dateString);
            if (dateSleepList == null) {
                dateSleepList = new ArrayList<>();
                dateToSleepList.put(dateString, dateSleepList);
            }
            dateSleepList.add(s);
        }
        return dateToSleepList;
    }

    /**
     * creates a list of Sleep instances from a list of SleepEvents so that sleep segments can be sorted by date easily
     * @param list list of SleepSegmentEvents
     * @return list of Sleep instances
     */
    public static List<Sleep> createSleepList(List<SleepSegmentEvent> list) {
        // Segments with other statuses are dropped, so a nonempty input can still give an empty
        // result.
        List<Sleep> sleepList = new ArrayList<>();
        for (SleepSegmentEvent event : list) {
            //only keep successfully detected segments [status == 0]
            if (event.getStatus() == SleepSegmentEvent.STATUS_SUCCESSFUL)
                sleepList.add(new Sleep(event.getStartTimeMillis(), event.getEndTimeMillis()));
        }
        return sleepList;
    }
}
