/*
 * Turns phone-state and outgoing-call broadcasts into call lifecycle callbacks that subclasses
 * implement. Call progress lives in static fields, so it carries over from one receiver object to
 * the next. On each off-hook broadcast it reads per-slot call states through reflection and finds
 * the slot whose state is "2". It looks up that slot's subId in the user-info provider and writes
 * it to the trigger-variable table. It then hands the new state to onPhoneStateChanged, which
 * compares it with the previous state and picks the matching hook.
 */
package common.balance_update;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import common.database.DBContentProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.LinkedHashSet;

public abstract class BaseCallReceiver extends BroadcastReceiver {

    /**
     * Starts as idle, so an idle broadcast arriving before any other state matches it and is
     * ignored.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Set when ringing or off-hook is seen, and reused as the start time passed to the missed and
     * ended hooks.
     */
    private static Date stateChangedAt;
    private static boolean incoming;
    /**
     * Filled from the outgoing-call extra or the ringing number; off-hook and idle hooks receive
     * this stored value, not the number in their own broadcast.
     */
    private static String phoneNumber;


    // Calls the given per-slot API (slots 0..17) on a multi-SIM telephony class via reflection,
    // falling back to TelephonyManager when that class cannot be used
    LinkedHashSet<String> getMultiSimValues(Context context, String api, int phoNum, String className) {

        // Insertion order keeps slot order, but equal values collapse. With two slots both
        // reporting "0" the set holds one entry, and element [1] is then absent.
        LinkedHashSet<String> simInfo = new LinkedHashSet<String>();

        Class<?> telephonyClass = null;
        Object tmInstance = null;


        Method slotMethod = null;

        try {

            telephonyClass = Class.forName(className);
            Log.e("Huwaei", "Huwaei robin");
            // getDefault is static, so it is invoked with a null target.
            Method getDefaultMethod = telephonyClass.getMethod("getDefault");
            tmInstance = getDefaultMethod.invoke(null);

            // The per-slot method is looked up with an int parameter first, then with a long; if
            // neither exists the method returns null.
            try {
                slotMethod = telephonyClass.getMethod(api, int.class);

            } catch (NoSuchMethodException e) {
                try {
                    slotMethod = telephonyClass.getMethod(api, long.class);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }


            // Slots 0 to 17 are tried. An InvocationTargetException, such as the one thrown for a
            // slot the device does not have, ends the scan and returns what was gathered so far.
            for (int i = 0; i < 18; i++) {
                try {
                    Object result = slotMethod.invoke(tmInstance, i);

                    if (result != null && !result.toString().equalsIgnoreCase("")) {
                        simInfo.add(result.toString());
                    }
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    return simInfo;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {

                telephonyClass = Class.forName("android.telephony.TelephonyManager");
                Log.e("Huwaei", "Huwaei robin 1");
                Method getDefaultMethod = telephonyClass.getMethod("getDefault");
                tmInstance = getDefaultMethod.invoke(null);

                try {
                    slotMethod = telephonyClass.getMethod(api, int.class);
                } catch (NoSuchMethodException e1) {
                    try {
                        slotMethod = telephonyClass.getMethod(api, long.class);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return null;
                    }
                }


                for (int i = 0; i < 18; i++) {
                    try {
                        Object result = slotMethod.invoke(tmInstance, i);

                        if (result != null && !result.toString().equalsIgnoreCase("")) {
                            simInfo.add(result.toString());
                        }
                    } catch (InvocationTargetException ex) {
                        return simInfo;
                    }
                }
            } catch (Exception exx) {
                exx.printStackTrace();
                // Null is returned when the fallback fails as well, so callers must expect null.
                simInfo = null;
            }
        }
        return simInfo;

    }

    /**
     * Maps each state change to one hook. Ringing, then off-hook, then idle gives ringing,
     * answered and incoming-ended. Idle, then off-hook gives outgoing-started. Ringing, then idle
     * gives missed.
     */
    public void onPhoneStateChanged(Context context, int state, String number) {
        // Repeated broadcasts of the same state are ignored, so each hook fires once per
        // transition.
        if (lastState == state) {
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:

                incoming = true;
                stateChangedAt = new Date();

                phoneNumber = number;

                onIncomingCallRinging(context, number, stateChangedAt);
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:

                // Off-hook counts as answering only when the phone was ringing just before; from
                // idle it is an outgoing call.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    incoming = false;
                    stateChangedAt = new Date();
                    onOutgoingCallStarted(context, phoneNumber, stateChangedAt);
                } else {
                    incoming = true;
                    stateChangedAt = new Date();

                    onIncomingCallAnswered(context, phoneNumber, stateChangedAt);
                }
                break;

            case TelephonyManager.CALL_STATE_IDLE:

                // Idle directly after ringing means the call was never answered.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {

                    onMissedCall(context, phoneNumber, stateChangedAt);
                } else {
                    if (incoming) {
                        onIncomingCallEnded(context, phoneNumber, stateChangedAt, new Date());
                    } else {
                        onOutgoingCallEnded(context, phoneNumber, stateChangedAt, new Date());
                    }
                }
                break;
        }
        // Updated after dispatch, so the hooks above decide using the previous state.
        lastState = state;
    }

    protected abstract void onOutgoingCallStarted(Context context, String number, Date start);

    protected abstract void onOutgoingCallEnded(Context context, String number, Date start, Date end);

    protected abstract void onIncomingCallRinging(Context context, String number, Date start);

    protected abstract void onIncomingCallEnded(Context context, String number, Date start, Date end);

    protected abstract void onIncomingCallAnswered(Context context, String number, Date start);

    protected abstract void onMissedCall(Context context, String number, Date start);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Zero equals CALL_STATE_IDLE, so an unrecognised state string is handled as idle.
        int state = 0;
        try {
            String subId = null;
            // The outgoing-call broadcast only records the dialled number; the off-hook broadcast
            // that follows reports it to onOutgoingCallStarted.
            if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
                phoneNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
            } else {
                String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
                String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

                // A missing state extra throws here. The outer catch then swallows it and no hook
                // runs.
                if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    state = TelephonyManager.CALL_STATE_IDLE;
                } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    state = TelephonyManager.CALL_STATE_OFFHOOK;
                    String firstState = "";
                    String secondState = "";
                    try {
                        // Each lookup reruns the reflection scan. If the result is null or too
                        // short, the exception is caught and the state stays "".
                        firstState = getMultiSimValues(context, "getCallState", 1, "android.telephony.MSimTelephonyManager").toArray()[0].toString();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        secondState = getMultiSimValues(context, "getCallState", 1, "android.telephony.MSimTelephonyManager").toArray()[1].toString();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Log.e("sim id=", "firstCallState==" + firstState);
                    Log.e("sim id=", "secondCallState==" + secondState);


                    // "2" is the string form of TelephonyManager.CALL_STATE_OFFHOOK. Slot 0 is
                    // checked first, so slot 1 is used only when slot 0 is not off-hook.
                    if (firstState.equals("2")) {
                        // The loop keeps the subId of the last matching row; with no rows subId
                        // stays null and null is stored below.
                        Cursor slotCursor = context.getContentResolver().query(Uri.parse(DBContentProvider.userInfoUri + "/1"), new String[]{"Slot", "subId", "mccmnc"}, "Slot = '" + 0 + "'", null, null);
                        slotCursor.moveToFirst();
                        while (!slotCursor.isAfterLast()) {
                            subId = slotCursor.getString(slotCursor.getColumnIndexOrThrow("subId"));
                            slotCursor.moveToNext();
                        }
                        slotCursor.close();
                    } else if (secondState.equals("2")) {
                        Cursor slotCursor = context.getContentResolver().query(Uri.parse(DBContentProvider.userInfoUri + "/1"), new String[]{"Slot", "subId", "mccmnc"}, "Slot = '" + 1 + "'", null, null);
                        slotCursor.moveToFirst();
                        while (!slotCursor.isAfterLast()) {
                            subId = slotCursor.getString(slotCursor.getColumnIndexOrThrow("subId"));
                            slotCursor.moveToNext();
                        }
                        slotCursor.close();
                    }

                    // The table is treated as holding one row. One row is updated at _id 1, an
                    // empty table gets an insert, and two or more rows leave it unchanged.
                    Cursor cur = context.getContentResolver().query(DBContentProvider.triggerVariableUri, null, null, null, null);
                    if (cur.getCount() == 1) {
                        ContentValues toSaveValues = new ContentValues();

                        toSaveValues.put("subId", subId);
                        // The value, embedded quotes included, is stored exactly as written.
                        toSaveValues.put("patternGroup", "CALL','RANDOM");
                        context.getContentResolver().update(DBContentProvider.triggerVariableUri, toSaveValues, "_id = " + 1, null);
                    } else if (cur.getCount() == 0) {
                        ContentValues toSaveValues = new ContentValues();

                        toSaveValues.put("subId", subId);
                        toSaveValues.put("patternGroup", "CALL','RANDOM");
                        context.getContentResolver().insert(DBContentProvider.triggerVariableUri, toSaveValues);

                    }
                    cur.close();

                } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    state = TelephonyManager.CALL_STATE_RINGING;
                }
                // Runs after the database writes for every broadcast except the outgoing-call one.
                onPhoneStateChanged(context, state, number);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
