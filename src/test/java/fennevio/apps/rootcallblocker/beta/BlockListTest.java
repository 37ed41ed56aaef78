/*
 * Drives the black-list, white-list and call-log picker screens of profile 1 through their own
 * dialogs and menus, then checks both the rows shown and what the database holds. Helpers open a
 * screen, tap Add and one of its menu entries, type a number into the entry dialog, and read a
 * row's text. Tests that expect the daemon to get settings first kill any daemon left running and
 * turn blocking on in the shared preferences, then wait for the settings line in daemon.log.
 */
package fennevio.apps.rootcallblocker.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import fennevio.apps.rootcallblocker.beta.dbutils.BlackListNumber;
import fennevio.apps.rootcallblocker.beta.dbutils.BlockProfile;
import fennevio.apps.rootcallblocker.beta.dbutils.WhiteListNumber;

/** Black list, white list, call-log picker. */
public class BlockListTest extends AppTest {

    /**
     * Each list screen reads its profile from the profile_id extra; setup() takes the activity
     * through create, start and resume, so its list is loaded on return.
     */
    private <T extends BlockListActivity> T open(Class<T> screen) {
        Intent intent = new Intent(app, screen).putExtra("profile_id", 1);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps Add, then the add menu's entry. */
    private static void addMenu(BlockListActivity screen, int entry) {
        // Add opens a menu dialog; as the tests use it, entry 0 picks a contact, 1 opens the
        // call-log picker, 2 asks for a typed number, 3 adds the unknown-numbers row stored as -2
        // and 4 the hidden-numbers row stored as -1.
        screen.findViewById(R.id.button_add).performClick();
        tapRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), entry);
        // Runs what the tap posted to the main thread, so the list and database are updated before
        // the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void typeIn(BlockListActivity screen, String number) {
        addMenu(screen, 2);
        // The number dialog is the latest one shown; its custom view is the text field and its
        // neutral button confirms.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(number);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a fresh row view for the position, with no view to recycle, and returns the field's
     * text, or null when the row hides that field.
     */
    private static String text(ListView list, int position, int id) {
        TextView view = list.getAdapter().getView(position, null, list).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private List<String> blackList() {
        List<String> result = new ArrayList<>();
        // Rows come back as Objects and are cast; each reads as number:block_mode, so a typed 0301
        // with mode 0 gives 0301:0.
        for (Object n : CallBlockerDatabase.getInstance(app).getBlackListNumbers(1))
            result.add(((BlackListNumber) n).phone_number + ":" + ((BlackListNumber) n).block_mode);
        return result;
    }

    private void pickContact(BlockListActivity screen, long contactId) {
        addMenu(screen, 0);
        // The picker must have been started for a result with ACTION_PICK; the test answers it
        // with the contact's URI, as the contacts app would.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Long.toString(contactId))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void blackListAddsFromContactsCallLogTypedUnknownAndHidden() throws Exception {
        long single = addContact("Anna", "0301111");
        long several = addContact("Bob", "0302222", "0173333", "0894444");
        BlackListActivity screen = open(BlackListActivity.class);
        assertEquals("Root Call Blocker Beta - Default - Black list", screen.getTitle().toString());

        pickContact(screen, single);
        assertEquals(List.of("0301111:0"), blackList());

        // Bob has three numbers, so a choice dialog appears; ticking rows 0 and 2 adds only
        // 0302222 and 0894444, giving three rows with Anna's.
        pickContact(screen, several);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        tapRow(choice.getListView(), 0);
        tapRow(choice.getListView(), 2);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, blackList().size());
        assertTrue(blackList().containsAll(List.of("0302222:0", "0894444:0")));

        addMenu(screen, 1);
        ShadowActivity.IntentForResult callLog = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CallLogListActivity.class.getName(), callLog.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(callLog.intent, Activity.RESULT_OK, new Intent().putExtra("call_log_number", "0405555"));

        // The empty entry adds nothing, so rows 3 to 6 are, in order, the call-log number, the
        // typed number kept with its spaces, then -2 and -1.
        typeIn(screen, "");
        typeIn(screen, "+49 40 6666");
        addMenu(screen, 3);
        addMenu(screen, 4);
        List<String> all = blackList();
        assertEquals(List.of("0405555:0", "+49 40 6666:0", "-2:0", "-1:0"), all.subList(3, 7));

        ListView list = screen.getListView();
        assertEquals(7, list.getAdapter().getCount());
        // The contact's name is filled in after the row is first drawn, so the test waits, idling
        // the main looper, until row 0 shows Anna.
        assertTrue(await(() -> "Anna".equals(text(list, 0, R.id.call_log_contact_name))));
        assertEquals("0301111", text(list, 0, R.id.call_log_contact_number));
        // Rows reuse the call-log layout: the date field labels the block action and the time
        // field names it, here the profile default for mode 0.
        assertEquals("Block action:", text(list, 0, R.id.call_log_date));
        assertEquals("Profile default", text(list, 0, R.id.call_log_time));
        assertEquals("Unknown numbers", text(list, 5, R.id.call_log_contact_name));
        assertEquals("Hidden numbers", text(list, 6, R.id.call_log_contact_name));
    }

