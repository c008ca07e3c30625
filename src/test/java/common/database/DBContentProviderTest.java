/*
 * Checks DBContentProvider's routing by URI path under BASE: which paths each of query, insert,
 * update and delete accepts, and how a trailing segment narrows the rows. For userInfo the segment
 * is the status value, for queries and updates alike. For MessagePattern and TriggerVariable it
 * picks out one row among two, and unknown or unsupported paths throw IllegalArgumentException.
 * Inserts of patterns and usage rows replace an existing _id, while an ErrorHandler insert returns
 * a URI ending in the new row id.
 */
package common.database;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;

import prepaid.mobile.balance.check.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Job 14: the content provider's URIs. */
public class DBContentProviderTest extends AppTest {

    /**
     * The content authority with a trailing slash; each test appends a table path and an optional
     * segment.
     */
    private static final String BASE = "content://common.database.DBContentProvider/";

    /**
     * Counts rows through the resolver with no projection or selection and closes the cursor
     * before returning.
     */
    private int rows(String path) {
        Cursor cursor = app.getContentResolver().query(Uri.parse(BASE + path), null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void queriesFilterByTheirPathSegment() {
        simRow("1", "0", "404045", "ALPHA TEL", "1");
        // The extra "status","0" pair gives this row status 0, so userInfo/1 and userInfo/0 below
        // each count one row.
        simRow("2", "1", "405854", "BETA MOBILE", "2", "status", "0");
        pattern("101", "1", "BMAIN", "a", "b");
        pattern("201", "2", "BMAIN", "a", "b");
        app.getContentResolver().insert(DBContentProvider.triggerVariableUri, values("subId", "1"));
        app.getContentResolver().insert(DBContentProvider.triggerVariableUri, values("subId", "2"));
        app.getContentResolver().insert(DBContentProvider.counterTableUri, values("packType", "BMAIN"));

        assertEquals(1, rows("userInfo/1"));
        assertEquals(1, rows("userInfo/0"));
        assertEquals(2, rows("MessagePattern"));
        // Of the two patterns, only the one whose second argument is "2" is counted.
        assertEquals(1, rows("MessagePattern/2"));
        assertEquals(2, rows("TriggerVariable"));
        // Of the two trigger rows, only the one with subId 2 is counted.
        assertEquals(1, rows("TriggerVariable/2"));
        assertEquals(1, rows("counterTable"));
        // No counter row matches segment 9, so the cursor is empty rather than null.
        assertEquals(0, rows("counterTable/9"));
        assertEquals(0, rows("ErrorHandler"));
        assertEquals(0, rows("LastUsedRegex"));
    }

    @Test
    public void insertsReplacePatternsAndUsageByIdAndReturnTheErrorRowId() {
        pattern("101", "1", "BMAIN", "old", "b");
        // Same _id 101 twice: the second insert replaces the first, so only "new" remains.
        pattern("101", "1", "BMAIN", "new", "b");
        assertEquals("new", value(DBContentProvider.messagePatternUri, "regexp", null));
        app.getContentResolver().insert(DBContentProvider.lastUsedRegexUri, values("_id", "101", "lastUsedCount", 1));
        // LastUsedRegex likewise keeps one row for _id 101, now with lastUsedCount 2.
        app.getContentResolver().insert(DBContentProvider.lastUsedRegexUri, values("_id", "101", "lastUsedCount", 2));
        assertEquals("2", value(DBContentProvider.lastUsedRegexUri, "lastUsedCount", null));

        app.getContentResolver().insert(DBContentProvider.errorHandlerUri, values("ussdReplyMessage", "a"));
        Uri second = app.getContentResolver().insert(DBContentProvider.errorHandlerUri, values("ussdReplyMessage", "b"));
        // The second ErrorHandler insert gets row id 2, and the returned URI ends in that id.
        assertEquals(BASE + "ErrorHandler/2", second.toString());
        assertEquals(BASE + "userInfo/1", app.getContentResolver().insert(DBContentProvider.userInfoUri, values("subId", "3")).toString());
    }

    @Test
    public void updatesAndDeletesApplyTheirSelection() {
        simRow("1", "0", "404045", "ALPHA TEL", "1");
        app.getContentResolver().insert(DBContentProvider.errorHandlerUri, values("ussdReplyMessage", "a"));
        app.getContentResolver().insert(DBContentProvider.errorHandlerUri, values("ussdReplyMessage", "b"));
        app.getContentResolver().insert(DBContentProvider.counterTableUri, values("packType", "BMAIN"));
        app.getContentResolver().insert(DBContentProvider.lastUsedRegexUri, values("_id", "101", "lastUsedCount", 1));
        app.getContentResolver().insert(DBContentProvider.triggerVariableUri, values("subId", "1"));

        // A segment update with its selection changes exactly the one matching row.
        assertEquals(1, app.getContentResolver().update(Uri.parse(BASE + "userInfo/1"), values("balance", 5), "subId = 1", null));
        assertEquals(1, app.getContentResolver().update(Uri.parse(BASE + "ErrorHandler/2"), values("errorStatus", 1), "_id = 2", null));
        // The bare ErrorHandler URI with no selection updates both error rows, so the count is 2.
        assertEquals(2, app.getContentResolver().update(DBContentProvider.errorHandlerUri, values("lastUsedCount", 3), null, null));
        assertEquals(1, app.getContentResolver().update(DBContentProvider.lastUsedRegexUri, values("lastUsedCount", 4), null, null));
        assertEquals(1, app.getContentResolver().update(DBContentProvider.counterTableUri, values("successCount", 4), null, null));
        assertEquals(1, app.getContentResolver().update(DBContentProvider.triggerVariableUri, values("patternType", "x"), "_id = 1", null));
        assertEquals("5", userInfo("1", "balance"));
        // the segment is the status on update too: a row with status 0 keeps its values
        simRow("2", "1", "405854", "BETA MOBILE", "2", "status", "0");
        // With no selection, segment 1 updates only the status-1 row; the status-0 row's balance
        // stays null.
        assertEquals(1, app.getContentResolver().update(Uri.parse(BASE + "userInfo/1"), values("balance", 7), null, null));
        assertEquals(null, value(Uri.parse(BASE + "userInfo/0"), "balance", "subId = 2"));

        // The selection argument picks row 1, leaving one error row, which rows("ErrorHandler")
        // confirms.
        assertEquals(1, app.getContentResolver().delete(DBContentProvider.errorHandlerUri, "_id=?", new String[]{"1"}));
        assertEquals(1, app.getContentResolver().delete(DBContentProvider.counterTableUri, null, null));
        assertEquals(1, rows("ErrorHandler"));
    }

    @Test
    public void urisOutsideAnOperationsSwitchAreRefused() {
        // A bare userInfo URI is refused for query, update and delete, a userInfo/1 URI is refused
        // for insert, and "opInfo" is refused outright.
        assertThrows(IllegalArgumentException.class, () -> app.getContentResolver().query(DBContentProvider.userInfoUri, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> app.getContentResolver().query(Uri.parse(BASE + "opInfo"), null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> app.getContentResolver().insert(Uri.parse(BASE + "userInfo/1"), values("subId", "1")));
        assertThrows(IllegalArgumentException.class, () -> app.getContentResolver().update(DBContentProvider.userInfoUri, values("subId", "1"), null, null));
        assertThrows(IllegalArgumentException.class, () -> app.getContentResolver().delete(DBContentProvider.userInfoUri, null, null));
        // The refused insert added no row.
        assertTrue(rows("userInfo/1") == 0);
    }
}
