/*
 * Checks what happens when a call-blocked broadcast arrives and how the blocked-calls log shows,
 * deletes and reloads its entries. Entries are made either through the broadcast, which stores the
 * call and may raise notification 1, or straight in the database with addEntry. Rows are read by
 * building each one afresh from the adapter; contact names are filled in later, so those checks
 * wait while idling the main looper. The last tests cover the log's buttons, the beta-expired
 * dialog, starting or updating the daemon, and the help and about pages.
 */
package fennevio.apps.rootcallblocker.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static host.StartApp.callBlocked;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import fennevio.apps.rootcallblocker.beta.dbutils.BlockedCall;
import fennevio.apps.rootcallblocker.beta.dbutils.BlackListNumber;

/** Blocked call recorded, blocked-calls log, help and about. */
public class CallLogTest extends AppTest {

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String notificationText() {
        // The blocked-call notification is looked up by id 1; null means none is shown.
        Notification n = shadowOf(notifications()).getNotification(1);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void addEntry(String number, long time) {
        BlockedCall call = new BlockedCall();
        call.phone_number = number;
        call.call_time = time;
        CallBlockerDatabase.getInstance(app).addBlockedCall(call);
    }

    private static String rowText(ListView list, int position, int id) {
        TextView view = list.getAdapter().getView(position, null, list).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void blockedCallIsStoredNotifiedAndShownInOpenLog() throws Exception {
        addContact("Anna", "+49 30 123");
        CallLogActivity log = Robolectric.buildActivity(CallLogActivity.class).setup().get();
        ListView list = log.getListView();
        // Taken before the broadcast, so the stored call time can be checked to be no earlier.
        long before = System.currentTimeMillis();

        // The contact was saved as +49 30 123 while the call comes from +4930123, yet the
        // notification names Anna, so the name lookup matches across the spacing.
        app.sendBroadcast(callBlocked("+4930123"));
        shadowOf(Looper.getMainLooper()).idle();

        Cursor entries = CallBlockerDatabase.getInstance(app).getEntriesCursor();
        assertTrue(entries.moveToFirst());
        BlockedCall call = new BlockedCall(entries);
        assertEquals("+4930123", call.phone_number);
        assertTrue(call.call_time >= before);
        assertEquals("Blocked call from Anna", notificationText());
        // After storing the call the app sends a CALL_BLOCKED_LOGED broadcast, and the open log
        // gains the row without being reopened.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "fennevio.daemon.phone.CALL_BLOCKED_LOGED".equals(i.getAction())));
        assertEquals(1, list.getAdapter().getCount());

        app.sendBroadcast(callBlocked("0800111"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Blocked call from 0800111", notificationText());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void hiddenAndUnknownCallersAreLabelledAndNotificationsCanBeOff() {
        app.getSharedPreferences("callblocker_preferences", 0).edit()
                .putBoolean("callblocker_show_notifications", false).commit();
        // The -1 and -2 callers are stored under readable labels; the broadcast whose DATA is x00
        // stores nothing, which leaves two rows.
        app.sendBroadcast(callBlocked("-1"));
        app.sendBroadcast(callBlocked("-2"));
        app.sendBroadcast(new Intent("fennevio.daemon.phone.CALL_BLOCKED").putExtra("DATA", "x00"));
        shadowOf(Looper.getMainLooper()).idle();

        Cursor entries = CallBlockerDatabase.getInstance(app).getEntriesCursor();
        assertEquals(2, entries.getCount());
        entries.moveToFirst();
        String first = new BlockedCall(entries).phone_number;
        entries.moveToNext();
        String second = new BlockedCall(entries).phone_number;
        // The two rows may come back in either order, so the pattern accepts both.
        assertTrue((first + "," + second).matches("Hidden number,Unknown number|Unknown number,Hidden number"));
        assertNull(notificationText());
    }

    @Test
    public void logListsNewestFirstWithContactNamesResolved() throws Exception {
        addContact("Bob", "0301234");
        // Times are milliseconds since 1970, so these small values give 1970 dates; the -2 entry
        // is newest and is listed first.
        addEntry("0301234", 1000000L);
        addEntry("0800999", 2000000L);
        addEntry("-2", 3000000L);
        CallLogActivity log = Robolectric.buildActivity(CallLogActivity.class).setup().get();
        ListView list = log.getListView();

        assertEquals("Root Call Blocker Beta - Blocked calls", log.getTitle().toString());
        assertEquals("Unknown number", rowText(list, 0, R.id.call_log_contact_name));
        // A number with no matching contact is shown as the name, with the number line hidden.
        assertEquals("0800999", rowText(list, 1, R.id.call_log_contact_name));
        assertNull(rowText(list, 1, R.id.call_log_contact_number));
        assertTrue(await(() -> "Bob".equals(rowText(list, 2, R.id.call_log_contact_name))));
        assertEquals("0301234", rowText(list, 2, R.id.call_log_contact_number));
        assertTrue(rowText(list, 2, R.id.call_log_date).contains("1970"));
        // Opening the log raises no notification by itself.
        assertNull(shadowOf(notifications()).getNotification(1));
    }

    @Test
    public void longPressMenuDeletesOneOrAll() {
        addEntry("111", 1000L);
        addEntry("222", 2000L);
        addEntry("333", 3000L);
        CallLogActivity log = Robolectric.buildActivity(CallLogActivity.class).setup().get();
        ListView list = log.getListView();

        // Long-press item 2 deletes only the row at position 1, the 222 entry, leaving the other
        // two newest first; item 3 then clears the log.
        log.onContextItemSelected(menuItem(list, 2, 1));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("333", rowText(list, 0, R.id.call_log_contact_name));
        assertEquals("111", rowText(list, 1, R.id.call_log_contact_name));

        log.onContextItemSelected(menuItem(list, 3, 0));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void buttonsOpenSettingsHelpAndAbout() {
        CallLogActivity log = Robolectric.buildActivity(CallLogActivity.class).setup().get();
        log.findViewById(R.id.button_settings).performClick();
        assertEquals(CallBlockerPreferences.class.getName(),
                shadowOf(log).getNextStartedActivity().getComponent().getClassName());
        log.findViewById(R.id.button_help).performClick();
        // Help and About both open TextActivity, which is told the page to show by the help_name
        // extra.
        assertEquals("help.html", shadowOf(log).getNextStartedActivity().getStringExtra("help_name"));
        log.findViewById(R.id.button_about).performClick();
        Intent about = shadowOf(log).getNextStartedActivity();
        assertEquals(TextActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("about.html", about.getStringExtra("help_name"));
    }

    @Test
    public void betaExpiryDialogCloseFinishesTheLog() {
        CallLogActivity log = Robolectric.buildActivity(CallLogActivity.class).setup().get();
        // Opening the log shows the beta-expired dialog; its neutral button closes the log.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_beta_expired), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log.isFinishing());
    }

    @Test
    public void newIntentClearsNotificationAndReloads() {
        ActivityController<CallLogActivity> controller = Robolectric.buildActivity(CallLogActivity.class).setup();
        app.sendBroadcast(callBlocked("0301111"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Blocked call from 0301111", notificationText());
        // This entry is stored without a broadcast; it must be listed after the log reloads on the
        // new intent, which also cancels notification 1.
        addEntry("0302222", System.currentTimeMillis() + 1000);

        controller.newIntent(new Intent(app, CallLogActivity.class));
        assertNull(shadowOf(notifications()).getNotification(1));
        assertEquals(2, controller.get().getListView().getAdapter().getCount());

        // Destroying the log must close its cursor and unregister its CallLogReceiver.
        controller.destroy();
        assertTrue(controller.get().cursor.isClosed());
        assertFalse(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.getBroadcastReceiver() instanceof CallLogReceiver));
    }

    @Test
    public void logStartsDaemonWhenBlockingIsOnOrPushesSettingsToRunningOne() throws Exception {
        // No daemon runs and blocking is on, so opening the log starts one: the started toast
        // appears, daemon.log begins with the start line with no numbers, and no settings line is
        // written.
        killDaemon();
        app.getSharedPreferences("callblocker_preferences", 0).edit().putBoolean("callblocker_enabled", true).commit();
        BlackListNumber number = new BlackListNumber();
        number.phone_number = "0301234";
        number.block_mode = 2;
        number.profile_id = 1;
        CallBlockerDatabase.getInstance(app).addBlackListNumber(number);

        Robolectric.buildActivity(CallLogActivity.class).setup();
        assertTrue(await(() -> "Call blocker started".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("65536 start method=0 default=0 count=0", daemonLog().get(0));
        assertFalse(daemonLog().stream().anyMatch(l -> l.startsWith("327680")));

        // With that daemon still running, a second opening sends the current settings, here the
        // one number with mode 2.
        Robolectric.buildActivity(CallLogActivity.class).setup();
        assertTrue(awaitLog("327680 settings method=1 default=1 count=1 0301234:2"));
    }

    @Test
    public void helpAndAboutShowTheirPagesAndClose() {
        Intent help = new Intent(app, TextActivity.class).putExtra("help_name", "help.html");
        TextActivity page = Robolectric.buildActivity(TextActivity.class, help).setup().get();
        // Only the start of each page's text is checked: Help for the help page and the app name
        // for the about page.
        assertTrue(((TextView) page.findViewById(R.id.help_text)).getText().toString().startsWith("Help"));

        Intent about = new Intent(app, TextActivity.class).putExtra("help_name", "about.html");
        page = Robolectric.buildActivity(TextActivity.class, about).setup().get();
        assertTrue(((TextView) page.findViewById(R.id.help_text)).getText().toString().startsWith("Root Call Blocker Beta"));
        page.findViewById(R.id.button_close).performClick();
        assertTrue(page.isFinishing());
    }
}
