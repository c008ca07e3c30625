/*
 * Each construction books the weekly operator-info update alarm, then sends a GET for code
 * updates. The query string carries the time of the last successful launch sync. Only a response
 * with both error and errorCode equal to "0" is stored. That success also records the current
 * time, which the next request sends as lastSyncTime.
 */
package common.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import common.operator.ResponseStore;
import common.sync_receivers.OpInfoTableUpdateService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchSync {


    public LaunchSync(final Context context){

        final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
       final SharedPreferences.Editor editor = prefs.edit();

        //Scheduling the operator info table update in a week

        Intent applicationSyncIntent = new Intent(context, OpInfoTableUpdateService.class);
        // With flags 0 an existing matching PendingIntent is reused, and AlarmManager.set with the
        // same PendingIntent replaces the earlier alarm, so each construction pushes the update a
        // full week past now.
        PendingIntent operatorSyncIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 234324243, applicationSyncIntent, 0);
        AlarmManager alarmManagerClient = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time, so changing the device clock moves when this fires;
        // oneWeek adds 604,800,000 ms.
        alarmManagerClient.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+ SyncIntervals.oneWeek,operatorSyncIntent);


        //this logs the time of the last launch sync
        try {
            // With no time stored yet, Long.valueOf(null) throws NumberFormatException and the
            // catch absorbs it; this block only logs.
            Date date = new  Date(Long.valueOf(prefs.getString("onLaunchCreationTime", null)));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Log.d("Date",sdf.format(date)+ "");
        } catch (Exception e) {
            e.printStackTrace();
        }


        RequestQueue requestQueue = Volley.newRequestQueue(context);
        String url;
        String lastSyncTime = null;
        try {
             // The stored millisecond count is formatted as yyyy-MM-dd HH:mm:ss and then
             // URL-encoded, which turns the space into + and each colon into %3A.
             lastSyncTime = String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new  Date(Long.valueOf(prefs.getString("onLaunchCreationTime", null)))));
            lastSyncTime = URLEncoder.encode(lastSyncTime, "utf-8");
        } catch (UnsupportedEncodingException | NumberFormatException e) {
            // NumberFormatException: no time stored yet, before the first successful sync.
            e.printStackTrace();
            lastSyncTime = null;
        }
        // If either step failed, concatenating null puts the literal text null after
        // lastSyncTime=.
        url = ApiUrls.codesSyncUrl+"?lastSyncTime="+(lastSyncTime) ;
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", url + " " + response);
                        JSONObject jObj = null;
                        try {
                            jObj = new JSONObject(response);
                            String error = jObj.getString("error");
                            String errorCode = jObj.getString("errorCode");


                            // Checking for error node in json
                            if (error != null && error.equals("0") && errorCode != null &&  errorCode.equals("0")) {

                                // The response is stored with type 1 before the new time is saved,
                                // and apply writes the preference asynchronously.
                                new ResponseStore(context,response, 1);
                                editor.putString("onLaunchCreationTime", ""+System.currentTimeMillis());
                                editor.apply();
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
                // A failed request is only logged. No retry is scheduled here, and
                // onLaunchCreationTime keeps its old value, so the next launch asks from the same
                // point.
                Log.d("ERROR", "error => " + error.toString());

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("x-access-token", prefs.getString("authenticateToken",null));
                headers.put("x-device-id", Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID));

                return headers;
            }



        };
        // Adding request to request queue
        requestQueue.add(request);

    }



    }
