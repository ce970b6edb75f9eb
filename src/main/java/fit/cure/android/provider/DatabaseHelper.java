/*
 * Opens the local SQLite database that holds one table of event counts keyed by timestamp, at
 * schema version 2.
 */
package fit.cure.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "Curefit", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // CURTIME is the primary key, so a second row with the same timestamp fails to insert.
        String SQL_CREATE_TABLE = "CREATE TABLE AccelerometerData(CURTIME LONG PRIMARY KEY, NUMBER_EVENTS INTEGER)";

        db.execSQL(SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading from version 1 drops and recreates the table, discarding its rows; an upgrade
        // from any other version changes nothing.
        if (oldVersion == 1) {
            db.execSQL("DROP TABLE AccelerometerData");

            String SQL_CREATE_TABLE = "CREATE TABLE AccelerometerData(CURTIME LONG PRIMARY KEY, NUMBER_EVENTS INTEGER)";

            db.execSQL(SQL_CREATE_TABLE);
        }
    }
}
