/*
 * Picker over the phone's call log, newest first. The user taps an entry and its number goes back
 * to the caller as the call_log_number extra, with RESULT_OK. The query cursor lives as long as
 * the activity.
 */
package fennevio.apps.rootcallblocker.beta;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;

public class CallLogListActivity extends ListActivity {

    private Cursor cursor;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // numbers starting with '-' are left out
        final ContentResolver cr = getContentResolver();
        // Sorted by DATE descending, so the newest call comes first.
        cursor = cr.query(CallLog.Calls.CONTENT_URI,
                new String[] {CallLog.Calls._ID, CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE},
                CallLog.Calls.NUMBER + " not like '-%'", null, CallLog.Calls.DATE + " desc");

        // Create the list
        getListView().setAdapter(new CallLogListAdapter(this, this, cursor));

        setTitle(String.format("%s - %s", getString(R.string.app_name), getString(R.string.title_call_log)));

    }

    @Override
    protected void onDestroy() {
        // Closes the call-log cursor opened in onCreate.
        cursor.close();
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        cursor.moveToPosition(position);
        // The number is put on this activity's own launch intent, which is returned as the result;
        // BlockListActivity reads this extra for request 65521.
        getIntent().putExtra("call_log_number", cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER)));
        setResult(Activity.RESULT_OK, getIntent());
        finish();
        super.onListItemClick(l, v, position, id);
    }

}
