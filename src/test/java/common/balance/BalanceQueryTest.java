/*
 * Checks how BalanceQuery turns a USSD reply into values on the SIM's userInfo row, using message
 * patterns, a trigger row and the counter and error tables. Each test adds patterns, writes the
 * trigger row with dialled(), feeds replies through reply(), and then polls for the expected
 * column, because the work ends off the test thread. Replies that match no pattern go to
 * BalanceQuery directly, since no column would change to wait on. The last test drives
 * ErrorRecordHandler by itself to check how repeated unmatched replies are counted.
 */
package common.balance;

import android.content.ContentValues;

import org.junit.Before;
import org.junit.Test;

import common.database.DBContentProvider;
import common.sync_receivers.ErrorRecordHandler;
import prepaid.mobile.balance.check.AppHost;
import prepaid.mobile.balance.check.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules under job 7: result-group tags, pack types, two SIMs of one operator, counters and repeated unmatched replies. */
public class BalanceQueryTest extends AppTest {

    /**
     * Runs before each test, so every test starts with one SIM row of subId 1, the subId that
     * dialled() writes and reply() reads back.
     */
    @Before
    public void oneSim() {
        simRow("1", "0", "404045", "ALPHA TEL", "1");
    }

    /**
     * Keeps a single trigger row: it updates the row with _id 1 and inserts only when no row was
     * updated. Calling it twice in a test therefore changes the dialled code in place rather than
     * adding a second row.
     */
    private void dialled(String patternType, String patternGroup, String pagePosition) {
        ContentValues trigger = values("subId", "1", "patternType", patternType, "patternGroup", patternGroup,
                "activityPagePosition", pagePosition);
        if (app.getContentResolver().update(DBContentProvider.triggerVariableUri, trigger, "_id = 1", null) == 0) {
            app.getContentResolver().insert(DBContentProvider.triggerVariableUri, trigger);
        }
    }

    private void reply(String message, String column, String expected) {
        // The reply is wrapped as "[message, OK]", the bracketed shape in which every reply in
        // this class reaches BalanceQuery.
        new BalanceQuery(app, "[" + message + ", OK]");
        // idleUntil polls for up to 20 s, so the assertion fails only if the column never reaches
        // the expected value; the message names the column and the reply.
        assertTrue(column + " of " + message, AppHost.idleUntil(() -> expected.equals(userInfo("1", column))));
    }

    @Test
    public void tagsStoreEachGroupInItsColumn() {
        // The pipe-separated tags name, in order, the column for each regex group. For "3G Data
        // left: 1.5GB, Valid till Jan 15 2027", group 1 "1.5" goes to data3G, group 2 "GB" to
        // data3GUnit and group 3 "Jan 15 2027" to data3GExpiryDate.
        pattern("102", "1", "D3G", "3G Data left: ([0-9.]+)([A-Z]{2}), Valid till ([A-Za-z]{3} [0-9]{2} [0-9]{4})",
                "P_D3G_CUR_VALUE|P_D3G_CUR_UNIT|P_D3G_EXP_MMMdy");
        pattern("103", "1", "D2G", "2G Data left: ([0-9.]+)([A-Z]{2}), Valid till ([A-Za-z]{3} [0-9]{2} [0-9]{4})",
                "P_D2G_CUR_VALUE|P_D2G_CUR_UNIT|P_D2G_EXP_MMM");
        pattern("104", "1", "CLOC", "Local mins left: ([0-9]+), for ([0-9]+) days", "P_CLOC_CUR_VALUE|P_CLOC_EXP_DAYS");
        pattern("105", "1", "CSTD", "STD mins left: ([0-9]+), for ([0-9]+) days", "N_PRICE_VALUE|P_CSTD_EXP_DAYS");
        pattern("107", "1", "PHONE", "Your number is ([0-9]{10})", "N_PNUM");
        // Only the 3G code is dialled, yet the 2G, local, STD and phone replies below are still
        // expected in their own columns, so each of these tagged patterns selects its column by
        // itself.
        dialled("data3GCode", "D3G','DATA','POST','UNKN','RANDOM", "0");

        reply("3G Data left: 1.5GB, Valid till Jan 15 2027", "data3G", "1.5");
        assertEquals("GB", userInfo("1", "data3GUnit"));
        assertEquals("Jan 15 2027", userInfo("1", "data3GExpiryDate"));
        reply("2G Data left: 300MB, Valid till Feb 01 2027", "data2G", "300");
        assertEquals("MB", userInfo("1", "data2GUnit"));
        assertEquals("Feb 01 2027", userInfo("1", "data2GExpiryDate"));
        reply("Local mins left: 120, for 10 days", "minsLocal", "120");
        assertEquals("10", userInfo("1", "minsLocalExpiryDate"));
        reply("STD mins left: 80, for 5 days", "minsSTD", "80");
        assertEquals("5", userInfo("1", "minsSTDExpiryDate"));
        reply("Your number is 9876543210", "phoneNumber", "9876543210");
    }

