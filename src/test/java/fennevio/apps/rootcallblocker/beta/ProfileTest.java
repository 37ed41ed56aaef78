/*
 * Drives the profile screens against the app database: listing and adding profiles, deleting them,
 * making one current, opening its settings, and changing its working mode and default block
 * action. The addProfile helper writes a profile with one black-list and one white-list number
 * straight into the database. Tests that expect settings to reach the daemon first stop it and
 * store blocking as enabled. They then wait for a log line giving method, default, count and the
 * numbers sent. The profile present from the start, named Default, has id 1, so the first profile
 * a test adds gets id 2.
 */
package fennevio.apps.rootcallblocker.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import fennevio.apps.rootcallblocker.beta.dbutils.BlackListNumber;
import fennevio.apps.rootcallblocker.beta.dbutils.BlockProfile;
import fennevio.apps.rootcallblocker.beta.dbutils.WhiteListNumber;

/** Profiles, profile settings, default block action. */
public class ProfileTest extends AppTest {
    /**
     * Fetched again before each test so every test works on the application's single database
     * instance.
     */
    private CallBlockerDatabase db;

    @Before
    public void database() {
        db = CallBlockerDatabase.getInstance(app);
    }

    private int addProfile(String name, String blackNumber, int blockMode) {
        BlockProfile p = new BlockProfile();
        p.profile_name = name;
        // Working mode 1 and default block mode 1 are the same values the list screen stores for a
        // profile added through its dialog.
        p.working_mode = 1;
        p.default_block_mode = 1;
        db.addProfile(p);
        // The id is taken from the profile count, which assumes ids run 1..n without gaps; with
        // Default present, the first call returns 2.
        int id = db.getProfilesCursor().getCount();
        BlackListNumber b = new BlackListNumber();
        b.phone_number = blackNumber;
        b.block_mode = blockMode;
        b.profile_id = id;
        db.addBlackListNumber(b);
        WhiteListNumber w = new WhiteListNumber();
        // Each profile also gets the white-list number 0800, so the tests can check which list's
        // numbers are sent.
        w.phone_number = "0800";
        w.profile_id = id;
        db.addWhiteListNumber(w);
        return id;
    }

    private void enableBlocking() throws Exception {
        killDaemon();
        app.getSharedPreferences("callblocker_preferences", 0).edit().putBoolean("callblocker_enabled", true).commit();
    }

