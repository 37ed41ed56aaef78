/*
 * Lets the user pick the default block mode of one profile from three checkboxes that act as a
 * single choice. The profile is loaded by the profile_id extra, and its default_block_mode of 1, 2
 * or 3 checks the matching box. Checking a box unchecks the other two, stores the new mode in the
 * database and reapplies the current settings. Unchecking a box is refused.
 */
package fennevio.apps.rootcallblocker.beta;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import fennevio.apps.rootcallblocker.beta.dbutils.BlockProfile;
import fennevio.lib.log.Logger;

public class DefaultPreferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
    private CheckBoxPreference hangupPref;
    private CheckBoxPreference hangup2Pref;
    private CheckBoxPreference dunAnswerPref;
    
    /**
     * Loaded once in onCreate and rewritten in place on each change, so later changes save the
     * same object.
     */
    private BlockProfile profile;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.defaults_preference_screen);
        
        // Callers must pass profile_id, and -1 marks the extra as missing.
        Logger.assertTrue(getIntent().getIntExtra("profile_id", -1) != -1, "Profile id must be given!");
        profile = CallBlockerDatabase.getInstance(this).getProfile(this.getIntent().getIntExtra("profile_id", -1));
        
        setTitle(String.format("%s - %s - %s", getString(R.string.app_name), profile.profile_name, getString(R.string.title_defaults)));

        hangupPref = (CheckBoxPreference) findPreference(getString(R.string.pref_blockmode_hangup));
        dunAnswerPref = (CheckBoxPreference) findPreference(getString(R.string.pref_blockmode_dunanswer));
        hangup2Pref = (CheckBoxPreference) findPreference(getString(R.string.pref_blockmode_hangup2));

        // Mode 1 is hang up, 2 is the dunanswer box and 3 is hang up 2; any other value leaves all
        // three unchecked.
        hangupPref.setChecked(profile.default_block_mode == 1);
        dunAnswerPref.setChecked(profile.default_block_mode == 2);
        hangup2Pref.setChecked(profile.default_block_mode == 3);

        hangupPref.setOnPreferenceChangeListener(this);
        hangup2Pref.setOnPreferenceChangeListener(this);
        dunAnswerPref.setOnPreferenceChangeListener(this);
    }

    /**
     * Returning false vetoes the change, which keeps a checked box from being cleared, so one mode
     * always stays chosen after a user change.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        if (preference.getKey().equals(getString(R.string.pref_blockmode_hangup)))
        {
            if ((Boolean) newValue)
            {
                // newValue is true here, so both other boxes become unchecked; setChecked does not
                // call back into this listener.
                dunAnswerPref.setChecked(!(Boolean) newValue);
                hangup2Pref.setChecked(!(Boolean) newValue);

                // The profile is written to the database before the settings are reapplied.
                profile.default_block_mode = 1;
                CallBlockerDatabase.getInstance(this).updateProfile(profile);
                ApplicationSettings.getInstance(this).applyCurrentSettings();

                return true;
            }
            else
                return false;
        }

        if (preference.getKey().equals(getString(R.string.pref_blockmode_dunanswer)))
        {
            if ((Boolean) newValue)
            {
                hangupPref.setChecked(!(Boolean) newValue);
                hangup2Pref.setChecked(!(Boolean) newValue);

                profile.default_block_mode = 2;
                CallBlockerDatabase.getInstance(this).updateProfile(profile);
                ApplicationSettings.getInstance(this).applyCurrentSettings();

                return true;
            }
            else
                return false;
        }
        
        if (preference.getKey().equals(getString(R.string.pref_blockmode_hangup2)))
        {
            if ((Boolean) newValue)
            {
                hangupPref.setChecked(!(Boolean) newValue);
                dunAnswerPref.setChecked(!(Boolean) newValue);

                profile.default_block_mode = 3;
                CallBlockerDatabase.getInstance(this).updateProfile(profile);
                ApplicationSettings.getInstance(this).applyCurrentSettings();

                return true;
            }
            else
                return false;
        }

        // A key other than the three block-mode keys is rejected.
        return false;
    }
}