    @Test
    public void genericDataTagsFollowTheDialledCodeAndAPostpaidPackMarksTheSim() {
        pattern("301", "1", "DATA", "Data bal ([0-9.]+)([A-Z]{2})", "P_DATA_CUR_VALUE|P_DATA_CUR_UNIT");
        pattern("302", "1", "POST", "Your bill is Rs ([0-9.]+)", "P_BMAIN_CUR_VALUE");
        // Under data2GCode the generic DATA value "2.5" goes to data2G only, which is why data3G
        // is still null afterwards.
        dialled("data2GCode", "D2G','DATA','POST','UNKN','RANDOM", "0");
        reply("Data bal 2.5GB", "data2G", "2.5");
        assertEquals(null, userInfo("1", "data3G"));
        // After the code changes to balanceCode, the DATA reply "4GB" is expected in both data3G
        // and data2G, the second holding "4" rather than the earlier "2.5".
        dialled("balanceCode", "BMAIN','POST','UNKN','RANDOM", "0");
        reply("Data bal 4GB", "data3G", "4");
        assertEquals("4", userInfo("1", "data2G"));
        // A reply matching the POST pattern sets simSupport to 2 on the SIM's row.
        reply("Your bill is Rs 500", "simSupport", "2");
    }

    @Test
    public void countsEachOutcomeOnOneRowPerPackAndSim() {
        pattern("101", "1", "BMAIN", "Main Bal: Rs ([0-9.]+)", "P_BMAIN_CUR_VALUE");
        // Page position "1" here, unlike the other tests; the counting is checked under this
        // value.
        dialled("balanceCode", "BMAIN','POST','UNKN','RANDOM", "1");
        reply("Main Bal: Rs 10", "balance", "10");
        reply("Main Bal: Rs 12", "balance", "12");
        // Two matched replies on the same pack and SIM give successCount 2, not two rows.
        assertTrue(AppHost.idleUntil(() -> "2".equals(value(DBContentProvider.counterTableUri, "successCount", null))));
        // An unmatched reply raises failureCount on that same row, and the row count below stays
        // at 1.
        new BalanceQuery(app, "[Try again later, OK]");
        assertTrue(AppHost.idleUntil(() -> "1".equals(value(DBContentProvider.counterTableUri, "failureCount", null))));
        assertEquals(1, count(DBContentProvider.counterTableUri, null));
    }

    @Test
    public void bothSimsOfOneOperatorAreMatchedOnTheMainScreen() {
        // A second SIM with the same operator name and operatorId but mccmnc 404046 in slot 1;
        // with page position 0 the balance is still expected on subId 1.
        simRow("2", "1", "404046", "ALPHA TEL", "1");
        pattern("101", "1", "BMAIN", "Main Bal: Rs ([0-9.]+)", "P_BMAIN_CUR_VALUE");
        dialled("balanceCode", "BMAIN','POST','UNKN','RANDOM", "0");
        reply("Main Bal: Rs 45.50", "balance", "45.50");
    }

    @Test
    public void aRepeatedUnmatchedReplyRaisesOnlyItsOwnCount() {
        // "Network busy 1" and "Network busy 2" differ only in a digit, so they share row 1, and
        // "Unknown request" twice shares row 2.
        new ErrorRecordHandler(app, "*123#", "BMAIN", "Network busy 1", "404045", "ALPHA TEL", "1", "2");
        new ErrorRecordHandler(app, "*123#", "BMAIN", "Unknown request", "404045", "ALPHA TEL", "1", "2");
        new ErrorRecordHandler(app, "*123#", "BMAIN", "Unknown request", "404045", "ALPHA TEL", "1", "2");
        // the same reply with other digits counts as the same one
        new ErrorRecordHandler(app, "*123#", "BMAIN", "Network busy 2", "404045", "ALPHA TEL", "1", "2");
        assertEquals(2, count(DBContentProvider.errorHandlerUri, null));
        // Each reply was recorded twice and reads lastUsedCount 1, so a first record starts the
        // count at 0 and each repeat adds one.
        assertEquals("1", value(DBContentProvider.errorHandlerUri, "lastUsedCount", "_id = 1"));
        assertEquals("1", value(DBContentProvider.errorHandlerUri, "lastUsedCount", "_id = 2"));
    }
}
