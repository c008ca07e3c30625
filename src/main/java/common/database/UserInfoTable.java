/*
 * Describes the userInfo table, keyed by a TEXT subId, which holds phone and operator details plus
 * balance, data and minute figures, each with expiry and update columns. DBContentProvider returns
 * its rows through userInfo/# by matching the status column, and SimBalanceNotification reads them
 * through the public column constants. DatabaseHelper calls createTable and upgradeTable; an
 * upgrade drops every row.
 */
package common.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class UserInfoTable {

    /**
     * Private, unlike the other column names, so other classes cannot refer to it through this
     * class; the column is still created and comes back from a query that asks for all columns.
     */
    private static final String COLUMN_SIM_SUPPORT = "simSupport";


    // Database table
    public static final String TABLE_USER_INFO = "userInfo";
    /**
     * TEXT PRIMARY KEY, so each subId has at most one row; DBContentProvider.insert with an
     * existing subId stores nothing and returns -1 as the id.
     */
    public static final String COLUMN_SUB_ID = "subId";
    public static final String COLUMN_PHONE_NUMBER = "phoneNumber";
    public static final String COLUMN_MCCMNC = "mccmnc";
    /**
     * Untyped; SimBalanceNotification compares it with the strings "0" and "1", and
     * Cursor.getString turns a stored integer into that same text, so either form matches.
     */
    public static final String COLUMN_SLOT = "Slot";
    public static final String COLUMN_CARRIER_NAME = "operatorName";
    public static final String COLUMN_OPERATORID = "operatorId";
    /**
     * Untyped; the notification parses it with Double.parseDouble and shows 0.0 when it is null or
     * cannot be parsed.
     */
    public static final String COLUMN_BALANCE = "balance";
    public static final String COLUMN_BALANCE_EXPIRE_DATE = "balanceExpiryDate";
    public static final String COLUMN_BALANCE_UPDATE_DATE = "balanceUpdateTime";
    /**
     * The 2G and 3G amounts are joined to their unit columns without a space when shown; for
     * example, a value of "1.5" with unit "GB" appears as "1.5GB".
     */
    public static final String COLUMN_DATA_3G = "data3G";
    public static final String COLUMN_DATA_3G_UNIT = "data3GUnit";
    public static final String COLUMN_DATA_3G_EXPIRE_DATE = "data3GExpiryDate";
    public static final String COLUMN_DATA_3G_UPDATE_DATE = "date3GUpdateTime";
    public static final String COLUMN_DATA_2G = "data2G";
    public static final String COLUMN_DATA_2G_UNIT = "data2GUnit";
    public static final String COLUMN_DATA_2G_EXPIRE_DATE = "data2GExpiryDate";
    public static final String COLUMN_DATA_2G_UPDATE_DATE = "date2GUpdateTime";
    public static final String COLUMN_MINS_LOCAL = "minsLocal";
    public static final String COLUMN_MINS_LOCAL_EXPIRE_DATE = "minsLocalExpiryDate";
    public static final String COLUMN_MINS_LOCAL_UPDATE_DATE = "minsLocalUpdateTime";
    public static final String COLUMN_MINS_STD = "minsSTD";
    public static final String COLUMN_MINS_STD_EXPIRE_DATE = "minsSTDExpiryDate";
    public static final String COLUMN_MINS_STD_UPDATE_DATE = "minsSTDUpdateTime";
    public static final String COLUMN_MINS_LOCAL_AND_STD = "minsLocalAndSTD";
    public static final String COLUMN_MINS_LOCAL_AND_STD_EXPIRE_DATE = "minsLocalAndSTDExpiryDate";
    public static final String COLUMN_MINS_LOCAL_AND_STD_UPDATE_DATE = "minsLocalAndSTDUpdateTime";

    /**
     * The only integer-typed column; a status written as "1" is stored as 1, so it matches the
     * unquoted number in the provider's "status = 1" WHERE.
     */
    public static final String COLUMN_STATUS = "status";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "CREATE TABLE if not exists "

            + TABLE_USER_INFO + " ("
            + COLUMN_SUB_ID + " TEXT " + "PRIMARY KEY ,"
            + COLUMN_PHONE_NUMBER + ","
            + COLUMN_MCCMNC + ","
            + COLUMN_SLOT + ","
            + COLUMN_CARRIER_NAME + ","
            + COLUMN_OPERATORID + ","

            + COLUMN_BALANCE + ","
            + COLUMN_BALANCE_EXPIRE_DATE + ","
            + COLUMN_BALANCE_UPDATE_DATE + ","

            + COLUMN_DATA_3G + ","
            + COLUMN_DATA_3G_UNIT + ","
            + COLUMN_DATA_3G_EXPIRE_DATE + ","
            + COLUMN_DATA_3G_UPDATE_DATE + ","

            + COLUMN_DATA_2G + ","
            + COLUMN_DATA_2G_UNIT + ","
            + COLUMN_DATA_2G_EXPIRE_DATE + ","
            + COLUMN_DATA_2G_UPDATE_DATE + ","

            + COLUMN_MINS_LOCAL + ","
            + COLUMN_MINS_LOCAL_EXPIRE_DATE + ","
            + COLUMN_MINS_LOCAL_UPDATE_DATE + ","

            + COLUMN_MINS_STD + ","
            + COLUMN_MINS_STD_EXPIRE_DATE + ","
            + COLUMN_MINS_STD_UPDATE_DATE + ","

            + COLUMN_MINS_LOCAL_AND_STD + ","
            + COLUMN_MINS_LOCAL_AND_STD_EXPIRE_DATE + ","
            + COLUMN_MINS_LOCAL_AND_STD_UPDATE_DATE + ","

            + COLUMN_SIM_SUPPORT + ","
            + COLUMN_STATUS + " integer );";


    /**
     * Logs the full statement at warning level, then runs it; IF NOT EXISTS makes a repeat call do
     * nothing.
     */
    public static void createTable(SQLiteDatabase database) {
        Log.w(TABLE_USER_INFO, DATABASE_CREATE);
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * The table is dropped and rebuilt whatever the two versions are, so every stored balance and
     * pack value is lost.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TABLE_USER_INFO, "Upgrading database from version " + oldVersion
                + " to " + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_INFO);
        createTable(db);
    }

}
