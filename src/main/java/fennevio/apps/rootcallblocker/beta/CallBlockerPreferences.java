/*
 * Main preference screen, backed by the preferences file named in resources. Turning the enable
 * checkbox on does not check it: onPreferenceChange sends a start command to the daemon and
 * returns false. Only onCommandResult then checks the box and records blocking as enabled.
 * onDaemonError shows a dialog for the two root errors, disables blocking and leaves the box
 * unchecked. The profiles entry opens ProfileListActivity, and its summary shows the current
 * profile's name, set in onCreate and again in onResume.
 */
package fennevio.apps.rootcallblocker.beta;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import fennevio.lib.daemon.ClientCommand;
import fennevio.lib.daemon.CommandCallback;
import fennevio.lib.daemon.DaemonError;
import fennevio.lib.daemon.DaemonSocket;
import fennevio.lib.log.Logger;

public class CallBlockerPreferences extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, CommandCallback {

    @Override
    public final void onCommandResult(final ClientCommand command) {
        Toast.makeText(this, getString(R.string.toast_call_blocker_started), Toast.LENGTH_SHORT).show();
        ((CheckBoxPreference) findPreference(getString(R.string.pref_callblocker_enabled))).setChecked(true);
        ApplicationSettings.getInstance(this).setCallBlockEnabled(true);
    }

    @Override
    public final void onDaemonError(final DaemonError errorCode) {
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
        // Runs for every error code, after the handling specific to that code.
        ApplicationSettings.getInstance(this).disableCallBlocker();
        ((CheckBoxPreference) findPreference(getString(R.string.pref_callblocker_enabled))).setChecked(false);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before addPreferencesFromResource so the preferences read and write this named file
        // instead of the default one.
        getPreferenceManager().setSharedPreferencesName(getString(R.string.callblocker_preferences_file));
        setContentView(R.layout.preference_screen);
        setTitle(String.format("%s - %s",
                this.getString(R.string.app_name),
                this.getString(R.string.title_main_preferences)));
        addPreferencesFromResource(R.xml.call_blocker_preferences);
        findPreference(getString(R.string.pref_callblocker_enabled)).setOnPreferenceChangeListener(this);
        findPreference(getString(R.string.pref_setup_profiles)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.pref_setup_profiles)).
                setSummary(String.format(getString(R.string.title_current_profile),
                        CallBlockerDatabase.getInstance(this).
                                getProfile(ApplicationSettings.getInstance(this).getCurrentProfile()).profile_name));
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        Logger.logDebug("onPreferenceChange(%s,%s)", preference, newValue);
        if (preference.getKey().equals(getString(R.string.pref_callblocker_enabled))) {
            // the checkbox is only checked once the daemon has reported back
            ((CheckBoxPreference) findPreference(getString(R.string.pref_callblocker_enabled))).setChecked(false);
            if ((Boolean) newValue) {
                DaemonSocket.getInstance(this);
                // The answer arrives later at onCommandResult or onDaemonError, with this activity
                // as the callback.
                DaemonSocket.sendCommand(new ClientCommand(65536), this);
            } else {
                // Turning blocking off needs no answer from the daemon.
                ApplicationSettings.getInstance(this).setCallBlockEnabled(false);
            }
        }
        // Returning false stops the framework from storing newValue, so only the code above and
        // the daemon callbacks set the checkbox.
        return false;
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        if (preference.getKey().equals(getString(R.string.pref_setup_profiles))) {
            Intent i = new Intent(this, ProfileListActivity.class);
            // Passes the current profile id as the profile_id extra.
            i.putExtra("profile_id", ApplicationSettings.getInstance(this).getCurrentProfile());
            startActivityForResult(i, 65520);
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the summary from onCreate so it is current each time the screen comes back to
        // the front.
        findPreference(getString(R.string.pref_setup_profiles)).
                setSummary(String.format(getString(R.string.title_current_profile),
                        CallBlockerDatabase.getInstance(this).
                                getProfile(ApplicationSettings.getInstance(this).getCurrentProfile()).profile_name));
    }
}
