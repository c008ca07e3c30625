package common;

import android.accessibilityservice.AccessibilityService;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.accessibility.AccessibilityEvent;

import common.balance.BalanceQuery;
import common.database.DBContentProvider;

/**
 * The accessibility service that reads the USSD reply popups of the phone app (see
 * res/xml/ussd_service.xml). Each popup's text goes to BalanceQuery, and the popup is closed when
 * UssdDialer asked for it through CloseUSSDMsgStatus.
 */
public class accesss extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // The text list reads as "[message, Cancel, Send]" or "[message, OK]"; BalanceQuery strips
        // the brackets and buttons.
        new BalanceQuery(this, event.getText().toString());

        Cursor cursor = getContentResolver().query(DBContentProvider.triggerVariableUri,
                new String[]{"CloseUSSDMsgStatus"}, "_id = 1", null, null);
        boolean closePopup = cursor.moveToFirst() && "1".equals(cursor.getString(0));
        cursor.close();
        if (closePopup) {
            performGlobalAction(GLOBAL_ACTION_BACK);
            ContentValues values = new ContentValues();
            values.put("CloseUSSDMsgStatus", "0");
            getContentResolver().update(DBContentProvider.triggerVariableUri, values, "_id = 1", null);
        }
    }

    @Override
    public void onInterrupt() {
    }
}
