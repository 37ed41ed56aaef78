/*
 * Shows the phone's system call log in the same row layout as the blocked list: name or number,
 * long date and time, and an icon for incoming, outgoing or missed calls. The cursor must carry
 * the CallLog.Calls cached name, number, date and type columns, and getColumnIndexOrThrow fails on
 * any that is absent.
 */
package fennevio.apps.rootcallblocker.beta;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

final class CallLogListAdapter extends CursorAdapter
{
	/**
	 * Used only for its application context when formatting dates.
	 */
	private CallLogListActivity activity;
	
	public CallLogListAdapter(CallLogListActivity activity, Context context, Cursor cursor)
	{
		super(context, cursor);
		this.activity = activity;				
	}
	
	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) 
	{
	    final LayoutInflater inflater = LayoutInflater.from(context);

	    View row = inflater.inflate(R.layout.call_log_entry, parent, false);

	    bindView(row, context, cursor);
	    
	    return row;
	}

	@Override
	public final void bindView(View row, Context context, Cursor cursor) 
	{
        TextView contactNameView = (TextView) row.findViewById(R.id.call_log_contact_name);
        TextView contactNumberView = (TextView) row.findViewById(R.id.call_log_contact_number);
        TextView dateView = (TextView) row.findViewById(R.id.call_log_date);
        TextView timeView = (TextView) row.findViewById(R.id.call_log_time);
        ImageView typeView = (ImageView) row.findViewById(R.id.call_log_image);
        
        String name = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME));
        
        // A blank cached name such as "  " is treated as no name, so the row falls back to the
        // number.
        if(name != null && name.trim().length() == 0)
        	name = null;
        
        String number = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
		long date = cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls.DATE));
        int type = cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE));
 
        contactNameView.setText(name != null ? name : number);
        // With a name, the first line shows it and the second shows the number; without one, the
        // number moves to the first line and the second line is emptied and hidden.
        contactNumberView.setText(name == null ? "" : number);
        
        if(name == null)
        	contactNumberView.setVisibility(View.GONE);
        else
        	contactNumberView.setVisibility(View.VISIBLE);           

        dateView.setText(DateFormat.getLongDateFormat(activity.getApplicationContext()).format(date));
        timeView.setText(DateFormat.getTimeFormat(activity.getApplicationContext()).format(date));
        
        // Visibility is reset on every bind because the default branch hides the icon and rows are
        // reused.
        typeView.setVisibility(View.VISIBLE);
        
        switch (type) {
            case CallLog.Calls.INCOMING_TYPE:
                typeView.setImageResource(android.R.drawable.sym_call_incoming);
                break;

            case CallLog.Calls.OUTGOING_TYPE:
            	typeView.setImageResource(android.R.drawable.sym_call_outgoing);
                break;

            case CallLog.Calls.MISSED_TYPE:
            	typeView.setImageResource(android.R.drawable.sym_call_missed);
                break;

            // Any other type value shows no icon at all.
            default:
            	typeView.setVisibility(View.GONE);
                break;
        }
	} 
}
