/*
 * Tests the main balance screen against userInfo rows that simRow writes before each open. Each
 * card shows a slot's operator, its balance with the rupee sign and two decimals, the update age,
 * validity, data and minutes, and buttons and panels are shown or hidden by simSupport. The tests
 * treat dialled() as the tel: URIs started since its previous call, so a bare dialled() after open
 * drops the automatic balance request. choose drives the pack dialogs; other tests cover the
 * content observer's lifetime, the no-SIM view and navigation.
 */
package com.pelreno;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import common.database.DBContentProvider;
import prepaid.mobile.balance.check.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 and 4: the main screen's cards per SIM, and its buttons. */
public class SIMBalanceActivityTest extends AppTest {

    private SIMBalanceActivity screen;

    /**
     * Every test runs with CALL_PHONE granted, the permission a direct tel: call needs.
     */
    @Before
    public void callPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    private SIMBalanceActivity open() {
        screen = Robolectric.buildActivity(SIMBalanceActivity.class).setup().get();
        return screen;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).isShown();
    }

    @Test
    public void cardsShowEachSlotsValuesAndOneAutomaticBalanceRequest() {
        // Two minutes ago; the upper bound is taken after open, so the shown count must lie
        // between 2 and that later figure, for example exactly 2 when the test runs within a
        // minute.
        long updated = System.currentTimeMillis() - 120000;
        // simRow takes subId, slot, mccmnc, operator name and operator id, then column and value
        // pairs; subId 1 sits in slot 0 and so fills the SIM1 card.
        simRow("1", "0", "404045", "ALPHA TEL", "1", "balance", "45.5", "balanceUpdateTime", updated,
                "balanceExpiryDate", "Jan 15 2027", "data3G", "1.5", "data3GUnit", "GB", "minsLocal", "120");
        simRow("2", "1", "405854", "BETA MOBILE", "2", "balance", "10");
        open();
        long minutes = (System.currentTimeMillis() - updated) / 60000;

        assertEquals("ALPHA TEL", text(R.id.operatorNameSIM1));
        // 45.5 is shown with two decimals, just as 10 on the second card becomes 10.00.
        assertEquals("₹ 45.50", text(R.id.balanceTxtSIM1));
        String age = text(R.id.balanceUpdateTimeTxtSIM1);
        // The age text keeps a line break after Updated; the digits are then pulled out to compare
        // the minute count.
        assertTrue(age, age.matches("Updated \n[0-9]+ minutes ago"));
        assertBetween(2, Long.parseLong(age.replaceAll("[^0-9]", "")), minutes);
        assertTrue(text(R.id.balanceExpTimeTxtSIM1).startsWith("Validity: "));
        assertEquals("1.5GB", text(R.id.dataBalanceTxtSIM1));
        assertEquals("120Mins", text(R.id.minsBalanceTxtSIM1));
        assertFalse(shown(R.id.balanceOkBtnSIM1));
        assertEquals("BETA MOBILE", text(R.id.operatorNameSIM2));
        assertEquals("₹ 10.00", text(R.id.balanceTxtSIM2));
        assertTrue(shown(R.id.netPackOkBtnSIM2));
        assertFalse(shown(R.id.noSIMInfo));
        // Exactly one automatic request is made, slot 0's *123# with # encoded as %23, although
        // the second SIM also has a balance.
        assertEquals(Collections.singletonList("tel:*123%23"), dialled());

        // a reply stored for slot 1 redraws its card; the balance is not asked for again
        ContentValues reply = new ContentValues();
        reply.put("balance", "99");
        // The row for subId 2 is changed through the userInfoUri/1 path, then userInfoUri itself
        // is notified and the main looper idled so that the screen's observer can redraw.
        app.getContentResolver().update(Uri.parse(DBContentProvider.userInfoUri + "/1"), reply, "subId = 2", null);
        app.getContentResolver().notifyChange(DBContentProvider.userInfoUri, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("₹ 99.00", text(R.id.balanceTxtSIM2));
        // The redraw must not dial again, so the list is empty after the earlier call drained it.
        assertEquals(Collections.emptyList(), dialled());
    }

    @Test
    public void unsupportedAndPostpaidSimsGetTheirCards() {
        // simSupport 1 gives the unsupported card and 2 the postpaid one; neither leads to an
        // automatic dial.
        simRow("1", "0", "405025", "DELTA CELL", "4", "simSupport", "1");
        simRow("2", "1", "405854", "BETA MOBILE", "2", "simSupport", "2");
        open();
        assertEquals("Not Supported SIM ", text(R.id.headerSIM1));
        assertEquals("We don't support your operator for now. \n We will soon cover it.", text(R.id.subLineHeaderSIM1));
        assertFalse(shown(R.id.settingIconSIM1));
        assertEquals("We don't support Postpaid SIM", text(R.id.subLineHeaderSIM2));
        assertFalse(shown(R.id.panelLinSIM2));
        assertEquals(Collections.emptyList(), dialled());
    }

    @Test
    public void noSimShowsTheNoSimViewWithItsAnimationAndTryAgainOpensTheTour() {
        open();
        assertTrue(shown(R.id.noSIMInfo));
        assertFalse(shown(R.id.pullDownPanelSIM1));
        assertFalse(shown(R.id.nosimtext1));
        // The animation and both no-SIM texts appear only after a delay, so the main looper is
        // idled two seconds to run the posted work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shown(R.id.flipanim));
        assertTrue(shown(R.id.nosimtext1));
        assertTrue(shown(R.id.nosimtext2));

        // Try again finishes this screen and opens TourScreen, which collects the SIMs again.
        screen.findViewById(R.id.tryAgainNoSIM).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(TourScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Clicks a pack button, checks the radio in the newest dialog and presses OK, after which the
     * dialog must be closed.
     */
    private void choose(int button, int radio) {
        screen.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) dialog.findViewById(radio)).setChecked(true);
        dialog.findViewById(R.id.alertOKButton).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dataAndMinutesDialogsStoreThePlanAndDialItsCodeAndReloadsRepeatIt() {
        simRow("1", "0", "404045", "ALPHA TEL", "1", "balance", "1");
        simRow("2", "1", "405854", "BETA MOBILE", "2", "balance", "2");
        open();
        // Drops the automatic balance request so that the later lists hold only the pack codes.
        dialled();

        // 2G is stored as plan 1 and the trigger row gets patternType data2GCode; slot 0 dials
        // *123*2#, and slot 1's STD minutes, also plan 1, dial *111*5#.
        choose(R.id.netPackOkBtnSIM1, R.id.twoG);
        assertEquals(1, prefs.getInt("dataPackPlanSIM1", 0));
        assertEquals("data2GCode", value(DBContentProvider.triggerVariableUri, "patternType", "_id = 1"));
        choose(R.id.minPackOkBtnSIM2, R.id.STDM);
        assertEquals(1, prefs.getInt("minsPackPlanSIM2", 0));
        assertEquals(Arrays.asList("tel:*123*2%23", "tel:*111*5%23"), dialled());

        // Each reload icon dials again the code that belongs to its card: the data and minutes
        // reloads repeat the codes just chosen, and the SIM2 balance reload dials *111#.
        screen.findViewById(R.id.dataReloadImgVSIM1).performClick();
        screen.findViewById(R.id.minsReloadImgVSIM2).performClick();
        screen.findViewById(R.id.balanceReloadImgVSIM2).performClick();
        assertEquals(Arrays.asList("tel:*123*2%23", "tel:*111*5%23", "tel:*111%23"), dialled());
    }

    @Test
    public void aRowWithoutSubIdLeavesTheOtherSlotsDialogWorking() {
        // This row lacks a subId column; slot 1's dialogs must still store plan 2 for 3G and for
        // local minutes, dialling *111*3# and *111*4#.
        app.getContentResolver().insert(DBContentProvider.userInfoUri, values("Slot", "0", "mccmnc", "405025",
                "operatorName", "DELTA CELL", "operatorId", "4", "simSupport", "1", "status", "1"));
        simRow("2", "1", "405854", "BETA MOBILE", "2", "balance", "2");
        open();
        dialled();
        choose(R.id.netPackOkBtnSIM2, R.id.threeG);
        assertEquals(2, prefs.getInt("dataPackPlanSIM2", 0));
        choose(R.id.minPackOkBtnSIM2, R.id.localM);
        assertEquals(2, prefs.getInt("minsPackPlanSIM2", 0));
        assertEquals(Arrays.asList("tel:*111*3%23", "tel:*111*4%23"), dialled());
    }

    @Test
    public void watchesForChangesOnlyWhileResumed() {
        // setup runs through resume; pause must remove the userInfo observer and resume add
        // exactly one back.
        ActivityController<SIMBalanceActivity> controller = Robolectric.buildActivity(SIMBalanceActivity.class).setup();
        controller.pause();
        assertEquals(0, shadowOf(app.getContentResolver()).getContentObservers(DBContentProvider.userInfoUri).size());
        controller.resume();
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(DBContentProvider.userInfoUri).size());
    }

    @Test
    public void settingsIconOpensTheSlotsSettingsAndTheBackAreaGoesBack() {
        simRow("1", "0", "404045", "ALPHA TEL", "1");
        simRow("2", "1", "405854", "BETA MOBILE", "2");
        open();
        dialled();
        // The settings intent carries the card's subId as a String extra, here 2 for the slot 1
        // card.
        screen.findViewById(R.id.settingIconSIM2).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingScreen.class.getName(), settings.getComponent().getClassName());
        assertEquals("2", settings.getStringExtra("subId"));

        SIMBalanceActivity other = open();
        // The back area on a newly opened screen finishes that screen.
        other.findViewById(R.id.homeScreenBackPress).performClick();
        assertTrue(other.isFinishing());
    }
}
