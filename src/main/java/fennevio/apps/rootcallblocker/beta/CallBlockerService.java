/*
 * Service that starts the daemon and then pushes the current settings to it. onStartCommand sends
 * the start command with this service as the callback. A successful result starts a thread whose
 * run applies the current settings, and an error stops the service. onBind returns the service
 * itself as its IBinder, whose methods are empty or return null or false; binding also starts the
 * settings thread.
 */
package fennevio.apps.rootcallblocker.beta;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.os.ShellCallback;

import fennevio.lib.daemon.ClientCommand;
import fennevio.lib.daemon.CommandCallback;
import fennevio.lib.daemon.DaemonError;
import fennevio.lib.daemon.DaemonSocket;
import fennevio.lib.log.Logger;

import java.io.FileDescriptor;

public class CallBlockerService extends Service implements IBinder, CommandCallback, Runnable {

    @Override
    public final void onCommandResult(final ClientCommand command) {
        // Settings are applied on a new thread, not on the callback's thread.
        new Thread(this).start();
    }

    @Override
    public final void onDaemonError(final DaemonError errorCode) {
        Logger.assertTrue(false,
                "Error starting daemon, error code: %s", errorCode.toString());
        // With the daemon not started the service has nothing to do, so it stops itself.
        stopSelf();
    }

    @Override
    public void dump(final FileDescriptor fd, final String[] args) {
    }

    @Override
    public void dumpAsync(final FileDescriptor fd, final String[] args) {
    }

    // IBinder method that the phone's SDK hides; the host's classes declare it.
    public void shellCommand(final FileDescriptor in, final FileDescriptor out, final FileDescriptor err,
                             final String[] args, final ShellCallback shellCallback, final ResultReceiver resultReceiver) {
    }

    @Override
    public String getInterfaceDescriptor() {
        return null;
    }

    @Override
    public boolean isBinderAlive() {
        return false;
    }

    @Override
    public void linkToDeath(final DeathRecipient recipient, final int flags) {
    }

    @Override
    public IBinder onBind(final Intent intent) {
        new Thread(this).start();
        return this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        DaemonSocket.getInstance(this);
        DaemonSocket.sendCommand(new ClientCommand(65536), this);
        // START_STICKY asks the system to restart the service if it is killed.
        return START_STICKY;
    }

    @Override
    public boolean pingBinder() {
        return false;
    }

    @Override
    public IInterface queryLocalInterface(final String descriptor) {
        return null;
    }

    @Override
    public void run() {
        ApplicationSettings.getInstance(this).applyCurrentSettings();
    }

    @Override
    public boolean transact(final int code, final Parcel data, final Parcel reply, final int flags) {
        return false;
    }

    @Override
    public boolean unlinkToDeath(final DeathRecipient recipient, final int flags) {
        return false;
    }

}
