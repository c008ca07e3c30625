/*
 * Reads operator codes, subscription ids, SIM names and SIM states for up to two SIM slots by
 * reflection on telephony classes, with the classes chosen by API level. Each code is matched to
 * an operator record in a bundled SQLite file, which is copied from assets on first use. The
 * constructor does all the work: it fills per-slot fields, pads each MCCMNC to six digits, looks
 * it up in opInfo.sqlite and writes the results into the user info table of a content provider.
 * The reflection helpers probe indexes 0 to 17 and return ordered sets of distinct non-empty
 * values, so a set position is not always a slot number, and the constructor remaps positions
 * using the SIM states. Before writing, rows at the provider's /1 path get status 0; each SIM that
 * was found is then updated or inserted with status 1, and the run time is saved in preferences.
 */
package common.sim_module;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import common.database.DBContentProvider;
import common.database.OpInfoDatabase;
import common.utils.TextCapitalizer;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;

public class SimInfoCollector {
    /**
     * Results for the first slot (slot "0"). operatorName1 comes from the operator database or
     * from the SIM, operatorId1 comes from the database, and simSupport1 is "1" or "0". All three
     * stay null when no matching database row exists.
     */
    String operatorName1;
    String operatorId1;
    String simSupport1;

    /**
     * Same three results for the second slot (slot "1"), filled by the same lookup rules.
     */
    String operatorName2;
    String operatorId2;
    String simSupport2;

    /**
     * subId1 holds the subscription id as text (the subscriber id on API 19 to 21), slot1 is only
     * ever set to "0", and mccmnc1 is the six-digit code used for the database lookup.
     */
    String subId1;
    String slot1;
    String mccmnc1;

    String subId2;
    String slot2;
    String mccmnc2;