    @Test
    public void blockActionDeleteAndDeleteAllAreStoredAndApplied() throws Exception {
        // Kills any daemon still running and turns blocking on, so each change below is pushed to
        // a daemon this app starts and shows up in its daemon.log.
        killDaemon();
        app.getSharedPreferences("callblocker_preferences", 0).edit().putBoolean("callblocker_enabled", true).commit();
        BlackListActivity screen = open(BlackListActivity.class);
        typeIn(screen, "0301");
        typeIn(screen, "0302");
        ListView list = screen.getListView();

        // Tapping a row opens the block-action dialog; item 2 sets mode 2, shown as Don't answer,
        // and the new list goes out with method 1 and default 1.
        tapRow(list, 1);
        tapRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), 2);
        assertEquals(List.of("0301:0", "0302:2"), blackList());
        assertEquals("Don't answer", text(list, 1, R.id.call_log_time));
        assertTrue(awaitLog("327680 settings method=1 default=1 count=2 0301:0 0302:2"));

        screen.onContextItemSelected(menuItem(list, 1, 0));
        tapRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), 3);
        assertEquals(List.of("0301:3", "0302:2"), blackList());

        // Long-press item 2 deletes the chosen row and item 3 deletes all; once the black list is
        // empty the settings sent have method 0 and no numbers.
        screen.onContextItemSelected(menuItem(list, 2, 1));
        assertEquals(List.of("0301:3"), blackList());
        assertTrue(awaitLog("327680 settings method=1 default=1 count=1 0301:3"));

        screen.onContextItemSelected(menuItem(list, 3, 0));
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(awaitLog("327680 settings method=0 default=0 count=0"));
    }

    private List<String> whiteList() {
        List<String> result = new ArrayList<>();
        for (Object n : CallBlockerDatabase.getInstance(app).getWhiteListNumbers(1))
            result.add(((WhiteListNumber) n).phone_number);
        return result;
    }

    @Test
    public void whiteListAddsDeletesAndAppliesInWhiteListMode() throws Exception {
        // The profile is put in working mode 2 before the screen opens, so the white list is what
        // gets sent.
        killDaemon();
        app.getSharedPreferences("callblocker_preferences", 0).edit().putBoolean("callblocker_enabled", true).commit();
        BlockProfile profile = CallBlockerDatabase.getInstance(app).getProfile(1);
        profile.working_mode = 2;
        CallBlockerDatabase.getInstance(app).updateProfile(profile);
        WhiteListActivity screen = open(WhiteListActivity.class);
        assertEquals("Root Call Blocker Beta - Default - White list", screen.getTitle().toString());

        typeIn(screen, "0301");
        typeIn(screen, "");
        addMenu(screen, 3);
        addMenu(screen, 4);
        // White-list rows hold only numbers; they go out with method 2 and each block mode 0, and
        // the empty entry again adds nothing.
        assertEquals(List.of("0301", "-2", "-1"), whiteList());
        assertTrue(awaitLog("327680 settings method=2 default=1 count=3 0301:0 -2:0 -1:0"));

        ListView list = screen.getListView();
        // Long-press item 1 deletes row 1, the -2 row, and item 2 deletes all; unlike the black
        // list, an empty white list is still sent with method 2 and count 0.
        screen.onContextItemSelected(menuItem(list, 1, 1));
        assertEquals(List.of("0301", "-1"), whiteList());
        assertTrue(awaitLog("327680 settings method=2 default=1 count=2 0301:0 -1:0"));

        screen.onContextItemSelected(menuItem(list, 2, 0));
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(awaitLog("327680 settings method=2 default=1 count=0"));
    }

    private void addCall(String name, String number, long date, int type) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.CACHED_NAME, name);
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.DATE, date);
        call.put(CallLog.Calls.TYPE, type);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    private static int icon(ListView list, int position) {
        ImageView image = list.getAdapter().getView(position, null, list).findViewById(R.id.call_log_image);
        // Gives the resource id the row's icon was made from, or 0 when the row shows no icon.
        return image.getVisibility() == View.VISIBLE ? shadowOf(image.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void callLogPickerListsCallsNewestFirstAndReturnsTheTappedNumber() {
        // Five calls go in but four are listed: the -1 call, newest at 4000, is not among them,
        // and the rest run newest first, so the type 7 call comes last with no icon.
        addCall("Anna", "0301111", 1000L, CallLog.Calls.INCOMING_TYPE);
        addCall(" ", "0302222", 3000L, CallLog.Calls.MISSED_TYPE);
        addCall(null, "-1", 4000L, CallLog.Calls.INCOMING_TYPE);
        addCall(null, "0303333", 2000L, CallLog.Calls.OUTGOING_TYPE);
        addCall(null, "0304444", 500L, 7);
        CallLogListActivity picker = Robolectric.buildActivity(CallLogListActivity.class).setup().get();
        ListView list = picker.getListView();

        assertEquals("Root Call Blocker Beta - Call log", picker.getTitle().toString());
        assertEquals(4, list.getAdapter().getCount());
        // The missed call's cached name is a blank, so the number is shown as the name and the
        // number line is hidden.
        assertEquals("0302222", text(list, 0, R.id.call_log_contact_name));
        assertNull(text(list, 0, R.id.call_log_contact_number));
        assertEquals(android.R.drawable.sym_call_missed, icon(list, 0));
        assertEquals(android.R.drawable.sym_call_outgoing, icon(list, 1));
        assertEquals("Anna", text(list, 2, R.id.call_log_contact_name));
        assertEquals("0301111", text(list, 2, R.id.call_log_contact_number));
        assertEquals(android.R.drawable.sym_call_incoming, icon(list, 2));
        assertEquals(0, icon(list, 3));

        // Tapping a row finishes the picker with RESULT_OK and that row's number, here 0303333
        // from the outgoing call in row 1.
        tapRow(list, 1);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("0303333", shadowOf(picker).getResultIntent().getStringExtra("call_log_number"));
    }
}
