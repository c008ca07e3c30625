/*
 * Defines the counter table's name, columns and CREATE statement, plus the routines DatabaseHelper
 * runs on it: createTable when the database file is first made and upgradeTable on any version
 * change. DBContentProvider reads, inserts, updates and deletes its rows through the counterTable
 * URIs. An upgrade drops the table before rebuilding it, so stored counts never survive a version
 * change.
 */
package common.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class CounterTableSchema {

    // Database table
    public static final String TABLE_COUNTER = "counterTable";
    /**
     * Auto-incremented integer key; the number in a counterTable/# URI is matched against this
     * column in DBContentProvider.query.
     */
    public static final String COLUMN_ID = "id";

    public static final String COLUMN_OPERATORID = "operatorId";

    public static final String COLUMN_SUB_ID = "subId";
    public static final String COLUMN_MCCMNC = "mccMnc";
    public static final String COLUMN_SUCCESS_COUNT = "successCount";
    public static final String COLUMN_FAILURE_COUNT = "failureCount";
    public static final String COLUMN_PACK_TYPE = "packType";





    // Database creation SQL statement
    private static final String DATABASE_CREATE = "CREATE TABLE if not exists "

            + TABLE_COUNTER + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
            + COLUMN_PACK_TYPE + " ,"
            + COLUMN_OPERATORID + " integer ,"

            + COLUMN_MCCMNC + ","
            + COLUMN_SUB_ID + " TEXT ,"
            + COLUMN_SUCCESS_COUNT + ","
            + COLUMN_FAILURE_COUNT + ");";


    /**
     * Logs the full statement at warning level under the table name, then runs it; IF NOT EXISTS
     * makes a second call on an existing table do nothing.
     */
    public static void createTable(SQLiteDatabase database) {
        Log.w(TABLE_COUNTER, DATABASE_CREATE);
        database.execSQL(DATABASE_CREATE);
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TABLE_COUNTER, "Upgrading database from version " + oldVersion
                + " to " + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COUNTER);
        createTable(db);
    }

}
