/*
 * Resolves a USSD code for one SIM subscription and dials it, all inside the constructor. It reads
 * the slot, subscription id and MCC/MNC for the given subId from the user-info provider. It then
 * looks for a code saved in "MyPref" under a key picked by slot and pattern name. When none is
 * saved, it reads the code from the operator-info database by MCC/MNC, first copying that database
 * out of the app assets if the file is not on disk. A non-empty code goes to dialUssd, which
 * records what is being dialled in the trigger-variable table and then starts a call intent if
 * CALL_PHONE is granted.
 */
package common.balance;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telecom.PhoneAccountHandle;
import android.util.Log;

import common.database.DBContentProvider;
import common.database.OpInfoDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class UssdDialer {
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Slot 0 selects the SIM1 preference keys and slot 1 the SIM2 keys. Any other value finds no
     * saved code, so the database fallback is used.
     */
    int slotIndex = 0;
    String subId = "";

    /**
     * Stays 0 when no user-info row matches subId, and the database lookup is then made with "0".
     */
    int mccMnc = 0;

    /**
     * The dial is started during construction, so creating the object is the whole action.
     */
    public UssdDialer(Context context, String subId, String ussdPatternName, String patternGroup) {
        prefs = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        Cursor userInfoCursor =
                context.getContentResolver().query(Uri.parse(DBContentProvider.userInfoUri + "/1"), new String[]{"Slot", "subId","mccmnc"}, "subId = " + subId, null, null);
        // When several rows match, the values of the last row are kept.
        for (userInfoCursor.moveToFirst(); !userInfoCursor.isAfterLast(); userInfoCursor.moveToNext()) {
            // Slot and mccmnc are stored as text and parsed here, so a non-numeric value throws
            // NumberFormatException out of the constructor.
            slotIndex = Integer.parseInt(userInfoCursor.getString(userInfoCursor.getColumnIndexOrThrow("Slot")));
            this.subId = userInfoCursor.getString(userInfoCursor.getColumnIndexOrThrow("subId"));
            this.mccMnc = Integer.parseInt(userInfoCursor.getString(userInfoCursor.getColumnIndexOrThrow("mccmnc")));
        }
        userInfoCursor.close();

        String USSDCode = null;

        // The else-if chain reads at most one key. A pattern name that is not listed, or whose key
        // holds nothing, leaves USSDCode null.
        if (slotIndex == 0){
            if(ussdPatternName.equals("balanceCode") && prefs.getString("mccmncSIM1", null) !=null){
                USSDCode = prefs.getString("mccmncSIM1",null);

            }
            else if(ussdPatternName.equals("data2GCode") && prefs.getString("dataPackD2GUSSDSIM1", null) !=null){
                USSDCode = prefs.getString("dataPackD2GUSSDSIM1",null);

            }
            else if(ussdPatternName.equals("data3GCode") && prefs.getString("dataPackD3GUSSDSIM1", null) !=null){
                USSDCode = prefs.getString("dataPackD3GUSSDSIM1",null);

            }
            else if(ussdPatternName.equals("stdCallsCode") && prefs.getString("minsPackSTDUSSDSIM1", null) !=null){
                USSDCode = prefs.getString("minsPackSTDUSSDSIM1",null);

            }
            else if(ussdPatternName.equals("localCallsCode") && prefs.getString("minsPackLOCUSSDSIM1", null) != null){
                USSDCode = prefs.getString("minsPackLOCUSSDSIM1", null);

            }
            else if(ussdPatternName.equals("localAndStdCallsCode") && prefs.getString("minsPackLNSUSSDSIM1", null) !=null){
                USSDCode = prefs.getString("minsPackLNSUSSDSIM1",null);

            }

         }else if (slotIndex == 1){
            if(ussdPatternName.equals("balanceCode") && prefs.getString("mccmncSIM2", null) !=null){
                USSDCode = prefs.getString("mccmncSIM2", null);
            }
            else if(ussdPatternName.equals("data2GCode") && prefs.getString("dataPackD2GUSSDSIM2", null) != null){
                USSDCode = prefs.getString("dataPackD2GUSSDSIM2", null);
            }
            else if(ussdPatternName.equals("data3GCode") && prefs.getString("dataPackD3GUSSDSIM2", null) != null){
                USSDCode = prefs.getString("dataPackD3GUSSDSIM2", null);
            }
            else if(ussdPatternName.equals("stdCallsCode") && prefs.getString("minsPackSTDUSSDSIM2", null) != null){
                USSDCode = prefs.getString("minsPackSTDUSSDSIM2", null);
            }
            else if(ussdPatternName.equals("localCallsCode") && prefs.getString("minsPackLOCUSSDSIM2", null) != null){
                USSDCode = prefs.getString("minsPackLOCUSSDSIM2", null);
            }
            else if(ussdPatternName.equals("localAndStdCallsCode") && prefs.getString("minsPackLNSUSSDSIM2", null) != null){
                USSDCode = prefs.getString("minsPackLNSUSSDSIM2", null);
            }
        }


        // The fallback reads the column named by ussdPatternName from the operator-info row for
        // this MCC/MNC.
        if(USSDCode == null){
            OpInfoDatabase opInfoDatabase = new OpInfoDatabase(context);
            File dbFile = context.getDatabasePath("opInfo.sqlite");
            boolean isDatabaseExist = dbFile.exists();
            if (!isDatabaseExist) {
                opInfoDatabase.getReadableDatabase();
                boolean value = copyDatabaseFromAssets(context);

                // If the copy fails, the constructor returns here: nothing is dialled and the
                // trigger table is not touched.
                if (!value) {
                    Log.d("DbSetup", "Copy data error");
                    return;
                } else {
                    Log.d("DbSetup", "Copy database succes");
                }
            }
            Cursor opInfoCursor = opInfoDatabase.queryOpInfo(String.valueOf(mccMnc));
            opInfoCursor.moveToFirst();
            // Every matching row is read and the last one wins. With no row, USSDCode stays null.
            while (!opInfoCursor.isAfterLast()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if ussdPatternName is not
                // a column of the result.
                USSDCode = opInfoCursor.getString(opInfoCursor.getColumnIndexOrThrow(ussdPatternName));
                opInfoCursor.moveToNext();
            }
            opInfoCursor.close();
            opInfoDatabase.closeDatabase();
            opInfoDatabase.close();
        }

        // An empty code is treated like a missing one, and nothing is dialled.
        if(USSDCode == null || USSDCode.isEmpty()) {
            Log.d("USSDCode", "is null");
        }else {
            Log.d("USSDCode", USSDCode);
            dialUssd(context, patternGroup, USSDCode, this.subId, ussdPatternName);
        }
    }
    /**
     * Copies the bundled opInfo.sqlite in 1 KB chunks to the app database path. Any exception yields false.
     */
    private boolean copyDatabaseFromAssets(Context context) {
        // Stays false unless the loop finishes and the flush succeeds, because any exception skips
        // straight to the catch.
        boolean result = false;
        try (InputStream assetsDB = context.getAssets().open("opInfo.sqlite");
            OutputStream dbOut = new FileOutputStream(context.getDatabasePath("opInfo.sqlite").getPath())) {


            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop.
            while ((length = assetsDB.read(buffer)) > 0) {
                dbOut.write(buffer, 0, length);
            }

            dbOut.flush();
            dbOut.close();
            Log.w("MainActivity","DB copied");
            result = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds a call intent for the code, tags it with the SIM slot and the subscription, writes
     * the trigger row, then starts the call.
     */
    public void dialUssd(Context context, String patternGroup, String USSDCode, String subID, String ussdPatternName) {
        PhoneAccountHandle phoneAccountHandle;

        // Each name below is put on the intent with the string "0". Two of them are set again
        // further down with the integer slot.
        String[] sim_slot_name = {"extra_asus_dial_use_dualsim",
                "com.android.phone.extra.slot", "slot", "simslot", "sim_slot",
                "subscription", "Subscription", "phone", "com.android.phone.DialingMode",
                "simSlot", "slot_id", "simId", "simnum", "phone_type", "slotId", "slotIdx"
        };

        // The first and last characters of the code are dropped and replaced by "*" and an encoded
        // "#". For example, "*123#" gives substring(1, 4) = "123" and the URI "tel:*123%23". The
        // code must be at least two characters long, or substring throws.
        Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:*" + USSDCode.substring(1, USSDCode.length() - 1) + Uri.encode("#")));
        // Needed because startActivity is called on a Context that need not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        for (String simSlotName : sim_slot_name)
            intent.putExtra(simSlotName, "0");

        ComponentName componentName = new ComponentName("com.android.phone", "com.android.services.telephony.TelephonyConnectionService");
        // The handle uses subID as the account id and is built and attached only on API 23 and
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            phoneAccountHandle = new PhoneAccountHandle(componentName, subID);
        } else {
            phoneAccountHandle = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent.putExtra("android.telecom.extra.PHONE_ACCOUNT_HANDLE", phoneAccountHandle);
        }

        // These keys replace the "0" strings set in the loop above, so they carry the integer slot
        // instead.
        intent.putExtra("com.android.phone.extra.slot", slotIndex);
        intent.putExtra("simSlot", slotIndex);

        // The trigger-variable table is kept to one row. With one row it is updated as _id 1, with
        // none a row is inserted, and with two or more nothing is written.
        Cursor c = context.getContentResolver().query(DBContentProvider.triggerVariableUri, null, null, null, null);
        if (c.getCount() == 1) {
            ContentValues triggerValues = new ContentValues();
            triggerValues.put("subId", subID);
            triggerValues.put("patternGroup", patternGroup);
            triggerValues.put("patternType", ussdPatternName);
            triggerValues.put("CloseUSSDMsgStatus", "1");
            context.getContentResolver().update(DBContentProvider.triggerVariableUri, triggerValues, "_id = " + 1, null);
        } else if (c.getCount() == 0) {
            ContentValues triggerValues = new ContentValues();
            triggerValues.put("subId", subID);
            triggerValues.put("patternGroup", patternGroup);
            triggerValues.put("patternType", ussdPatternName);
            triggerValues.put("CloseUSSDMsgStatus", "1");
            context.getContentResolver().insert(DBContentProvider.triggerVariableUri, triggerValues);
        }
        c.close();

        // Without CALL_PHONE the trigger row is still written, but no call is started.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            context.startActivity(intent);
        }
    }
}
