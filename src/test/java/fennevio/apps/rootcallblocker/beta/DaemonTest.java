/*
 * Checks what the app sends to the root daemon and when, reading each message back from
 * daemon.log, and tries the DaemonSocket client on its own. The base class resets the singletons,
 * then this class's setup kills any daemon left running, so each test starts with no daemon and
 * fresh database and settings objects. Helpers add black- and white-list numbers to profile 1 and
 * switch blocking through the shared preferences. The later tests cover the daemon-started
 * broadcast, binding to the service, and boot.
 */
package fennevio.apps.rootcallblocker.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import fennevio.apps.rootcallblocker.beta.dbutils.BlackListNumber;
import fennevio.apps.rootcallblocker.beta.dbutils.BlockProfile;
import fennevio.apps.rootcallblocker.beta.dbutils.WhiteListNumber;
import fennevio.lib.daemon.ClientCommand;
import fennevio.lib.daemon.CommandCallback;
import fennevio.lib.daemon.DaemonError;
import fennevio.lib.daemon.DaemonSocket;

/** Blocking on and off, settings sent, daemon client, daemon started and boot. */
public class DaemonTest extends AppTest {
    private CallBlockerDatabase db;
    private ApplicationSettings settings;

    /**
     * JUnit runs the base class's resetApp before this, so getInstance here builds new singletons.
     */
    @Before
    public void freshDaemon() throws Exception {
        killDaemon();
        db = CallBlockerDatabase.getInstance(app);
        settings = ApplicationSettings.getInstance(app);
    }

    private void addBlack(String number, int mode) {
        BlackListNumber n = new BlackListNumber();
        n.phone_number = number;
        n.block_mode = mode;
        n.profile_id = 1;
        db.addBlackListNumber(n);
    }

    private void addWhite(String number) {
        WhiteListNumber n = new WhiteListNumber();
        n.phone_number = number;
        n.profile_id = 1;
        db.addWhiteListNumber(n);
    }

    private void setEnabled(boolean enabled) {
        app.getSharedPreferences("callblocker_preferences", 0).edit()
                .putBoolean("callblocker_enabled", enabled).commit();
    }

    @Test
    public void tickingBlockingStartsDaemonAndSendsTheProfilesList() throws Exception {
        // The stored number holds spaces, brackets and a ;x suffix, all gone by the time it is
        // sent: +4930123 with its mode 2.
        addBlack("+49 (30) 123;x", 2);
        CallBlockerPreferences prefs = Robolectric.buildActivity(CallBlockerPreferences.class).setup().visible().get();
        CheckBoxPreference box = (CheckBoxPreference) prefs.findPreference("callblocker_enabled");

        tapPreference(prefs, R.string.pref_callblocker_enabled);

        // The tap alone leaves the box unticked; it becomes ticked, with the started toast, once
        // the daemon has been started and taken the settings, and the start line precedes the
        // settings line in daemon.log.
        assertFalse(box.isChecked());
        assertTrue(awaitLog("327680 settings method=1 default=1 count=1 +4930123:2"));
        assertEquals("65536 start method=0 default=0 count=0", daemonLog().get(0));
        assertEquals("Call blocker started", ShadowToast.getTextOfLatestToast());
        assertTrue(box.isChecked());
        assertTrue(settings.isCallBlockerEnabled());

        // Unticking sends settings with method 0, default 0 and no numbers.
        tapPreference(prefs, R.string.pref_callblocker_enabled);
        assertTrue(awaitLog("327680 settings method=0 default=0 count=0"));
        assertFalse(box.isChecked());
        assertFalse(settings.isCallBlockerEnabled());
    }

