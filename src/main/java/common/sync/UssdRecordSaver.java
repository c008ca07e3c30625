/*
 * Reports one USSD reply to the server's multi-entry missing-pattern endpoint. The constructor
 * wraps the given values in a one-element JSON array and posts it with lastSyncTime and the stored
 * token. On error "0", the response goes to ResponseStore and matching error-handler rows are
 * marked. An alarm is then set to start ErrorDatabaseSyncService after SyncIntervals.fourHours. A
 * network error sets the same alarm, and errorCode "1" starts a token request through
 * ErrorHandler.
 */
package common.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import common.database.DBContentProvider;
import common.operator.ResponseStore;
import common.sync_receivers.ErrorDatabaseSyncService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UssdRecordSaver {

    String logTag = "VolleyErrorHandling";
    /**
     * Holds at most the one object built in the constructor and is sent as the data parameter.
     */
    JSONArray errorRecords;

    public UssdRecordSaver(final Context context, final String id, final String ussdCode, final String ussdType,
                           final String ussdReplyMsg, final String mccMnc, final String operatorName,
                           final String operatorId, final String lastSyncTime, final String ussdMsgSource, final int counter){

        final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefs.edit();

        // errObj is added only after all its fields are set, so if building it fails the array
        // stays empty and "[]" is sent.
        errorRecords = new JSONArray();
        try {
            JSONObject errObj = new JSONObject();
            errObj.put("id", id);
            errObj.put("ussdCode", ussdCode);
            errObj.put("ussdType", ussdType);
            errObj.put("ussdReplyMsg", ussdReplyMsg);
            errObj.put("ussdMsgSource", ussdMsgSource);
            errObj.put("mccMnc", mccMnc);
            errObj.put("operatorName", operatorName);
            errObj.put("operatorId", operatorId);
            errObj.put("counter", counter);
            errorRecords.put(errObj);
        } catch (Exception e) {
            Log.e(logTag, "Json Request failed");
            e.printStackTrace();
        }

        //sending json data to the server
        StringRequest request = new StringRequest(Request.Method.POST,
                ApiUrls.missingRegexMultiUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", ApiUrls.missingRegexMultiUrl + " " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String errorStatus = jsonObject.getString("error");
                            // The reply must carry msg as well as error and errorCode. A missing
                            // key throws, and then nothing below runs.
                            String message = jsonObject.getString("msg");
                            String errorCode = jsonObject.getString("errorCode");

                            if (errorStatus != null && errorStatus.equals("0")) {
                                try {
                                    // A failure in ResponseStore is only printed, and the status
                                    // update and alarm still run.
                                    new ResponseStore(context, response, 2);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                ContentValues errorValues = new ContentValues();
                                errorValues.put("errorStatus", "1");
                                // Rows whose lastSyncTime equals the value posted with this
                                // request get errorStatus "1".
                                context.getContentResolver().update(DBContentProvider.errorHandlerUri, errorValues, "lastSyncTime='" + lastSyncTime + "'", null);

                                // The retry alarm is set after a success too, not only after a
                                // network error.
                                scheduleRetry(context);

                            } else if (errorCode != null && errorCode.equals("1")) {
                                new ErrorHandler(context);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("ERROR", "error => " + error.toString());
                // On a network or HTTP error the table is left unchanged and only the alarm is
                // set.
                scheduleRetry(context);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("data", errorRecords.toString());
                params.put("lastSyncTime", lastSyncTime);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-access-token",   prefs.getString("authenticateToken", null));
                headers.put("x-device-id",      Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                return headers;
            }
        };
        Volley.newRequestQueue(context).add(request);
    }

    /**
     * Uses request code 100 with FLAG_CANCEL_CURRENT, so an earlier pending intent from this
     * method is cancelled. Only the latest alarm then starts the service.
     */
    void scheduleRetry(Context context){
        Intent intent = new Intent(context, ErrorDatabaseSyncService.class);
        int RQS = 100;
        PendingIntent pendingIntent = PendingIntent.getService(context, RQS, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // ELAPSED_REALTIME_WAKEUP measures from boot, including sleep, and wakes the device when
        // the alarm fires.
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() +
                SyncIntervals.fourHours, pendingIntent);
    }
}
