/*
 * Click listener that finishes the text activity it was built with when its view is tapped.
 */
package fennevio.apps.rootcallblocker.beta;

import android.view.View;

final class TextCloseListener implements View.OnClickListener 
{
	private TextActivity activity;
	
	TextCloseListener(TextActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v)
	{
		activity.finish();
	}
}