    /**
     * Each state is -1 until readSimState returns a value. It is compared against
     * TelephonyManager.SIM_STATE_READY to decide which slot a probed value belongs to.
     */
    int simState1 = -1;
    int simState2 = -1;
    /**
     * All collection and provider writes happen inside the constructor. When it finishes normally,
     * the fields hold what was found for each slot, or null where nothing matched.
     */
    public SimInfoCollector(final Context context, int any){

        OpInfoDatabase opInfoDatabase = new OpInfoDatabase(context);

        // On first use the asset database is copied to the app's database path. If the copy fails,
        // the constructor returns here, so no SIM is read, no provider row changes and no
        // timestamp is stored.
        if(!context.getDatabasePath("opInfo.sqlite").exists()){
            // The database is opened through the helper once before the copy writes the asset over
            // opInfo.sqlite at the same path.
            opInfoDatabase.getReadableDatabase();
            if(copyDatabase(context)){
                Log.d("SimSetup","Copy database succes");
            }else{
                Log.d("SimSetup","Copy data error");
                return;
            }
        }

        // The editor is only filled and applied at the very end, after the provider writes.
        final SharedPreferences prefs = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // API 22 and later read through TelephonyManager ...ForPhone methods and
        // SubscriptionManager; API 19 to 21 read through MSimTelephonyManager. Older levels
        // collect nothing but still reach the status reset below, so they write status 0 and
        // insert nothing, because every operatorId stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                String mccmncAt1;
                try {
                    // Each value is read in its own try, so one failure only blanks that value.
                    // Position 1 is the second distinct non-empty code found while probing, not
                    // necessarily slot 1. A null set or a set with too few entries throws here,
                    // which gives an empty string.
                    mccmncAt1 = readOperatorNames(context, "getSimOperatorNumericForPhone", 1, "android.telephony.TelephonyManager").toArray()[1].toString();
                }catch (Exception ex){
                    ex.printStackTrace();
                    mccmncAt1 = "";
                }

                String subIdAt1;
                try {
                    // Subscription ids come back as Integers; position 1 is the second distinct id
                    // in probe order.
                    subIdAt1 = String.valueOf(readSubIds(context, "getSubId", 1, "android.telephony.SubscriptionManager").toArray()[1].toString());
                }catch (Exception ex){
                    ex.printStackTrace();
                    subIdAt1 = "";
                }

                String mccmncAt0;
                try {
                    mccmncAt0 = readOperatorNames(context, "getSimOperatorNumericForPhone", 0, "android.telephony.TelephonyManager").toArray()[0].toString();
                }catch (Exception ex){
                    ex.printStackTrace();
                    mccmncAt0 = "";
                }

                String subIdAt0;
                try {
                    // An empty or null set throws at position 0, and subIdAt0 becomes an empty
                    // string.
                    subIdAt0 = String.valueOf(readSubIds(context, "getSubId", 0, "android.telephony.SubscriptionManager").toArray()[0]);
                }catch (Exception ex){
                    ex.printStackTrace();
                    subIdAt0 = "";
                }

                String nameAt0;
                try {
                    // Names go through the same distinct, non-empty probe, so two SIMs with
                    // identical operator names collapse into one entry and nameAt1 ends up empty.
                    nameAt0 = readOperatorNames(context, "getSimOperatorNameForPhone", 0, "android.telephony.TelephonyManager").toArray()[0].toString();
                }catch (Exception ex){
                    ex.printStackTrace();
                    nameAt0 = "";
                }

                String nameAt1;
                try {
                    nameAt1 = readOperatorNames(context, "getSimOperatorNameForPhone", 0, "android.telephony.TelephonyManager").toArray()[1].toString();
                }catch (Exception ex){
                    ex.printStackTrace();
                    nameAt1 = "";
                }

                // Slot states come first from SubscriptionManager, using the default subscription
                // id as the invoke target; -1 means the state could not be read.
                simState1 = readSimState(context, "getSimStateForSlotIdx", 0, "android.telephony.SubscriptionManager", "getDefaultSubId");
                simState2 = readSimState(context, "getSimStateForSlotIdx", 1, "android.telephony.SubscriptionManager", "getDefaultSubId");

                Log.e("SIM STATUS", "SIM1= "+simState1+" SIM2= "+simState2);

                // The retry with TelephonyManager.getSimState runs only when both lookups failed;
                // a single -1 is kept as it is.
                if(simState1 == -1 && simState2 == -1){
                    simState1 = readSimState(context, "getSimState", 0, "android.telephony.TelephonyManager", "getDefault");
                    simState2 = readSimState(context, "getSimState", 1, "android.telephony.TelephonyManager", "getDefault");
                }

                Log.e("SIM STATUS2", "SIM1= "+simState1+" SIM2= "+simState2);

                String sim1SubId;
                String sim1Mccmnc;
                String sim2Mccmnc;
                String sim2SubId;
                String sim1Name;
                String sim2Name;
                // Empty values are skipped while probing. So a device whose first slot is not
                // ready and whose second slot is ready reports its only code at position 0 and
                // none at position 1. Example: states 1 and 5 with mccmncAt0 = "40445" and
                // mccmncAt1 = "" send "40445" to slot two and set sim1Mccmnc to null, which
                // selects the second-slot-only branch below.
                if(simState1 != TelephonyManager.SIM_STATE_READY && simState2 == TelephonyManager.SIM_STATE_READY && (mccmncAt1.equalsIgnoreCase("") || mccmncAt1 == null)){
                    // Only the second slot is ready, so the single reported entry belongs to it
                    sim1SubId = "";
                    sim1Mccmnc = null;
                    sim2Mccmnc = mccmncAt0;
                    sim2SubId = subIdAt0;
                    sim2Name = nameAt0;
                    sim1Name = "";
                } else {
                    sim1SubId = subIdAt0;
                    sim1Mccmnc = mccmncAt0;
                    sim2Mccmnc = mccmncAt1;
                    sim2SubId = subIdAt1;
                    sim1Name = nameAt0;
                    sim2Name = nameAt1;
                }

                // Two SIMs with the same code leave one entry in the probed set, so mccmncAt1
                // reads empty while both subscription ids exist. When slot two is ready, slot
                // one's code is copied to it. Example: both SIMs report "40445" with subIds 1 and
                // 2, so sim2Mccmnc becomes "40445".
                if(!TextUtils.isEmpty(sim1Mccmnc) && !TextUtils.isEmpty(sim1SubId) && !TextUtils.isEmpty(sim2SubId) && TextUtils.isEmpty(sim2Mccmnc)){
                    if(simState2 == TelephonyManager.SIM_STATE_READY){
                        sim2Mccmnc = sim1Mccmnc;
                    }
                }

                // The test is for null, not for empty. An empty code enters these branches,
                // matches none of the length checks, leaves its mccmnc field null and skips the
                // lookup.
                if(sim1Mccmnc != null && sim2Mccmnc != null){
                    subId1 = String.valueOf(sim1SubId);
                    slot1 = "0";

                    // Pad the network code after the 3-digit country code to three digits
                    if (sim1Mccmnc.length() == 6) {
                        mccmnc1 = sim1Mccmnc;
                    } else if (sim1Mccmnc.length() == 5) {
                        // Example: "40445" has length 5, so the first substring is index 0 to 3
                        // ("404"), then "0" and "45" follow, giving "404045". A four-digit "4041"
                        // gives "404001". Codes of any other length leave mccmnc1 null.
                        mccmnc1 = sim1Mccmnc.substring(0, sim1Mccmnc.length() - (sim1Mccmnc.length() - 3)) + "0" + sim1Mccmnc.substring(3, sim1Mccmnc.length());
                    } else if (sim1Mccmnc.length() == 4) {
                        mccmnc1 = sim1Mccmnc.substring(0, sim1Mccmnc.length() - (sim1Mccmnc.length() - 3)) + "00" + sim1Mccmnc.substring(3, sim1Mccmnc.length());
                    }

                    if (mccmnc1 != null) {
                        Cursor cursor = opInfoDatabase.queryOpInfo(mccmnc1);
                        // Only the first matching row is read. With no row, the name, id and
                        // support values stay null, so the write step further down skips this SIM
                        // because operatorId1 is null.
                        if (cursor.getCount() != 0) {
                            cursor.moveToFirst();
                            operatorName1 = TextCapitalizer.capitalizeWords(cursor.getString(cursor.getColumnIndexOrThrow("operatorName")));
                            // Use the name reported by the SIM instead of the placeholder
                            if(operatorName1.equals("LOOP")){
                                // The placeholder is replaced only by a non-empty name reported by
                                // the SIM; an empty name keeps the database name.
                                Log.e("SIM", sim1Name);
                                if(!sim1Name.equals("")){
                                    operatorName1 = sim1Name;
                                }else if(!sim1Name.equals("")){
                                    operatorName1 = sim1Name;
                                }
                            }
                            operatorId1 = cursor.getString(cursor.getColumnIndexOrThrow("operatorId"));
                            // simSupport is "1" when operatorId contains the digit 0 anywhere or
                            // balanceCode is SQL NULL, otherwise "0". Example: operatorId "10"
                            // gives "1"; operatorId "12" with a balanceCode present gives "0".
                            if (cursor.getString(cursor.getColumnIndexOrThrow("operatorId")).contains("0") || cursor.getString(cursor.getColumnIndexOrThrow("balanceCode")) == null) {
                                simSupport1 = "1";
                            } else {
                                simSupport1 = "0";
                            }
                        }
                        // The cursor is closed whether or not a row was found.
                        cursor.close();
                    }

                    // Slot two is filled the same way; sim2Mccmnc is known to be non-null in this
                    // branch, so its length checks need no guard.
                    subId2 = String.valueOf(sim2SubId);
                    slot2 = "1";

                    if (sim2Mccmnc.length() == 6) {
                        mccmnc2 = sim2Mccmnc;
                    } else if (sim2Mccmnc.length() == 5) {
                        mccmnc2 = sim2Mccmnc.substring(0, sim2Mccmnc.length() - (sim2Mccmnc.length() - 3)) + "0" + sim2Mccmnc.substring(3, sim2Mccmnc.length());
                    } else if (sim2Mccmnc.length() == 4) {
                        mccmnc2 = sim2Mccmnc.substring(0, sim2Mccmnc.length() - (sim2Mccmnc.length() - 3)) + "00" + sim2Mccmnc.substring(3, sim2Mccmnc.length());
                    }
                    if (mccmnc2 != null) {
                        Cursor cursor = opInfoDatabase.queryOpInfo(mccmnc2);
                        if (cursor.getCount() != 0) {
                            cursor.moveToFirst();
                            operatorName2 = TextCapitalizer.capitalizeWords(cursor.getString(cursor.getColumnIndexOrThrow("operatorName")));
                            if(operatorName2.equals("LOOP")){
                                Log.e("SIMName", "LOOP 1"+ sim2Name);
                                if(!sim2Name.equals("")){
                                    operatorName2 = sim2Name;
                                }else if(!sim2Name.equals("")){
                                    operatorName2 = sim2Name;
                                }
                            }
                            operatorId2 = cursor.getString(cursor.getColumnIndexOrThrow("operatorId"));
                            if (cursor.getString(cursor.getColumnIndexOrThrow("operatorId")).contains("0") || cursor.getString(cursor.getColumnIndexOrThrow("balanceCode")) == null) {
                                simSupport2 = "1";
                            } else {
                                simSupport2 = "0";
                            }
                        }
                        cursor.close();
                    }
                }else if(sim1Mccmnc == null && sim2Mccmnc != null){
                    subId2 = String.valueOf(sim2SubId);
                    slot2 = "1";

                    if (sim2Mccmnc.length() == 6) {
                        mccmnc2 = sim2Mccmnc;
                    } else if (sim2Mccmnc.length() == 5) {
                        mccmnc2 = sim2Mccmnc.substring(0, sim2Mccmnc.length() - (sim2Mccmnc.length() - 3)) + "0" + sim2Mccmnc.substring(3, sim2Mccmnc.length());
                    } else if (sim2Mccmnc.length() == 4) {
                        mccmnc2 = sim2Mccmnc.substring(0, sim2Mccmnc.length() - (sim2Mccmnc.length() - 3)) + "00" + sim2Mccmnc.substring(3, sim2Mccmnc.length());
                    }
                    if (mccmnc2 != null) {
                        Cursor cursor = opInfoDatabase.queryOpInfo(mccmnc2);
                        assert cursor != null;
                        if (cursor.getCount() != 0) {
                            cursor.moveToFirst();
                            operatorName2 = TextCapitalizer.capitalizeWords(cursor.getString(cursor.getColumnIndexOrThrow("operatorName")));
                            if(operatorName2.equals("LOOP")){
                                Log.e("SIMName", "LOOP 2"+ sim2Name);
                                if(!sim2Name.equals("")){
                                    operatorName2 = sim2Name;
                                }else if(!sim2Name.equals("")){
                                    operatorName2 = sim2Name;
                                }
                            }
                            operatorId2 = cursor.getString(cursor.getColumnIndexOrThrow("operatorId"));
                            if (cursor.getString(cursor.getColumnIndexOrThrow("operatorId")).contains("0") || cursor.getString(cursor.getColumnIndexOrThrow("balanceCode")) == null) {
                                simSupport2 = "1";
                            } else {
                                simSupport2 = "0";
                            }
                        }
                        cursor.close();
                    }
                }else if(sim2Mccmnc == null && sim1Mccmnc != null) {
                    subId1 = String.valueOf(sim1SubId);
                    slot1 = "0";

                    if (sim1Mccmnc.length() == 6) {
                        mccmnc1 = sim1Mccmnc;
                    } else if (sim1Mccmnc.length() == 5) {
                        mccmnc1 = sim1Mccmnc.substring(0, sim1Mccmnc.length() - (sim1Mccmnc.length() - 3)) + "0" + sim1Mccmnc.substring(3, sim1Mccmnc.length());
                    } else if (sim1Mccmnc.length() == 4) {
                        mccmnc1 = sim1Mccmnc.substring(0, sim1Mccmnc.length() - (sim1Mccmnc.length() - 3)) + "00" + sim1Mccmnc.substring(3, sim1Mccmnc.length());
                    }

                    if (mccmnc1 != null) {
                        Cursor cursor = opInfoDatabase.queryOpInfo(mccmnc1);
                        if (cursor.getCount() != 0) {
                            cursor.moveToFirst();
                            operatorName1 = TextCapitalizer.capitalizeWords(cursor.getString(cursor.getColumnIndexOrThrow("operatorName")));
                            if(operatorName1.equals("LOOP")){
                                Log.e("SIM", sim1Name);
                                if(!sim1Name.equals("")){
                                    operatorName1 = sim2Name;
                                    if(!sim1Name.equals("")){
                                        operatorName1 = sim1Name;
                                    }
                                }
                            }
                            operatorId1 = cursor.getString(cursor.getColumnIndexOrThrow("operatorId"));
                            if (cursor.getString(cursor.getColumnIndexOrThrow("operatorId")).contains("0") || cursor.getString(cursor.getColumnIndexOrThrow("balanceCode")) == null) {
                                simSupport1 = "1";
                            } else {
                                simSupport1 = "0";
                            }
                        }
                        cursor.close();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("KitKat_Error", e.getMessage());
            }
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                String mccmncAt1;
                try {
                    mccmncAt1 = readOperatorNames(context, "getSimOperator", 1, "android.telephony.MSimTelephonyManager").toArray()[1].toString();
                }catch (Exception ex){
                    ex.printStackTrace();
                    mccmncAt1 = "";
                }

                String subIdAt1;
                try {
                    // Subscriber ids are read as strings through the same distinct, non-empty
                    // probe and are stored in the subId variables for this API range.
                    subIdAt1 = readOperatorNames(context, "getSubscriberId", 1, "android.telephony.MSimTelephonyManager").toArray()[1].toString();
                }catch (Exception ex){
                    ex.printStackTrace();
                    subIdAt1 = "";
                }

                String mccmncAt0;
                try {
                    mccmncAt0 = readOperatorNames(context, "getSimOperator", 0, "android.telephony.MSimTelephonyManager").toArray()[0].toString();
                }catch (Exception ex){
                    ex.printStackTrace();
                    mccmncAt0 = "";
                }

                String subIdAt0;
                try {
                    subIdAt0 = readOperatorNames(context, "getSubscriberId", 0, "android.telephony.MSimTelephonyManager").toArray()[0].toString();
                }catch (Exception ex){
                    ex.printStackTrace();
                    subIdAt0 = "";
                }

                String nameAt0;
                try {
                    nameAt0 = readOperatorNames(context, "getSimOperatorName", 0, "android.telephony.TelephonyManager").toArray()[0].toString();
                }catch (Exception ex){
                    ex.printStackTrace();
                    nameAt0 = "";
                }
                String nameAt1;
                try {
                    nameAt1 = readOperatorNames(context, "getSimOperatorName", 0, "android.telephony.TelephonyManager").toArray()[1].toString();
                }catch (Exception ex){
                    ex.printStackTrace();
                    nameAt1 = "";
                }

                // States come only from MSimTelephonyManager.getSimState, plus readSimState's own
                // TelephonyManager fallback; there is no second round when both are -1, unlike on
                // newer levels.
                simState1 = readSimState(context, "getSimState", 0, "android.telephony.MSimTelephonyManager", "getDefault");
                simState2 = readSimState(context, "getSimState", 1, "android.telephony.MSimTelephonyManager", "getDefault");

                Log.e("SIM STATUS", "SIM1= "+simState1+" SIM2= "+simState2);

                String sim1SubId;
                String sim1Mccmnc;
                String sim2Mccmnc;
                String sim2SubId;
                String sim1Name;
                String sim2Name;
                // Same position-to-slot remapping as on the newer-API path.
                if(simState1 != TelephonyManager.SIM_STATE_READY && simState2 == TelephonyManager.SIM_STATE_READY && (mccmncAt1.equalsIgnoreCase("") || mccmncAt1 == null)){
                    // Only the second slot is ready, so the single reported entry belongs to it
                    sim1SubId = "";
                    sim1Mccmnc = null;
                    sim2Mccmnc = mccmncAt0;
                    sim2SubId = subIdAt0;
                    sim2Name = nameAt0;
                    sim1Name = "";
                } else {
                    sim1SubId = subIdAt0;
                    sim1Mccmnc = mccmncAt0;
                    sim2Mccmnc = mccmncAt1;
                    sim2SubId = subIdAt1;
                    sim1Name = nameAt0;
                    sim2Name = nameAt1;
                }

                // Same copy of slot one's code when two SIMs share one code.
                if(!TextUtils.isEmpty(sim1Mccmnc) && !TextUtils.isEmpty(sim1SubId) && !TextUtils.isEmpty(sim2SubId) && TextUtils.isEmpty(sim2Mccmnc)){
                    if(simState2 == TelephonyManager.SIM_STATE_READY){
                        sim2Mccmnc = sim1Mccmnc;
                    }
                }

                // From here the lookup and field filling match the newer-API path step for step.
                if (sim1Mccmnc != null && sim2Mccmnc != null) {
                    subId1 = String.valueOf(sim1SubId);
                    slot1 = "0";

                    // Pad the network code after the 3-digit country code to three digits
                    if (sim1Mccmnc.length() == 6) {
                        mccmnc1 = sim1Mccmnc;
                    } else if (sim1Mccmnc.length() == 5) {
                        mccmnc1 = sim1Mccmnc.substring(0, sim1Mccmnc.length() - (sim1Mccmnc.length() - 3)) + "0" + sim1Mccmnc.substring(3, sim1Mccmnc.length());
                    } else if (sim1Mccmnc.length() == 4) {
                        mccmnc1 = sim1Mccmnc.substring(0, sim1Mccmnc.length() - (sim1Mccmnc.length() - 3)) + "00" + sim1Mccmnc.substring(3, sim1Mccmnc.length());
                    }

                    if (mccmnc1 != null) {
                        Cursor cursor = opInfoDatabase.queryOpInfo(mccmnc1);
                        if (cursor.getCount() != 0) {
                            cursor.moveToFirst();
                            operatorName1 = TextCapitalizer.capitalizeWords(cursor.getString(cursor.getColumnIndexOrThrow("operatorName")));
                            // Use the name reported by the SIM instead of the placeholder
                            if(operatorName1.equals("LOOP")){
                                Log.e("SIM", sim1Name);
                                if(!sim1Name.equals("")){
                                    operatorName1 = sim1Name;
                                }else if(!sim1Name.equals("")){
                                    operatorName1 = sim1Name;
                                }
                            }
                            operatorId1 = cursor.getString(cursor.getColumnIndexOrThrow("operatorId"));
                            if (cursor.getString(cursor.getColumnIndexOrThrow("operatorId")).contains("0") || cursor.getString(cursor.getColumnIndexOrThrow("balanceCode")) == null) {
                                simSupport1 = "1";
                            } else {
                                simSupport1 = "0";
                            }
                        }
                        cursor.close();
                    }

                    subId2 = String.valueOf(sim2SubId);
                    slot2 = "1";

                    if (sim2Mccmnc.length() == 6) {
                        mccmnc2 = sim2Mccmnc;
                    } else if (sim2Mccmnc.length() == 5) {
                        mccmnc2 = sim2Mccmnc.substring(0, sim2Mccmnc.length() - (sim2Mccmnc.length() - 3)) + "0" + sim2Mccmnc.substring(3, sim2Mccmnc.length());
                    } else if (sim2Mccmnc.length() == 4) {
                        mccmnc2 = sim2Mccmnc.substring(0, sim2Mccmnc.length() - (sim2Mccmnc.length() - 3)) + "00" + sim2Mccmnc.substring(3, sim2Mccmnc.length());
                    }
                    if (mccmnc2 != null) {
                        Cursor cursor = opInfoDatabase.queryOpInfo(mccmnc2);
                        if (cursor.getCount() != 0) {
                            cursor.moveToFirst();
                            operatorName2 = TextCapitalizer.capitalizeWords(cursor.getString(cursor.getColumnIndexOrThrow("operatorName")));
                            if(operatorName2.equals("LOOP")){
                                Log.e("SIMName", "LOOP 3"+ sim2Name);
                                if(!sim2Name.equals("")){
                                    operatorName2 = sim2Name;
                                }else if(!sim2Name.equals("")){
                                    operatorName2 = sim2Name;
                                }
                            }
                            operatorId2 = cursor.getString(cursor.getColumnIndexOrThrow("operatorId"));
                            if (cursor.getString(cursor.getColumnIndexOrThrow("operatorId")).contains("0") || cursor.getString(cursor.getColumnIndexOrThrow("balanceCode")) == null) {
                                simSupport2 = "1";
                            } else {
                                simSupport2 = "0";
                            }
                        }
                        cursor.close();
                    }
                }else if(sim1Mccmnc == null && sim2Mccmnc != null){
                    subId2 = String.valueOf(sim2SubId);
                    slot2 = "1";

                    if (sim2Mccmnc.length() == 6) {
                        mccmnc2 = sim2Mccmnc;
                    } else if (sim2Mccmnc.length() == 5) {
                        mccmnc2 = sim2Mccmnc.substring(0, sim2Mccmnc.length() - (sim2Mccmnc.length() - 3)) + "0" + sim2Mccmnc.substring(3, sim2Mccmnc.length());
                    } else if (sim2Mccmnc.length() == 4) {
                        mccmnc2 = sim2Mccmnc.substring(0, sim2Mccmnc.length() - (sim2Mccmnc.length() - 3)) + "00" + sim2Mccmnc.substring(3, sim2Mccmnc.length());
                    }
                    if (mccmnc2 != null) {
                        Cursor cursor = opInfoDatabase.queryOpInfo(mccmnc2);
                        assert cursor != null;
                        if (cursor.getCount() != 0) {
                            cursor.moveToFirst();
                            operatorName2 = TextCapitalizer.capitalizeWords(cursor.getString(cursor.getColumnIndexOrThrow("operatorName")));
                            if(operatorName2.equals("LOOP")){
                                Log.e("SIMName", "LOOP 4"+ sim2Name);
                                if(!sim2Name.equals("")){
                                    operatorName2 = sim2Name;
                                }else if(!sim2Name.equals("")){
                                    operatorName2 = sim2Name;
                                }
                            }
                            operatorId2 = cursor.getString(cursor.getColumnIndexOrThrow("operatorId"));
                            if (cursor.getString(cursor.getColumnIndexOrThrow("operatorId")).contains("0") || cursor.getString(cursor.getColumnIndexOrThrow("balanceCode")) == null) {
                                simSupport2 = "1";
                            } else {
                                simSupport2 = "0";
                            }
                        }
                        cursor.close();
                    }
                }else if(sim2Mccmnc == null && sim1Mccmnc != null) {
                    subId1 = String.valueOf(sim1SubId);
                    slot1 = "0";

                    if (sim1Mccmnc.length() == 6) {
                        mccmnc1 = sim1Mccmnc;
                    } else if (sim1Mccmnc.length() == 5) {
                        mccmnc1 = sim1Mccmnc.substring(0, sim1Mccmnc.length() - (sim1Mccmnc.length() - 3)) + "0" + sim1Mccmnc.substring(3, sim1Mccmnc.length());
                    } else if (sim1Mccmnc.length() == 4) {
                        mccmnc1 = sim1Mccmnc.substring(0, sim1Mccmnc.length() - (sim1Mccmnc.length() - 3)) + "00" + sim1Mccmnc.substring(3, sim1Mccmnc.length());
                    }

                    if (mccmnc1 != null) {
                        Cursor cursor = opInfoDatabase.queryOpInfo(mccmnc1);
                        if (cursor.getCount() != 0) {
                            cursor.moveToFirst();
                            operatorName1 = TextCapitalizer.capitalizeWords(cursor.getString(cursor.getColumnIndexOrThrow("operatorName")));
                            if(operatorName1.equals("LOOP")){
                                Log.e("SIM", sim1Name);
                                if(!sim1Name.equals("")){
                                    operatorName1 = sim1Name;
                                }else if(!sim1Name.equals("")){
                                    operatorName1 = sim1Name;
                                }
                            }
                            operatorId1 = cursor.getString(cursor.getColumnIndexOrThrow("operatorId"));
                            if (cursor.getString(cursor.getColumnIndexOrThrow("operatorId")).contains("0") || cursor.getString(cursor.getColumnIndexOrThrow("balanceCode")) == null) {
                                simSupport1 = "1";
                            } else {
                                simSupport1 = "0";
                            }
                        }
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("KitKat_Error", e.getMessage());
            }
        }else{
            Log.d("GetSIMDetails","We not support this devices till now");
        }

        // Before the current SIMs are written, the provider is queried at the /1 path. When it
        // returns any row, an update with status 0 and no selection is sent to that path, and the
        // SIMs found below are then written with status 1.
        Cursor cursor = context.getContentResolver().query(Uri.parse(DBContentProvider.userInfoUri + "/1"), new String[]{"mccmnc"}, null, null, null);
        if (cursor.getCount() != 0) {
            Uri uri = Uri.parse(DBContentProvider.userInfoUri + "/1");
            ContentValues cv = new ContentValues();
            cv.put("status", 0);
            context.getContentResolver().update(uri, cv, null, null);
        }
        cursor.close();

        // An existing row for the subId is updated only when exactly one row matches, and then
        // only Slot, operatorName and status change; mccmnc, operatorId and simSupport keep their
        // inserted values. When no row matches, a full record is inserted. Two or more matching
        // rows leave the table unchanged for this SIM, and so does a SIM that was not found (-1).
        int sim1Rows = operatorId1 != null && subId1 != null && subId1.length() != 0 ? rowsWithSubId(context, subId1) : -1;
        if (sim1Rows == 1) {
            // Updates go to the /0 path, the same path rowsWithSubId counted rows on.
            Uri uri = Uri.parse(DBContentProvider.userInfoUri + "/0");
            ContentValues cv = new ContentValues();
            cv.put("Slot", slot1);
            cv.put("operatorName", operatorName1);
            cv.put("status", 1);
            context.getContentResolver().update(uri, cv, "subId = " + subId1, null);
            Log.d("Log_SIM1", "Update " + subId1 + " " + mccmnc1);
        } else if (sim1Rows == 0) {
            ContentValues cv = new ContentValues();
            cv.put("mccmnc", mccmnc1);
            cv.put("operatorName", operatorName1);
            cv.put("operatorId", operatorId1);
            cv.put("subId", subId1);
            cv.put("Slot", slot1);
            cv.put("simSupport", simSupport1);
            cv.put("status", "1");
            context.getContentResolver().insert(DBContentProvider.userInfoUri, cv);
            Log.d("Log_SIM1", "Insert " + subId1 + " " + mccmnc1);
        }

        // The second slot follows the same count, update-or-insert rule, and its count is taken
        // after the first slot's write has been made.
        int sim2Rows = operatorId2 != null && subId2 != null && subId2.length() != 0 ? rowsWithSubId(context, subId2) : -1;
        if (sim2Rows == 1) {
            Uri uri = Uri.parse(DBContentProvider.userInfoUri + "/0");
            ContentValues cv = new ContentValues();
            cv.put("Slot", slot2);
            cv.put("operatorName", operatorName2);
            cv.put("status", 1);
            context.getContentResolver().update(uri, cv, "subId = " + subId2, null);
            Log.d("Log_SIM2", "Update " + subId2 + " " + mccmnc2);
        } else if (sim2Rows == 0) {
            ContentValues cv1 = new ContentValues();
            cv1.put("mccmnc", mccmnc2);
            cv1.put("operatorName", operatorName2);
            cv1.put("operatorId", operatorId2);
            cv1.put("subId", subId2);
            cv1.put("Slot", slot2);
            cv1.put("simSupport", simSupport2);
            cv1.put("status", "1");
            context.getContentResolver().insert(DBContentProvider.userInfoUri, cv1);
            Log.d("Log_SIM2", "Insert " + subId2 + " " + mccmnc2);
        }

        // The run time is stored as decimal milliseconds in MyPref under getSIMDetailCreationTime,
        // whether or not any SIM was found. apply writes it to disk asynchronously.
        editor.putString("getSIMDetailCreationTime", "" + System.currentTimeMillis());
        editor.apply();
        // Database resources are released last, after every cursor from queryOpInfo has been
        // closed.
        opInfoDatabase.closeDatabase();
        opInfoDatabase.close();
    }

    /**
     * The number of status-0 user info rows with this subId. The cursor is closed here.
     */
    private int rowsWithSubId(Context context, String subId) {
        // The subId is bound as a selection argument rather than placed in the selection text.
        Cursor cursor = context.getContentResolver().query(Uri.parse(DBContentProvider.userInfoUri + "/0"), null, "subId = ?", new String[]{subId}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
    /**
     * Copies the bundled opInfo.sqlite asset over the file at the database path. It returns true
     * only after the whole stream has been written; any exception is logged and gives false.
     */
    private boolean copyDatabase(Context context){
        // Both streams are closed by try-with-resources, on success and on failure.
        try (InputStream inputStream = context.getAssets().open("opInfo.sqlite");

            OutputStream outputStream = new FileOutputStream(context.getDatabasePath("opInfo.sqlite").getPath())) {

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the stream, and only the bytes actually read are
            // written. Example: a 2348-byte asset is written as chunks of 1024, 1024 and 300
            // bytes.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            // Close the output stream
            outputStream.flush();
            // The automatic close that follows at the end of the try does nothing on a
            // FileOutputStream that is already closed.
            outputStream.close();

            Log.w("MainActivity","DB copied");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("ErrorINcopyingDB",e.getMessage());
        }

        return false;
    }

    /**
     * Returns the SIM state, or -1. The instance comes from the static factory factoryMethod on
     * className. methodName is looked up with an int parameter, then with a long one;
     * Method.invoke widens the int slotId for the long form. For a static methodName, invoke
     * ignores the target, so an Integer from getDefaultSubId still works.
     */
    int readSimState(Context context, String methodName, int slotId, String className, String factoryMethod){
        int simState = -1;

        try {

            Class<?> tmClass = Class.forName(className);

            Log.e("Huwaei", "Huwaei check");

            Object tmInstance = tmClass.getMethod(factoryMethod).invoke(null);

            Method m;
            try {
                // The int signature is tried first, and NoSuchMethodException leads to the long
                // form. If neither exists, -1 is returned at once and the TelephonyManager
                // fallback is not tried.
                m = tmClass.getMethod(methodName, int.class);
            } catch (NoSuchMethodException e1) {
                try {
                    m = tmClass.getMethod(methodName, long.class);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return -1;
                }/*End of Exception e2*/
            }/*End of Exception e1*/

            try {
                // A result that is not an Integer, or any failure from invoke, is caught and
                // leaves the value at -1.
                simState = (Integer) m.invoke(tmInstance, slotId);
            } catch (Exception e2) {
                e2.printStackTrace();
            }

        } catch (Exception e) {
            // Reached when the class cannot be loaded or the factory cannot be found or invoked.
            // The same methodName is then retried on the TelephonyManager instance from
            // getDefault.
            e.printStackTrace();
            Method m;
            Object tmInstance;
            try {
                Class<?> tmClass = Class.forName("android.telephony.TelephonyManager");

                Log.e("Huwaei", "Huwaei check 1");

                tmInstance = tmClass.getMethod("getDefault").invoke(null);

                try {
                    m = tmClass.getMethod(methodName, int.class);
                } catch (NoSuchMethodException e1) {
                    try {
                        m = tmClass.getMethod(methodName, long.class);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        return -1;
                    }/*End of Exception e2*/
                }/*End of Exception e1*/

            } catch (Exception e1) {
                e1.printStackTrace();
                return -1;
            }

            try {
                // Same cast as in the first attempt; a failure leaves the value at -1.
                simState = (Integer) m.invoke(tmInstance, slotId);
            } catch (Exception e1) {
                // The state stays -1 when the call fails
            }
        }
        return simState;
    }

    /**
     * Calls methodName for indexes 0 to 17 on the instance from className's getDefault. It
     * collects the distinct non-null, non-empty results as strings, in the order first seen. It
     * returns null when methodName has neither an int nor a long form, or when the
     * TelephonyManager fallback cannot be set up. Because repeats and empties are dropped, a
     * value's position in the set is not its slot index: an empty slot 0 and "40445" in slot 1 put
     * "40445" at position 0.
     */
    LinkedHashSet<String> readOperatorNames(Context context, String methodName, int slotId, String className){
        LinkedHashSet<String> simOperatorName = new LinkedHashSet<String>();

        try {

            Class<?> tmClass = Class.forName(className);

            Log.e("Huwaei", "Huwaei check");

            // The getDefault factory is called on className, whether that is TelephonyManager or
            // MSimTelephonyManager.
            Object tmInstance = tmClass.getMethod("getDefault").invoke(null);

            Method m;
            try{
                m = tmClass.getMethod(methodName, int.class);
            }catch (NoSuchMethodException e1){
                try{
                    m = tmClass.getMethod(methodName, long.class);
                }catch (Exception e2) {
                    e2.printStackTrace();
                    return null;
                }/*End of Exception e2*/
            }/*End of Exception e1*/

            // Probe the slot indexes until the call fails
            for(int i=0;i<18;i++){
                try {
                    Object value = m.invoke(tmInstance, i);
                    if(value != null && !value.toString().equalsIgnoreCase("")){
                        simOperatorName.add(value.toString());
                    }
                } catch (InvocationTargetException invoEx) {
                    // An InvocationTargetException means the called method itself failed for this
                    // index. It ends probing and returns what was collected so far.
                    invoEx.printStackTrace();
                    return simOperatorName;
                }
            }

        } catch (Exception e) {
            // Any other failure, including a missing class or factory or an
            // IllegalArgumentException from invoke, retries on TelephonyManager. Values added
            // before the failure stay in the set, and the set drops any that repeat.
            e.printStackTrace();
            try {
                Class<?> tmClass = Class.forName("android.telephony.TelephonyManager");

                Log.e("Huwaei", "Huwaei check 1");

                Object tmInstance = tmClass.getMethod("getDefault").invoke(null);

                Method m;
                try{
                    m = tmClass.getMethod(methodName, int.class);
                }catch (NoSuchMethodException e1){
                    try{
                        m = tmClass.getMethod(methodName, long.class);
                    }catch (Exception e2) {
                        e2.printStackTrace();
                        return null;
                    }/*End of Exception e2*/
                }/*End of Exception e1*/

                // The fallback probe stops on the same exception and returns the set without
                // logging.
                for(int i=0;i<18;i++){
                    try {
                        Object value = m.invoke(tmInstance, i);
                        if(value != null && !value.toString().equalsIgnoreCase("")){
                            simOperatorName.add(value.toString());
                        }
                    } catch (InvocationTargetException invoEx) {
                        return simOperatorName;
                    }
                }

            } catch (Exception e1) {
                e1.printStackTrace();
                // A null result makes the caller's toArray throw, and the caller's catch turns
                // that into an empty string.
                return null;
            }
        }
        // Reached after all 18 indexes returned without an InvocationTargetException.
        return simOperatorName;
    }

    /**
     * Works like readOperatorNames with three differences. The call target is the default
     * subscription id, taken from getDefaultSubId or, when that is missing,
     * getDefaultSubscriptionId. Each result must be an int array, and only its first element is
     * kept. There is no fallback class: any failure outside the InvocationTargetException case
     * returns null and drops what was collected.
     */
    LinkedHashSet<Integer> readSubIds(Context context, String methodName, int slotId, String className){
        LinkedHashSet<Integer> simOperatorSubId = new LinkedHashSet<Integer>();

        try {

            Class<?> tmClass = Class.forName(className);

            Log.e("Huwaei", "Huwaei check");

            Method getDefaultSubId;
            try{
                // Either name is accepted; if neither exists, the second getMethod throws and the
                // method returns null.
                getDefaultSubId = tmClass.getMethod("getDefaultSubId");
            }catch (Exception ex){
                getDefaultSubId = tmClass.getMethod("getDefaultSubscriptionId");
            }
            // The boxed id is passed as the invoke target. This works only when methodName is
            // static, because invoke then ignores the target; otherwise invoke throws and null is
            // returned.
            Object tmInstance = getDefaultSubId.invoke(null);

            Method m;
            try{
                m = tmClass.getMethod(methodName, int.class);
            }catch (NoSuchMethodException e1){
                try{
                    m = tmClass.getMethod(methodName, long.class);
                }catch (Exception e2) {
                    e2.printStackTrace();
                    return null;
                }/*End of Exception e2*/
            }/*End of Exception e1*/

            for(int i=0;i<18;i++){
                try {
                    Object value = m.invoke(tmInstance, i);
                    if(value != null && !value.toString().equalsIgnoreCase("")){
                        // The emptiness test only filters null here, because an array's toString
                        // is never empty. A result that is not an array, or an empty array, throws
                        // outside the InvocationTargetException handler and makes the method
                        // return null.
                        int subId[] = (int[]) value;
                        simOperatorSubId.add(subId[0]);
                    }
                } catch (InvocationTargetException invoEx) {
                    invoEx.printStackTrace();
                    return simOperatorSubId;
                }
            }

        } catch (Exception e) {
            // The whole set is discarded on this path, even entries already collected for earlier
            // indexes.
            e.printStackTrace();
            return null;
        }
        // Reached after all 18 indexes answered without an InvocationTargetException; subscription
        // ids are in first-seen order with repeats removed.
        return simOperatorSubId;
    }
}
