/*
 * Holds the opInfo table's name, its column names and the CREATE statement, plus the create and
 * drop-and-recreate routines DatabaseHelper runs for the databackPro database. An upgrade discards
 * every row, because the table is dropped before it is built again. OpInfoDatabase refers to the
 * same table and its mccMnc column by literal strings, so renaming these constants does not change
 * that class.
 */
package common.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class OpInfoTable {

    // Database table
    public static final String TABLE_OP_INFO = "opInfo";
    /**
     * The joined text reads "_id  PRIMARY KEY" with no type, so _id is not a rowid alias and gets
     * no automatic value.
     */
    public static final String COLUMN_ID = "_id";

    /**
     * Declared integer, so numeric text is stored as a number; a WHERE mccMnc = ? with the bound
     * string "12345" still matches a stored 12345, because the column's numeric affinity is
     * applied to the compared value.
     */
    public static final String COLUMN_MCC_MNC = "mccMnc";
    public static final String COLUMN_REGION  = "region";
    public static final String COLUMN_CARRIER_NAME = "operatorName";
    public static final String COLUMN_OPERATOR_ID = "operatorId";

    public static final String COLUMN_BALANCE_CODE = "balanceCode";
    public static final String COLUMN_DATA_3G_CODE = "data3GCode";
    public static final String COLUMN_DATA_2G_CODE = "data2GCode";

    public static final String COLUMN_LOCAL_CALL_CODE = "localCallsCode";
    public static final String COLUMN_STD_CALL_CODE = "stdCallsCode";
    public static final String COLUMN_LOCAL_AND_STD_CALL_CODE = "localAndStdCallsCode";

    public static final String COLUMN_PHONE_NUMBER_CODE = "phoneNumberCode";
    public static final String COLUMN_RATE_CUTTER_CODE = "rateCutterCode";
    public static final String COLUMN_SPECIAL_OFFER_CODE = "specialOfferCode";
    public static final String COLUMN_PORTAL_CODE = "portalCode";

    public static final String COLUMN_VAS_NUMBER = "vasNumber";
    public static final String COLUMN_CUSTOMER_CARE_NUMBER = "customerCareNumber";

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "CREATE TABLE if not exists "

            + TABLE_OP_INFO + " ("
            + COLUMN_ID + " " + " PRIMARY KEY ,"
            + COLUMN_MCC_MNC + " integer ,"
            + COLUMN_REGION + ","
            + COLUMN_CARRIER_NAME + ","
            + COLUMN_OPERATOR_ID + ","

            + COLUMN_BALANCE_CODE + ","
            + COLUMN_DATA_3G_CODE + ","
            + COLUMN_DATA_2G_CODE + ","

            + COLUMN_LOCAL_CALL_CODE + ","
            + COLUMN_STD_CALL_CODE + ","
            + COLUMN_LOCAL_AND_STD_CALL_CODE + ","

            + COLUMN_PHONE_NUMBER_CODE + ","
            + COLUMN_RATE_CUTTER_CODE + ","
            + COLUMN_SPECIAL_OFFER_CODE + ","
            + COLUMN_PORTAL_CODE + ","

            + COLUMN_VAS_NUMBER + ","
            + COLUMN_CUSTOMER_CARE_NUMBER + ");";


    /**
     * Logs the whole CREATE text at warning level before running it; IF NOT EXISTS leaves an
     * existing table and its rows untouched.
     */
    public static void createTable(SQLiteDatabase database) {
        Log.w(TABLE_OP_INFO, DATABASE_CREATE);
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Both versions are only logged; the drop happens whatever their values.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TABLE_OP_INFO, "Upgrading database from version " + oldVersion
                + " to " + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_OP_INFO);
        createTable(db);
    }

}
