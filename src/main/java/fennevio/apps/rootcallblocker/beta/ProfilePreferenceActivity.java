/*
 * Preference screen for one profile, chosen by the profile_id extra. The work-mode list sets the
 * profile's working_mode to 1 for black list or 2 for white list, stores it and applies the
 * matching list. Three clickable entries open the black list, white list and default block mode
 * screens, each given the same profile_id.
 */
package fennevio.apps.rootcallblocker.beta;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import fennevio.apps.rootcallblocker.beta.dbutils.BlockProfile;
import fennevio.lib.log.Logger;

public class ProfilePreferenceActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
    private BlockProfile profile;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before the preferences are inflated, so their values are kept in the app's named
        // preferences file and not the default one.
        getPreferenceManager().setSharedPreferencesName(getString(R.string.callblocker_preferences_file));

        setContentView(R.layout.preference_screen);
        addPreferencesFromResource(R.xml.profile_preference_screen);

        // -1 means the extra is missing, so callers must supply it.
        Logger.assertTrue(getIntent().getIntExtra("profile_id", -1) != -1, "Profile id must be given!");
        profile = CallBlockerDatabase.getInstance(this).getProfile(this.getIntent().getIntExtra("profile_id", -1));
        
        setTitle(String.format("%s - %s - %s", getString(R.string.app_name), profile.profile_name, getString(R.string.title_profile_preferences)));
        
        findPreference(this.getString(R.string.pref_black_list_setup)).setOnPreferenceClickListener(this);
        findPreference(this.getString(R.string.pref_white_list_setup)).setOnPreferenceClickListener(this);
        findPreference(this.getString(R.string.pref_defaults_setup)).setOnPreferenceClickListener(this);
        // working_mode is 1-based and the list index is 0-based, so mode 1 selects the first entry
        // and mode 2 the second.
        findPreference(this.getString(R.string.pref_work_mode)).setOnPreferenceChangeListener(this);
        ((ListPreference) findPreference(this.getString(R.string.pref_work_mode))).setValueIndex(profile.working_mode - 1);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        if (preference.getKey().equals(this.getString(R.string.pref_work_mode)))
        {
            // In the black-list branch the settings call comes before the profile is stored, while
            // the white-list branch stores first and then applies.
            if (((String) newValue).equals("black_list"))
            {
                ApplicationSettings.getInstance(this).applyBlackListIfEnabled();
                profile.working_mode = 1;
                CallBlockerDatabase.getInstance(this).updateProfile(profile);
            }

            if (((String) newValue).equals("white_list"))
            {
                profile.working_mode = 2;
                CallBlockerDatabase.getInstance(this).updateProfile(profile);
                ApplicationSettings.getInstance(this).applyWhiteListIfEnabled();
            }

            // Any value for this key is accepted so the list preference saves it, even one
            // matching neither branch.
            return true;
        }

        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        if (preference.getKey().equals(this.getString(R.string.pref_black_list_setup)))
        {
            Intent i = new Intent(this, BlackListActivity.class);
            i.putExtra("profile_id", profile._id);
            startActivity(i);
        }
        
        else if (preference.getKey().equals(this.getString(R.string.pref_white_list_setup)))
        {
            Intent i = new Intent(this, WhiteListActivity.class);
            i.putExtra("profile_id", profile._id);
            startActivity(i);
        }
        
        else if (preference.getKey().equals(this.getString(R.string.pref_defaults_setup)))
        {
            // Passes profile_id, the extra DefaultPreferences requires in order to load the
            // profile.
            Intent i = new Intent(this, DefaultPreferences.class);
            i.putExtra("profile_id", profile._id);
            startActivity(i);
        }

        // Returning false leaves the click to the default handling after the screen has been
        // started.
        return false;
    }
}
