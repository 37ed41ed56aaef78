/*
 * Provides two conversions that subclasses share. fromCursor copies the current cursor row into
 * public fields found by column name, and toContentValues builds a ContentValues from the non-null
 * public fields, keyed by field name. Both choose the cursor getter or put overload from the
 * field's declared type, boxed or primitive, and skip fields of other types. The shown subclasses
 * only declare public fields and call the cursor constructor to load a row.
 */
package fennevio.apps.rootcallblocker.beta.dbutils;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;

/* 
	Base class for database records: columns are mapped by reflection
	onto the public fields of the same name.
*/

public class DbRecord
{
	public DbRecord()
	{}
	
	/**
	 * fromCursor runs inside the superclass constructor, before subclass field initializers run,
	 * so subclass fields must not have initializers or they would overwrite the values just
	 * loaded.
	 */
	public DbRecord(Cursor cursor)
	{
		this.fromCursor(cursor);
	}
	
	public DbRecord fromCursor(Cursor cursor)
	{
		// Reads the row the cursor is already on; it never moves the cursor.
		for (String column:cursor.getColumnNames())
		{
			try
			{
				// getField finds public fields that are declared or inherited, so a subclass's own
				// field wins over an inherited one of the same name. A column with no matching
				// field throws NoSuchFieldException and is skipped, and fields with no column keep
				// their value. Example: column "block_mode" against BlackListNumber's Integer
				// field is read with getInt.
				if (getClass().getField(column).getType().equals(Integer.class))
					getClass().getField(column).set(this,cursor.getInt(cursor.getColumnIndex(column)));
				if (getClass().getField(column).getType().equals(Float.class))
					getClass().getField(column).set(this,cursor.getFloat(cursor.getColumnIndex(column)));
				if (getClass().getField(column).getType().equals(Double.class))
					getClass().getField(column).set(this,cursor.getDouble(cursor.getColumnIndex(column)));
				if (getClass().getField(column).getType().equals(String.class))
					getClass().getField(column).set(this,cursor.getString(cursor.getColumnIndex(column)));
				if (getClass().getField(column).getType().equals(Long.class))
					getClass().getField(column).set(this,cursor.getLong(cursor.getColumnIndex(column)));
				if (getClass().getField(column).getType().equals(Short.class))
					getClass().getField(column).set(this,cursor.getShort(cursor.getColumnIndex(column)));
				// Booleans are stored as integers: only values above 0 read as true.
				if (getClass().getField(column).getType().equals(Boolean.class))
					getClass().getField(column).set(this,cursor.getInt(cursor.getColumnIndex(column)) > 0);
				
				if (getClass().getField(column).getType().equals(int.class))
					getClass().getField(column).set(this,cursor.getInt(cursor.getColumnIndex(column)));
				if (getClass().getField(column).getType().equals(long.class))
					getClass().getField(column).set(this,cursor.getLong(cursor.getColumnIndex(column)));
				if (getClass().getField(column).getType().equals(short.class))
					getClass().getField(column).set(this,cursor.getShort(cursor.getColumnIndex(column)));
				if (getClass().getField(column).getType().equals(float.class))
					getClass().getField(column).set(this,cursor.getFloat(cursor.getColumnIndex(column)));
				if (getClass().getField(column).getType().equals(double.class))
					getClass().getField(column).set(this,cursor.getDouble(cursor.getColumnIndex(column)));
				
				if (getClass().getField(column).getType().equals(boolean.class))
					getClass().getField(column).set(this,cursor.getInt(cursor.getColumnIndex(column)) > 0);
			} catch (NoSuchFieldException e)
			{
			} catch (IllegalAccessException e)
			{}
		}
		
		// Returns this so the call can be chained.
		return this;
	}
		
	public ContentValues toContentValues()
	{
		ContentValues result = new ContentValues();
		
		// getFields includes inherited public fields, so _id appears alongside the subclass
		// fields.
		Field fields[] = getClass().getFields();
		for (Field f:fields)
		{
			try
			{
				// Null fields are left out of the result rather than put as null; primitive fields
				// come back boxed from get and so are always included.
				if (f.get(this) != null)
				{
						if ((f.getType().equals(float.class)) )
							result.put(f.getName(), f.getFloat(this));
						if ((f.getType().equals(double.class)) )
							result.put(f.getName(), f.getDouble(this));					
						if ((f.getType().equals(boolean.class)) )
							result.put(f.getName(), f.getBoolean(this));
						if ((f.getType().equals(int.class)) )
							result.put(f.getName(), f.getInt(this));
						if ((f.getType().equals(long.class)) )
							result.put(f.getName(), f.getLong(this));
						if ((f.getType().equals(short.class)) )
							result.put(f.getName(), f.getShort(this));
						
						
						if ((f.getType().equals(Float.class)) )
							result.put(f.getName(), (Float)f.get(this));
						if ((f.getType().equals(Double.class)) )
							result.put(f.getName(), (Double)f.get(this));					
						if ((f.getType().equals(Boolean.class)) )
							result.put(f.getName(), (Boolean)f.get(this));
						if ((f.getType().equals(Integer.class)) )
							result.put(f.getName(), (Integer)f.get(this));
						if ((f.getType().equals(Long.class)) )
							result.put(f.getName(), (Long)f.get(this));
						if ((f.getType().equals(String.class)) )
							result.put(f.getName(), (String)f.get(this));
						if ((f.getType().equals(Short.class)) )
							result.put(f.getName(), (Short)f.get(this));
					}				
				} catch (IllegalAccessException e2)
				{
				}
		}
		
		return result;
	}
	
	/**
	 * Stays null until a cursor with an _id column fills it, and while it is null toContentValues
	 * omits it.
	 */
	public Integer _id		= null; // The ID column
}
