/*
 * Broadcast receiver that refreshes the call log screen's cursor when the daemon reports a newly
 * logged blocked call.
 */
package fennevio.apps.rootcallblocker.beta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class CallLogReceiver extends BroadcastReceiver
{
	private CallLogActivity activity;

	CallLogReceiver(CallLogActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) 
	{
		// Other actions are ignored.
		if(intent.getAction().equals("fennevio.daemon.phone.CALL_BLOCKED_LOGED"))
			activity.cursor.requery();
	}

}
