/*
 * Dialog button listener with an empty click handler; any button index passed in is ignored.
 */
package fennevio.apps.rootcallblocker.beta;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener
{
	private ApplicationSettings manager;
	
	NoOpClickListener(ApplicationSettings manager)
	{
		this.manager = manager;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// No op
	}

}
