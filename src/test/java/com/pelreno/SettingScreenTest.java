/*
 * Tests the per-SIM settings screen, opened with a subId extra. The screen shows the SIM's phone
 * number and the balance USSD code, which is the one saved under mccmncSIM1 or mccmncSIM2 by slot,
 * else the operator default. It also offers dialogs that change that code and the data and minutes
 * pack plans. codeDialog picks Default when given null, and otherwise picks New and types the
 * text. It returns the dialog so tests can see whether it stayed open. Further tests cover the
 * observer's lifetime, the number check dial, the notification toggle and going back.
 */
package com.pelreno;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import common.database.DBContentProvider;
import prepaid.mobile.balance.check.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: per-SIM settings. */
public class SettingScreenTest extends AppTest {

    private SettingScreen screen;

    @Before
    public void callPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    private SettingScreen open(String subId) {
        screen = Robolectric.buildActivity(SettingScreen.class, new Intent(app, SettingScreen.class).putExtra("subId", subId)).setup().get();
        return screen;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Dialog codeDialog(String code) {
        screen.findViewById(R.id.changeBalanceUSSDCode).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(code == null ? R.id.DefaultCode : R.id.NewCode)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.ussdCode)).setText(code == null ? "" : code);
        dialog.findViewById(R.id.alertOKButton).performClick();
        return dialog;
    }

    @Test
    public void showsTheNumberAndTheSavedCodeOverTheDefault() {
        // A ten-digit number gets +91 in front, while one already starting with + is shown
        // unchanged; with a number present the check number button stays hidden.
        simRow("1", "0", "404045", "ALPHA TEL", "1", "phoneNumber", "9876543210");
        simRow("2", "1", "405854", "BETA MOBILE", "2", "phoneNumber", "+4412345678");
        // Only slot 1 has a saved code, so subId 1 shows the operator default *123# and subId 2
        // shows *999#.
        prefs.edit().putString("mccmncSIM2", "*999#").commit();
        open("1");
        assertEquals("+919876543210", text(R.id.phoneNumberTxt));
        assertFalse(screen.findViewById(R.id.checkNumber).isShown());
        assertEquals("*123#", text(R.id.mainBalanceUSSDTxt));
        open("2");
        assertEquals("+4412345678", text(R.id.phoneNumberTxt));
        assertEquals("*999#", text(R.id.mainBalanceUSSDTxt));
    }

    @Test
    public void watchesForChangesOnlyWhileResumed() {
        simRow("1", "0", "404045", "ALPHA TEL", "1");
        ActivityController<SettingScreen> controller = Robolectric.buildActivity(SettingScreen.class,
                new Intent(app, SettingScreen.class).putExtra("subId", "1")).setup();
        controller.pause();
        assertEquals(0, shadowOf(app.getContentResolver()).getContentObservers(DBContentProvider.userInfoUri).size());
        controller.resume();
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(DBContentProvider.userInfoUri).size());
    }

    @Test
    public void checkNumberDialsTheNumberCode() {
        simRow("2", "1", "405854", "BETA MOBILE", "2");
        open("2");
        // Without a phone number the check number button is visible, and it dials *2# for operator
        // 2.
        assertTrue(screen.findViewById(R.id.checkNumber).isShown());
        screen.findViewById(R.id.checkNumber).performClick();
        assertEquals(Collections.singletonList("tel:*2%23"), dialled());
    }

    @Test
    public void changeCodeDialogRefusesEmptySavesValidAndRemovesOnDefault() {
        simRow("1", "0", "404045", "ALPHA TEL", "1");
        open("1");
        // An empty code keeps the dialog open with an error on the field and saves nothing.
        Dialog empty = codeDialog("");
        assertTrue(empty.isShowing());
        assertEquals("No USSD code", ((EditText) empty.findViewById(R.id.ussdCode)).getError().toString());
        assertNull(prefs.getString("mccmncSIM1", null));
        empty.dismiss();

        assertFalse(codeDialog("*121*2#").isShowing());
        assertEquals("*121*2#", prefs.getString("mccmncSIM1", null));
        assertEquals("*121*2#", text(R.id.mainBalanceUSSDTxt));

        // Default removes the key instead of storing a value, so the screen falls back to *123#.
        assertFalse(codeDialog(null).isShowing());
        assertNull(prefs.getString("mccmncSIM1", null));
        assertEquals("*123#", text(R.id.mainBalanceUSSDTxt));
    }

    @Test
    public void codeThatIsNoUssdCodeOnlyGivesAToast() {
        simRow("1", "0", "404045", "ALPHA TEL", "1");
        open("1");
        // Each code breaks the format in its own way: no leading star, no digits between * and #,
        // a letter. Each keeps the dialog open and shows the example toast.
        for (String code : new String[]{"123#", "*#", "*12a#"}) {
            assertTrue(codeDialog(code).isShowing());
            assertEquals("Not a valid format. For example, *123#", ShadowToast.getTextOfLatestToast());
        }
        assertNull(prefs.getString("mccmncSIM1", null));
    }

    @Test
    public void packDialogsStoreThePlanAndDialItsCode() {
        simRow("1", "0", "404045", "ALPHA TEL", "1");
        open("1");
        // 3G is stored as data plan 2 and local plus STD minutes as plan 3, and operator 1 dials
        // *123*3# and *123*6# for them.
        screen.findViewById(R.id.selectDataPack).performClick();
        Dialog data = ShadowDialog.getLatestDialog();
        ((RadioButton) data.findViewById(R.id.threeG)).setChecked(true);
        data.findViewById(R.id.alertOKButton).performClick();
        screen.findViewById(R.id.selectCallPack).performClick();
        Dialog mins = ShadowDialog.getLatestDialog();
        ((RadioButton) mins.findViewById(R.id.LAndSTDM)).setChecked(true);
        mins.findViewById(R.id.alertOKButton).performClick();

        assertEquals(2, prefs.getInt("dataPackPlanSIM1", 0));
        assertEquals(3, prefs.getInt("minsPackPlanSIM1", 0));
        assertEquals(java.util.Arrays.asList("tel:*123*3%23", "tel:*123*6%23"), dialled());
    }

    @Test
    public void notificationToggleCancelsAndPostsTheNotificationAndBackReturnsToTheMainScreen() {
        simRow("1", "0", "404045", "ALPHA TEL", "1", "balance", "12");
        open("1");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The first click sets notificationSetting to 1 and leaves no notification; the second
        // sets it back to 0 and posts one for this balance.
        screen.findViewById(R.id.chkState).performClick();
        assertEquals(1, prefs.getInt("notificationSetting", 0));
        assertEquals(0, shadowOf(notifications).size());
        screen.findViewById(R.id.chkState).performClick();
        assertEquals(0, prefs.getInt("notificationSetting", 1));
        assertEquals(1, shadowOf(notifications).size());

        // Back finishes settings and starts the main screen explicitly.
        screen.findViewById(R.id.backArrowSetting).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(SIMBalanceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
