/*
 * Reads the counter table through the content provider and posts it, with the stored token, to the
 * counter endpoint. Each row becomes a JSON object with pack type, operator, MCC/MNC and the two
 * counts. The same counts are kept by row id so the success branch can subtract what was sent. An
 * errorCode of "1" starts a new token request through ErrorHandler instead.
 */
package common.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import common.database.DBContentProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts every row of the counter table as one JSON array. The counts sent are taken off the table
 * when the server accepts them.
 */
public class TableSyncTrigger {

    /**
     * The serialized array, set before the request is queued and read by getParams when Volley
     * builds the body.
     */
    private String usageJson    = null;

    public TableSyncTrigger(Context context) {

        Cursor cursorUsageUpdate = context.getContentResolver().query(
                DBContentProvider.counterTableUri,
                new String[]{"packType", "operatorId", "mccMnc", "subId", "successCount", "failureCount", "id"},
                null,
                null,
                null);
        JSONArray usage = new JSONArray();
        // The counts sent, by row id, for the rows the server then accepts.
        final Map<String, int[]> sent = new HashMap<>();
        for (cursorUsageUpdate.moveToFirst(); !cursorUsageUpdate.isAfterLast(); cursorUsageUpdate.moveToNext()) {
            JSONObject u = new JSONObject();
            try {
                // subId and id are read by the query but are not put in the JSON.
                u.put("packType", (cursorUsageUpdate.getString(cursorUsageUpdate.getColumnIndexOrThrow("packType"))));
                u.put("operatorId", cursorUsageUpdate.getString(cursorUsageUpdate.getColumnIndexOrThrow("operatorId")));
                u.put("mccMnc", cursorUsageUpdate.getString(cursorUsageUpdate.getColumnIndexOrThrow("mccMnc")));
                u.put("successCount", cursorUsageUpdate.getString(cursorUsageUpdate.getColumnIndexOrThrow("successCount")));
                u.put("failureCount", cursorUsageUpdate.getString(cursorUsageUpdate.getColumnIndexOrThrow("failureCount")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            usage.put(u);
            // For example, row id "7" with 3 successes and 1 failure is kept as "7" → {3, 1}. A
            // repeated id replaces the earlier entry.
            sent.put(cursorUsageUpdate.getString(cursorUsageUpdate.getColumnIndexOrThrow("id")), new int[]{
                    cursorUsageUpdate.getInt(cursorUsageUpdate.getColumnIndexOrThrow("successCount")),
                    cursorUsageUpdate.getInt(cursorUsageUpdate.getColumnIndexOrThrow("failureCount"))});
        }
        cursorUsageUpdate.close();
        // With an empty table this is "[]". The request is still sent, and on success sent is
        // empty, so nothing changes.
        usageJson = String.valueOf(usage);
        final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = prefs.edit();

        StringRequest request = new StringRequest(Request.Method.POST, ApiUrls.counterUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Response", ApiUrls.counterUrl + " " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String error = jsonObject.getString("error");
                    String errorCode = jsonObject.getString("errorCode");

                    Log.d("MSGRESPONCE", errorCode + "  " + error);

                    // Both error and errorCode must be "0". The counts sent are taken off their
                    // rows, and rows left with none are removed; counts added while the request
                    // was out stay for the next upload.
                    if (error.equals("0") && errorCode.equals("0")) {
                        // For example, 3 and 1 were sent and the row now holds 5 and 1. It is left
                        // with 2 and 0 and kept. Had it still held 3 and 1, it would reach 0 and 0
                        // and be deleted below.
                        for (Map.Entry<String, int[]> row : sent.entrySet()) {
                            Cursor now = context.getContentResolver().query(DBContentProvider.counterTableUri,
                                    new String[]{"successCount", "failureCount"}, "id = ?", new String[]{row.getKey()}, null);
                            // A row deleted in the meantime is skipped, and the delete then
                            // matches nothing.
                            if (now.moveToFirst()) {
                                ContentValues left = new ContentValues();
                                left.put("successCount", now.getInt(0) - row.getValue()[0]);
                                left.put("failureCount", now.getInt(1) - row.getValue()[1]);
                                context.getContentResolver().update(DBContentProvider.counterTableUri, left, "id = ?", new String[]{row.getKey()});
                            }
                            now.close();
                            context.getContentResolver().delete(DBContentProvider.counterTableUri,
                                    "id = ? AND successCount = 0 AND failureCount = 0", new String[]{row.getKey()});
                        }
                    } else if(errorCode != null && errorCode.equals("1")){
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
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<>();
                // Null when no token has been stored yet.
                headers.put("x-access-token", prefs.getString("authenticateToken", null));
                headers.put("x-device-id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("data", usageJson);
                return params;
            }
        };

        Volley.newRequestQueue(context).add(request);
    }
}
