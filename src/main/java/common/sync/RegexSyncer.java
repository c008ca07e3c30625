/*
 * Downloads message patterns for operators that have none stored. The constructor reads operator
 * ids from the user-info provider and queries the message-pattern provider for each one. It
 * collects the ids with no rows and, if there are any, posts them with the stored token to the
 * regex endpoint. A successful response goes to RegexInsertTask. That task inserts the data array
 * into the MessagePattern table on a background thread in one transaction, then sets regexload to
 * 1 in "MyPref".
 */
package common.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import common.database.DBContentProvider;
import common.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegexSyncer {
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Cleared at the start of the constructor and filled only with ids that have no stored
     * pattern.
     */
    ArrayList<String> pendingOperatorIds = new ArrayList<String>();
    public RegexSyncer(final Context context) {

        prefs = context.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        pendingOperatorIds.clear();

        Cursor userInfoCursor = context.getContentResolver().query(Uri.parse(DBContentProvider.userInfoUri+"/"+1),
                new String[]{"operatorId"}, null, null,null);
        // The assert has effect only when assertions are enabled. Otherwise a null cursor fails at
        // moveToFirst.
        assert userInfoCursor != null;
        userInfoCursor.moveToFirst();
        Log.d("regexUpdateSIM",""+userInfoCursor.getCount());
        for (; !userInfoCursor.isAfterLast(); userInfoCursor.moveToNext()) {
            Log.d("OpId", userInfoCursor.getString(userInfoCursor.getColumnIndexOrThrow("operatorId")));
            Cursor patterns = context.getContentResolver().query(Uri.parse(DBContentProvider.messagePatternUri + "/" + userInfoCursor.getString(userInfoCursor.getColumnIndexOrThrow("operatorId"))), new String[]{"operatorId"}, null, null, null);
            Log.d("CursorCount", "" + patterns.getCount());
            // Only operators with zero pattern rows are requested. An operator with any stored
            // pattern is skipped.
            if (patterns.getCount() == 0) {
                pendingOperatorIds.add(userInfoCursor.getString(userInfoCursor.getColumnIndexOrThrow("operatorId")));
            }
            patterns.close();
        }
        userInfoCursor.close();
        // The list is sent through its toString. For example, ids "12" and "34" become "[12, 34]"
        // in the single operatorId parameter.
        if(pendingOperatorIds.size() != 0)
            fetchRegexesForOperators(context, String.valueOf(pendingOperatorIds));
    }

    public void fetchRegexesForOperators(final Context context, final String pendingOperatorIds) {
        StringRequest request = new StringRequest(Request.Method.POST, ApiUrls.regexUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", ApiUrls.regexUrl + " " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            String error = jsonObject.getString("error");
                            String errorCode = jsonObject.getString("errorCode");

                            // Only error and errorCode both "0" leads to storing. The "1"/"1" pair
                            // reaches an empty branch, and any other value is ignored.
                            if (error!=null &&  error.equals("0")  && errorCode!=null &&  errorCode.equals("0")) {

                                // The whole response text is the single parameter. Parsing and
                                // inserting happen off the main thread.
                                new RegexInsertTask(context).execute(new String[]{response});

                            } else if(error != null && error.equals("1") && errorCode != null && errorCode.equals("1")){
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
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("operatorId", pendingOperatorIds);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The token saved by ErrorHandler. It is null when none has been stored yet.
                headers.put("x-access-token", prefs.getString("authenticateToken", null));
                headers.put("x-device-id", android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
                return headers;
            }

        };
        Volley.newRequestQueue(context).add(request);
    }

    /**
     * A raw AsyncTask, so parameters arrive as Object[] and are cast.
     */
    public class RegexInsertTask extends AsyncTask {

        private Context context;
        JSONObject jresponse = null;
        // Stays empty when the response has no data array, and then no pattern is stored.
        JSONArray regexArray = new JSONArray();

        public RegexInsertTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] param) {
            // The cast works because execute received a String[], which the varargs call passes as
            // the array itself.
            return saveRegexes((String[]) param);
        }

        @Override
        protected void onPostExecute(Object result) {
            // saveRegexes returns null, so onRegexLoaded always receives null and does not use it.
            onRegexLoaded((String)result);
        }


        protected String saveRegexes(String... response) {

            try {
                // A parse error here is only printed, and regexArray keeps its initial empty
                // value.
                jresponse = new JSONObject(response[0]);
                regexArray = jresponse.getJSONArray("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            SQLiteDatabase db = null;
            try {
                DatabaseHelper dbHelper = new DatabaseHelper(context);
                db = dbHelper.getWritableDatabase();
                // All inserts below commit together when the transaction is marked successful and
                // ended.
                db.beginTransaction();

            } catch (Exception e) {
                Log.d("error", e.getMessage());
            }

            for (int i = 0; i < regexArray.length(); i++) {
                try {
                    // An entry missing any key throws and is skipped by the catch, while the other
                    // entries are still inserted.
                    JSONObject rgxObj = regexArray.getJSONObject(i);

                    ContentValues regexValues = new ContentValues();
                    regexValues.put("_id", rgxObj.getString("_id"));
                    regexValues.put("regexp", rgxObj.getString("regexp"));
                    regexValues.put("resultGroup", rgxObj.getString("resultGroup"));
                    regexValues.put("packType", rgxObj.getString("packType"));
                    regexValues.put("operatorName", rgxObj.getString("operatorName"));
                    regexValues.put("operatorId", rgxObj.getString("operatorId"));
                    regexValues.put("usageCounter", rgxObj.getString("usageCounter"));
                    regexValues.put("createdDate", rgxObj.getString("createdDate"));
                    // insert reports a conflict by returning -1 rather than throwing, so an _id
                    // that already exists leaves the stored row as it is.
                    db.insert("MessagePattern", null, regexValues);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            return null;
        }

        protected void onRegexLoaded(String response) {
            Log.d("value1", "getResponce");
            // Set after the task ends, whether or not any row was inserted. It uses the outer
            // class's editor.
            prefsEditor.putInt("regexload", 1);
            prefsEditor.apply();
        }

    }
}
