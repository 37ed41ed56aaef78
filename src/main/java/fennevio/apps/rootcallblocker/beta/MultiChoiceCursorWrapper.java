/*
 * Wraps a contacts cursor and adds a virtual "ischecked" column at index 1001, whose value comes
 * from an in-memory map keyed by the row's phone number rather than from the underlying data.
 * setChecked stores a state for a row, getInt serves it back when that column is read, and
 * getCheckedNumbers collects every number whose state is positive. Because the key is the number,
 * rows that share a number share one checked state.
 */
package fennevio.apps.rootcallblocker.beta;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.ContactsContract;

import fennevio.lib.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

final class MultiChoiceCursorWrapper extends CursorWrapper
{
	/**
	 * Maps a phone number to its Integer state; getInt adds unseen numbers with state 0.
	 */
	private HashMap checkedStates	= new HashMap();
	
	private BlockListActivity activity = null;
	
	public MultiChoiceCursorWrapper( BlockListActivity activity, Cursor cursor)
	{
		super(cursor);
		
		this.activity	= activity;
	}
	
	public final void setChecked(int position, int checked)
	{
		// Moves the wrapped cursor as a side effect, so it is left on this row afterwards.
		moveToPosition( position );
		
		String phoneNumber = getString( getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER ) );
		
		checkedStates.put( phoneNumber, checked );
	}
	
	public final String[] getCheckedNumbers()
	{
		Logger.logDebug( "MultiChoiceCursorWrapper.getCheckedNumbers()" );
		
		List checked = new ArrayList();
		Iterator i = checkedStates.keySet().iterator();
		while( i.hasNext() )
		{
			String number	= (String)i.next();
			int check 		= (Integer)( checkedStates.get( number ));
			if (check > 0)
				checked.add( number );
		}
		
		// The order follows HashMap iteration and is unspecified.
		return (String[])( checked.toArray(new String[0]) );
	}
	
	public int getColumnCount() 
	{
		Logger.logDebug( "MultiChoiceCursorWrapper.getColumnCount()" );
		// Counts the virtual column as one extra column.
		return super.getColumnCount() + 1;
	}
	
	public int getColumnIndex(String columnName)
	{
		Logger.logDebug( "MultiChoiceCursorWrapper.getColumnIndex(%s)", columnName );
		
		// Lookups of "ischecked" return 1001, and getColumnName maps 1001 back, so the name and
		// index round-trip.
		if (columnName.equals("ischecked"))
			return 1001;
		else
			return super.getColumnIndex(columnName); 
	}
	
	public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException
	{
		Logger.logDebug( "MultiChoiceCursorWrapper.getColumnIndexOrThrow(%s)", columnName );
		
		if (columnName.equals("ischecked"))
			return 1001;
		else
			return super.getColumnIndexOrThrow(columnName);
	}
	
	public String getColumnName(int columnIndex)
	{
		Logger.logDebug( "MultiChoiceCursorWrapper.getColumnName(%d)", columnIndex );
		
		if (columnIndex == 1001)
			return "ischecked";
		else
			return super.getColumnName(columnIndex);
	}
	
	public String[] getColumnNames()
	{
		Logger.logDebug( "MultiChoiceCursorWrapper.getColumnNames()" );
		
		String[] super_names = super.getColumnNames();
		
		List columnNames = new ArrayList();
		
        // Explicitly copy each string from the parent list
		for(String columnName : super_names)
		{
			columnNames.add( columnName );
		}
		
		// Add ischecked
		columnNames.add("ischecked");
		
		return (String[])(columnNames.toArray(new String[0]));
	}
	
	public int getInt(int columnIndex)
	{
		Logger.logDebug( "MultiChoiceCursorWrapper.getInt(%d)", columnIndex );
		
		// A getInt call for any column registers the current row's number with state 0 if it is
		// not yet in the map.
		if ( checkedStates.containsKey(getString(getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))) == false)
			checkedStates.put( getString(getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) , 0);
		
		if (columnIndex == 1001)
			return (Integer)(checkedStates.get(getString(getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))));
		else
			return super.getInt(columnIndex);
		
	}
	
	public boolean isNull(int columnIndex)
	{
		Logger.logDebug( "MultiChoiceCursorWrapper.isNull(%d)", columnIndex );
		
		// The virtual column always has a value, so it never reports null.
		if (columnIndex == 1001)
			return false;
		else
			return super.isNull(columnIndex);
	}
	
}
