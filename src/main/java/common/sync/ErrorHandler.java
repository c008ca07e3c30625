/*
 * Fetches an authentication token from the server, stores it, and then starts a regex sync. The
 * constructor posts device and app details to the token endpoint through Volley. When both error
 * and errorCode are "0", it saves data.token under authenticateToken in "MyPref". The other sync
 * classes send that value in their x-access-token header. It then creates a RegexSyncer, whose
 * request carries the new token. getDeviceName supplies the phoneModel parameter.
 */
package common.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorHandler {
    /** Token requests resent in a row after errorCode "1"; a stored token sets it back to 0. */
    private static int resends = 0;

    /**
     * The request is queued from the constructor. The result arrives only through the listeners
     * below.
     */
    public ErrorHandler(final Context context) {
        //network operations
        StringRequest request = new StringRequest(Request.Method.POST, ApiUrls.tokenAuthUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", ApiUrls.tokenAuthUrl);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getString throws JSONException when the key is absent. The catch
                            // below then swallows it, so nothing further happens.
                            String error = jsonObject.getString("error");
                            String errorCode = jsonObject.getString("errorCode");

                            if (error != null && error.equals("0") && errorCode != null && errorCode.equals("0")) {

                                // getString returns the text of data even when it is a nested
                                // object, and that text is parsed again here.
                                String data1 = jsonObject.getString("data");
                                JSONObject tokenObj = new JSONObject(data1);
                                SharedPreferences tokenPref = context.getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                                SharedPreferences.Editor tokenEditor = tokenPref.edit();

                                // optString gives "" when token is absent, so an empty token would
                                // be stored.
                                tokenEditor.putString("authenticateToken", tokenObj.optString("token"));
                                tokenEditor.apply();
                                resends = 0;

                                //getting regex
                                new RegexSyncer(context);

                            } else if(errorCode != null && errorCode.equals("1") && resends++ < 1){
                                // errorCode "1" sends the same token request again once, so a
                                // server that keeps refusing is not asked again and again.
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
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                String version = Build.VERSION.RELEASE;

                params.put("userName", "YOUR_USERNAME");
                params.put("password", "YOUR_PASSWORD");
                params.put("deviceId", android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
                // appVersion and appSource are fixed numbers sent as strings.
                params.put("appVersion", String.valueOf(2));

                params.put("osVersion", version);
                params.put("phoneModel", getDeviceName());
                params.put("appSource", String.valueOf(1));
                return params;
            }

        };

        // A new request queue is created on each call.
        Volley.newRequestQueue(context).add(request);
    }

    //get Phone Model
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases the first letter after the start or after whitespace, and leaves every other
     * character as it is. Non-letters do not clear the flag, so "1st" becomes "1St". A null or
     * empty word is returned unchanged.
     */
    private static String capitalizeWords(String word) {
        if (!TextUtils.isEmpty(word)) {
            char[] arr = word.toCharArray();
            boolean capitalizeNext = true;

            StringBuilder words = new StringBuilder();
            for (char wrd : arr) {
                if (capitalizeNext && Character.isLetter(wrd)) {
                    words.append(Character.toUpperCase(wrd));
                    capitalizeNext = false;
                    continue;
                } else if (Character.isWhitespace(wrd)) {
                    capitalizeNext = true;
                }
                words.append(wrd);
            }
            word = words.toString();
        }
        return word;
    }
}
