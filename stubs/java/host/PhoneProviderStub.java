/*
 * STAND-IN for the phone's contacts and call-log providers (authorities com.android.contacts and
 * call_log), which Robolectric lacks. Rows live in an in-memory SQLite database and come in through
 * insert, as the phone's own apps would add them: contacts (_id, display_name), data (_id,
 * contact_id, mimetype, data1 number, data2 type, data3 label) and calls (_id, name, number, date,
 * type). It answers the app's queries: phone_lookup/<number>, data and calls.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

public class PhoneProviderStub extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers one provider under both authorities. */
    public static PhoneProviderStub register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.contacts;call_log";
        return Robolectric.buildContentProvider(PhoneProviderStub.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table contacts (_id integer primary key, display_name text)");
        db.execSQL("create table data (_id integer primary key, contact_id integer, mimetype text,"
                + " data1 text, data2 integer, data3 text)");
        db.execSQL("create table calls (_id integer primary key, name text, number text, date integer, type integer)");
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (table(uri).equals("phone_lookup")) {
            // compares the numbers without spaces, dashes and brackets
            String number = uri.getLastPathSegment().replaceAll("[ ()-]", "");
            return db.query("contacts", projection, "_id in (select contact_id from data"
                    + " where mimetype = 'vnd.android.cursor.item/phone_v2' and replace(replace(replace("
                    + "replace(data1, ' ', ''), '-', ''), '(', ''), ')', '') = ?)",
                    new String[] {number}, null, null, null);
        }
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, Long.toString(db.insert(table(uri), null, values)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
