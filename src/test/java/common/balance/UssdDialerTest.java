/*
 * Checks UssdDialer: for a SIM's subId it picks the USSD code, saved in prefs or else the
 * operator's, then starts an ACTION_CALL on that SIM's slot and writes the one trigger row that
 * reply parsing later reads. The trigger row is written even without CALL_PHONE, but not when no
 * code is found.
 */
package common.balance;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;

import java.util.Collections;

import common.database.DBContentProvider;
import prepaid.mobile.balance.check.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: dial a USSD code. */
public class UssdDialerTest extends AppTest {

    @Test
    public void dialsTheOperatorsCodeOnTheSimsSlotAndWritesTheTriggerRow() {
        // subId 5 sits in slot 1 with operator 405854, so the call below must carry slot 1 and
        // that operator's code.
        simRow("5", "1", "405854", "BETA MOBILE", "2");
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        new UssdDialer(app, "5", "data3GCode", "D3G','DATA','POST','UNKN','RANDOM");

        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The '#' of the code is percent-encoded as %23 in the tel URI.
        assertEquals("tel:*111*3%23", call.getData().toString());
        assertEquals(1, call.getIntExtra("com.android.phone.extra.slot", -1));
        assertEquals(1, call.getIntExtra("simSlot", -1));
        assertEquals("0", call.getStringExtra("slot"));
        assertEquals("5", value(DBContentProvider.triggerVariableUri, "subId", "_id = 1"));
        assertEquals("D3G','DATA','POST','UNKN','RANDOM", value(DBContentProvider.triggerVariableUri, "patternGroup", "_id = 1"));
        assertEquals("data3GCode", value(DBContentProvider.triggerVariableUri, "patternType", "_id = 1"));
        assertEquals("1", value(DBContentProvider.triggerVariableUri, "CloseUSSDMsgStatus", "_id = 1"));
    }

    @Test
    public void aSavedCodeWinsOverTheOperatorsCode() {
        simRow("5", "0", "404045", "ALPHA TEL", "1");
        // The saved key joins the pack, "USSD" and "SIM1" for the slot-0 SIM, so localCallsCode
        // dials "*777*1#". balanceCode has nothing saved and falls back to the operator's "*123#".
        prefs.edit().putString("minsPackLOCUSSDSIM1", "*777*1#").commit();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        new UssdDialer(app, "5", "localCallsCode", "CLOC','POST','UNKN','RANDOM");
        new UssdDialer(app, "5", "balanceCode", "BMAIN','POST','UNKN','RANDOM");
        assertEquals(java.util.Arrays.asList("tel:*777*1%23", "tel:*123%23"), dialled());
        // Two dials still leave one trigger row, holding the patternType of the latest dial.
        assertEquals(1, count(DBContentProvider.triggerVariableUri, null));
        assertEquals("balanceCode", value(DBContentProvider.triggerVariableUri, "patternType", "_id = 1"));
    }

    @Test
    public void withoutCallPermissionNothingIsDialledButTheTriggerRowIsWritten() {
        simRow("5", "0", "404045", "ALPHA TEL", "1");
        // CALL_PHONE is not granted, so no activity starts, but the trigger row is written all the
        // same.
        new UssdDialer(app, "5", "balanceCode", "BMAIN','POST','UNKN','RANDOM");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("balanceCode", value(DBContentProvider.triggerVariableUri, "patternType", "_id = 1"));
    }

    @Test
    public void anOperatorWithoutTheCodeDialsNothing() {
        // Operator 405025 has no balance code, so nothing is dialled and no trigger row is written
        // either.
        simRow("5", "0", "405025", "DELTA CELL", "4");
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        new UssdDialer(app, "5", "balanceCode", "BMAIN','POST','UNKN','RANDOM");
        assertEquals(Collections.emptyList(), dialled());
        assertEquals(0, count(DBContentProvider.triggerVariableUri, null));
    }
}
