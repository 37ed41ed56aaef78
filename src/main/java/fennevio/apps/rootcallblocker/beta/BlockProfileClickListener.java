/*
 * Handles a tap on a profile row by making that profile the current one in the shared settings and
 * applying the settings. It then tells the adapter to redraw so the list shows the new selection.
 */
package fennevio.apps.rootcallblocker.beta;

import android.content.Context;
import android.view.View;

import fennevio.apps.rootcallblocker.beta.dbutils.BlockProfile;

final class BlockProfileClickListener implements View.OnClickListener
{
	private ProfileListAdapter adapter;
	private Context context;
	private BlockProfile profile;
	
	BlockProfileClickListener(ProfileListAdapter adapter, Context context, BlockProfile profile)
	{
		this.adapter = adapter;
		this.context = context;
		this.profile = profile;
	}
	
	@Override
	public final void onClick(View v) 
	{
		// intValue unboxes the id, so the profile must already have one.
		ApplicationSettings.getInstance(context).setCurrentProfile(profile._id.intValue());
        ApplicationSettings.getInstance(context).applyCurrentSettings();
        adapter.notifyDataSetChanged();
	}
}
