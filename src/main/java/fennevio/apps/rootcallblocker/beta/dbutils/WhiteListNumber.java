/*
 * White-list row with a number and owning profile; unlike BlackListNumber it has no block mode,
 * and toString formats profile_id with %s.
 */
package fennevio.apps.rootcallblocker.beta.dbutils;

import android.database.Cursor;

public class WhiteListNumber extends DbRecord
{
	public WhiteListNumber()
	{
	}
	
	public WhiteListNumber(Cursor cursor)
	{
		super(cursor);
	}
	
	@Override
	public String toString()
	{
		return String.format("%s { number: \"%s\", profile_id: \"%s\" }", super.toString(), phone_number, profile_id);
	}
	
	public Integer profile_id;
	public String phone_number;
}
