/*
 * Cursor-backed adapter for the profile list: it turns each row into a BlockProfile, shows its
 * name, marks it checked when its id equals ApplicationSettings' current profile, and attaches a
 * click listener to its checkbox indicator.
 */
package fennevio.apps.rootcallblocker.beta;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fennevio.apps.rootcallblocker.beta.dbutils.BlockProfile;

final class ProfileListAdapter extends CursorAdapter
{

	public ProfileListAdapter(ProfileListActivity activity, Context context, Cursor cursor)
	{
		super(context, cursor);

		this.activity = activity;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		TextView profileName		= (TextView)view.findViewById(R.id.profile_name);
		ImageView checkImage		= (ImageView)view.findViewById(R.id.check_image);
		// Copies the cursor's current row by reflection into a new BlockProfile on each bind.
		BlockProfile profileEntry	= new BlockProfile(cursor);
		
		profileName.setText( profileEntry.profile_name );
		
		view.findViewById(R.id.checkbox_indicator).setOnClickListener( new BlockProfileClickListener(this, context, profileEntry));
		
		// Integer.equals compares values, so ids outside the boxed-Integer cache range still
		// match.
		if (profileEntry._id.equals(ApplicationSettings.getInstance(context).getCurrentProfile()) == true)
			checkImage.setImageResource(R.drawable.ic_item_checked);
		else
			checkImage.setImageResource(R.drawable.ic_item_unchecked);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View	view = layoutInflater.inflate(R.layout.profile_list_entry, parent, false);
		
		// Binds right after inflating so the returned view already shows the row.
		bindView(view, context, cursor);
		
		return view;
	}
	
	private ProfileListActivity activity = null;
}
