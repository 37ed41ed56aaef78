/*
 * Single access point to the app's SQLite tables: blacklist and whitelist numbers scoped by
 * profile id, the log of blocked calls in entries, and the profiles themselves. One writable
 * database is opened when the singleton is built and is reused by every method. The list getters
 * copy rows into objects and close their cursor, while the Cursor getters hand an open cursor to
 * the caller, who must close it. Except for addProfile, the add methods write the new row id back
 * into the passed object.
 */
package fennevio.apps.rootcallblocker.beta;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fennevio.apps.rootcallblocker.beta.dbutils.BlackListNumber;
import fennevio.apps.rootcallblocker.beta.dbutils.BlockProfile;
import fennevio.apps.rootcallblocker.beta.dbutils.BlockedCall;
import fennevio.apps.rootcallblocker.beta.dbutils.WhiteListNumber;
import fennevio.lib.log.Logger;

import java.util.ArrayList;
import java.util.List;

public final class CallBlockerDatabase 
{
	private SQLiteDatabase db;
	private DatabaseHelper helper;
	Context context;	

	/**
	 * Shared instance, created by the first getInstance call and kept for as long as the class
	 * stays loaded.
	 */
	private static CallBlockerDatabase instance = null;
	
	private CallBlockerDatabase(Context context)
	{
		Logger.init(context);

		this.context = context;
	
		helper = new DatabaseHelper(this, this.context);
		// Opened once here; no method of this class closes it.
		db = helper.getWritableDatabase();
	}
	
	/**
	 * The first caller's application context is kept. Contexts passed later are ignored.
	 */
	public static CallBlockerDatabase getInstance(Context context)
	{
		// Only the application context is stored, so an Activity passed in is not held by the
		// singleton.
		if(instance == null)
			instance = new CallBlockerDatabase(context.getApplicationContext());
		
		return instance;
	}
	
	public final void addBlackListNumber(BlackListNumber blackListNumber)
	{
		Logger.logDebug("CallBlockerDatabase.addBlackListNumber(%s)", blackListNumber);
		
		// Clearing the id first means a failed insert leaves it null rather than holding a stale
		// value.
		blackListNumber._id = null;
		
		long id = db.insert("blacklist", null, blackListNumber.toContentValues());
		
		// insert returns -1 on failure, so only a real row id is copied back, narrowed to int.
		if(id >= 0)
			blackListNumber._id = (int)id;
	}
	
	public final List getBlackListNumbers(Integer profileId)
	{
		List result = new ArrayList();
		
		Cursor c = db.query("blacklist", 
							null, 
							"profile_id = ?", 
							new String[] {profileId.toString()}, 
							null, null, null, null);

		// moveToFirst is false on an empty result, which gives an empty list rather than a
		// failure.
		if(c.moveToFirst())
		{
			do {
					result.add(new BlackListNumber(c));
			} while (c.moveToNext());
		
		}
		
		if (c != null)
			c.close();

		return result;
	}
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public final Cursor getBlackListCursor(Integer profileId)
	{
		Cursor c = db.query("blacklist", null, 
							"profile_id = ?", 
							new String[] {profileId.toString()}, 
							null, null, null, null);

		return c;
	}

	public final void  updateBlackListNumber(BlackListNumber blackListNumber)
	{
		Logger.logDebug("CallBlockerDatabase.updateBlackListNumber(%s)", blackListNumber);
		
		ContentValues values = blackListNumber.toContentValues();
		// _id is unboxed here, so the row must have been inserted or loaded with an id; the update
		// matches on that id alone.
		db.update("blacklist", values, "_id = ?", new String[] {Integer.toString(blackListNumber._id)});
	}

	public final void deleteBlackListNumber(BlackListNumber blackListNumber)
	{
		// A row that was never inserted has a null id, so deleting it does nothing.
		if (blackListNumber._id != null)
			db.delete("blacklist", "_id = ?", new String[]{ blackListNumber._id.toString() });
	}
	
	public final void clearBlackList()	
	{
		// A null where-clause removes every blacklist row across all profiles, not just the
		// current one.
		db.delete("blacklist", null, null);
	}

