/*
 * Shows and edits one SIM's balance-checking settings: its phone number, the USSD codes for main
 * balance, data and minutes, which data and call pack it has, and whether the balance notification
 * is shown. onResume marks this page in the trigger table and calls updatePage, which reads the
 * user-info row for the intent's "subId" extra, records simSlot and operatorCode, and then calls
 * refreshPackDisplay. refreshPackDisplay copies the bundled opInfo.sqlite on first use and fills
 * the views from SharedPreferences keys ending in SIM1 or SIM2, falling back to the operator's
 * default codes. The three dialogs write those same keys through one shared editor and then call
 * refreshPackDisplay again, and a ContentObserver repeats updatePage whenever the user-info data
 * changes while the screen is resumed.
 */
package com.pelreno;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import common.notification.SimBalanceNotification;
import common.database.DBContentProvider;
import common.database.OpInfoDatabase;
import common.balance.UssdDialer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The screen's state lives in instance fields shared by all methods: simSlot and operatorCode come
 * from updatePage, and the two cursors stay open between calls so that later dialogs can read from
 * them.
 */
public class SettingScreen extends Activity {
    /**
     * Rows of the settings page; the data and minutes rows among them are shown or hidden by
     * refreshPackDisplay according to the saved pack plan.
     */
    LinearLayout changePhoneLayout, changeBalanceCodeLayout, selectDataPackLayout,
            editTotalMbLayout, changeDataCodeLayout,
            selectCallPackLayout, editTotalMinsLayout, changeMinsCodeLayout;
    /**
     * Value labels for the rows above; refreshPackDisplay writes every one of them except
     * phoneNumberText, which updatePage sets.
     */
    TextView phoneNumberText, mainBalanceText, dataPackText,
            dataAmountText, dataCodeText, minsPackText,
            minsAmountText, minsCodeText;
    /**
     * Divider panels around the data and minutes rows, hidden together with those rows when the
     * plan value is 0.
     */
    RelativeLayout dataPanelTop, dataPanelMiddle, dataPanelBottom, minsPanelTop, minsPanelBottom;
    /**
     * The "MyPref" preferences that hold the per-SIM plan choices, custom USSD codes and the
     * notification switch.
     */
    SharedPreferences prefs;
    /**
     * One editor, created in onCreate and reused by every dialog and the notification toggle, so
     * puts from one handler stay pending until the next apply or commit.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Both values are set by updatePage from the last row its query returns. A simSlot of 0
     * selects the SIM1 keys and 1 selects the SIM2 keys; any other value skips every per-SIM
     * branch, so the views keep their previous text. operatorCode is turned back into a string to
     * look up the operator's default codes.
     */
    int simSlot, operatorCode;
    /**
     * settingPanel is published through activeSettingView; backArrowLayout routes its clicks to
     * onBackPressed.
     */
    RelativeLayout settingPanel, backArrowLayout;
    Button checkNumberButton;
    /**
     * The toggle has no checked-state logic of its own; its look is set by swapping background
     * drawables according to "notificationSetting".
     */
    ToggleButton notificationToggle;
    /**
     * settingCursor is left open after updatePage and rewound by refreshPackDisplay; opInfoCursor
     * is left open after refreshPackDisplay so that showUssdCodeDialog can read default codes from
     * its first row. Each is closed before it is replaced and again in onDestroy.
     */
    Cursor opInfoCursor, settingCursor;
    /** One helper, and so one connection, for every refresh; closed in onDestroy. */
    OpInfoDatabase opInfoDatabase;
    Bundle launchExtras;
    /**
     * Public and static with a starting value of 0; this class never reads or changes it.
     */
    public static int dialogState = 0;
    /**
     * Static so that other screens can reach it without an instance. It is set to settingPanel in
     * onCreate and onResume and set back to null in onDestroy.
     */
    public static View activeSettingView;
    //Look for balance database changes
    private ContentObserver observer = new ContentObserver(new Handler()) {
        // Registered in onResume and unregistered in onPause, so changes to user info only redraw
        // the page while it is in the foreground.
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // The Handler is built in a field initializer, so it uses the Looper of the thread
            // that constructs the activity, and onChange and the view updates inside updatePage
            // run on that thread.
            updatePage();
        }
    };

    /**
     * Streams the "opInfo.sqlite" asset into the app's database path, returning true once every
     * byte is written and flushed, and false if opening, reading or writing throws.
     * refreshPackDisplay calls it only when that file does not exist yet.
     */
    private boolean copyDatabase(Context context) {
        // The same getDatabasePath file that the existence check in refreshPackDisplay uses,
        // so the copy runs only once.
        String outFileName = context.getDatabasePath("opInfo.sqlite").getPath();
        // Both streams are opened in try-with-resources, so they are closed even when an exception
        // sends control to the catch block.
        try (InputStream inputStream = context.getAssets().open("opInfo.sqlite");

            OutputStream outputStream = new FileOutputStream(outFileName)) {

            // The file is copied in 1024-byte chunks. read returns -1 at end of stream, which ends
            // the loop; a 2500-byte asset, for example, is written as 1024, 1024 and 452 bytes.
            byte[] buff = new byte[1024];
            int length = 0;
            while ((length = inputStream.read(buff)) > 0) {
                outputStream.write(buff, 0, length);
            }

            outputStream.flush();
            outputStream.close();
            Log.w("MainActivity", "DB copied");
            return true;
        } catch (Exception e) {

            // A failure is only printed, and the method falls through to return false; a partially
            // written file may remain at the output path.
            e.printStackTrace();
        }

        // Reached only from the catch block, since the try block returns true on success.
        return false;
    }

    /**
     * Re-reads this SIM's user-info row, updates the phone-number row and the slot and operator
     * fields, and then redraws the pack rows. It runs from onResume and from the content observer,
     * so it must work with the views that onCreate has already looked up.
     */
    private void updatePage() {
        // The previous cursor is closed before a new query replaces it, so each refresh keeps at
        // most one user-info cursor open.
        if (settingCursor != null)
            settingCursor.close();
        // The URI names row 1, and the selection also filters on the launching intent's "subId"
        // extra. When that extra is missing, String.valueOf turns null into the text "null", which
        // matches no real subId, so the loop below does nothing and simSlot and operatorCode keep
        // their earlier values (0 on a fresh activity).
        settingCursor = getContentResolver().query(Uri.parse(DBContentProvider.userInfoUri + "/1"), new String[]{
                "mccmnc", "phoneNumber", "subId",
                "Slot", "operatorName", "operatorId",
                "balance", "balanceExpiryDate",
                "balanceUpdateTime", "data3G",
                "data3GUnit",
                "data3GExpiryDate", "date3GUpdateTime",
                "data2G",
                "data2GUnit", "data2GExpiryDate",
                "date2GUpdateTime",
                "minsLocal", "minsLocalExpiryDate",
                "minsLocalUpdateTime",
                "minsSTD", "minsSTDExpiryDate",
                "minsSTDUpdateTime",
                "minsLocalAndSTD", "minsLocalAndSTDExpiryDate",
                "minsLocalAndSTDUpdateTime",
                "status"}, "subId = ?",
                new String[]{String.valueOf(getIntent().getStringExtra("subId"))}, "Slot ASC");
        // On an empty result moveToFirst fails and isAfterLast is already true, so the loop body
        // never runs.
        settingCursor.moveToFirst();
        //Show the phone number, or the check button when it is unknown.
        while (!settingCursor.isAfterLast()) {
            // Slot and mccmnc are stored as text and parsed here; a null or non-numeric value
            // makes parseInt throw NumberFormatException, which this method does not catch.
            simSlot = Integer.parseInt(settingCursor.getString(settingCursor.getColumnIndexOrThrow("Slot")));
            // The parsed number is what refreshPackDisplay passes to queryOpInfo, for example a
            // stored "40445" becomes 40445 and is queried as "40445".
            operatorCode = Integer.parseInt(settingCursor.getString(settingCursor.getColumnIndexOrThrow("mccmnc")));
            // A known number hides the check button and shows the number; a null number does the
            // opposite, so the user can ask the network for it.
            if (settingCursor.getString(settingCursor.getColumnIndexOrThrow("phoneNumber")) != null) {
                phoneNumberText.setVisibility(View.VISIBLE);
                checkNumberButton.setVisibility(View.GONE);
                // Exactly 10 characters gets the "+91" prefix, so "0123456789" is shown as
                // "+910123456789"; any other length, such as a number already stored with its
                // prefix, is shown as stored.
                if (settingCursor.getString(settingCursor.getColumnIndexOrThrow("phoneNumber")).length() == 10) {
                    phoneNumberText.setText("+91" + settingCursor.getString(settingCursor.getColumnIndexOrThrow("phoneNumber")));
                } else {
                    phoneNumberText.setText(settingCursor.getString(settingCursor.getColumnIndexOrThrow("phoneNumber")));
                }

            } else {
                checkNumberButton.setVisibility(View.VISIBLE);
                phoneNumberText.setVisibility(View.GONE);
            }

            // With several matching rows each pass overwrites the same fields, so the last row's
            // slot, operator and number are the ones that remain.
            settingCursor.moveToNext();
        }
        // Must come after the loop, because refreshPackDisplay reads simSlot, operatorCode and
        // settingCursor as this method left them.
        refreshPackDisplay();
    }

    /**
     * Fills the balance-code, data-pack and minutes-pack rows. Saved preferences are used where
     * present; otherwise each code comes from the operator's row in opInfo.sqlite and each amount
     * from settingCursor. Requires updatePage to have run first, since it reads settingCursor,
     * simSlot and operatorCode, and it is called again after each dialog's OK.
     */
    public void refreshPackDisplay() {
        // The helper is created once and reused by every later refresh; onDestroy closes its
        // database.
        if (opInfoDatabase == null)
            opInfoDatabase = new OpInfoDatabase(getApplicationContext());
        File dbFile = getApplicationContext().getDatabasePath("opInfo.sqlite");
        // Only when the database file is absent is the helper opened and the bundled asset copied
        // over that path, so later calls skip straight to the query.
        if (!dbFile.exists()) {
            opInfoDatabase.getReadableDatabase();
            //Copy db
            if (copyDatabase(getApplicationContext())) {
                Log.d("OpInfoCopy", "Copy database succes");
            } else {
                Log.d("OpInfoCopy", "Copy data error");
                // If the copy fails, the method returns before any view is touched, so the rows
                // keep whatever text they showed before.
                return;
            }
        }
        // The earlier operator cursor is closed before the new query, the same replace-then-close
        // rule updatePage uses for settingCursor.
        if (opInfoCursor != null)
            opInfoCursor.close();
        // Looks up the operator's default codes by the numeric operator code turned back into
        // text.
        opInfoCursor = opInfoDatabase.queryOpInfo(String.valueOf(operatorCode));
        opInfoCursor.moveToFirst();
        // updatePage left settingCursor after its last row, so it is rewound here before the loop
        // reads amounts from it.
        settingCursor.moveToFirst();
        // Runs once per operator row; if the operator is unknown the query is empty and none of
        // the rows below change. Each pass pairs the current operator row with the user-info row
        // at the same position, as both cursors advance together at the end of the loop.
        while (!opInfoCursor.isAfterLast()) {
            //Set default code for main Balance.
            if (simSlot == 0) {
                if (prefs.getString("mccmncSIM1", null) == null) {
                    mainBalanceText.setText(opInfoCursor.getString(opInfoCursor.getColumnIndexOrThrow("balanceCode")));
                } else {
                    mainBalanceText.setText(prefs.getString("mccmncSIM1", null));
                }
            } else if (simSlot == 1) {
                if (prefs.getString("mccmncSIM2", null) == null) {
                    mainBalanceText.setText(opInfoCursor.getString(opInfoCursor.getColumnIndexOrThrow("balanceCode")));
                } else {
                    mainBalanceText.setText(prefs.getString("mccmncSIM2", null));
                }
            }

            //Set data pack amount and text for SIM1.
            if (simSlot == 0) {
                if (prefs.getInt("dataPackPlanSIM1", 0) == 0) {
                    editTotalMbLayout.setVisibility(View.GONE);
                    changeDataCodeLayout.setVisibility(View.GONE);
                    dataPanelTop.setVisibility(View.GONE);
                    dataPanelMiddle.setVisibility(View.GONE);
                    dataPanelBottom.setVisibility(View.GONE);
                    dataPackText.setText("NONE");
                } else if (prefs.getInt("dataPackPlanSIM1", 0) == 1) {
                    dataPanelTop.setVisibility(View.VISIBLE);
                    dataPanelMiddle.setVisibility(View.VISIBLE);
                    dataPanelBottom.setVisibility(View.VISIBLE);
                    editTotalMbLayout.setVisibility(View.VISIBLE);
                    changeDataCodeLayout.setVisibility(View.VISIBLE);
                    dataPackText.setText("2G");
                    // The amount is shown as the stored number followed directly by its unit, e.g.
                    // "500" and "MB" give "500MB"; with no stored amount the fixed text "00 MB" is
                    // shown.
                    if (settingCursor.getString(settingCursor.getColumnIndexOrThrow("data2G")) != null) {
                        dataAmountText.setText(settingCursor.getString(settingCursor.getColumnIndexOrThrow("data2G")) + settingCursor.getString(settingCursor.getColumnIndexOrThrow("data2GUnit")));
                    } else {
                        dataAmountText.setText("00 MB");
                    }
                    // A custom 2G code saved for this slot replaces the operator's data2GCode
                    // default; showUssdCodeDialog with id 2 writes and removes this key.
                    if (prefs.getString("dataPackD2GUSSDSIM1", null) == null) {
                        dataCodeText.setText(opInfoCursor.getString(opInfoCursor.getColumnIndexOrThrow("data2GCode")));
                    } else {
                        dataCodeText.setText(prefs.getString("dataPackD2GUSSDSIM1", null));
                    }

                } else if (prefs.getInt("dataPackPlanSIM1", 0) == 2) {
                    dataPanelTop.setVisibility(View.VISIBLE);
                    dataPanelMiddle.setVisibility(View.VISIBLE);
                    dataPanelBottom.setVisibility(View.VISIBLE);
                    editTotalMbLayout.setVisibility(View.VISIBLE);
                    changeDataCodeLayout.setVisibility(View.VISIBLE);
                    // Plan 2 follows the same pattern as plan 1, using the 3G amount columns, the
                    // "dataPackD3GUSSD" key and the data3GCode default.
                    dataPackText.setText("3G/ 4G");
                    if (settingCursor.getString(settingCursor.getColumnIndexOrThrow("data3G")) != null) {
                        dataAmountText.setText(settingCursor.getString(settingCursor.getColumnIndexOrThrow("data3G")) + settingCursor.getString(settingCursor.getColumnIndexOrThrow("data3GUnit")));
                    } else {
                        dataAmountText.setText("00 MB");
                    }
                    if (prefs.getString("dataPackD3GUSSDSIM1", null) == null) {
                        dataCodeText.setText(opInfoCursor.getString(opInfoCursor.getColumnIndexOrThrow("data3GCode")));
                    } else {
                        dataCodeText.setText(prefs.getString("dataPackD3GUSSDSIM1", null));
                    }
                }
            }

            //Set Data pack amount and text for SIM2
            else if (simSlot == 1) {
                if (prefs.getInt("dataPackPlanSIM2", 0) == 0) {
                    editTotalMbLayout.setVisibility(View.GONE);
                    changeDataCodeLayout.setVisibility(View.GONE);
                    dataPanelTop.setVisibility(View.GONE);
                    dataPanelMiddle.setVisibility(View.GONE);
                    dataPanelBottom.setVisibility(View.GONE);
                    dataPackText.setText("NONE");
                } else if (prefs.getInt("dataPackPlanSIM2", 0) == 1) {
                    dataPanelTop.setVisibility(View.VISIBLE);
                    dataPanelMiddle.setVisibility(View.VISIBLE);
                    dataPanelBottom.setVisibility(View.VISIBLE);
                    editTotalMbLayout.setVisibility(View.VISIBLE);
                    changeDataCodeLayout.setVisibility(View.VISIBLE);
                    dataPackText.setText("2G");
                    if (settingCursor.getString(settingCursor.getColumnIndexOrThrow("data2G")) != null) {
                        dataAmountText.setText(settingCursor.getString(settingCursor.getColumnIndexOrThrow("data2G")) + settingCursor.getString(settingCursor.getColumnIndexOrThrow("data2GUnit")));
                    } else {
                        dataAmountText.setText("00 MB");
                    }
                    if (prefs.getString("dataPackD2GUSSDSIM2", null) == null) {
                        dataCodeText.setText(opInfoCursor.getString(opInfoCursor.getColumnIndexOrThrow("data2GCode")));
                    } else {
                        dataCodeText.setText(prefs.getString("dataPackD2GUSSDSIM2", null));
                    }
                } else if (prefs.getInt("dataPackPlanSIM2", 0) == 2) {
                    dataPanelTop.setVisibility(View.VISIBLE);
                    dataPanelMiddle.setVisibility(View.VISIBLE);
                    dataPanelBottom.setVisibility(View.VISIBLE);
                    editTotalMbLayout.setVisibility(View.VISIBLE);
                    changeDataCodeLayout.setVisibility(View.VISIBLE);
                    dataPackText.setText("3G/ 4G");
                    if (settingCursor.getString(settingCursor.getColumnIndexOrThrow("data3G")) != null) {
                        dataAmountText.setText(settingCursor.getString(settingCursor.getColumnIndexOrThrow("data3G")) + settingCursor.getString(settingCursor.getColumnIndexOrThrow("data3GUnit")));
                    } else {
                        dataAmountText.setText("00 MB");
                    }
                    if (prefs.getString("dataPackD3GUSSDSIM2", null) == null) {
                        dataCodeText.setText(opInfoCursor.getString(opInfoCursor.getColumnIndexOrThrow("data3GCode")));
                    } else {
                        dataCodeText.setText(prefs.getString("dataPackD3GUSSDSIM2", null));
                    }
                }
            }
            //Set minutes pack amount and text for SIM1
            if (simSlot == 0) {
                if (prefs.getInt("minsPackPlanSIM1", 0) == 0) {
                    editTotalMinsLayout.setVisibility(View.GONE);
                    changeMinsCodeLayout.setVisibility(View.GONE);
                    minsPanelTop.setVisibility(View.GONE);
                    minsPanelBottom.setVisibility(View.GONE);
                    editTotalMinsLayout.setVisibility(View.GONE);
                    minsPackText.setText("NONE");
                } else if (prefs.getInt("minsPackPlanSIM1", 0) == 1) {
                    minsPanelTop.setVisibility(View.VISIBLE);
                    minsPanelBottom.setVisibility(View.VISIBLE);
                    editTotalMinsLayout.setVisibility(View.VISIBLE);
                    changeMinsCodeLayout.setVisibility(View.VISIBLE);
                    minsPackText.setText("STD minutes");
                    // For plan 1 the amount comes from the minsSTD column and the code from
                    // "minsPackSTDUSSDSIM1", or the operator's stdCallsCode when that key is
                    // absent.
                    if (settingCursor.getString(settingCursor.getColumnIndexOrThrow("minsSTD")) != null) {
                        minsAmountText.setText(settingCursor.getString(settingCursor.getColumnIndexOrThrow("minsSTD")));
                    } else {
                        minsAmountText.setText("0 Mins");
                    }
                    if (prefs.getString("minsPackSTDUSSDSIM1", null) == null) {
                        minsCodeText.setText(opInfoCursor.getString(opInfoCursor.getColumnIndexOrThrow("stdCallsCode")));
                    } else {
                        minsCodeText.setText(prefs.getString("minsPackSTDUSSDSIM1", null));
                    }
                } else if (prefs.getInt("minsPackPlanSIM1", 0) == 2) {
                    minsPanelTop.setVisibility(View.VISIBLE);
                    minsPanelBottom.setVisibility(View.VISIBLE);
                    editTotalMinsLayout.setVisibility(View.VISIBLE);
                    changeMinsCodeLayout.setVisibility(View.VISIBLE);
                    // Plan 2 pairs the minsLocal column with the "minsPackLOCUSSD" key and the
                    // localCallsCode default.
                    minsPackText.setText("Local minutes");
                    if (settingCursor.getString(settingCursor.getColumnIndexOrThrow("minsLocal")) != null) {
                        minsAmountText.setText(settingCursor.getString(settingCursor.getColumnIndexOrThrow("minsLocal")));
                    } else {
                        minsAmountText.setText("0 Mins");
                    }
                    if (prefs.getString("minsPackLOCUSSDSIM1", null) == null) {
                        minsCodeText.setText(opInfoCursor.getString(opInfoCursor.getColumnIndexOrThrow("localCallsCode")));
                    } else {
                        minsCodeText.setText(prefs.getString("minsPackLOCUSSDSIM1", null));
                    }
                } else if (prefs.getInt("minsPackPlanSIM1", 0) == 3) {
                    minsPanelTop.setVisibility(View.VISIBLE);
                    minsPanelBottom.setVisibility(View.VISIBLE);
                    editTotalMinsLayout.setVisibility(View.VISIBLE);
                    changeMinsCodeLayout.setVisibility(View.VISIBLE);
                    // Plan 3 pairs the minsLocalAndSTD column with the "minsPackLNSUSSD" key and
                    // the localAndStdCallsCode default.
                    minsPackText.setText("Local & STD minutes");
                    if (settingCursor.getString(settingCursor.getColumnIndexOrThrow("minsLocalAndSTD")) != null) {
                        minsAmountText.setText(settingCursor.getString(settingCursor.getColumnIndexOrThrow("minsLocalAndSTD")));
                    } else {
                        minsAmountText.setText("0 Mins");
                    }
                    if (prefs.getString("minsPackLNSUSSDSIM1", null) == null) {
                        minsCodeText.setText(opInfoCursor.getString(opInfoCursor.getColumnIndexOrThrow("localAndStdCallsCode")));
                    } else {
                        minsCodeText.setText(prefs.getString("minsPackLNSUSSDSIM1", null));
                    }
                }
            }

            //Set minutes pack amount and text for SIM2.
            else if (simSlot == 1) {
                if (prefs.getInt("minsPackPlanSIM2", 0) == 0) {
                    editTotalMinsLayout.setVisibility(View.GONE);
                    changeMinsCodeLayout.setVisibility(View.GONE);
                    minsPanelTop.setVisibility(View.GONE);
                    minsPanelBottom.setVisibility(View.GONE);
                    editTotalMinsLayout.setVisibility(View.GONE);
                    minsPackText.setText("NONE");
                } else if (prefs.getInt("minsPackPlanSIM2", 0) == 1) {
                    minsPanelTop.setVisibility(View.VISIBLE);
                    minsPanelBottom.setVisibility(View.VISIBLE);
                    editTotalMinsLayout.setVisibility(View.VISIBLE);
                    changeMinsCodeLayout.setVisibility(View.VISIBLE);
                    minsPackText.setText("STD minutes");
                    if (settingCursor.getString(settingCursor.getColumnIndexOrThrow("minsSTD")) != null) {
                        minsAmountText.setText(settingCursor.getString(settingCursor.getColumnIndexOrThrow("minsSTD")));
                    } else {
                        minsAmountText.setText("0 Mins");
                    }
                    if (prefs.getString("minsPackSTDUSSDSIM2", null) == null) {
                        minsCodeText.setText(opInfoCursor.getString(opInfoCursor.getColumnIndexOrThrow("stdCallsCode")));
                    } else {
                        minsCodeText.setText(prefs.getString("minsPackSTDUSSDSIM2", null));
                    }
                } else if (prefs.getInt("minsPackPlanSIM2", 0) == 2) {
                    minsPanelTop.setVisibility(View.VISIBLE);
                    minsPanelBottom.setVisibility(View.VISIBLE);
                    editTotalMinsLayout.setVisibility(View.VISIBLE);
                    changeMinsCodeLayout.setVisibility(View.VISIBLE);
                    minsPackText.setText("Local minutes");
                    if (settingCursor.getString(settingCursor.getColumnIndexOrThrow("minsLocal")) != null) {
                        minsAmountText.setText(settingCursor.getString(settingCursor.getColumnIndexOrThrow("minsLocal")));
                    } else {
                        minsAmountText.setText("0 Mins");
                    }
                    if (prefs.getString("minsPackLOCUSSDSIM2", null) == null) {
                        minsCodeText.setText(opInfoCursor.getString(opInfoCursor.getColumnIndexOrThrow("localCallsCode")));
                    } else {
                        minsCodeText.setText(prefs.getString("minsPackLOCUSSDSIM2", null));
                    }
                } else if (prefs.getInt("minsPackPlanSIM2", 0) == 3) {
                    minsPanelTop.setVisibility(View.VISIBLE);
                    minsPanelBottom.setVisibility(View.VISIBLE);
                    editTotalMinsLayout.setVisibility(View.VISIBLE);
                    changeMinsCodeLayout.setVisibility(View.VISIBLE);
                    minsPackText.setText("Local & STD minutes");
                    if (settingCursor.getString(settingCursor.getColumnIndexOrThrow("minsLocalAndSTD")) != null) {
                        minsAmountText.setText(settingCursor.getString(settingCursor.getColumnIndexOrThrow("minsLocalAndSTD")));
                    } else {
                        minsAmountText.setText("0 Mins");
                    }
                    if (prefs.getString("minsPackLNSUSSDSIM2", null) == null) {
                        minsCodeText.setText(opInfoCursor.getString(opInfoCursor.getColumnIndexOrThrow("localAndStdCallsCode")));
                    } else {
                        minsCodeText.setText(prefs.getString("minsPackLNSUSSDSIM2", null));

                    }
                }
            }
            // Both cursors move together so that the next operator row is read alongside the next
            // user-info row.
            opInfoCursor.moveToNext();
            settingCursor.moveToNext();
        }
    }

    /**
     * Opens the data-pack chooser with the current plan preselected. OK stores the chosen plan for
     * this slot, starts a balance check through UssdDialer when 2G or 3G/4G is chosen, saves, and
     * redraws the page.
     */
    public void showDataPackDialog(Context context, String dialogTitle) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.change_data_code);
        // The dialog is shown before its views are filled; the views exist as soon as
        // setContentView has run, so the order does not affect what the user sees.
        dialog.show();
        dialog.setTitle("");
        //Define dialog views here.
        TextView dialogTitleTxt = (TextView) dialog.findViewById(R.id.titleName);
        final RadioButton noPackData = (RadioButton) dialog.findViewById(R.id.none);
        final RadioButton threeGData = (RadioButton) dialog.findViewById(R.id.threeG);
        final RadioButton twoGData = (RadioButton) dialog.findViewById(R.id.twoG);
        RelativeLayout cancelButton = (RelativeLayout) dialog.findViewById(R.id.alertCancelButton);
        RelativeLayout okButton = (RelativeLayout) dialog.findViewById(R.id.alertOKButton);

        //Set values for dialog views here.
        dialogTitleTxt.setText(dialogTitle);
        // Preselects the radio button that matches the saved plan (0 none, 1 2G, 2 3G/4G). Any
        // other stored value leaves the buttons as the layout defines them.
        if (simSlot == 0) {
            if (prefs.getInt("dataPackPlanSIM1", 0) == 0) {
                noPackData.setChecked(true);
                threeGData.setChecked(false);
                twoGData.setChecked(false);
            } else if (prefs.getInt("dataPackPlanSIM1", 0) == 1) {
                noPackData.setChecked(false);
                threeGData.setChecked(false);
                twoGData.setChecked(true);
            } else if (prefs.getInt("dataPackPlanSIM1", 0) == 2) {
                noPackData.setChecked(false);
                threeGData.setChecked(true);
                twoGData.setChecked(false);
            }
        } else if (simSlot == 1) {
            if (prefs.getInt("dataPackPlanSIM2", 0) == 0) {
                noPackData.setChecked(true);
                threeGData.setChecked(false);
                twoGData.setChecked(false);
            } else if (prefs.getInt("dataPackPlanSIM2", 0) == 1) {
                noPackData.setChecked(false);
                threeGData.setChecked(false);
                twoGData.setChecked(true);
            } else if (prefs.getInt("dataPackPlanSIM2", 0) == 2) {
                noPackData.setChecked(false);
                threeGData.setChecked(true);
                twoGData.setChecked(false);
            }
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Only the first checked option in the order none, 2G, 3G/4G is acted on. Choosing none
        // only stores 0 and starts no USSD request.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (simSlot == 0) {
                    if (noPackData.isChecked()) {
                        prefsEditor.putInt("dataPackPlanSIM1", 0);
                    } else if (twoGData.isChecked()) {
                        prefsEditor.putInt("dataPackPlanSIM1", 1);
                        // UssdDialer gets the application context, this screen's subId extra, the
                        // opInfo column name whose code applies, and a quote-separated tag list
                        // that is passed through unchanged.
                        new UssdDialer(getApplicationContext(), getIntent().getStringExtra("subId"), "data2GCode",
                                "D2G','DATA','POST','UNKN','RANDOM");
                        // The toast sends the user to the main page, since the result of the
                        // request does not arrive in this dialog.
                        Toast.makeText(getApplicationContext(), "Updating your pack. Check main page for the result.", Toast.LENGTH_LONG).show();
                    } else if (threeGData.isChecked()) {
                        prefsEditor.putInt("dataPackPlanSIM1", 2);
                        new UssdDialer(getApplicationContext(), getIntent().getStringExtra("subId"), "data3GCode",
                                "D3G','DATA','POST','UNKN','RANDOM");
                        Toast.makeText(getApplicationContext(), "Updating your pack. Check main page for the result.", Toast.LENGTH_LONG).show();
                    }
                } else if (simSlot == 1) {
                    if (noPackData.isChecked()) {
                        prefsEditor.putInt("dataPackPlanSIM2", 0);
                    } else if (twoGData.isChecked()) {
                        // For the second slot the dialer is started and the toast shown before the
                        // plan value is put, but the value is still saved by the same apply below.
                        new UssdDialer(getApplicationContext(), getIntent().getStringExtra("subId"), "data2GCode",
                                "D2G','DATA','POST','UNKN','RANDOM");
                        Toast.makeText(getApplicationContext(), "Updating your pack. Check main page for the result.", Toast.LENGTH_LONG).show();
                        prefsEditor.putInt("dataPackPlanSIM2", 1);
                    } else if (threeGData.isChecked()) {
                        new UssdDialer(getApplicationContext(), getIntent().getStringExtra("subId"), "data3GCode",
                                "D3G','DATA','POST','UNKN','RANDOM");
                        Toast.makeText(getApplicationContext(), "Updating your pack. Check main page for the result.", Toast.LENGTH_LONG).show();
                        prefsEditor.putInt("dataPackPlanSIM2", 2);
                    }
                }
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the refreshPackDisplay call on the next line already sees the new
                // plan.
                prefsEditor.apply();
                refreshPackDisplay();
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows the USSD-code editor for one row of the page: id 1 edits the main-balance code, id 2
     * the data code for the current data plan, id 3 the minutes code for the current minutes plan.
     * Keeping the default removes the saved key; entering a new code validates it and stores it
     * under the key for this slot and plan.
     */
    public void showUssdCodeDialog(Context context, String dialogTitle, String message, int id) {
        //define a custom alert dialog
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.change_ussd_code);
        dialog.setTitle("");
        //Get dialog views here.
        TextView dialogTitleText = (TextView) dialog.findViewById(R.id.titleName);
        TextView dialogMessageText = (TextView) dialog.findViewById(R.id.secondString);
        final RadioButton defaultCodeRadioButton = (RadioButton) dialog.findViewById(R.id.DefaultCode);
        final RadioButton newCodeRadioButton = (RadioButton) dialog.findViewById(R.id.NewCode);
        final EditText ussdCodeEditTxt = (EditText) dialog.findViewById(R.id.ussdCode);
        RelativeLayout cancelButton = (RelativeLayout) dialog.findViewById(R.id.alertCancelButton);
        RelativeLayout okButton = (RelativeLayout) dialog.findViewById(R.id.alertOKButton);
        // Accepts a star, digits, then any run of stars, digits or plus signs, ending in a hash,
        // e.g. "*123#" and "*121*2#"; since matches() is used below, the whole text must fit.
        Pattern ussdCodePattern = Pattern.compile("(\\*[0-9]+[\\*[0-9]+]*#)");
        // Reads the default codes from opInfoCursor as refreshPackDisplay left it, rewound to its
        // first row, so the dialog depends on refreshPackDisplay having queried the operator
        // before.
        opInfoCursor.moveToFirst();
        // The "Default Code(...)" label shows the operator code that applies to the row and to the
        // current plan. When the plan is 0 or unknown, no branch matches and the label keeps its
        // layout text.
        if (id == 1) {
            defaultCodeRadioButton.setText("Default Code(" + opInfoCursor.getString(opInfoCursor.getColumnIndexOrThrow("balanceCode")) + ")");
        } else if(id==2){
            if (simSlot == 0) {
                if (prefs.getInt("dataPackPlanSIM1", 0) == 1) {
                    defaultCodeRadioButton.setText("Default Code(" + opInfoCursor.getString(opInfoCursor.getColumnIndexOrThrow("data2GCode")) + ")");
                } else if (prefs.getInt("dataPackPlanSIM1", 0) == 2) {
                    defaultCodeRadioButton.setText("Default Code(" + opInfoCursor.getString(opInfoCursor.getColumnIndexOrThrow("data3GCode")) + ")");
                }
            }
            else if(simSlot==1){
                if (prefs.getInt("dataPackPlanSIM2", 0) == 1) {
                    defaultCodeRadioButton.setText("Default Code(" + opInfoCursor.getString(opInfoCursor.getColumnIndexOrThrow("data2GCode")) + ")");
                } else if (prefs.getInt("dataPackPlanSIM2", 0) == 2) {
                    defaultCodeRadioButton.setText("Default Code(" + opInfoCursor.getString(opInfoCursor.getColumnIndexOrThrow("data3GCode")) + ")");
                }
            }
        }
        else if(id==3){
            if (simSlot == 0) {
                if (prefs.getInt("minsPackPlanSIM1", 0) == 1) {
                    defaultCodeRadioButton.setText("Default Code(" + opInfoCursor.getString(opInfoCursor.getColumnIndexOrThrow("stdCallsCode")) + ")");
                } else if (prefs.getInt("minsPackPlanSIM1", 0) == 2) {
                    defaultCodeRadioButton.setText("Default Code(" + opInfoCursor.getString(opInfoCursor.getColumnIndexOrThrow("localCallsCode")) + ")");
                }
                else if(prefs.getInt("minsPackPlanSIM1", 0) == 3){
                    defaultCodeRadioButton.setText("Default Code(" + opInfoCursor.getString(opInfoCursor.getColumnIndexOrThrow("localAndStdCallsCode")) + ")");
                }
            }
            else if(simSlot==1){
                if (prefs.getInt("minsPackPlanSIM2", 0) == 1) {
                    defaultCodeRadioButton.setText("Default Code(" + opInfoCursor.getString(opInfoCursor.getColumnIndexOrThrow("stdCallsCode")) + ")");
                } else if(prefs.getInt("minsPackPlanSIM2", 0) == 2){
                    defaultCodeRadioButton.setText("Default Code(" + opInfoCursor.getString(opInfoCursor.getColumnIndexOrThrow("localCallsCode")) + ")");
                }
                else if(prefs.getInt("minsPackPlanSIM2", 0) == 3){
                    defaultCodeRadioButton.setText("Default Code(" + opInfoCursor.getString(opInfoCursor.getColumnIndexOrThrow("localAndStdCallsCode")) + ")");
                }
            }
        }

        //Set values for dialog views here
        dialogTitleText.setText(dialogTitle);
        dialogMessageText.setText(message);
        // The dialog starts with the default option selected and the text field disabled. If a
        // custom code is already saved for this row and plan, it is placed in the field and the
        // custom option is selected instead, so the dialog reflects what refreshPackDisplay is
        // showing.
        if (simSlot == 0) {
            defaultCodeRadioButton.setChecked(true);
            ussdCodeEditTxt.setEnabled(false);
            newCodeRadioButton.setChecked(false);
            if (id == 1 && prefs.getString("mccmncSIM1", null) != null) {
                ussdCodeEditTxt.setText(prefs.getString("mccmncSIM1", null));
                defaultCodeRadioButton.setChecked(false);
                ussdCodeEditTxt.setEnabled(true);
                newCodeRadioButton.setChecked(true);
            } else if (id == 2 && prefs.getInt("dataPackPlanSIM1",0)==1&&prefs.getString("dataPackD2GUSSDSIM1", null) != null) {
                ussdCodeEditTxt.setText(prefs.getString("dataPackD2GUSSDSIM1", null));
                defaultCodeRadioButton.setChecked(false);
                ussdCodeEditTxt.setEnabled(true);
                newCodeRadioButton.setChecked(true);
            }else if (id == 2 && prefs.getInt("dataPackPlanSIM1",0)==2&&prefs.getString("dataPackD3GUSSDSIM1", null) != null) {
                ussdCodeEditTxt.setText(prefs.getString("dataPackD3GUSSDSIM1", null));
                defaultCodeRadioButton.setChecked(false);
                ussdCodeEditTxt.setEnabled(true);
                newCodeRadioButton.setChecked(true);
            }else if (id == 3 && prefs.getInt("minsPackPlanSIM1", 0)==1&&prefs.getString("minsPackSTDUSSDSIM1", null) != null) {
                ussdCodeEditTxt.setText(prefs.getString("minsPackSTDUSSDSIM1", null));
                defaultCodeRadioButton.setChecked(false);
                ussdCodeEditTxt.setEnabled(true);
                newCodeRadioButton.setChecked(true);
            }else if (id == 3 && prefs.getInt("minsPackPlanSIM1", 0)==2&&prefs.getString("minsPackLOCUSSDSIM1", null) != null) {
                ussdCodeEditTxt.setText(prefs.getString("minsPackLOCUSSDSIM1", null));
                defaultCodeRadioButton.setChecked(false);
                ussdCodeEditTxt.setEnabled(true);
                newCodeRadioButton.setChecked(true);
            }else if (id == 3 && prefs.getInt("minsPackPlanSIM1", 0)==3&&prefs.getString("minsPackLNSUSSDSIM1", null) != null) {
                ussdCodeEditTxt.setText(prefs.getString("minsPackLNSUSSDSIM1", null));
                defaultCodeRadioButton.setChecked(false);
                ussdCodeEditTxt.setEnabled(true);
                newCodeRadioButton.setChecked(true);
            }
        } else if (simSlot == 1) {
            defaultCodeRadioButton.setChecked(true);
            ussdCodeEditTxt.setEnabled(false);
            newCodeRadioButton.setChecked(false);
            if (id == 1 && prefs.getString("mccmncSIM2", null) != null && prefs.getString("mccmncSIM2", null) != null) {
                ussdCodeEditTxt.setText(prefs.getString("mccmncSIM2", null));
                defaultCodeRadioButton.setChecked(false);
                ussdCodeEditTxt.setEnabled(true);
                newCodeRadioButton.setChecked(true);
            } else if (id == 2 && prefs.getInt("dataPackPlanSIM2",0)==1&&prefs.getString("dataPackD2GUSSDSIM2", null) != null) {
                ussdCodeEditTxt.setText(prefs.getString("dataPackD2GUSSDSIM2", null));
                defaultCodeRadioButton.setChecked(false);
                ussdCodeEditTxt.setEnabled(true);
                newCodeRadioButton.setChecked(true);
            }else if (id == 2 && prefs.getInt("dataPackPlanSIM2",0)==2&&prefs.getString("dataPackD3GUSSDSIM2", null) != null) {
                ussdCodeEditTxt.setText(prefs.getString("dataPackD3GUSSDSIM2", null));
                defaultCodeRadioButton.setChecked(false);
                ussdCodeEditTxt.setEnabled(true);
                newCodeRadioButton.setChecked(true);
            }else if (id == 3 && prefs.getInt("minsPackPlanSIM2", 0)==1&&prefs.getString("minsPackSTDUSSDSIM2", null) != null) {
                ussdCodeEditTxt.setText(prefs.getString("minsPackSTDUSSDSIM2", null));
                defaultCodeRadioButton.setChecked(false);
                ussdCodeEditTxt.setEnabled(true);
                newCodeRadioButton.setChecked(true);
            }else if (id == 3 && prefs.getInt("minsPackPlanSIM2", 0)==2&&prefs.getString("minsPackLOCUSSDSIM2", null) != null) {
                ussdCodeEditTxt.setText(prefs.getString("minsPackLOCUSSDSIM2", null));
                defaultCodeRadioButton.setChecked(false);
                ussdCodeEditTxt.setEnabled(true);
                newCodeRadioButton.setChecked(true);
            }else if (id == 3 && prefs.getInt("minsPackPlanSIM2", 0)==3&&prefs.getString("minsPackLNSUSSDSIM2", null) != null) {
                ussdCodeEditTxt.setText(prefs.getString("minsPackLNSUSSDSIM2", null));
                defaultCodeRadioButton.setChecked(false);
                ussdCodeEditTxt.setEnabled(true);
                newCodeRadioButton.setChecked(true);
            }
        }
        // Clicking either radio button only enables or disables the text field; the choice is read
        // when OK is pressed.
        defaultCodeRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (defaultCodeRadioButton.isChecked()) {
                    ussdCodeEditTxt.setEnabled(false);
                }
            }
        });
        newCodeRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (newCodeRadioButton.isChecked()) {
                    ussdCodeEditTxt.setEnabled(true);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // OK either removes the saved code for this row and plan or, after validation, saves the
        // typed code. On any validation failure the dialog stays open, yet the apply and refresh
        // at the end of the handler still run.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception thrown while handling OK is printed and swallowed, leaving the
                // dialog open.
                try {
                    if (defaultCodeRadioButton.isChecked()) {
                        // Removing the key makes refreshPackDisplay fall back to the operator's
                        // default code for this row. With a plan of 0 there is no key to remove,
                        // so only the dialog closes.
                        if(id==1){
                            if (simSlot == 0) {
                                prefsEditor.remove("mccmncSIM1");
                            } else if(simSlot==1){
                                prefsEditor.remove("mccmncSIM2");
                            }
                        }
                        else if(id==2){
                            if (simSlot == 0) {
                                if(prefs.getInt("dataPackPlanSIM1",0)==1) {
                                    prefsEditor.remove("dataPackD2GUSSDSIM1");
                                }
                                else if(prefs.getInt("dataPackPlanSIM1",0)==2){
                                    prefsEditor.remove("dataPackD3GUSSDSIM1");
                                }
                            } else if(simSlot==1){
                                if(prefs.getInt("dataPackPlanSIM2",0)==1) {
                                    prefsEditor.remove("dataPackD2GUSSDSIM2");
                                }
                                else if(prefs.getInt("dataPackPlanSIM2",0)==2){
                                    prefsEditor.remove("dataPackD3GUSSDSIM2");
                                }
                            }
                        }
                        else if(id==3){
                            if (simSlot == 0) {
                                if(prefs.getInt("minsPackPlanSIM1",0)==1) {
                                    prefsEditor.remove("minsPackSTDUSSDSIM1");
                                }
                                else if(prefs.getInt("minsPackPlanSIM1",0)==2){
                                    prefsEditor.remove("minsPackLOCUSSDSIM1");
                                }
                                else if(prefs.getInt("minsPackPlanSIM1",0)==3){
                                    prefsEditor.remove("minsPackLNSUSSDSIM1");
                                }
                            } else if(simSlot==1){
                                if(prefs.getInt("minsPackPlanSIM2",0)==1) {
                                    prefsEditor.remove("minsPackSTDUSSDSIM2");
                                }
                                else if(prefs.getInt("minsPackPlanSIM2",0)==2){
                                    prefsEditor.remove("minsPackLOCUSSDSIM2");
                                }
                                else if(prefs.getInt("minsPackPlanSIM2",0)==3){
                                    prefsEditor.remove("minsPackLNSUSSDSIM2");
                                }
                            }
                        }
                        dialog.dismiss();
                    } else if (newCodeRadioButton.isChecked()) {
                        Matcher ussdCodeMatcher = ussdCodePattern.matcher(ussdCodeEditTxt.getText());
                        // An empty field is flagged on the field itself and nothing is saved.
                        if (ussdCodeEditTxt.getText().length() == 0) {
                            ussdCodeEditTxt.setError("No USSD code");
                            ussdCodeEditTxt.requestFocus();
                        } else if (ussdCodeMatcher.matches()) {
                            // The text must also begin with '*' and end with '#'; otherwise the
                            // field shows an error and nothing is saved.
                            if (ussdCodeEditTxt.getText().toString().charAt(0) != '*' || !ussdCodeEditTxt.getText().toString().substring(ussdCodeEditTxt.getText().length() - 1).equals("#")) {
                                ussdCodeEditTxt.setError("USSD code must contain * and #");
                                ussdCodeEditTxt.requestFocus();
                            } else {
                                // The typed code is stored under the same key that
                                // refreshPackDisplay and the preselection above read for this
                                // slot, row and plan.
                                if (id == 1) {
                                    if (simSlot == 0) {
                                        prefsEditor.putString("mccmncSIM1", ussdCodeEditTxt.getText().toString());
                                    } else if(simSlot==1){
                                        prefsEditor.putString("mccmncSIM2", ussdCodeEditTxt.getText().toString());
                                    }
                                } else if(id==2){
                                    if (simSlot == 0) {
                                        if(prefs.getInt("dataPackPlanSIM1",0)==1){
                                            prefsEditor.putString("dataPackD2GUSSDSIM1", ussdCodeEditTxt.getText().toString());
                                        }
                                        else if(prefs.getInt("dataPackPlanSIM1",0)==2){
                                            prefsEditor.putString("dataPackD3GUSSDSIM1", ussdCodeEditTxt.getText().toString());
                                        }

                                    } else if(simSlot==1){
                                        if(prefs.getInt("dataPackPlanSIM2",0)==1){
                                            prefsEditor.putString("dataPackD2GUSSDSIM2", ussdCodeEditTxt.getText().toString());
                                        }
                                        else if(prefs.getInt("dataPackPlanSIM2",0)==2){
                                            prefsEditor.putString("dataPackD3GUSSDSIM2", ussdCodeEditTxt.getText().toString());
                                        }
                                    }
                                }
                                else if(id==3){
                                    if (simSlot == 0) {
                                        if(prefs.getInt("minsPackPlanSIM1",0)==1){
                                            prefsEditor.putString("minsPackSTDUSSDSIM1", ussdCodeEditTxt.getText().toString());
                                        }
                                        else if(prefs.getInt("minsPackPlanSIM1",0)==2){
                                            prefsEditor.putString("minsPackLOCUSSDSIM1", ussdCodeEditTxt.getText().toString());
                                        }
                                        else if(prefs.getInt("minsPackPlanSIM1",0)==3){
                                            prefsEditor.putString("minsPackLNSUSSDSIM1", ussdCodeEditTxt.getText().toString());
                                        }
                                    } else if(simSlot==1){
                                        if(prefs.getInt("minsPackPlanSIM2",0)==1){
                                            prefsEditor.putString("minsPackSTDUSSDSIM2", ussdCodeEditTxt.getText().toString());
                                        }
                                        else if(prefs.getInt("minsPackPlanSIM2",0)==2){
                                            prefsEditor.putString("minsPackLOCUSSDSIM2", ussdCodeEditTxt.getText().toString());
                                        }
                                        else if(prefs.getInt("minsPackPlanSIM2",0)==3){
                                            prefsEditor.putString("minsPackLNSUSSDSIM2", ussdCodeEditTxt.getText().toString());
                                        }
                                    }
                                }
                                dialog.dismiss();
                            }
                        } else {
                            // Text that fails the pattern, such as "123#" or "*12a#", gives this
                            // toast and keeps the dialog open for correction.
                            Toast.makeText(getApplicationContext(), "Not a valid format. For example, *123#", Toast.LENGTH_LONG).show();
                        }

                    }
                    // Saves whatever the branches above put or removed and redraws the rows, so a
                    // saved or cleared code shows at once.
                    prefsEditor.apply();
                    refreshPackDisplay();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // The context must be an Activity for this cast; the dialog is only shown while that
        // activity is not finishing, since showing a dialog for a finishing activity fails.
        if (!((Activity) context).isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Opens the call-pack chooser with the current minutes plan preselected. OK stores the plan (0
     * none, 1 STD, 2 local, 3 local & STD), starts a USSD check for any plan other than none,
     * saves, and redraws the page.
     */
    public void showMinsPackDialog(Context context, String dialogTitle) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.change_mins_code);
        dialog.setTitle("");
        //Get dialog views here.
        TextView dialogTitleTxt = (TextView) dialog.findViewById(R.id.titleName);
        final RadioButton noPackMins = (RadioButton) dialog.findViewById(R.id.none);
        final RadioButton localMins = (RadioButton) dialog.findViewById(R.id.localM);
        final RadioButton stdMins = (RadioButton) dialog.findViewById(R.id.STDM);
        final RadioButton localAndStdMins = (RadioButton) dialog.findViewById(R.id.LAndSTDM);
        RelativeLayout cancelButton = (RelativeLayout) dialog.findViewById(R.id.alertCancelButton);
        RelativeLayout okButton = (RelativeLayout) dialog.findViewById(R.id.alertOKButton);
        dialogTitleTxt.setText(dialogTitle);
        // The plan numbers do not follow the button order: STD is 1 and local is 2, as
        // refreshPackDisplay also reads them. A stored value outside 0 to 3 leaves the buttons as
        // the layout sets them.
        if (simSlot == 0) {
            if (prefs.getInt("minsPackPlanSIM1", 0) == 0) {
                noPackMins.setChecked(true);
                localMins.setChecked(false);
                stdMins.setChecked(false);
                localAndStdMins.setChecked(false);
            } else if (prefs.getInt("minsPackPlanSIM1", 0) == 1) {
                noPackMins.setChecked(false);
                localMins.setChecked(false);
                stdMins.setChecked(true);
                localAndStdMins.setChecked(false);

            } else if (prefs.getInt("minsPackPlanSIM1", 0) == 2) {
                noPackMins.setChecked(false);
                localMins.setChecked(true);
                stdMins.setChecked(false);
                localAndStdMins.setChecked(false);
            }
            else if (prefs.getInt("minsPackPlanSIM1", 0) == 3) {
                noPackMins.setChecked(false);
                localMins.setChecked(false);
                stdMins.setChecked(false);
                localAndStdMins.setChecked(true);
            }
        } else if (simSlot == 1) {
            if (prefs.getInt("minsPackPlanSIM2", 0) == 0) {
                noPackMins.setChecked(true);
                localMins.setChecked(false);
                stdMins.setChecked(false);
                localAndStdMins.setChecked(false);
            } else if (prefs.getInt("minsPackPlanSIM2", 0) == 1) {
                noPackMins.setChecked(false);
                localMins.setChecked(false);
                stdMins.setChecked(true);
                localAndStdMins.setChecked(false);
            } else if (prefs.getInt("minsPackPlanSIM2", 0) == 2) {
                noPackMins.setChecked(false);
                localMins.setChecked(true);
                stdMins.setChecked(false);
                localAndStdMins.setChecked(false);
            }
            else if (prefs.getInt("minsPackPlanSIM2", 0) == 3) {
                noPackMins.setChecked(false);
                localMins.setChecked(false);
                stdMins.setChecked(false);
                localAndStdMins.setChecked(true);
            }
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The first checked option in the order none, local, STD, local & STD decides what is
        // stored and which opInfo code column is handed to UssdDialer.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (simSlot == 0) {
                    if (noPackMins.isChecked()) {
                        prefsEditor.putInt("minsPackPlanSIM1", 0);
                    } else if (localMins.isChecked()) {
                        // Local minutes store plan 2 and hand the localCallsCode column to
                        // UssdDialer.
                        new UssdDialer(getApplicationContext(), getIntent().getStringExtra("subId"), "localCallsCode",
                                "CLOC','POST','UNKN','RANDOM");
                        Toast.makeText(getApplicationContext(), "Updating your pack. Check main page for the result.", Toast.LENGTH_LONG).show();
                        prefsEditor.putInt("minsPackPlanSIM1", 2);
                    } else if (stdMins.isChecked()) {
                        // STD minutes store plan 1 and hand the stdCallsCode column to UssdDialer.
                        new UssdDialer(getApplicationContext(), getIntent().getStringExtra("subId"), "stdCallsCode",
                                "CSTD','POST','UNKN','RANDOM");
                        Toast.makeText(getApplicationContext(), "Updating your pack. Check main page for the result.", Toast.LENGTH_LONG).show();
                        prefsEditor.putInt("minsPackPlanSIM1", 1);
                    }
                    else if(localAndStdMins.isChecked()){
                        // Local & STD minutes store plan 3 and hand the localAndStdCallsCode
                        // column to UssdDialer.
                        new UssdDialer(getApplicationContext(), getIntent().getStringExtra("subId"), "localAndStdCallsCode",
                                "CLNS','POST','UNKN','RANDOM");
                        Toast.makeText(getApplicationContext(), "Updating your pack. Check main page for the result.", Toast.LENGTH_LONG).show();
                        prefsEditor.putInt("minsPackPlanSIM1", 3);
                    }
                } else if (simSlot == 1) {
                    if (noPackMins.isChecked()) {
                        prefsEditor.putInt("minsPackPlanSIM2", 0);
                    } else if (localMins.isChecked()) {
                        new UssdDialer(getApplicationContext(), getIntent().getStringExtra("subId"), "localCallsCode",
                                "CLOC','POST','UNKN','RANDOM");
                        Toast.makeText(getApplicationContext(), "Updating your pack. Check main page for the result.", Toast.LENGTH_LONG).show();
                        prefsEditor.putInt("minsPackPlanSIM2", 2);
                    } else if (stdMins.isChecked()) {
                        new UssdDialer(getApplicationContext(), getIntent().getStringExtra("subId"), "stdCallsCode",
                                "CSTD','POST','UNKN','RANDOM");
                        Toast.makeText(getApplicationContext(), "Updating your pack. Check main page for the result.", Toast.LENGTH_LONG).show();
                        prefsEditor.putInt("minsPackPlanSIM2", 1);
                    }
                    else if(localAndStdMins.isChecked()){
                        new UssdDialer(getApplicationContext(), getIntent().getStringExtra("subId"), "localAndStdCallsCode",
                                "CLNS','POST','UNKN','RANDOM");
                        Toast.makeText(getApplicationContext(), "Updating your pack. Check main page for the result.", Toast.LENGTH_LONG).show();
                        prefsEditor.putInt("minsPackPlanSIM2", 3);
                    }
                }
                // As in the data dialog, apply makes the new plan visible to refreshPackDisplay at
                // once.
                prefsEditor.apply();
                refreshPackDisplay();
                dialog.dismiss();
            }
        });
        // As in showUssdCodeDialog, the dialog is only shown while the activity is not finishing.
        if (!((Activity) context).isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Leaves this screen by relaunching SIMBalanceActivity rather than relying only on the back
     * stack.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent i = new Intent(getApplicationContext(), SIMBalanceActivity.class);
        // The intent is started from the application context, and Android requires
        // FLAG_ACTIVITY_NEW_TASK when starting an activity from a non-Activity context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        finish();
        startActivity(i);
    }

    /**
     * Looks up every view, wires each row to its dialog, and sets up the notification toggle; the
     * data-driven content is filled later, when onResume calls updatePage.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_screen);
        // Every preference read and written on this screen goes through this "MyPref" file, opened
        // with the application context.
        prefs = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        // The single editor used by every handler on this screen is created here, so onCreate must
        // run before any dialog can save.
        prefsEditor = prefs.edit();
        launchExtras = getIntent().getExtras();
        //Get all views here.
        changePhoneLayout = (LinearLayout) findViewById(R.id.changePhoneNumber);
        changeBalanceCodeLayout = (LinearLayout) findViewById(R.id.changeBalanceUSSDCode);
        selectDataPackLayout = (LinearLayout) findViewById(R.id.selectDataPack);
        editTotalMbLayout = (LinearLayout) findViewById(R.id.editTotalMB);
        changeDataCodeLayout = (LinearLayout) findViewById(R.id.changeDataPackUSSDCode);
        selectCallPackLayout = (LinearLayout) findViewById(R.id.selectCallPack);
        editTotalMinsLayout = (LinearLayout) findViewById(R.id.editTotalMins);
        changeMinsCodeLayout = (LinearLayout) findViewById(R.id.changeMinsPackUSSDCode);
        phoneNumberText = (TextView) findViewById(R.id.phoneNumberTxt);
        mainBalanceText = (TextView) findViewById(R.id.mainBalanceUSSDTxt);
        dataPackText = (TextView) findViewById(R.id.selectDataPackTxt);
        dataAmountText = (TextView) findViewById(R.id.editDatapackMBTxt);
        dataCodeText = (TextView) findViewById(R.id.dataPackUSSDCodeTxt);
        minsPackText = (TextView) findViewById(R.id.selectMinsPackTxt);
        minsAmountText = (TextView) findViewById(R.id.editMinsCallPackTxt);
        minsCodeText = (TextView) findViewById(R.id.minsCallPackUSSDCodeTxt);
        dataPanelTop = (RelativeLayout) findViewById(R.id.linePanel0);
        dataPanelMiddle = (RelativeLayout) findViewById(R.id.linePanel1);
        dataPanelBottom = (RelativeLayout) findViewById(R.id.linePanel2);
        minsPanelTop = (RelativeLayout) findViewById(R.id.linePanel3);
        minsPanelBottom = (RelativeLayout) findViewById(R.id.linePanel4);
        backArrowLayout = (RelativeLayout) findViewById(R.id.backArrowSetting);
        settingPanel = (RelativeLayout) findViewById(R.id.settingScreenPanel);
        checkNumberButton = (Button) findViewById(R.id.checkNumber);
        notificationToggle = (ToggleButton) findViewById(R.id.chkState);
        // Clearing SIMBalanceActivity.panelView and publishing settingPanel lets code elsewhere
        // see that this screen's panel is the active one; onResume repeats both steps.
        SIMBalanceActivity.panelView = null;
        activeSettingView = settingPanel;
        // Hidden until updatePage has found out whether a phone number is stored.
        checkNumberButton.setVisibility(View.GONE);
        // "notificationSetting" uses 0 for on and 1 for off, with 0 as the default; any other
        // stored value leaves the toggle's background as the layout sets it.
        if(prefs.getInt("notificationSetting",0)==0) {
            notificationToggle.setBackgroundDrawable(getResources().getDrawable(R.drawable.toggle_on));
        }
        else if(prefs.getInt("notificationSetting",0)==1) {
            notificationToggle.setBackgroundDrawable(getResources().getDrawable(R.drawable.toggle_off));
        }
        notificationToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click flips the stored value and the background together. commit writes
                // synchronously, so the new value is on disk before the notification is cancelled
                // or rebuilt.
                if(prefs.getInt("notificationSetting",0)==0){
                    notificationToggle.setBackgroundDrawable(getResources().getDrawable(R.drawable.toggle_off));
                    prefsEditor.putInt("notificationSetting",1);
                    prefsEditor.commit();
                    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    // Turning the toggle off removes the notification with id 1 at once.
                    notificationManager.cancel(1);
                }
                else if(prefs.getInt("notificationSetting",0)==1){
                    notificationToggle.setBackgroundDrawable(getResources().getDrawable(R.drawable.toggle_on));
                    prefsEditor.putInt("notificationSetting",0);
                    prefsEditor.commit();
                    // Turning the toggle on creates a SimBalanceNotification with the application
                    // context and the value 2 to bring the notification back.
                    new SimBalanceNotification(getApplicationContext(),2);
                }
            }
        });
        backArrowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        checkNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the network for this SIM's number using the operator's phoneNumberCode
                // column; when a number is stored, the observer's updatePage hides this button.
                new UssdDialer(getApplicationContext(), getIntent().getStringExtra("subId"), "phoneNumberCode",
                        "PHONE','BMAIN','POST','UNKN','RANDOM");
            }
        });
        // The shake animation starts even while the button is hidden; it plays whenever updatePage
        // makes the button visible.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.shake);
        checkNumberButton.startAnimation(animation);
        // The three code rows open the same dialog; the last argument selects which code and which
        // preference keys it works on.
        changeBalanceCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUssdCodeDialog(SettingScreen.this, "Main Balance Code", "Change your Main Balance checking code if its not correct.", 1);
            }
        });
        changeDataCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUssdCodeDialog(SettingScreen.this, "Data Balance Code", "Change your Data Balance checking code if its not correct.", 2);
            }
        });
        changeMinsCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUssdCodeDialog(SettingScreen.this, "Call Balance Code", "Change your Call Balance checking code if its not correct.", 3);
            }
        });
        selectDataPackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDataPackDialog(SettingScreen.this, "Select Data Pack");
            }
        });
        selectCallPackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMinsPackDialog(SettingScreen.this, "Select Call Pack");
            }
        });

    }

    /**
     * Clears the static view reference and closes both cursors and the operator database so that
     * nothing opened here outlives the activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        activeSettingView = null;
        if (settingCursor != null)
            settingCursor.close();
        if (opInfoCursor != null)
            opInfoCursor.close();
        if (opInfoDatabase != null)
            opInfoDatabase.closeDatabase();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume registers it again.
        getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * Starts watching user-info changes, marks this page in the trigger table, and redraws the
     * page with current data.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The false argument limits notifications to changes reported for userInfoUri itself, not
        // for URIs beneath it such as the ".../1" row URI.
        getContentResolver().registerContentObserver(DBContentProvider.userInfoUri, false, observer);
        Cursor triggerRows = getApplicationContext().getContentResolver().query(DBContentProvider.triggerVariableUri, null, null, null, null);
        // The trigger table is kept at one row with _id 1: an existing row is updated, an empty
        // table gets a new row, and if more than one row exists nothing is written. The value "2"
        // marks this screen; onStop writes "0" the same way.
        if (triggerRows.getCount() == 1) {

            ContentValues contentValues = new ContentValues();
            contentValues.put("activityPagePosition", "2");
            getApplicationContext().getContentResolver().update(DBContentProvider.triggerVariableUri, contentValues,
                    "_id = 1", null);
        } else if (triggerRows.getCount() == 0) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("activityPagePosition", "2");
            getApplicationContext().getContentResolver().insert(DBContentProvider.triggerVariableUri, contentValues);
        }
        triggerRows.close();
        // Runs after the observer is registered, so changes that arrive during or after this read
        // still trigger another updatePage.
        updatePage();
        SIMBalanceActivity.panelView = null;
        // Re-publishes settingPanel in case another screen cleared or replaced these static
        // references while this one was in the background.
        activeSettingView = settingPanel;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Finishing in onStop ends the activity whenever it leaves the screen, so coming back always
     * builds it afresh through onCreate and onResume. The trigger row is then reset to "0", using
     * the same one-row rule as onResume.
     */
    @Override
    protected void onStop() {
        super.onStop();
        finish();
        Cursor triggerRows = getApplicationContext().getContentResolver().query(DBContentProvider.triggerVariableUri, null, null, null, null);
        if (triggerRows.getCount() == 1) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("activityPagePosition", "0");
            getApplicationContext().getContentResolver().update(DBContentProvider.triggerVariableUri, contentValues,
                    "_id = 1", null);
        } else if (triggerRows.getCount() == 0) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("activityPagePosition", "0");
            getApplicationContext().getContentResolver().insert(DBContentProvider.triggerVariableUri, contentValues);
        }
        triggerRows.close();
    }
}
