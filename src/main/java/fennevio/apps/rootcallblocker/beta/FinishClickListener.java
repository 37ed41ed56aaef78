/*
 * Dialog button listener that finishes the call log activity it was built with, whichever button
 * was pressed.
 */
package fennevio.apps.rootcallblocker.beta;

import android.content.DialogInterface;

final class FinishClickListener implements DialogInterface.OnClickListener
{
	private CallLogActivity activity;
	
	FinishClickListener(CallLogActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.finish();			
	}

}
