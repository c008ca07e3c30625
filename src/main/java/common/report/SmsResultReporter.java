/*
 * Counts balance check outcomes per key of pack type, operator id, mccMnc and subId, all of it in
 * the constructor. It reads the key's current counts through the content provider and adds one to
 * the success or failure count depending on resultState. It then writes the counts back: an update
 * when the lookup found a row, otherwise an insert of a new keyed row.
 */
package common.report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import common.database.DBContentProvider;

/**
 * Counts one balance check outcome in counterTable, one row per pack type, operator, mccMnc and
 * subId: resultState 1 adds to successCount, 2 to failureCount. TableSyncTrigger uploads the rows.
 */
public class SmsResultReporter {

    public SmsResultReporter(Context context, String packType, int operatorId, String mccmnc, int resultState, String subId) {
        // The key order matches the ? order in selection, and the one array serves both the query
        // and the update; String.valueOf turns the int ids into their text form, and a null mccmnc
        // into the text "null".
        String[] key = {packType, String.valueOf(operatorId), String.valueOf(mccmnc), String.valueOf(subId)};
        String selection = "packType = ? AND operatorId = ? AND mccMnc = ? AND subId = ?";
        Cursor cursor = context.getContentResolver().query(DBContentProvider.counterTableUri,
                new String[]{"successCount", "failureCount"}, selection, key, null);
        int successCount = 0;
        int failureCount = 0;
        boolean rowExists = cursor.moveToFirst();
        if (rowExists) {
            successCount = cursor.getInt(0);
            failureCount = cursor.getInt(1);
        }
        cursor.close();

        // Any other resultState, for example 0, changes neither count, yet the row is still
        // written, so a first report with such a state creates a row holding two zeros.
        if (resultState == 1) {
            successCount++;
        } else if (resultState == 2) {
            failureCount++;
        }
        ContentValues values = new ContentValues();
        values.put("successCount", successCount);
        values.put("failureCount", failureCount);
        if (rowExists) {
            context.getContentResolver().update(DBContentProvider.counterTableUri, values, selection, key);
        } else {
            values.put("packType", key[0]);
            // The int operatorId is stored here, while its text form in key[1] is what later
            // lookups match against.
            values.put("operatorId", operatorId);
            values.put("mccMnc", key[2]);
            values.put("subId", key[3]);
            context.getContentResolver().insert(DBContentProvider.counterTableUri, values);
        }
    }
}
