/*
 * Asks the regex sync endpoint for one operator's updates since the time stored under
 * onLaunchCreationTimeUpdateRegex, POSTing operatorId and that time as form fields. A response
 * with error and errorCode both "0" goes to ResponseStore with type 2, and errorCode "1" goes to
 * ErrorHandler. Other responses and network failures are only logged.
 */
package common.sync;

import android.content.Context;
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

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OperatorDateSync {

    /**
     * Set in the constructor before the request is queued, then read by getParams when Volley
     * builds the body.
     */
    String lastSyncTime =null;


    public OperatorDateSync(final Context context,final String operatorId) {

        final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        //time of the last regex update
        Date date = new  Date(Long.valueOf(prefs.getString("onLaunchCreationTimeUpdateRegex", null)));
        // Precondition: the preference read above must hold a millisecond count as text. Null or
        // non-numeric text makes Long.valueOf throw NumberFormatException, which nothing here
        // catches, so the constructor fails before any request is made.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        lastSyncTime = String.valueOf(sdf.format(date));


        RequestQueue requestQueue = Volley.newRequestQueue(context);

        StringRequest request = new StringRequest(Request.Method.POST, ApiUrls.regexSyncUrl ,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", ApiUrls.regexSyncUrl + " " + response);
                        JSONObject jObj = null;
                        try {
                            // A missing error or errorCode key throws JSONException and skips both
                            // branches.
                            jObj = new JSONObject(response);
                            String error = jObj.getString("error");
                            String errorCode = jObj.getString("errorCode");


                            // Checking for error node in json
                            if (error != null && error.equals("0") && errorCode != null &&  errorCode.equals("0")) {

                               // This class never updates onLaunchCreationTimeUpdateRegex, so
                               // repeated calls send the same lastSyncTime.
                               new ResponseStore(context,response, 2);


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

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // Both values go out as form fields of the POST body.
                params.put("operatorId",operatorId);
                params.put("lastSyncTime", lastSyncTime);

                return params;
            }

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
