/*
 * Main screen listing blocked calls from the database, through a cursor held for the life of the
 * activity. onCreate registers a receiver for the daemon's call-blocked broadcast and clears
 * notification 1. It starts the daemon when blocking is enabled and the daemon is not running, or
 * reapplies the settings when it is, and shows an expiry dialog once the beta period has passed.
 * Context-menu items delete one or all entries and requery the cursor, and onNewIntent clears the
 * notification and requeries. The buttons open the preferences and the help and about texts.
 */
package fennevio.apps.rootcallblocker.beta;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import fennevio.apps.rootcallblocker.beta.dbutils.BlockedCall;
import fennevio.lib.daemon.ClientCommand;
import fennevio.lib.daemon.CommandCallback;
import fennevio.lib.daemon.DaemonError;
import fennevio.lib.daemon.DaemonSocket;
import fennevio.lib.log.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CallLogActivity extends ListActivity implements DialogInterface.OnClickListener, View.OnClickListener, NameResolveListener, CommandCallback {

    private CallBlockerDatabase dataManager;

    /**
     * Opened in onCreate and closed in onDestroy; both the adapter and the context-menu handler
     * read it.
     */
    Cursor cursor;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private CallLogReceiver receiver;

    @Override
    public final void onCommandResult(final ClientCommand command) {
        Toast.makeText(this, getString(R.string.toast_call_blocker_started), Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void onDaemonError(final DaemonError errorCode) {
        // Blocking is disabled first for every error code, before any dialog is shown.
        ApplicationSettings.getInstance(this).disableCallBlocker();
        switch (errorCode) {
            case ERROR_UNEXPECTED:
                Logger.assertTrue(false, "Error starting daemon! (Error code: %s)", errorCode);
                break;
            case ERROR_NOT_UNPACKED:
                Logger.assertTrue(false, "Error unpacking daemon! (Error code: %s)", errorCode);
                break;
            case ERROR_ROOT_NOT_EXISTS:
                ApplicationSettings.getInstance(this).showRetardDialog(this);
                break;
            case ERROR_ROOT_NOT_ALLOWED:
                ApplicationSettings.getInstance(this).showSuDialog(this);
                break;
        }
    }

    @Override
    public final void onNameResolved(final String phoneNumber, final String resolvedName) {
        Logger.logDebug("CallLogActivity.onNameResolved(%s,%s)", phoneNumber, resolvedName);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.button_settings:
                startActivity(new Intent(this, CallBlockerPreferences.class));
                break;
            case R.id.button_help:
                Intent i = new Intent(this, TextActivity.class);
                i.putExtra("help_name", "help.html");
                startActivity(i);
                break;
            case R.id.button_about:
                i = new Intent(this, TextActivity.class);
                i.putExtra("help_name", "about.html");
                startActivity(i);
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // A null info or a negative position means no list row was chosen, so nothing is deleted.
        if (menuInfo != null && menuInfo.position >= 0) {
            cursor.moveToPosition(menuInfo.position);
            switch (item.getItemId()) {
                case 2: // delete

                    // Built from the row the cursor was just moved to.
                    dataManager.deleteBlockedCall(new BlockedCall(cursor));
                    cursor.requery();
                    break;
                case 3: // delete all
                    dataManager.clearEntries();
                    cursor.requery();
                    if (ApplicationSettings.getInstance(this).getWorkingMode() == 1) {
                        ApplicationSettings.getInstance(this).applyCurrentSettings();
                    }
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.setLevel(Logger.LEVEL_ERROR);
        setContentView(R.layout.call_log);
        setTitle(String.format("%s - %s", getString(R.string.app_name), getString(R.string.title_blocked_calls_log)));

        findViewById(R.id.button_settings).setOnClickListener(this);
        dataManager = CallBlockerDatabase.getInstance(this);
        cursor = dataManager.getEntriesCursor();

        receiver = new CallLogReceiver(this);
        // The receiver is given this activity and listens for the daemon's call-blocked broadcast
        // action.
        registerReceiver(receiver, new IntentFilter("fennevio.daemon.phone.CALL_BLOCKED_LOGED"));
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);

        getListView().setAdapter(new CallBlockerCursorAdapter(this, cursor, BlockedCall.class));

        findViewById(R.id.button_help).setOnClickListener(this);
        findViewById(R.id.button_about).setOnClickListener(this);

        // start the daemon if blocking is enabled, or push the settings to a running one
        DaemonSocket.getInstance(this);
        // getInstance is called first, as it is before every use of DaemonSocket's static methods
        // in these files.
        if (!DaemonSocket.isDaemonRunning()) {
            if (ApplicationSettings.getInstance(this).isCallBlockerEnabled()) {
                DaemonSocket.getInstance(this);
                DaemonSocket.sendCommand(new ClientCommand(65536), this);
            }
        } else {
            // A daemon that is already running only gets the current settings pushed to it.
            ApplicationSettings.getInstance(this).applyCurrentSettings();
        }

        getListView().setOnCreateContextMenuListener(this);

        // the beta build expires from June 2011 on
        GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
        calendar.setTime(new Date());
        // Calendar.MONTH counts from 0, so adding 1 gives the usual month number.
        if ((calendar.get(Calendar.YEAR) >= 2011) && ((calendar.get(Calendar.MONTH) + 1 > 5)
                || ((calendar.get(Calendar.MONTH) + 1 == 6) && (calendar.get(Calendar.DATE) > 0)))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.dialog_beta_expired));
            builder.setTitle(getString(R.string.app_name));
            // The close button's listener is given this activity.
            builder.setNeutralButton(R.string.button_close, new FinishClickListener(this));
            builder.create().show();
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, 2, 0, getString(R.string.menu_delete));
        menu.add(0, 3, 0, getString(R.string.menu_delete_all));
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate; leaving it out would leak the receiver.
        unregisterReceiver(receiver);
        cursor.close();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
        // The activity can be brought back by a new intent instead of being recreated, and the
        // requery shows calls logged since then.
        cursor.requery();
        super.onNewIntent(intent);
    }

}
