/*
 * Defines the LastUsedRegex table and its create and rebuild routines. DBContentProvider inserts
 * into it with replace, so a row whose _id already exists is swapped for the new one, and it also
 * supports query and update. An upgrade drops the table and all its rows.
 */
package common.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class LastUsedRegexTable {

    // Database table
    public static final String TABLE_LAST_USED_REGEX = "LastUsedRegex";
    /**
     * PRIMARY KEY with no declared type, so this column is not a rowid alias and is not filled in
     * automatically; the caller supplies it.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_LAST_USED_COUNT  = "lastUsedCount";
    public static final String COLUMN_LAST_USED  = "lastUsed";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "CREATE TABLE if not exists "

            + TABLE_LAST_USED_REGEX + " ("
            + COLUMN_ID + " PRIMARY KEY ,"
            + COLUMN_LAST_USED_COUNT + " INTEGER ,"
            + COLUMN_LAST_USED +");";


    public static void createTable(SQLiteDatabase database) {
        Log.w(TABLE_LAST_USED_REGEX, DATABASE_CREATE);
        database.execSQL(DATABASE_CREATE);
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TABLE_LAST_USED_REGEX, "Upgrading database from version " + oldVersion
                + " to " + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LAST_USED_REGEX);
        createTable(db);
    }

}
