package fennevio.lib.daemon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import fennevio.apps.rootcallblocker.beta.R;
import fennevio.lib.log.Logger;
import fennevio.lib.shell.CommandResult;
import fennevio.lib.shell.ShellRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the root daemon, which listens on a loopback port. Commands go out one at a time on a
 * worker thread; when no daemon runs, it is unpacked from the raw resources and started as root
 * first. The callback runs on the main thread.
 */
public final class DaemonSocket
{
	private static final int PORT = 40617;
	private static final String DAEMON_FILE = "callblocker_daemon";

	private static DaemonSocket instance = null;
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	private Context context;

	private DaemonSocket(Context context)
	{
		this.context = context;
	}

	/**
	 * The first caller's application context is kept.
	 */
	public static DaemonSocket getInstance(Context context)
	{
		if (instance == null)
			instance = new DaemonSocket(context.getApplicationContext());

		return instance;
	}

	/**
	 * True when the daemon accepts a connection.
	 */
	public static boolean isDaemonRunning()
	{
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 1000);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public static void sendCommand(final ClientCommand command, final CommandCallback callback)
	{
		final Context context = instance.context;
		final Handler mainHandler = new Handler(Looper.getMainLooper());

		worker.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Logger.logDebug("DaemonSocket.sendCommand(%s)", command);
				DaemonError error = isDaemonRunning() ? null : startDaemon(context);
				ClientCommand answer = null;

				if (error == null)
				{
					try (Socket socket = new Socket())
					{
						socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 1000);
						socket.setSoTimeout(10000);
						command.writeTo(new DataOutputStream(socket.getOutputStream()));
						answer = ClientCommand.readFrom(new DataInputStream(socket.getInputStream()));
					}
					catch (IOException e)
					{
						Logger.logException("DaemonSocket.sendCommand failed", e);
						error = DaemonError.ERROR_UNEXPECTED;
					}
				}

				final DaemonError result = error;
				final ClientCommand resultCommand = answer;
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (result == null)
							callback.onCommandResult(resultCommand);
						else
							callback.onDaemonError(result);
					}
				});
			}
		});
	}

	/**
	 * Unpacks the daemon into the files folder, runs it through su detached from the shell, and
	 * waits up to 20 seconds for it to accept connections. Returns null once it does.
	 */
	private static DaemonError startDaemon(Context context)
	{
		File daemon = new File(context.getFilesDir(), DAEMON_FILE);

		try (InputStream in = context.getResources().openRawResource(R.raw.callblocker_daemon);
			 OutputStream out = new FileOutputStream(daemon))
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
		}
		catch (Exception e)
		{
			Logger.logException("DaemonSocket: unpacking failed", e);
			return DaemonError.ERROR_NOT_UNPACKED;
		}

		if (!daemon.setExecutable(true, false))
			return DaemonError.ERROR_NOT_UNPACKED;

		CommandResult result = new ShellRunner().execute(
				"('" + daemon.getAbsolutePath() + "' </dev/null >/dev/null 2>&1 &)");

		if (result == null)
			return DaemonError.ERROR_UNEXPECTED;
		if (result.couldNotStart)
			return DaemonError.ERROR_ROOT_NOT_EXISTS;
		if (result.hasError)
			return DaemonError.ERROR_ROOT_NOT_ALLOWED;

		for (int i = 0; i < 100; i++)
		{
			if (isDaemonRunning())
				return null;
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}

		return DaemonError.ERROR_UNEXPECTED;
	}
}
