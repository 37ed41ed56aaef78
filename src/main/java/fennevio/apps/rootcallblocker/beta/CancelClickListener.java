/*
 * Dialog button listener whose click does nothing, so pressing the button only lets the dialog
 * close as buttons normally do.
 */
package fennevio.apps.rootcallblocker.beta;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener
{
	private ApplicationSettings manager;
	
	CancelClickListener(ApplicationSettings manager)
	{
		this.manager = manager;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{
		// No op
	}

}
