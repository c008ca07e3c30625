/*
 * Tests the accessibility service from popup to stored results. Before each test a SIM row, one
 * BMAIN pattern with two captured values and a trigger row with CloseUSSDMsgStatus 1 are stored.
 * popup builds a window state event whose text list holds the given strings and hands it to the
 * service. Each test then waits with idleUntil for the background results: stored balance,
 * counters, the pattern's last used count, notification, error rows, and whether the back action
 * closed the popup.
 */
package common;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import common.database.DBContentProvider;
import prepaid.mobile.balance.check.AppHost;
import prepaid.mobile.balance.check.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: a USSD reply read by the accessibility service and matched by BalanceQuery. */
public class AccesssTest extends AppTest {

    private accesss service;

    @Before
    public void dialledBalanceCode() {
        simRow("1", "0", "404045", "Alpha Tel", "1");
        // The two regex groups map in order to the tokens after the bar, the amount to balance and
        // the date to balanceExpiryDate, as the first test checks.
        pattern("101", "1", "BMAIN", "Main Bal: Rs ([0-9.]+), Valid till ([A-Za-z]{3} [0-9]{2} [0-9]{4})",
                "P_BMAIN_CUR_VALUE|P_BMAIN_EXP_MMMdy");
        // the trigger row as UssdDialer writes it for the balance code
        app.getContentResolver().insert(DBContentProvider.triggerVariableUri, values("subId", "1",
                "patternGroup", "BMAIN','POST','UNKN','RANDOM", "patternType", "balanceCode", "CloseUSSDMsgStatus", "1"));
        service = Robolectric.setupService(accesss.class);
    }

    private void popup(String... texts) {
        // Strings are added in order, so the text list reads as the message followed by its
        // buttons, such as [message, OK].
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        for (String text : texts) {
            event.getText().add(text);
        }
        service.onAccessibilityEvent(event);
    }

    @Test
    public void matchedReplyIsStoredCountedAndItsPopupClosed() {
        popup("Main Bal: Rs 45.5, Valid till Jan 15 2027", "OK");
        // Matching and storing finish off the main thread, so the test waits for the counter row
        // before reading any result.
        assertTrue(AppHost.idleUntil(() -> count(DBContentProvider.counterTableUri, null) == 1));

        assertEquals("45.5", userInfo("1", "balance"));
        assertEquals("Jan 15 2027", userInfo("1", "balanceExpiryDate"));
        assertEquals("1", value(DBContentProvider.counterTableUri, "successCount", "packType = 'BMAIN' AND subId = '1'"));
        assertEquals("0", value(DBContentProvider.counterTableUri, "failureCount", null));
        // The last used count of pattern 101 gets its own wait instead of being read right after
        // the counter wait.
        assertTrue(AppHost.idleUntil(() -> "1".equals(value(DBContentProvider.lastUsedRegexUri, "lastUsedCount", "_id = '101'"))));
        assertEquals(1, shadowOf(app.getSystemService(android.app.NotificationManager.class)).size());

        // The back action closed the popup and the service reset the flag to 0.
        assertEquals(AccessibilityService.GLOBAL_ACTION_BACK, (int) shadowOf(service).getGlobalActionsPerformed().get(0));
        assertEquals("0", value(DBContentProvider.triggerVariableUri, "CloseUSSDMsgStatus", "_id = 1"));
    }

    @Test
    public void unmatchedReplyIsRecordedForTheServer() {
        // The busy message matches no pattern, so an error row keeps the message without its
        // buttons, the dialled code *123# and type BMAIN, and no balance is stored.
        popup("Service is busy, please try later", "Cancel", "Send");
        assertTrue(AppHost.idleUntil(() -> count(DBContentProvider.errorHandlerUri, null) == 1));
        assertEquals("Service is busy, please try later", value(DBContentProvider.errorHandlerUri, "ussdReplyMessage", null));
        assertEquals("*123#", value(DBContentProvider.errorHandlerUri, "ussdCode", null));
        assertEquals("BMAIN", value(DBContentProvider.errorHandlerUri, "ussdType", null));
        assertEquals(null, userInfo("1", "balance"));
    }

    @Test
    public void popupStaysWhenTheAppDidNotAskToCloseIt() {
        // With the flag at 0 the popup is left open even though the reply is matched and counted.
        app.getContentResolver().update(DBContentProvider.triggerVariableUri, values("CloseUSSDMsgStatus", "0"), "_id = 1", null);
        popup("Main Bal: Rs 45.5, Valid till Jan 15 2027", "OK");
        assertTrue(AppHost.idleUntil(() -> count(DBContentProvider.counterTableUri, null) == 1));
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
    }
}
