/*
 * Profile row whose working_mode and default_block_mode decide what ApplicationSettings sends; its
 * own _id hides DbRecord's field.
 */
package fennevio.apps.rootcallblocker.beta.dbutils;

import android.database.Cursor;

public class BlockProfile extends DbRecord
{
	public BlockProfile()
	{}
	
	public BlockProfile(Cursor cursor)
	{
		super(cursor);
	}
	
	@Override
	public String toString()
	{
		return String.format("%s { profile_name: \"%s\" }", super.toString(), profile_name);
	}

	public Integer _id;
	public String profile_name;
	public Integer working_mode;
	public Integer default_block_mode;
}
