/*
 * Concrete receiver whose six call hooks all have empty bodies. Only the base class's off-hook
 * subId recording has any effect.
 */
package common.balance_update;

import android.content.Context;

import java.util.Date;

public class CallReceiver extends BaseCallReceiver {

	/**
	 * The number here comes from the last outgoing-call broadcast and may be null or left over
	 * from an earlier call.
	 */
	@Override
	protected void onOutgoingCallStarted(Context context, String number, Date start) {
	}

	@Override
	protected void onOutgoingCallEnded(Context context, String number, Date start, Date end) {
	}

	@Override
	protected void onIncomingCallRinging(Context context, String number, Date start) {

	}

	@Override
	protected void onIncomingCallEnded(Context context, String number, Date start, Date end) {

	}

	@Override
	protected void onIncomingCallAnswered(Context context, String number, Date start) {

	}

	@Override
	protected void onMissedCall(Context context, String number, Date start) {

	}
}