    /**
     * Returns the resource id the row's check drawable was created from, so callers can compare it
     * with ic_item_checked or ic_item_unchecked.
     */
    private static int checkImage(ListView list, int position) {
        ImageView image = list.getAdapter().getView(position, null, list).findViewById(R.id.check_image);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void profileListMarksCurrentAndAddsNamedProfile() {
        ProfileListActivity profiles = Robolectric.buildActivity(ProfileListActivity.class).setup().get();
        ListView list = profiles.getListView();
        // At start the only row is Default, and it is marked current.
        assertEquals(R.drawable.ic_item_checked, checkImage(list, 0));

        profiles.findViewById(R.id.button_add).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Work");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the positive button posted, so the adapter already holds the new
        // row when it is counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, list.getAdapter().getCount());
        TextView name = list.getAdapter().getView(1, null, list).findViewById(R.id.profile_name);
        assertEquals("Work", name.getText().toString());
        assertEquals(R.drawable.ic_item_unchecked, checkImage(list, 1));
        // The new profile is the second one, so it is read back as id 2 with the defaults the
        // screen gave it.
        BlockProfile work = db.getProfile(2);
        assertEquals(1, (int) work.working_mode);
        assertEquals(1, (int) work.default_block_mode);
    }

    @Test
    public void currentProfileCannotBeDeletedOthersGoWithTheirLists() {
        int other = addProfile("Night", "555", 2);
        ProfileListActivity profiles = Robolectric.buildActivity(ProfileListActivity.class).setup().get();
        ListView list = profiles.getListView();

        // The first selection targets the current profile and is refused with an error dialog,
        // leaving both rows in place.
        profiles.onContextItemSelected(menuItem(list, 2, 0));
        assertEquals(app.getString(R.string.dialog_error_cant_delete),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2, list.getAdapter().getCount());

        profiles.onContextItemSelected(menuItem(list, 2, 1));
        assertEquals(1, list.getAdapter().getCount());
        // Deleting a profile must also remove its black- and white-list rows, not just the profile
        // row.
        assertTrue(db.getBlackListNumbers(other).isEmpty());
        assertTrue(db.getWhiteListNumbers(other).isEmpty());
    }

    @Test
    public void checkIndicatorMakesProfileCurrentAndPushesItsSettings() throws Exception {
        enableBlocking();
        addProfile("Night", "444", 3);
        ProfileListActivity profiles = Robolectric.buildActivity(ProfileListActivity.class).setup().get();
        ListView list = profiles.getListView();

        // Clicking the indicator inside the row makes the profile current; tapping the row itself
        // opens its settings instead, as tappingProfileOpensItsSettings shows.
        list.getAdapter().getView(1, null, list).findViewById(R.id.checkbox_indicator).performClick();

        assertEquals(2, (int) ApplicationSettings.getInstance(app).getCurrentProfile());
        assertEquals(R.drawable.ic_item_checked, checkImage(list, 1));
        assertEquals(R.drawable.ic_item_unchecked, checkImage(list, 0));
        // In black-list mode only the black-list entry is sent: count=1 and 444 with its block
        // mode 3, while the white-list 0800 is left out.
        assertTrue(awaitLog("327680 settings method=1 default=1 count=1 444:3"));
        CallBlockerPreferences prefs = Robolectric.buildActivity(CallBlockerPreferences.class).setup().get();
        // The main preferences screen reads the current profile's name into this summary.
        assertEquals("Current profile: Night", prefs.findPreference("setup_profiles").getSummary().toString());
    }

    @Test
    public void tappingProfileOpensItsSettings() {
        int other = addProfile("Night", "444", 3);
        ProfileListActivity profiles = Robolectric.buildActivity(ProfileListActivity.class).setup().get();
        tapRow(profiles.getListView(), 1);
        Intent next = shadowOf(profiles).getNextStartedActivity();
        assertEquals(ProfilePreferenceActivity.class.getName(), next.getComponent().getClassName());
        // The started screen must receive the id of the tapped profile, not its row position.
        assertEquals(other, next.getIntExtra("profile_id", -1));
    }

    private ProfilePreferenceActivity openProfile(int id) {
        Intent intent = new Intent(app, ProfilePreferenceActivity.class).putExtra("profile_id", id);
        return Robolectric.buildActivity(ProfilePreferenceActivity.class, intent).setup().visible().get();
    }

    /** Taps an entry of the open working-mode dialog, then runs the dismissal that the list preference posts to the dialog's window. */
    private static void chooseWorkingMode(int index) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        tapRow(dialog.getListView(), index);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void workingModeIsStoredAndApplied() throws Exception {
        enableBlocking();
        ProfilePreferenceActivity profile = openProfile(1);
        // The title joins the app name, the profile name and the screen name.
        assertEquals("Root Call Blocker Beta - Default - Profile settings", profile.getTitle().toString());
        ListPreference mode = (ListPreference) profile.findPreference("work_mode");
        // Stored working mode 1 is shown as the entry value black_list.
        assertEquals("black_list", mode.getValue());
        WhiteListNumber w = new WhiteListNumber();
        w.phone_number = "0301";
        w.profile_id = 1;
        // A white-list number is added to Default so that switching to white-list mode has an
        // entry to send.
        db.addWhiteListNumber(w);

        tapPreference(profile, R.string.pref_work_mode);
        chooseWorkingMode(1);

        assertEquals("white_list", mode.getValue());
        // Entry 1 is white_list and is stored as working mode 2; the log then carries method=2 and
        // the number 0301 with mode 0.
        assertEquals(2, (int) db.getProfile(1).working_mode);
        assertTrue(awaitLog("327680 settings method=2 default=1 count=1 0301:0"));

        tapPreference(profile, R.string.pref_work_mode);
        chooseWorkingMode(0);
        // Choosing entry 0 stores working mode 1 again, while the expected log line reads method=0
        // default=0 count=0.
        assertEquals(1, (int) db.getProfile(1).working_mode);
        assertTrue(awaitLog("327680 settings method=0 default=0 count=0"));
    }

    @Test
    public void profileEntriesOpenListsAndDefaults() {
        int other = addProfile("Night", "444", 3);
        ProfilePreferenceActivity profile = openProfile(other);
        int[] keys = {R.string.pref_black_list_setup, R.string.pref_white_list_setup, R.string.pref_defaults_setup};
        Class<?>[] screens = {BlackListActivity.class, WhiteListActivity.class, DefaultPreferences.class};
        // The keys and screens arrays are paired by index, and each screen opened must carry the
        // profile's id.
        for (int i = 0; i < keys.length; i++) {
            tapPreference(profile, keys[i]);
            Intent next = shadowOf(profile).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(other, next.getIntExtra("profile_id", -1));
        }
    }

    @Test
    public void defaultActionIsExclusiveStoredAndApplied() throws Exception {
        enableBlocking();
        // Block mode 0 on the number lets the log check show that changing the default leaves a
        // number's own mode as it was.
        addProfile("Night", "444", 0);
        // Profile 2 is made current; its settings are the ones the log line is expected to show.
        ApplicationSettings.getInstance(app).setCurrentProfile(2);
        Intent intent = new Intent(app, DefaultPreferences.class).putExtra("profile_id", 2);
        DefaultPreferences defaults = Robolectric.buildActivity(DefaultPreferences.class, intent).setup().visible().get();
        CheckBoxPreference hangup = (CheckBoxPreference) defaults.findPreference("blockmode_hangup");
        CheckBoxPreference dunAnswer = (CheckBoxPreference) defaults.findPreference("blockmode_dunanswer");
        CheckBoxPreference hangup2 = (CheckBoxPreference) defaults.findPreference("blockmode_hangup2");
        // Stored default block mode 1 is shown as the hangup box being ticked.
        assertTrue(hangup.isChecked());

        // Ticking hangup2 clears the other two boxes and stores 3, so the pushed line has
        // default=3 while 444 keeps mode 0.
        tapPreference(defaults, R.string.pref_blockmode_hangup2);
        assertTrue(hangup2.isChecked());
        assertFalse(hangup.isChecked());
        assertFalse(dunAnswer.isChecked());
        assertEquals(3, (int) db.getProfile(2).default_block_mode);
        assertTrue(awaitLog("327680 settings method=1 default=3 count=1 444:0"));

        // Tapping the ticked option again leaves it ticked and the stored value unchanged, so one
        // default action always stays chosen.
        tapPreference(defaults, R.string.pref_blockmode_hangup2);
        assertTrue(hangup2.isChecked());
        assertEquals(3, (int) db.getProfile(2).default_block_mode);
    }
}
