/*
 * Checks what the preferences screen shows when blocking is ticked but root cannot be had. Before
 * each test the daemon is stopped and any su in the folder named by no.su.path is deleted. A test
 * then either leaves su absent or writes a script there that prints an authentication failure and
 * exits 1. The shared helper ticks the setting, waits for the dialog, checks that the checkbox and
 * the stored flag both ended up off, and returns the dialog's text.
 */
package fennevio.apps.rootcallblocker.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import fennevio.lib.shell.ShellRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Error paths of turning blocking on. Runs in its own JVM whose PATH holds only the no-su folder
 * (see pom.xml): empty, it is a phone without su; with an su that refuses at once, without reading
 * the command, a phone whose user denied root.
 */
public class NoRootTest extends AppTest {
    /**
     * Whether this file exists decides if su can be found, so each test controls the outcome by
     * creating or deleting it.
     */
    private final File noSu = new File(System.getProperty("no.su.path"), "su");

    @Before
    public void noDaemon() throws Exception {
        killDaemon();
        // mkdirs gives the later writeString a folder to write into, and delete keeps a script
        // left by refusedSuShowsSuDialog from reaching the other tests.
        noSu.getParentFile().mkdirs();
        noSu.delete();
    }

    private String tickBlockingAndReadDialog() throws Exception {
        CallBlockerPreferences prefs = Robolectric.buildActivity(CallBlockerPreferences.class).setup().visible().get();
        app.getSharedPreferences("callblocker_preferences", 0).edit().putBoolean("callblocker_enabled", true).commit();
        tapPreference(prefs, R.string.pref_callblocker_enabled);
        // The dialog may not exist right after the tap, so the test polls for it instead of
        // reading it at once.
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Both the checkbox and the stored flag must be off after the failure, even though the
        // flag was written true just before the tap.
        assertFalse(((CheckBoxPreference) prefs.findPreference("callblocker_enabled")).isChecked());
        assertFalse(ApplicationSettings.getInstance(app).isCallBlockerEnabled());
        return ((TextView) shadowOf(dialog).getView()).getText().toString();
    }

    @Test
    public void phoneWithoutSuShowsNoRootDialog() throws Exception {
        assertEquals(app.getString(R.string.dialog_no_root), tickBlockingAndReadDialog());
    }

    @Test
    public void refusedSuShowsSuDialog() throws Exception {
        // The script answers on stderr and exits 1 without reading its input, which is how an su
        // behaves once the user has refused root.
        Files.writeString(noSu.toPath(), "#!/bin/sh\necho 'su: Authentication failure' >&2\nexit 1\n");
        noSu.setExecutable(true);
        assertEquals(app.getString(R.string.dialog_su_denied), tickBlockingAndReadDialog());
    }

    @Test
    public void shellRunnerCannotStartWithoutSu() {
        // With no su present, the runner has to report that it could not start, not that the
        // command failed.
        assertTrue(new ShellRunner().execute("id").couldNotStart);
    }
}
