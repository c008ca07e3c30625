/*
 * Tests the SIM set-up screen. AppHost.sims fakes the phone's SIMs by mccmnc, name and subId, the
 * tour runs, and userInfo is checked per subId. The test then waits with idleUntil for the
 * background token and pattern download. The second test starts with regexload already 1 and
 * checks that no token is fetched.
 */
package com.pelreno;

import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

import common.database.DBContentProvider;
import prepaid.mobile.balance.check.AppHost;
import prepaid.mobile.balance.check.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: SIM set-up, with the token and pattern download of job 13. */
public class TourScreenTest extends AppTest {

    @Test
    public void collectsTheSimsDownloadsTheirPatternsAndOpensTheMainScreen() {
        // slot 0 reports a five-digit code, padded to opInfo's 404045; DELTA CELL has no balance code
        AppHost.sims(app, new String[]{"40445", "405025"}, new String[]{"Alpha", "Delta"}, new int[]{7, 8});
        TourScreen tour = Robolectric.buildActivity(TourScreen.class).setup().get();

        assertEquals("404045", userInfo("7", "mccmnc"));
        assertEquals("ALPHA TEL", userInfo("7", "operatorName"));
        assertEquals("0", userInfo("7", "Slot"));
        assertEquals("0", userInfo("7", "simSupport"));
        assertEquals("1", userInfo("8", "Slot"));
        assertEquals("1", userInfo("8", "simSupport"));
        assertEquals(SIMBalanceActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tour.isFinishing());

        // The download runs in the background, so the test idles until regexload turns 1; operator
        // 1 then holds eight patterns and operator 4 none.
        assertTrue(AppHost.idleUntil(() -> prefs.getInt("regexload", 0) == 1));
        assertNotNull(prefs.getString("authenticateToken", null));
        assertEquals(8, count(Uri.parse(DBContentProvider.messagePatternUri + "/1"), null));
        assertEquals(0, count(Uri.parse(DBContentProvider.messagePatternUri + "/4"), null));
    }

    @Test
    public void noDownloadOnceThePatternsAreLoaded() {
        prefs.edit().putInt("regexload", 1).commit();
        AppHost.sims(app, new String[]{"40445"}, new String[]{"Alpha"}, new int[]{7});
        Robolectric.buildActivity(TourScreen.class).setup();
        // Waiting until the host is settled lets a missing token show that no download ran, rather
        // than that one is still running.
        assertTrue(AppHost.idleUntil(AppHost::settled));
        assertEquals(null, prefs.getString("authenticateToken", null));
    }
}
