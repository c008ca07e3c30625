/*
 * Parses a JSON response holding a "data" array on an AsyncTask background thread and stores its
 * rows by type. Type 1 inserts or updates operator records keyed by mccMnc in the opInfo database.
 * Before that it copies the bundled asset database when no file exists at the database path. Type
 * 2 inserts message-pattern rows through the content provider, and any other type parses but
 * stores nothing. Creating the object starts the work at once and needs no further calls.
 */
package common.operator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import common.database.DBContentProvider;
import common.database.OpInfoDatabase;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseStore {

    /**
     * Static, so it is shared by every instance: a later constructor replaces the context that
     * earlier tasks still read on their background threads.
     */
    static Context context = null;

    public ResponseStore(Context ct,String response,int type) {
        this.context = ct;

        // The type travels as a String because the task's parameters are Strings; it is parsed
        // back to an int in doInBackground.
        new DataLoadTask().execute(response,String.valueOf(type));
    }

    public class DataLoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            JSONArray jsonArray;
            try {

                // Input that is not valid JSON or has no "data" array leaves jsonArray empty, so
                // nothing is stored.
                JSONObject jsonObject = new JSONObject(strings[0]);
                jsonArray = jsonObject.getJSONArray("data");

            } catch (JSONException e) {
                e.printStackTrace();
                jsonArray = new JSONArray();
            }


            if(Integer.parseInt(strings[1]) == 1) {
                // Created for every type-1 run and closed after the loop, so each call opens and
                // closes its own connection.
                OpInfoDatabase opInfoDatabase = new OpInfoDatabase(context);

                // The copy happens only when no file exists at the path. Opening the database
                // first runs before the copy, which then writes over the file at that path.
                if (!context.getDatabasePath("opInfo.sqlite").exists()) {
                    opInfoDatabase.getReadableDatabase();
                    boolean copied = copyDatabase(context);
                    if (copied) {
                        Log.d("dana", "Copy database succes");

                    } else {
                        Log.d("dana", "Copy data error");

                    }
                }


                // A missing key in an entry throws JSONException and skips only that entry; later
                // entries are still stored.
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject data = jsonArray.getJSONObject(i);

                        // The row count for this mccMnc decides the branch: zero rows means
                        // insert, one or more means update by mccMnc.
                        Cursor stored = opInfoDatabase.queryOpInfo(data.getString("mccMnc"));
                        int storedRows = stored.getCount();
                        stored.close();
                        if (storedRows == 0) {//check need to insert or need to update

                            ContentValues values = new ContentValues();
                            values.put("mccMnc", data.getString("mccMnc"));
                            values.put("region", data.getString("region"));
                            values.put("operatorName", data.getString("operatorName"));
                            values.put("operatorId", data.getString("operatorId"));
                            values.put("balanceCode", data.getString("balanceCode"));
                            values.put("data3GCode", data.getString("data3GCode"));
                            values.put("data2GCode", data.getString("data2GCode"));
                            values.put("localCallsCode", data.getString("localCallsCode"));
                            values.put("stdCallsCode", data.getString("stdCallsCode"));
                            values.put("localAndStdCallsCode", data.getString("localAndStdCallsCode"));
                            values.put("phoneNumberCode", data.getString("phoneNumberCode"));
                            values.put("rateCutterCode", data.getString("rateCutterCode"));
                            values.put("specialOfferCode", data.getString("specialOfferCode"));
                            values.put("portalCode", data.getString("portalCode"));
                            values.put("vasNumber", data.getString("vasNumber"));
                            values.put("customerCareNumber", data.getString("customerCareNumber"));

                            Log.d("insert", String.valueOf(opInfoDatabase.insertOpInfo(values)));

                        } else {
                            ContentValues values = new ContentValues();
                            values.put("mccMnc", data.getString("mccMnc"));
                            values.put("region", data.getString("region"));
                            values.put("operatorName", data.getString("operatorName"));
                            values.put("operatorId", data.getString("operatorId"));
                            values.put("balanceCode", data.getString("balanceCode"));
                            values.put("data3GCode", data.getString("data3GCode"));
                            values.put("data2GCode", data.getString("data2GCode"));
                            values.put("localCallsCode", data.getString("localCallsCode"));
                            values.put("stdCallsCode", data.getString("stdCallsCode"));
                            values.put("localAndStdCallsCode", data.getString("localAndStdCallsCode"));
                            values.put("phoneNumberCode", data.getString("phoneNumberCode"));
                            values.put("rateCutterCode", data.getString("rateCutterCode"));
                            values.put("specialOfferCode", data.getString("specialOfferCode"));
                            values.put("portalCode", data.getString("portalCode"));
                            values.put("vasNumber", data.getString("vasNumber"));
                            values.put("customerCareNumber", data.getString("customerCareNumber"));
                            Log.d("update", String.valueOf(opInfoDatabase.updateOpInfo(data.getString("mccMnc"), values)));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                opInfoDatabase.closeDatabase();
                opInfoDatabase.close();
            }
            else if(Integer.parseInt(strings[1]) == 2){

                // Every entry is inserted with no existence check and with the _id taken from the
                // JSON, so repeats are left to the provider to handle.
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject data = jsonArray.getJSONObject(i);

                        ContentValues values = new ContentValues();

                        values.put("_id", data.getString("_id"));
                        values.put("regexp", data.getString("regexp"));
                        values.put("resultGroup", data.getString("resultGroup"));
                        values.put("packType", data.getString("packType"));
                        values.put("operatorName", data.getString("operatorName"));
                        values.put("operatorId", data.getString("operatorId"));
                        values.put("usageCounter", data.getString("usageCounter"));
                        values.put("createdDate", data.getString("createdDate"));

                        // A null context skips the insert and only logs, so the entry is dropped.
                        if(context != null){
                            context.getContentResolver().insert(DBContentProvider.messagePatternUri, values);
                        }else {
                            Log.d("Erooor","MCCMCMCMC");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The task always returns null, so onResult always receives null.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            onResult(s);
        }

        /**
         * Empty hook that runs on the main thread after the background work; a subclass of the
         * task can override it.
         */
        protected void onResult(String result) {

        }
    }

    /**
     * Copies the bundled opInfo.sqlite asset to the app database path in 1024-byte chunks. Any
     * error returns false and leaves whatever was already written.
     */
    private boolean copyDatabase(Context context) {
        String outFileName = context.getDatabasePath("opInfo.sqlite").getPath();
        try (InputStream inputStream = context.getAssets().open("opInfo.sqlite");

            OutputStream outputStream = new FileOutputStream(outFileName)) {
            byte[] buffer = new byte[1024];
            int length;

            // read returns -1 at end of stream. The loop also stops on a zero-length read.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.flush();
            // The stream is closed here and again by try-with-resources; the second close has no
            // further effect on a FileOutputStream.
            outputStream.close();
            Log.w("MainActivity", "DB copied");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("ErrorINcopyingDB", e.getMessage());
            return false;
        }
    }
}
