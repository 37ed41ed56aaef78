package fennevio.apps.rootcallblocker.beta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import fennevio.lib.daemon.DaemonSocket;
import host.PhoneProviderStub;

/**
 * Base of the app's tests: fresh singletons and a stand-in phone provider for every test, and
 * helpers to wait for the daemon and the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected PhoneProviderStub phone;

    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[] {ApplicationSettings.class, CallBlockerDatabase.class,
                PhoneNameResolver.class, DaemonSocket.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        phone = PhoneProviderStub.register();
    }

    /** Adds a contact with these phone numbers to the phone, as the contacts app would; returns its id. */
    protected long addContact(String name, String... numbers) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact));
        for (String number : numbers) {
            ContentValues data = new ContentValues();
            data.put("contact_id", id);
            data.put("mimetype", "vnd.android.cursor.item/phone_v2");
            data.put("data1", number);
            data.put("data2", 2);
            app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, data);
        }
        return id;
    }

    /** Runs the main looper until the condition holds, for 30 seconds at most. */
    protected static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Ends a stand-in daemon left from an earlier test, so that this test's app starts its own. */
    protected static void killDaemon() throws InterruptedException {
        ProcessHandle.allProcesses()
                .filter(p -> p.info().commandLine().orElse("").contains("callblocker_daemon"))
                .forEach(ProcessHandle::destroyForcibly);
        long end = System.currentTimeMillis() + 10000;
        while (DaemonSocket.isDaemonRunning() && System.currentTimeMillis() < end)
            Thread.sleep(50);
    }

    /** The lines the stand-in daemon logged for this test's app. */
    protected List<String> daemonLog() {
        try {
            return Files.readAllLines(new File(app.getFilesDir(), "daemon.log").toPath());
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    protected boolean awaitLog(String line) throws InterruptedException {
        return await(() -> daemonLog().contains(line));
    }

    /** Taps the preference with that key in the screen's list. */
    protected static void tapPreference(PreferenceActivity activity, int key) {
        Preference preference = activity.findPreference(activity.getString(key));
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == preference)
                tapRow(list, i);
    }

    /** The long-press menu's item with that id, chosen on a row of the list. */
    protected static MenuItem menuItem(ListView list, int itemId, int position) {
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list, position, list.getAdapter().getItemId(position));
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    /** Taps a row of a list. */
    protected static void tapRow(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
    }
}