	public final void addWhiteListNumber(WhiteListNumber whiteListNumber) 
	{
		whiteListNumber._id = null;
		
		long id = db.insert("whitelist", null, whiteListNumber.toContentValues());

		if(id >= 0)
			whiteListNumber._id = (int)id;
	}
	
	public final void updateWhiteListNumber(WhiteListNumber whiteListNumber)
	{
		Logger.logDebug("CallBlockerDatabase.updateWhiteListNumber(%s)", whiteListNumber);
		
		ContentValues values = whiteListNumber.toContentValues();
		db.update("whitelist", values, 
				"_id = ?",
				new String[] {Integer.toString(whiteListNumber._id)});
	}

	public final List getWhiteListNumbers(Integer profileId)
	{
		List result = new ArrayList();
		
		Cursor c = db.query("whitelist", null,
			"profile_id = ?", 
			new String[] {profileId.toString()}, 
			null, null, null, null);

		if(c.moveToFirst())
		{
			do {
				result.add(new WhiteListNumber(c));
			} while (c.moveToNext());
		
		}
		
		if (c != null)
			c.close();
		
		return result;
	}
	
	public final Cursor getWhiteListCursor(Integer profileId)
	{
		Cursor c = db.query("whitelist",
							null, 
							"profile_id = ?", 
							new String[] {profileId.toString()}, 
							null, null, null, null);
		
		return c;
	}
	
	public final void deleteWhiteListNumber(WhiteListNumber whiteListNumber)
	{
		if (whiteListNumber._id != null)
			db.delete("whitelist", "_id = ?", new String[]{ whiteListNumber._id.toString() });		
	}
	
	public final void clearWhiteList()	
	{
		db.delete("whitelist", null, null);		
	}
	
	public final Cursor getEntriesCursor()	
	{
		// Newest blocked calls come first, and no profile filter is applied.
		Cursor result = db.query("entries", 
				null, null, null, null, null,
				"call_time desc", null);
		
		return result;
	}
	
	public final void clearEntries()
	{
		db.delete("entries", null, null);
	}
	
	public final void addBlockedCall(BlockedCall blockedCallsRow)
	{
		blockedCallsRow._id = null;
		long id = db.insert("entries", null, blockedCallsRow.toContentValues());
		
		if(id >= 0)
			blockedCallsRow._id = (int)id;
		
	}
	
	public final void deleteBlockedCall(BlockedCall blockedCallsRow)
	{
		if (blockedCallsRow._id != null)
			db.delete("entries", "_id = ?", new String[]{ blockedCallsRow._id.toString() });
	}
	
	public final BlockProfile getProfile(Integer profileId)
	{
		BlockProfile result = null;
		
		Cursor c = db.query("profiles", null,
				"_id = ?", 
				new String[] {profileId.toString()}, 
				null, null, null, null);
		
		// A missing profile yields null rather than an exception.
		if(c.moveToFirst())
			result = new BlockProfile(c);
		
		c.close();
		
		return result;
	}
	
	public final void addProfile(BlockProfile blockProfile)
	{
		// Unlike the other add methods, this one does not store the generated id back into the
		// object.
		db.insert("profiles", null, blockProfile.toContentValues());		
	}
	
	public final void updateProfile(BlockProfile blockProfile)
	{
		db.update("profiles", blockProfile.toContentValues(), 
				"_id = ?", new String[] {Integer.toString(blockProfile._id)});
	}
	
	public final void deleteProfile(BlockProfile blockProfile)
	{
		// The profile's numbers are removed before the profile row itself; the three deletes run
		// separately, not in one transaction.
		db.delete("blacklist", "profile_id = ?", new String[]{ blockProfile._id.toString() });
		db.delete("whitelist", "profile_id = ?", new String[]{ blockProfile._id.toString() });
		db.delete("profiles", "_id = ?", new String[]{ blockProfile._id.toString() });
	}
	
	public final Cursor getProfilesCursor()
	{
		Cursor result = db.query("profiles", null, null, null, null, null, null, null);

		return result;
	}
}
