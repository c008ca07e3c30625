/*
 * Records a USSD reply treated as an error in the table behind errorHandlerUri, with all the work
 * done from the constructor. A stored reply matches a new one when their ASCII letters are equal
 * ignoring case. On a match, that row's lastUsedCount goes up by one and nothing is inserted. With
 * no match, a new row is inserted and its id is passed to UssdRecordSaver, together with the
 * lastSyncTime of the newest row found before the insert. Every query and write runs synchronously
 * on the caller's thread.
 */
package common.sync_receivers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import common.database.DBContentProvider;
import common.sync.UssdRecordSaver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ErrorRecordHandler {

    String TAG="ErrorHandlerClass";
    Context context;
    /**
     * Building the object performs the save; the instance has no other use afterwards.
     */
    public ErrorRecordHandler(Context context, String ussdCode, String ussdType, String ussdReplyMessage, String mccMnc, String operatorName, String operatorId, String ussdMsgSource){
        this.context=context;
        saveErrorRecord(ussdCode,ussdType,ussdReplyMessage,mccMnc,operatorName,operatorId,ussdMsgSource);
    }

    private void saveErrorRecord(String ussdCode, String ussdType, String ussdReplyMessage, String mccMnc, String operatorName, String operatorId, String ussdMsgSource) {
        // The row with the highest _id gives lastSyncTime. Only a newly inserted row passes this
        // value on, to UssdRecordSaver.
        Cursor cur1 = context.getContentResolver().query(DBContentProvider.errorHandlerUri, new String[]{"lastSyncTime"}, "1=1", null, "_id DESC LIMIT 1");
        assert cur1 != null;
        String lastSyncTime;
        if(cur1.moveToNext()){
            lastSyncTime=cur1.getString(0);
        } else {
            // With no rows yet, the default is one month before now, formatted as "yyyy-MM-dd
            // HH:mm:ss".
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MONTH, -1);
            lastSyncTime=dateFormat.format(cal.getTime());
            SharedPreferences prefs = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            String simDetailCreationTime=prefs.getString("getSIMDetailCreationTime",null);
            Log.d("MyCurrentTime",simDetailCreationTime);
        }
        cur1.close();
        // Every stored row is scanned; column 3 is compared as the stored reply text.
        Cursor cur=context.getContentResolver().query(DBContentProvider.errorHandlerUri, null,null,null,null);
        while(cur.moveToNext()){
            // All characters except a-z and A-Z are dropped before comparing. For example,
            // "Invalid code!" and "invalid-code 2" both reduce to "invalidcode" ignoring case, so
            // they match.
            if(cur.getString(3).replaceAll("[^a-zA-Z]","").equalsIgnoreCase(ussdReplyMessage.replaceAll("[^a-zA-Z]","")))
            {
                String storedReply = cur.getString(3);
                // The method returns inside this branch, so the scan cursor is closed here.
                cur.close();
                // The stored reply that matched is looked up again. LIKE without wildcards matches
                // the whole message, ignoring ASCII case.
                Cursor cur2 = context.getContentResolver().query(DBContentProvider.errorHandlerUri,
                        new String[]{"errorStatus", "ussdReplyMessage", "lastUsedCount","_id"},
                        "ussdReplyMessage LIKE ?", new String[]{storedReply}, null);
                assert cur2 != null;
                cur2.moveToFirst();
                int errorId=0;
                int errorCount=1;

                // When several rows match, the last row visited supplies both errorId and
                // errorCount.
                while (!cur2.isAfterLast()) {
                    if(cur2.getString(cur2.getColumnIndexOrThrow("lastUsedCount"))!=null) {
                        // lastUsedCount is read as text and incremented: for example, "4" becomes
                        // 5. When it is null, the count stays at 1.
                        errorCount=Integer.parseInt(cur2.getString(cur2.getColumnIndexOrThrow("lastUsedCount")))+1;
                    }
                    if(cur2.getString(cur2.getColumnIndexOrThrow("_id"))!=null) {
                        errorId=Integer.parseInt(cur2.getString(cur2.getColumnIndexOrThrow("_id")));
                    }
                    Log.d("errorSuccess_",errorCount+" _"+cur2.getString(cur2.getColumnIndexOrThrow("ussdReplyMessage"))+errorId);
                    cur2.moveToNext();
                }
                cur2.close();
                // errorId stays 0 only when LIKE matched no row; then nothing is updated.
                if(errorId!=0){
                    // The row id goes into the URI path and is repeated in the selection.
                    Uri updateUri = Uri.parse(DBContentProvider.errorHandlerUri + "/" + errorId);
                    ContentValues cv=new ContentValues();
                    cv.put("lastUsedCount",errorCount);
                    context.getContentResolver().update(updateUri, cv, "_id = ?", new String[]{String.valueOf(errorId)});
                }
                return;
            }
        }
        cur.close();
        try {
            ContentValues cv = new ContentValues();
            cv.put("ussdCode", ussdCode);
            cv.put("ussdType", ussdType);
            cv.put("ussdReplyMessage", ussdReplyMessage);
            cv.put("mccMnc", mccMnc);
            cv.put("operatorName",operatorName);
            cv.put("ussdMsgSource", ussdMsgSource);
            cv.put("operatorId",operatorId);
            // A new row gets the current time as lastSyncTime, with errorStatus and lastUsedCount
            // both "0".
            cv.put("lastSyncTime",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            cv.put("errorStatus","0");
            cv.put("lastUsedCount","0");
            Uri returnUri=context.getContentResolver().insert(DBContentProvider.errorHandlerUri, cv);
            // The last path segment of the insert URI is the new row id. It is parsed as a long,
            // so a null URI or a non-numeric segment fails into the catch below.
            new UssdRecordSaver(context, String.valueOf(Long.parseLong(returnUri.getLastPathSegment())),ussdCode,ussdType,ussdReplyMessage,mccMnc,operatorName,operatorId,lastSyncTime,ussdMsgSource, 1);
        }catch (Exception e){
            // Any failure in the insert or in UssdRecordSaver is logged, and the method returns
            // normally.
            Log.e(TAG,"Error Handler Insertion Failed=");
            e.printStackTrace();
        }
    }
}
