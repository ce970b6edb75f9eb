/*
 * Checks the sensor data content provider through the application's ContentResolver: rows keyed by
 * CURTIME are inserted, deleted by a selection and queried back, duplicate times are refused and
 * unknown paths rejected.
 */
package fit.cure.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import fit.cure.android.contract.SensorDataContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SensorDataProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final Uri uri = SensorDataContract.BASE_CONTENT_URI;

    private static ContentValues reading(long time, int events) {
        ContentValues values = new ContentValues();
        values.put("CURTIME", time);
        values.put("NUMBER_EVENTS", events);
        return values;
    }

    @Test
    public void readingsAreStoredQueriedAndDeleted() {
        // Each test starts on a new application with an empty table, so the first insert returns
        // row id 1 under the sensorData path.
        assertEquals("sensorData/1", resolver.insert(uri, reading(1000L, 3)).toString());
        resolver.insert(uri, reading(2000L, 7));

        // Only the 1000 row is below 1500, so one row is deleted and the 2000 row with 7 events
        // remains.
        assertEquals(1, resolver.delete(uri, "CURTIME < ?", new String[] {"1500"}));
        try (Cursor cursor = resolver.query(uri, new String[] {"CURTIME", "NUMBER_EVENTS"}, null, null, "CURTIME")) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(2000L, cursor.getLong(0));
            assertEquals(7, cursor.getInt(1));
        }
    }

    @Test
    public void aRepeatedTimeOrAnotherPathIsRefused() {
        resolver.insert(uri, reading(1000L, 3));
        // A second reading with the same CURTIME fails as an SQL error even with a different event
        // count.
        assertThrows(SQLException.class, () -> resolver.insert(uri, reading(1000L, 4)));
        Uri other = Uri.parse("content://fit.sugar.android.provider/other");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(other, null, null, null, null));
    }
}
