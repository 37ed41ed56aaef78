/*
 * Row of a blocked call with its number and call time, filled from matching cursor columns;
 * toString shows only the number.
 */
package fennevio.apps.rootcallblocker.beta.dbutils;

import android.database.Cursor;

public class BlockedCall extends DbRecord
{
	public BlockedCall()
	{}
	
	public BlockedCall(Cursor cursor)
	{
		super(cursor);
	}
	
	@Override
	public String toString()
	{
		return String.format("%s { number: \"%s\" }", super.toString(), phone_number);
	}

	public String phone_number;
	public Long call_time;

}
