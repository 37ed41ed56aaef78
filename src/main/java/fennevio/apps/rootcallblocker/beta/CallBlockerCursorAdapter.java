/*
 * Binds rows from the app's own tables into the shared call log row layout; the record class given
 * at construction picks the blocked call log, the whitelist or the blacklist. Numbers other than
 * the two special markers get a contact name through the shared PhoneNameResolver. bindView reads
 * its cache, and a miss queues a request. The result later calls onNameResolved, which redraws the
 * list so the next bind finds the cached name.
 */
package fennevio.apps.rootcallblocker.beta;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import fennevio.apps.rootcallblocker.beta.dbutils.BlackListNumber;
import fennevio.apps.rootcallblocker.beta.dbutils.BlockedCall;
import fennevio.apps.rootcallblocker.beta.dbutils.WhiteListNumber;
import fennevio.lib.log.Logger;

final class CallBlockerCursorAdapter extends CursorAdapter
	implements NameResolveListener
{
	
	/**
	 * Record class that picks which branch of bindView decodes the cursor; for any other class,
	 * bindView fills no text.
	 */
	private Class recordType;
	
	public CallBlockerCursorAdapter(Context context, Cursor cursor, Class recordType)
	{
		super(context, cursor);
		this.recordType = recordType;
		
	}
	
	@Override
	public final void bindView(View view, Context context, Cursor cursor)
	{
		TextView contactNameView = (TextView) view.findViewById(R.id.call_log_contact_name);
        TextView contactNumberView = (TextView) view.findViewById(R.id.call_log_contact_number);
        TextView dateView = (TextView) view.findViewById(R.id.call_log_date);
        TextView timeView = (TextView) view.findViewById(R.id.call_log_time);

        if (recordType.equals(BlockedCall.class))
        {
        	BlockedCall row = new BlockedCall(cursor);

            String number = row.phone_number;
            long date = row.call_time;
                       
            String name = null;

            boolean isSpecial = false;

            // Special numbers for unknown and hidden callers
            if (number.equals("-2"))
            {
            	number = context.getResources().getString(R.string.phone_unknown_call);
            	isSpecial = true;
            }

            if (number.equals("-1"))
            {
            	number = context.getResources().getString(R.string.phone_blocked_call);
            	isSpecial = true;
            }

            // Special markers skip the lookup, so the name stays null and the localised label is
            // shown as the name.
            if(!isSpecial)
    			name = resolveName(context, row.phone_number);

    		// The separate number line appears only when a real name was found; otherwise the name
    		// line carries the number itself.
    		contactNumberView.setVisibility((name != null) ? View.VISIBLE : View.GONE);

            if (name == null)
                name = number;

            contactNameView.setText(name);
            contactNumberView.setText(number);

            // call_time is formatted as milliseconds and split into a long date on one line and a
            // time on the other, both in the device's locale format.
            dateView.setText(DateFormat.getLongDateFormat(context).format(date));
            timeView.setText(DateFormat.getTimeFormat(context).format(date));          	
        }

        // Whitelist rows use the plural marker labels and leave the date and time views as they
        // are.
        if (recordType.equals(WhiteListNumber.class))
        {
        	WhiteListNumber row = new WhiteListNumber(cursor);

            String number = row.phone_number;
            String name = null;

    		boolean isSpecial = false;

            // Special numbers for unknown and hidden callers
            if (number.equals("-2"))
            {
            	number = context.getResources().getString(R.string.phone_unknown_calls);
            	isSpecial = true;
            }

            if (number.equals("-1"))
            {
            	number = context.getResources().getString(R.string.phone_blocked_calls);
            	isSpecial = true;
            }

    		if(!isSpecial)
    			name = resolveName(context, row.phone_number);

    		contactNumberView.setVisibility((name != null) ? View.VISIBLE : View.GONE);

            if (name == null)
                name = number;

            contactNameView.setText(name);
            contactNumberView.setText(number);
            
        }

        // Blacklist rows show a fixed action label in the date slot and the name of the entry's
        // block mode in the time slot.
        if (recordType.equals(BlackListNumber.class))
        {
        	BlackListNumber row = new BlackListNumber(cursor);

            String number = row.phone_number;
            String name = null;

    		boolean isSpecial = false;

            // Special numbers for unknown and hidden callers
            if (number.equals("-2"))
            {
            	number = context.getResources().getString(R.string.phone_unknown_calls);
            	isSpecial = true;
            }

            if (number.equals("-1"))
            {
            	number = context.getResources().getString(R.string.phone_blocked_calls);
            	isSpecial = true;
            }

    		if(!isSpecial)
    			name = resolveName(context, row.phone_number);

    		contactNumberView.setVisibility((name != null) ? View.VISIBLE : View.GONE);

            if (name == null)
                name = number;

            contactNameView.setText(name);
            contactNumberView.setText(number);
            
            dateView.setText(context.getResources().getString(R.string.label_block_action));
            timeView.setText(ApplicationSettings.getInstance(context).getBlockModeName(row.block_mode.intValue()));
        }

    }

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) 
	{
	    final LayoutInflater inflater = LayoutInflater.from(context);
	    // Inflated without attaching, since the list attaches the returned view itself.
	    final View view = inflater.inflate(R.layout.call_log_entry, parent, false);
	    bindView(view, context, cursor);
	    return view;
	}

    // Name resolve specifics
	private String resolveName(Context context, String number)
	{
		// A cached empty string means a lookup has started, so it counts as unresolved, just like
		// a miss.
		String name = null;
		PhoneNameResolver resolver = PhoneNameResolver.getInstance(context);

		if (resolver.nameCache.containsKey(number))
			name = (String)resolver.nameCache.get(number);

		if (name == null || name.equals(""))
		{
			// Queue the number for the background lookup thread
			Logger.logDebug("CallBlockerCursorAdapter.resolveName(%s)", number);

			try
			{
				// The queue is unbounded, so put does not wait, and the adapter passes itself as
				// listener. Repeated binds queue duplicates, which the lookup thread skips while
				// the number is in the cache.
				resolver.requestQueue.put(new NameResolveRequest(resolver, this, number));
			}
			catch (InterruptedException e)
			{
				Logger.logDebug("CallBlockerCursorAdapter.resolveName(%s) - interrupted!", number);
			}

			// Returning null makes bindView fall back to showing the number until the name
			// arrives.
			name = null;
		}

		return name;
	}


	@Override
	public final void onNameResolved(String phoneNumber, String resolvedName) 
	{
		Logger.logDebug("CallBlockerCursorAdapter.onNameResolved(%s,%s)", phoneNumber, resolvedName);
		
		// Redrawing every row is how a new name reaches the screen; the arguments are only logged.
		notifyDataSetChanged();
	}
}
