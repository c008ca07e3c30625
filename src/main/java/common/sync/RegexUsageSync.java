/*
 * Sends every row of the local LastUsedRegex table to the server as a JSON array of usage counters
 * and last-used times, then deletes the rows the server confirms. The constructor reads the table
 * directly through a DatabaseHelper and builds the regexUsages field, which getParams later
 * serializes, then queues a POST. A response whose msg matches the expected text triggers
 * removeSyncedRegexes and a new alarm eight hours out. A network failure also books that alarm,
 * while an empty table returns before any request and books nothing.
 */
package common.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import common.database.DatabaseHelper;
import common.sync_receivers.SuccessDataBaseSyncService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegexUsageSync {


    /**
     * Built once in the constructor and read by getParams when Volley builds the body.
     */
    JSONArray regexUsages;
    String logTag = "MultiErrorRequest";

    public RegexUsageSync(final Context context) {
        final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();


        regexUsages = new JSONArray();

        try {

            // Select * returns columns in table order, and the loop below reads positions 0 to 2
            // by that order.
            Cursor c = database.rawQuery("Select * from LastUsedRegex", null);

            // No rows means no request and no next alarm from this call.
            if (c.getCount() == 0) {
                c.close();
                return;
            }

            JSONObject eachUsageObject;
            while (c.moveToNext()) {
                eachUsageObject = new JSONObject();
                eachUsageObject.put("regexpId", c.getString(0));
                // counter is put as an int, so it serializes as a JSON number. Any exception here
                // jumps to the catch, and the request is still sent with the rows added so far.
                eachUsageObject.put("counter", c.getInt(1));
                eachUsageObject.put("lastUsed", c.getString(2));

                regexUsages.put(eachUsageObject);
            }
            c.close();

        } catch (Exception e) {
            Log.e(logTag, "Json Request Failed");
            e.printStackTrace();
        }

        RequestQueue requestQueue = Volley.newRequestQueue(context);

        StringRequest request = new StringRequest(Request.Method.POST, ApiUrls.lastUsedUpdateUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", ApiUrls.lastUsedUpdateUrl + " " + response);
                        JSONObject jObj = null;
                        try {
                            jObj = new JSONObject(response);
                            // getString throws JSONException when error, msg or errorCode is
                            // missing, which skips both branches.
                            String error = jObj.getString("error");
                            String msg = jObj.getString("msg");
                            String errorCode = jObj.getString("errorCode");


                            // Checking for error node in json
                            if (error != null && error.equals("0") && msg.equalsIgnoreCase("Regular expression last used date update results")) {

                                // delete regexUsages from LastUsedRegex

                                removeSyncedRegexes(context, response);

                                // This branch needs error "0" and a msg equal to the expected
                                // text, ignoring case. With error "0" and any other msg, nothing
                                // is deleted or rescheduled.
                                scheduleRegexSync(context);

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

                // A transport failure reschedules, so the unsent rows stay in the table and go out
                // on the next attempt.
                scheduleRegexSync(context);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("x-access-token", prefs.getString("authenticateToken", null));
                headers.put("x-device-id", Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID));

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                // The whole array goes out as a single form field named data.
                params.put("data", regexUsages.toString());

                return params;
            }

        };


        // Adding request to request queue
        requestQueue.add(request);

    }

    /**
     * Request code 100 with FLAG_UPDATE_CURRENT keeps one PendingIntent for
     * SuccessDataBaseSyncService, and setting an alarm with it replaces any earlier one.
     * ErrorSync's code 100 targets another class, so the two do not collide.
     */
    void scheduleRegexSync(Context context) {
        Intent updateServiceIntent = new Intent(context, SuccessDataBaseSyncService.class);
        PendingIntent regexPendingUpdateIntent = PendingIntent.getService(context, 100, updateServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
// Schedule the next regex usage sync in eight hours
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
       // eightHours is 28,800,000 ms, measured from boot, and the device wakes when it fires.
       alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime()+ SyncIntervals.eightHours,regexPendingUpdateIntent);
    }


    /**
     * Deletes the local LastUsedRegex rows whose _id appears as a regexpId in the response's data
     * array.
     */
    void removeSyncedRegexes(Context context, String response) {
        List<String> localRegexIds = new ArrayList<>();
        List<String> receivedRegexIds = new ArrayList<>();

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        Cursor c = database.rawQuery("Select _id from LastUsedRegex", null);

        while (c.moveToNext()) {
            localRegexIds.add(c.getString(0));
        }
        c.close();

        // Stays empty when the response has no data array, and then nothing is deleted.
        JSONArray jsonArray = new JSONArray();


        try {
            jsonArray = new JSONObject(response).getJSONArray("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        for (int i = 0; i < jsonArray.length(); i++) {

            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // An entry without regexpId throws and is skipped, and the remaining entries are
                // still collected.
                receivedRegexIds.add(jsonObject.getString("regexpId"));


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        for (int i = 0; i < receivedRegexIds.size(); i++) {

            // Only ids present locally are deleted. Example: local _id values 3 and 5 with
            // returned regexpId values 5 and 9 delete row 5 only.
            if(localRegexIds.contains(receivedRegexIds.get(i)) ){

                database.delete("LastUsedRegex", "_id=?", new String[]{receivedRegexIds.get(i)});


            }

        }
    }
}
