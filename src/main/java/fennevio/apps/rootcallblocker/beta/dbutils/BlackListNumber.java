/*
 * Black-list row holding a number, its block mode and its owning profile; toString appends these
 * to the DbRecord string.
 */
package fennevio.apps.rootcallblocker.beta.dbutils;

import android.database.Cursor;

public class BlackListNumber extends DbRecord
{
	public BlackListNumber()
	{}
	
	public BlackListNumber(Cursor cursor)
	{
		super(cursor);
	}
	
	@Override
	public String toString()
	{
		return String.format("%s { number: \"%s\", block_mode: \"%d\", profile_id: \"%d\" }", super.toString(), phone_number, block_mode, profile_id);
	}

	public Integer profile_id;
	public String phone_number;
	public Integer block_mode;
}
