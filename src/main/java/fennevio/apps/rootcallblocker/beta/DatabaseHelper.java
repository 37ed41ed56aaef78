/*
 * Opens the app's SQLite database and defines its four tables: blocked-call entries, black list,
 * white list and profiles. List rows are tied to a profile through profile_id. A fresh database is
 * seeded with one default profile. An upgrade drops every table and rebuilds the same schema, so
 * all stored rows are lost and only the default profile is restored.
 */
package fennevio.apps.rootcallblocker.beta;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fennevio.apps.rootcallblocker.beta.dbutils.BlockProfile;

final class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Held only for its context, which supplies the localized default profile name.
     */
    private CallBlockerDatabase dao;

    DatabaseHelper(CallBlockerDatabase dao, Context c)
    {
        // Version 1; onUpgrade runs only when this number is raised above the version stored on
        // the device.
        super(c, "rcbdatabase", null, 1);
        this.dao = dao;
    }

    private static String dropTableSql(String tableName)
    {
        return "drop table if exists " + tableName + ";";
    }

    /**
     * The table name and column list are concatenated exactly as given.
     */
    private static String createTableSql(String tableName, String fields)
    {
        return "create table " + tableName + "(" + fields + ");";
    }

    @Override
    public final void onCreate(SQLiteDatabase db)
    {
        // Each blocked call is stored as a number and a time in milliseconds.
        db.execSQL(createTableSql("entries",
                "_id integer primary key autoincrement, " +
                "phone_number text, " +
                "call_time long"
        ));

        db.execSQL(createTableSql("blacklist",
                "_id integer primary key autoincrement, " +
                "phone_number text, " +
                "block_mode integer, " +
                "profile_id integer"
        ));

        db.execSQL(createTableSql("whitelist",
                "_id integer primary key autoincrement, " +
                "phone_number text, " +
                "profile_id integer"
        ));

        db.execSQL(createTableSql("profiles",
                "_id integer primary key autoincrement, " +
                "profile_name text, " +
                "working_mode integer, " +
                "default_block_mode integer"
        ));
        
        // The default profile gets working mode 1 and default block mode 1, which the settings
        // screens treat as black list and hang up.
        BlockProfile def = new BlockProfile();
        def.profile_name = dao.context.getResources().getString(R.string.label_default_profile);
        def.working_mode = 1;
        def.default_block_mode = 1;
        
        // As the first row of a new autoincrement table, this profile receives _id 1.
        db.insert("profiles", null, def.toContentValues());
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Dropping before creating lets the rebuild work whatever the old schema was.
        db.execSQL(dropTableSql("entries"));
        db.execSQL(dropTableSql("blacklist"));
        db.execSQL(dropTableSql("whitelist"));
        db.execSQL(dropTableSql("profiles"));
        
        // This schema repeats onCreate's and has to be kept identical to it, or fresh and upgraded
        // databases will differ.
        db.execSQL(createTableSql("entries",
                "_id integer primary key autoincrement, " +
                "phone_number text, " +
                "call_time long"
        ));

        db.execSQL(createTableSql("blacklist",
                "_id integer primary key autoincrement, " +
                "phone_number text, " +
                "block_mode integer, " +
                "profile_id integer"
        ));

        db.execSQL(createTableSql("whitelist",
                "_id integer primary key autoincrement, " +
                "phone_number text, " +
                "profile_id integer"
        ));

        db.execSQL(createTableSql("profiles",
                "_id integer primary key autoincrement, " +
                "profile_name text, " +
                "working_mode integer, " +
                "default_block_mode integer"
        ));
        
        BlockProfile def = new BlockProfile();
        def.profile_name = dao.context.getResources().getString(R.string.label_default_profile);
        def.working_mode = 1;
        def.default_block_mode = 1;
        
        db.insert("profiles", null, def.toContentValues());
    }
}
