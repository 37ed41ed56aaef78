/*
 * Tests crash handling, the Logger and ShellRunner under Robolectric. Before each test the
 * crash_logs folder is emptied and CrashHandler's static fields are reset through reflection, so
 * each crash is handled as if it were the first. The crash helper initialises Logger and throws
 * from a worker thread. It then follows notification 196607 to the intent that opens
 * CrashReportActivity, whose crash_file extra names the report. Opening that screen removes the
 * file and the notification, yet the log survives a state save. Logger tests read ShadowLog's
 * entries for the tag beta.
 */
package fennevio.lib.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import fennevio.apps.rootcallblocker.beta.R;
import fennevio.lib.shell.CommandResult;
import fennevio.lib.shell.ShellRunner;

/** Crash report, Logger, ShellRunner. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {
    private Application app;
    private File crashLogs;

    @Before
    public void freshCrashHandler() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the data folder that Android makes for the app
        crashLogs = new File("/data/data/" + app.getPackageName(), "crash_logs");
        crashLogs.mkdirs();
        // Emptying the folder lets the later length check see only the report this test made.
        for (File f : crashLogs.listFiles())
            f.delete();
        // These static fields outlive a test in the same JVM; clearing them and setting
        // handlingCrash to false lets the next crash be handled again.
        for (String field : new String[] {"appContext", "notificationManager"}) {
            java.lang.reflect.Field f = CrashHandler.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
        java.lang.reflect.Field handling = CrashHandler.class.getDeclaredField("handlingCrash");
        handling.setAccessible(true);
        handling.set(null, false);
    }

    private Intent crash() throws Exception {
        Logger.init(app);
        // The exception is left uncaught so that the handler set up through Logger.init receives
        // it, with a cause chain for the report to record.
        Thread thread = new Thread(() -> {
            throw new RuntimeException("boom", new IllegalStateException("root cause"));
        }, "worker");
        thread.start();
        thread.join();
        // Idling lets work posted to the main looper finish before the notification is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(196607);
        // The saved intent is the one inside the notification's PendingIntent, that is, what
        // tapping the notification would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void uncaughtExceptionWritesReportAndNotifies() throws Exception {
        Intent open = crash();
        // After writing the report, the handler kills its own process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals(CrashReportActivity.class.getName(), open.getComponent().getClassName());
        File report = new File(open.getStringExtra("crash_file"));
        // Comparing canonical files resolves "..", so the report is proven to sit directly in
        // crash_logs.
        assertEquals(crashLogs.getCanonicalFile(), report.getParentFile().getCanonicalFile());
        String text = Files.readString(report.toPath());
        assertTrue(text.startsWith("package: fennevio.apps.rootcallblocker.beta [1, 1.0-beta]"));
        assertTrue(text.contains("Build info:"));
        assertTrue(text.contains("Thread worker(0x"));
        assertTrue(text.contains("Exception java.lang.RuntimeException with message 'boom'"));
        // The cause is written after the top exception with the prefix " in case of ".
        assertTrue(text.contains(" in case of Exception java.lang.IllegalStateException with message 'root cause'"));
        assertTrue(text.contains("======Logcat log:"));
    }

    @Test
    public void crashReportShowsViewsSendsAndCloses() throws Exception {
        Intent open = crash();
        // The text is read here because starting the report screen deletes the file.
        String log = Files.readString(new File(open.getStringExtra("crash_file")).toPath());
        ActivityController<CrashReportActivity> controller = Robolectric.buildActivity(CrashReportActivity.class, open).setup();
        CrashReportActivity report = controller.get();
        assertEquals(0, crashLogs.listFiles().length);
        assertEquals("Root Call Blocker Beta crashed",
                ((TextView) report.findViewById(R.id.lib_log_crashdialog_title)).getText().toString());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(196607));

        // The neutral button shows the full log and then hides itself.
        report.findViewById(R.id.lib_log_crashdialog_neutral_button).performClick();
        assertEquals(log, ((TextView) report.findViewById(R.id.lib_log_crashdialog_message)).getText().toString());
        assertEquals(View.GONE, report.findViewById(R.id.lib_log_crashdialog_neutral_button).getVisibility());

        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // The file is already deleted, so the rebuilt screen can only get the log from the saved
        // bundle, and it must stay open.
        report = Robolectric.buildActivity(CrashReportActivity.class, open).setup(saved).get();
        assertFalse(report.isFinishing());
        // The positive button starts a chooser around a mail intent with the log as body, then
        // finishes the screen.
        report.findViewById(R.id.lib_log_crashdialog_positive_button).performClick();
        Intent chooser = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(log, mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Crash report of Root Call Blocker Beta", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(report.isFinishing());

        // A second screen built from the same bundle checks that the negative button also
        // finishes.
        report = Robolectric.buildActivity(CrashReportActivity.class, open).setup(saved).get();
        report.findViewById(R.id.lib_log_crashdialog_negative_button).performClick();
        assertTrue(report.isFinishing());
    }

    @Test
    public void crashReportFinishesForMissingOrOutsideFile() throws Exception {
        File outside = new File(crashLogs.getParentFile(), "other.log");
        Files.writeString(outside.toPath(), "secret");
        File sneaky = new File(crashLogs, "../other.log");
        // A null path, a path that leaves the folder through "..", and a file beside the folder
        // must each make the screen finish at once.
        for (String path : new String[] {null, sneaky.getPath(), outside.getPath()}) {
            Intent open = new Intent(app, CrashReportActivity.class).putExtra("crash_file", path);
            assertTrue(Robolectric.buildActivity(CrashReportActivity.class, open).setup().get().isFinishing());
        }
        // The file outside the folder must not have been deleted.
        assertTrue(outside.exists());
        outside.delete();
    }

    private static List<String> logged() {
        // Each entry is written as priority and message, so debug 1 logged at Log.DEBUG becomes "3
        // debug 1".
        return ShadowLog.getLogsForTag("beta").stream().map(l -> l.type + " " + l.msg).collect(Collectors.toList());
    }

    @Test
    public void loggerLevelsTagAndAsserts() {
        Logger.init(RuntimeEnvironment.getApplication());
        ShadowLog.clear();
        // At verbose, debug 1 is kept; at info, debug 2 is dropped and warn a kept; at error, warn
        // b is dropped and error c kept; level 0 drops even error d.
        Logger.setLevel(Logger.LEVEL_VERBOSE);
        Logger.logDebug("debug %d", 1);
        Logger.setLevel(Logger.LEVEL_INFO);
        Logger.logDebug("debug %d", 2);
        Logger.logWarning("warn %s", "a");
        Logger.setLevel(Logger.LEVEL_ERROR);
        Logger.logWarning("warn %s", "b");
        Logger.logError("error %s", "c");
        Logger.setLevel(0);
        Logger.logError("error %s", "d");
        assertEquals(List.of(Log.DEBUG + " debug 1", Log.WARN + " warn a", Log.ERROR + " error c"), logged());

        // A true condition formats nothing, so passing a string for %d does not throw.
        Logger.assertTrue(true, "%d", "not formatted");
        // Each pair is the format passed and the expected message: normal formatting, a format
        // error turned into text, and a null format giving emptyMessage.
        for (Object[] c : new Object[][] {{"bad %s", "bad thing"}, {"%d", "exception during formating message: d != java.lang.String"}, {null, "emptyMessage"}}) {
            try {
                Logger.assertTrue(false, (String) c[0], "thing");
                fail();
            } catch (AssertionError e) {
                assertEquals(c[1], e.getMessage());
            }
        }
    }

    /**
     * The timeout stops the test if reading the command's output ever hangs.
     */
    @Test(timeout = 60000)
    public void shellRunnerReportsOutputErrorsAndExit() {
        // The expected 0 from id -u means the command ran as uid 0; a line on stderr lands in
        // errors and does not set hasError.
        CommandResult ok = new ShellRunner().execute("id -u; echo to-errors >&2");
        assertEquals(List.of("0"), ok.output);
        assertEquals(List.of("to-errors"), ok.errors);
        assertFalse(ok.hasError);
        assertFalse(ok.couldNotStart);

        // A failing exit status sets hasError while the output printed before it is kept.
        CommandResult failed = new ShellRunner().execute("echo partial; false");
        assertEquals(List.of("partial"), failed.output);
        assertTrue(failed.hasError);

        // more output than a pipe holds
        assertEquals(20000, new ShellRunner().execute("seq 20000").output.size());
    }
}
