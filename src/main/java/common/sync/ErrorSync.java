/*
 * Collects every row from the error table's content provider into a JSON array and POSTs it to the
 * server with Volley, unless the newest row's lastSyncTime parses to less than four whole hours
 * ago. An empty or unparseable lastSyncTime lets the send go ahead. The constructor does all the
 * work: it fills the errorObjects and lastSyncTime fields first, and getParams reads them later
 * when Volley builds the request body. On a success response the reply is stored, the ids listed
 * under successData are deleted from the table, and the next run is set four hours out. A network
 * failure also sets that next run.
 */
package common.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import common.database.DBContentProvider;
import common.operator.ResponseStore;
import common.sync_receivers.ErrorDatabaseSyncService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorSync {

    /**
     * Filled once in the constructor and turned into the data form field by getParams.
     */
    JSONArray errorObjects;
    /**
     * Stays empty when no lastSyncTime is read below; the empty string then skips the age check
     * and is sent as is.
     */
    String lastSyncTime ="";
    String logTag = "MultiErrorRequest";

    public ErrorSync(final Context context ){

        final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        errorObjects = new JSONArray();

        try {

            Cursor c = context.getContentResolver().query(DBContentProvider.errorHandlerUri,null,null,null,null);

            // A table with no rows ends the constructor here, so no request is sent and no next
            // sync is scheduled.
            if  (c.getCount() == 0) {
                c.close();
                return;
            }

            JSONObject eachErrorObject;
            while (c.moveToNext()) {
                eachErrorObject = new JSONObject();
                // Columns are read by position, and indexes 7 and 8 are not sent. Any
                // JSONException or cursor error jumps to the catch, and the request below still
                // goes out with the rows added so far.
                eachErrorObject.put("id",c.getString(0));
                eachErrorObject.put("ussdCode",c.getString(1));
                eachErrorObject.put("ussdType",c.getString(2));
                eachErrorObject.put("ussdReplyMsg",c.getString(3));
                eachErrorObject.put("mccMnc",c.getString(4));
                eachErrorObject.put("operatorName",c.getString(5));
                eachErrorObject.put("operatorId",c.getString(6));
                eachErrorObject.put("ussdMsgSource",c.getString(9));
                eachErrorObject.put("counter",c.getString(10));

                errorObjects.put(eachErrorObject);
            }
            c.close();

        } catch (Exception e) {
            Log.e(logTag, "Json Request Failed");
            e.printStackTrace();
        }


        // Sorting by _id descending with LIMIT 1 in the order clause reads lastSyncTime from the
        // newest row only.
        Cursor c = context.getContentResolver().query(DBContentProvider.errorHandlerUri,new String[]{"lastSyncTime"},"1=1",null,"_id DESC LIMIT 1");

        if (c.moveToNext()) {
            lastSyncTime = c.getString(0);
        }
        c.close();

        if (!lastSyncTime.equalsIgnoreCase("")) {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // A value that does not match the pattern throws ParseException, which the catch
                // below absorbs, so the send still happens.
                Date oldDate = format.parse(lastSyncTime);
                Date currentDate = new Date();
                long diff = currentDate.getTime() - oldDate.getTime();
                // Whole hours since that time; under four hours, nothing is sent from here.
                int elapsed = (int) (diff / (1000 * 60 * 60));
                // Example: 3 h 59 min gives 14,340,000 ms, which integer division turns into 3, so
                // the constructor returns without sending; 5 h 30 min gives 19,800,000 ms, which
                // turns into 5, so the request goes ahead.
                if (elapsed < 4) {
                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // A new queue is created and started for each ErrorSync, and Volley delivers the listener
        // callbacks on the main thread.
        RequestQueue requestQueue = Volley.newRequestQueue(context);

        StringRequest request = new StringRequest(Request.Method.POST, ApiUrls.missingRegexMultiUrl ,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", ApiUrls.missingRegexMultiUrl + " " + response);
                        JSONObject jObj = null;
                        try {
                            // getString throws JSONException when error, msg or errorCode is
                            // missing, which skips both branches below.
                            jObj = new JSONObject(response);
                            String error = jObj.getString("error");
                            String msg = jObj.getString("msg");
                            String errorCode = jObj.getString("errorCode");


                            // Checking for error node in json
                            if (error != null && error.equals("0") ) {

                                // Order matters: the response goes to ResponseStore with type 2,
                                // then the rows the server confirmed are deleted, then the next
                                // run is set four hours later.
                                new ResponseStore(context,response, 2);

                                //Removing the sent data from database
                                removeSyncedErrors(context,response);

                                //Scheduling the Job
                                scheduleErrorSync(context);


                            }  else if (errorCode != null && errorCode.equals("1")) {
                               // When errorCode is "1", ErrorHandler takes over and no next sync
                               // is scheduled on this path.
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
                // A transport failure still books the next attempt, so ErrorDatabaseSyncService
                // retries the send four hours later.
                scheduleErrorSync(context);

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // When no token is stored, getString returns the null default for this header.
                headers.put("x-access-token", prefs.getString("authenticateToken",null));
                headers.put("x-device-id", Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID));

                return headers;
            }


            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                // Both values are read when Volley builds the body, after the constructor has
                // finished filling them.
                params.put("data", errorObjects.toString());
                params.put("lastSyncTime",lastSyncTime);

                return params;
            }
        };

        // Adding request to request queue
        requestQueue.add(request);

    }

    /**
     * Request code 100 with FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent, so
     * only the alarm set here stays active. RegexUsageSync also uses code 100 but targets a
     * different service class, so the two intents do not match.
     */
    void scheduleErrorSync(Context context) {
        Intent updateServiceIntent = new Intent(context, ErrorDatabaseSyncService.class);
        PendingIntent errorPendingUpdateIntent = PendingIntent.getService(context, 100, updateServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
// Schedule the next error sync in four hours
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts from boot, so wall-clock changes do not move the
        // fourHours delay of 14,400,000 ms, and the device wakes when it fires.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + SyncIntervals.fourHours, errorPendingUpdateIntent);
    }


    /**
     * Deletes local error rows by the ids the server returns under successData, one delete call
     * per id.
     */
    void removeSyncedErrors(Context context,String response) {
        List<String> errorsReplyMessage = new ArrayList<>();
        List<String> receivedRegexReplyMessage = new ArrayList<>();
        List<String> serverReceivedIds = new ArrayList<>();

        Cursor c = context.getContentResolver().query(DBContentProvider.errorHandlerUri,new String[]{"ussdReplyMessage"},null,null,null);

        while (c.moveToNext()) {
            errorsReplyMessage.add(c.getString(0));
        }
        c.close();

        // Stays empty when the response has no successData array, and then nothing is deleted.
        JSONArray jsonArray = new JSONArray();


        try {
            jsonArray = new JSONObject(response).getJSONArray("successData");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        for(int i = 0;i<jsonArray.length();i++){

            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // ussdReplyMsg is read before id, so an entry without ussdReplyMsg throws here and
                // its id is never queued for deletion.
                receivedRegexReplyMessage.add(jsonObject.getString("ussdReplyMsg"));
                serverReceivedIds.add(jsonObject.getString("id"));
                Log.d("deleteId",""+ jsonObject.getString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        if(serverReceivedIds.size() != 0) {
            for (int i = 0; i < serverReceivedIds.size(); i++) {

                // Each id is matched against _id; an id with no local row deletes nothing and logs
                // 0.
                int delete = context.getContentResolver().delete(DBContentProvider.errorHandlerUri,"_id=?",new String[]{serverReceivedIds.get(i)});
                Log.d("deleteCount",""+delete);
            }
        }

    }


}
