/*
 * Exposes the AccelerometerData table to other components through a content provider. Only the
 * sensorData path under the fit.sugar.android.provider authority is matched; query, insert, update
 * and delete run the matching SQLite call through DatabaseHelper, and any other URI throws
 * IllegalArgumentException. Writes notify observers of the URI and query cursors watch it, so open
 * cursors learn about changes.
 */
package fit.cure.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SensorDataProvider extends ContentProvider {

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Match code 1 is the only case each switch below handles.
        uriMatcher.addURI("fit.sugar.android.provider", "sensorData", 1);
    }

    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        Context context = getContext();

        // The helper opens no database yet; the first getReadableDatabase or getWritableDatabase
        // call opens or creates it.
        this.dbHelper = new DatabaseHelper(context);

        return true;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        switch(uriMatcher.match(uri)) {
            case 1:
                // No grouping or having clause; selection, args and sort order pass straight to
                // SQLite.
                Cursor cursor = db.query("AccelerometerData", projection, selection, args, null, null, sortOrder);

                cursor.setNotificationUri(getContext().getContentResolver(), uri);

                return cursor;
            default:
                throw new IllegalArgumentException("Invalid URI!");
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        switch(uriMatcher.match(uri)) {
            case 1:
                long rowID = db.insert("AccelerometerData", null, values);

                // db.insert returns -1 on failure, for example a duplicate CURTIME, which becomes
                // an SQLException here.
                if (rowID <= 0) {
                    throw new SQLException("Failed to add a record into " + uri);
                }

                getContext().getContentResolver().notifyChange(uri, null);

                // The returned Uri is relative, such as sensorData/5 for row 5, without the
                // provider authority.
                return Uri.parse("sensorData" + "/" + rowID);

            default:
                throw new IllegalArgumentException("Invalid URI!");
        }
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        int count = 0;

        switch(uriMatcher.match(uri)) {
            case 1:
                // Observers are notified even when no rows were removed and count is zero.
                count = db.delete("AccelerometerData", where, whereArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new IllegalArgumentException("Invalid URI!");
        }

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        int count = 0;

        switch(uriMatcher.match(uri)) {
            case 1:
                count = db.update("AccelerometerData", values, where, whereArgs);

                getContext().getContentResolver().notifyChange(uri, null);

                break;
            default:
                throw new IllegalArgumentException("Invalid URI!");
        }

        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

}
