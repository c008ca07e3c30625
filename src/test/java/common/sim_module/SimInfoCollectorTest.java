/*
 * Checks the six-digit mccmnc that SimInfoCollector stores for each SIM: zeros are padded after
 * the three-digit country code, so "4049" becomes "404009" and "40445" becomes "404045". Codes of
 * three or seven digits leave mccmnc null.
 */
package common.sim_module;

import android.content.ContentValues;

import org.junit.Test;

import common.database.OpInfoDatabase;
import prepaid.mobile.balance.check.AppHost;
import prepaid.mobile.balance.check.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rule under job 2: the SIM's operator code padded to opInfo's six digits. */
public class SimInfoCollectorTest extends AppTest {

    @Test
    public void fourAndFiveDigitCodesArePaddedAfterTheCountryCode() {
        // A first run before any SIM is set up; the opInfo row for 404009 is added afterwards.
        new SimInfoCollector(app, 2);
        ContentValues operator = new ContentValues();
        operator.put("mccMnc", "404009");
        operator.put("operatorName", "ZETA");
        operator.put("operatorId", "9");
        operator.put("balanceCode", "*9#");
        new OpInfoDatabase(app).insertOpInfo(operator);

        AppHost.sims(app, new String[]{"4049", "40445"}, new String[]{"Zeta", "Alpha"}, new int[]{21, 22});
        new SimInfoCollector(app, 2);
        assertEquals("404009", userInfo("21", "mccmnc"));
        assertEquals("404045", userInfo("22", "mccmnc"));

        // "404" and "4040451" cannot be fitted to six digits, so subIds 23 and 24 get no mccmnc.
        AppHost.sims(app, new String[]{"404", "4040451"}, new String[]{"X", "Y"}, new int[]{23, 24});
        new SimInfoCollector(app, 2);
        assertNull(userInfo("23", "mccmnc"));
        assertNull(userInfo("24", "mccmnc"));
    }
}