    @Test
    public void preferencesStoreTheirFlagsAndNameTheCurrentProfile() {
        CallBlockerPreferences prefs = Robolectric.buildActivity(CallBlockerPreferences.class).setup().visible().get();
        assertEquals("Current profile: Default", prefs.findPreference("setup_profiles").getSummary().toString());
        // By default start on boot is off and notifications are on; each tap flips one of them.
        assertFalse(settings.isStartOnBoot());
        assertTrue(settings.isShowNotifications());

        tapPreference(prefs, R.string.pref_callblocker_start_on_boot);
        tapPreference(prefs, R.string.pref_callblocker_show_notifications);
        assertTrue(settings.isStartOnBoot());
        assertFalse(settings.isShowNotifications());

        tapPreference(prefs, R.string.pref_setup_profiles);
        Intent next = shadowOf(prefs).getNextStartedActivity();
        assertEquals(ProfileListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void blackListNumbersAreCleanedAndKeepTheirModes() throws Exception {
        setEnabled(true);
        // Dashes, spaces and the ;ab suffix are dropped, while -1, -2 and each number's mode are
        // sent as stored.
        addBlack("0171-555 12;ab", 0);
        addBlack("-1", 3);
        addBlack("-2", 1);
        settings.applyCurrentSettings();
        assertTrue(awaitLog("327680 settings method=1 default=1 count=3 017155512:0 -1:3 -2:1"));
    }

    @Test
    public void emptyBlackListSendsNoBlocking() throws Exception {
        setEnabled(true);
        settings.applyBlackListIfEnabled();
        assertTrue(awaitLog("327680 settings method=0 default=0 count=0"));
    }

    @Test
    public void whiteListModeSendsWhiteListWithZeroModes() throws Exception {
        setEnabled(true);
        // In working mode 2 only the white list goes out, cleaned and each with mode 0; the
        // black-list 999 is left out, and the profile's default mode 3 is sent as default.
        addWhite("+1 (555) 0100");
        addWhite("-2");
        addBlack("999", 2);
        BlockProfile p = db.getProfile(1);
        p.working_mode = 2;
        p.default_block_mode = 3;
        db.updateProfile(p);
        settings.applyCurrentSettings();
        assertTrue(awaitLog("327680 settings method=2 default=3 count=2 +15550100:0 -2:0"));
    }

    @Test
    public void nothingIsSentWhileBlockingIsOffAndNoDaemonRuns() throws Exception {
        addBlack("123", 0);
        // With blocking off neither call starts a daemon; the sleep and idle give any queued
        // worker task time to finish before the checks.
        settings.applyCurrentSettings();
        settings.setCallBlockEnabled(false);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DaemonSocket.isDaemonRunning());
        assertTrue(daemonLog().isEmpty());
    }

    private final List<Object> answers = new ArrayList<>();
    /**
     * Records each result or error, or a marker string if the callback ran off the main thread, so
     * tests also check the thread.
     */
    private final CommandCallback recorder = new CommandCallback() {
        @Override
        public void onCommandResult(ClientCommand command) {
            answers.add(Looper.myLooper() == Looper.getMainLooper() ? command : "off the main thread");
        }

        @Override
        public void onDaemonError(DaemonError error) {
            answers.add(Looper.myLooper() == Looper.getMainLooper() ? error : "off the main thread");
        }
    };

    @Test
    public void daemonClientStartsDaemonAndAnswersOnTheMainThread() throws Exception {
        // Written by hand in the order the logged line shows: method 1, default 2, a count of 1,
        // then the number and its mode 3.
        ClientCommand command = new ClientCommand(327680);
        command.writeInt(1);
        command.writeInt(2);
        command.writeInt(1);
        command.writeString("0301234");
        command.writeInt(3);
        // sendCommand takes its context from the singleton, which resetApp cleared, so getInstance
        // must come first.
        DaemonSocket.getInstance(app);
        DaemonSocket.sendCommand(command, recorder);
        assertTrue(await(() -> !answers.isEmpty()));
        assertTrue(answers.get(0) instanceof ClientCommand);
        assertTrue(DaemonSocket.isDaemonRunning());
        assertEquals("327680 settings method=1 default=2 count=1 0301234:3", daemonLog().get(0));
    }

    @Test
    public void daemonThatDropsTheCommandIsAnUnexpectedError() throws Exception {
        // A listener on the daemon's loopback port takes two connections, the running check and
        // the command, and closes each unanswered; reading the answer then hits the end of the
        // stream and is reported as ERROR_UNEXPECTED.
        try (ServerSocket fake = new ServerSocket(40617, 50, InetAddress.getLoopbackAddress())) {
            Thread closer = new Thread(() -> {
                try {
                    for (int i = 0; i < 2; i++)
                        try (Socket s = fake.accept()) {
                            // closes without an answer
                        }
                } catch (Exception ignored) {
                }
            });
            closer.start();
            DaemonSocket.getInstance(app);
            DaemonSocket.sendCommand(new ClientCommand(65536), recorder);
            assertTrue(await(() -> !answers.isEmpty()));
            assertEquals(DaemonError.ERROR_UNEXPECTED, answers.get(0));
        }
    }

    @Test
    public void daemonStartedBroadcastStartsServiceWhichPushesSettings() throws Exception {
        setEnabled(true);
        addBlack("555", 1);
        // The daemon-started broadcast only starts CallBlockerService; its start command then
        // sends the settings, and daemon.log still begins with the start line.
        app.sendBroadcast(new Intent("fennevio.daemon.phone.STARTED"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallBlockerService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildService(CallBlockerService.class, started).create().startCommand(0, 1);
        assertTrue(awaitLog("327680 settings method=1 default=1 count=1 555:1"));
        assertEquals("65536 start method=0 default=0 count=0", daemonLog().get(0));
    }

    @Test
    public void bindingToServicePushesSettings() throws Exception {
        setEnabled(true);
        addBlack("777", 2);
        // Binding alone, with no start command, also sends the settings.
        Robolectric.buildService(CallBlockerService.class).create().bind();
        assertTrue(awaitLog("327680 settings method=1 default=1 count=1 777:2"));
    }

    @Test
    public void bootStartsServiceOnlyWhenStartOnBootIsOn() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Called directly with start on boot off, the receiver starts no service; once the flag is
        // on, the boot broadcast starts CallBlockerService.
        new DaemonBroadcastReceiver().onReceive(app, boot);
        assertEquals(null, shadowOf(app).getNextStartedService());

        app.getSharedPreferences("callblocker_preferences", 0).edit()
                .putBoolean("callblocker_start_on_boot", true).commit();
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CallBlockerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
