/*
 * Registers itself as the default uncaught-exception handler. On a crash it writes a text report
 * into a crash_logs folder inside the data folder, then kills the process. The report holds
 * package and Build details, the thread, the chained stack traces, installed packages and the last
 * 250 logcat lines. When a Context is known, it also posts a notification that opens
 * CrashReportActivity with the report path. All state is static: the static block installs the
 * handler with no Context, and a later install(ctx) adds the Context needed for package details
 * and the notification.
 */
package fennevio.lib.log;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import fennevio.apps.rootcallblocker.beta.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

final class CrashHandler implements
		Thread.UncaughtExceptionHandler {
	/**
	 * The constructor sets initialized, so install creates a handler only while it is false.
	 * handlingCrash blocks reentry while a report is being made.
	 */
	private static boolean initialized, handlingCrash;
	private static NotificationManager notificationManager;
	private static Context appContext;
	private static CrashHandler instance;

	static {
		// Runs at class load, so crashes are caught even before init. Without a Context,
		// getDataDir falls back to the process name.
		CrashHandler.install(null);
	}

	private CrashHandler() {
		initialized = true;
		instance = this;
		// Called for its side effect of creating the folder ahead of any crash.
		getCrashLogDir();
	}

	private static File getCrashLogDir() {
		File res = AppUtils.getDataDir(appContext);
		if (res == null) {
			return res;
		}
		res = new File(res, "crash_logs");
		try {
			boolean exists = res.exists();
			// If a plain file holds the name, null is returned and no report gets written.
			if (exists && !res.isDirectory()) {
				res = null;
			} else if (!exists) {
				res.mkdirs();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			res = null;
		}
		return res;
	}

	private static File createCrashFile(File dir) {
		if (dir == null) {
			return null;
		}
		long ts = System.currentTimeMillis();
		// Milliseconds become seconds, so 1234567 ms gives the prefix "crash_1234_".
		// createTempFile adds a unique part, so two crashes in the same second still get separate
		// files.
		ts /= 1000;
		String prefix = "crash_" + Long.toString(ts) + "_";
		try {
			return File.createTempFile(prefix, ".log", dir);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private File writeCrashReport(Thread thread, Throwable ex) {
		File f = createCrashFile(getCrashLogDir());
		if (f == null) {
			return null;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
			NullSafeWriter wr = new NullSafeWriter(this,
					new OutputStreamWriter(fos));
			writeReportBody(wr, thread, ex);
			// Closing the writer flushes its 8192-char buffer; only then is the file complete.
			wr.close();
			return f;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Throwable e) {
				}
			}
		}
		return null;
	}

	public static final void install(Context ctx) {
		// Only the first non-null Context is kept; later calls never replace it or the
		// NotificationManager.
		if (appContext == null && ctx != null) {
			appContext = ctx.getApplicationContext();
			if (notificationManager == null) {
				notificationManager = (NotificationManager) appContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
			}
		}
		if (!initialized) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
		}
	}

	private static void writeLogcat(NullSafeWriter wr) throws IOException {
		Process proc = null;
		BufferedReader br = null;
		wr.write("======Logcat log:");
		wr.newLine();
		try {
			proc = Runtime.getRuntime().exec(
					new String[] { "logcat", "-d", "-v", "time", "-b", "main",
							"*:V" });

			br = new BufferedReader(new InputStreamReader(proc
					.getInputStream()), 1024);
			String line;
			List<String> list = new LinkedList<String>();
			while ((line = br.readLine()) != null) {
				list.add(line);
				while (list.size() > /* CRASH_REPORT_LOGCAT_MAX_LINES */250) {
					list.remove(0);
				}
			}
			for (String logLine : list) {
				wr.write(logLine);
				wr.newLine();
			}
		} catch (Exception e) {
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (Exception ignored) {
			}
			try {
				if (proc != null) {
					proc.destroy();
				}
			} catch (Exception ignored) {
			}

		}
	}

	private static void writePackageInfo(NullSafeWriter wr, String indent,
			PackageInfo info) throws IOException {
		wr.write(indent);
		wr.write("package: ");
		wr.write(info.packageName);
		wr.write(" [");
		wr.write(Integer.toString(info.versionCode));
		wr.write(", ");
		wr.write(info.versionName);
		wr.write("]");
		wr.newLine();
	}

	private static void writeStackTrace(NullSafeWriter wr, String indent,
			Throwable error) throws IOException {
		// Walks the cause chain. Before each cause it writes "in case of " and adds one space of
		// indent, so deeper causes nest further.
		do {
			wr.write("Exception ");
			wr.write(error.getClass().getName());
			wr.write(" with message '");
			// A null message is written as "null" by NullSafeWriter.
			wr.write(error.getMessage());
			wr.write("'");
			wr.newLine();
			StackTraceElement[] stack = error.getStackTrace();
			wr.write(indent);
			wr.write("Stack trace:");
			wr.newLine();
			for (StackTraceElement el : stack) {
				wr.write(indent);
				wr.write(" ");
				wr.write(el.getClassName());
				wr.write(".");
				wr.write(el.getMethodName());
				wr.write(" (");
				wr.write(el.getFileName());
				wr.write(":");
				wr.write(Integer.toString(el.getLineNumber()));
				wr.write(")");
				wr.newLine();
			}
			error = error.getCause();
			if (error == null) {
				return;
			}
			wr.write(indent);
			wr.write(" ");
			wr.write("in case of ");
			indent += " ";
		} while (true);
	}

	private static void writeReportBody(NullSafeWriter wr, Thread thread,
			Throwable error) throws IOException {
		PackageManager pm = null;

		if (appContext != null) {
			pm = appContext.getPackageManager();
			try {
				PackageInfo info = pm.getPackageInfo(
						appContext.getPackageName(), 0);
				writePackageInfo(wr, "", info);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		wr.write("Build info:");
		wr.newLine();
		StringBuilder builder = new StringBuilder();

		// Uses reflection to dump each static field of Build as " name=value". Each line ends with
		// "\n" rather than newLine().
		for (Field field : android.os.Build.class.getDeclaredFields()) {
			if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			String res;
			try {
				Object value = field.get(null);
				wr.write(" ");
				wr.write(field.getName());
				wr.write("=");
				res = (value == null) ? "null" : value.toString();
				wr.write(res);
				wr.write("\n");
			} catch (IllegalAccessException ignored) {
			}
		}
		wr.newLine();

		wr.write("Thread ");
		wr.write(thread.getName());
		wr.write("(0x");
		// The thread id is in hex, so id 26 prints as "0x1a".
		wr.write(Long.toString(thread.getId(), 16));
		wr.write(")");
		wr.newLine();

		writeStackTrace(wr, "", error);
		wr.newLine();

		// The package list needs a PackageManager, so it is left out when no Context was
		// installed.
		if (pm != null) {
			wr.write("Installed packages:");
			wr.newLine();
			List<PackageInfo> packages = pm
					.getInstalledPackages(0);
			for (PackageInfo info : packages) {
				writePackageInfo(wr, " ", info);
			}
			wr.newLine();
		}

		writeLogcat(wr);
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable error) {
		// A crash raised while a report is being handled returns at once instead of recursing.
		if (handlingCrash) {
			return;
		}
		handlingCrash = true;
		File file = null;
		Logger.logError("uncaughtException!!!");
		error.printStackTrace();
		try {
			file = writeCrashReport(thread, error);
			if (file != null) {
				if (appContext != null) {
					Logger.logError("adding crash notification");
					int iconID = AppUtils.getResourceId(appContext, "drawable",
							"log_override_notify_icon");
					if (iconID == 0) {
						// Falls back to the system error icon when the app defines no override
						// drawable.
						iconID = android.R.drawable.stat_notify_error;
					}
					CharSequence name = appContext.getApplicationInfo()
							.loadLabel(appContext.getPackageManager());
					if (name == null) {
						name = "ExampleApp";
					}
					String tkMsg = String
							.format(
									appContext
											.getResources()
											.getString(
													R.string.lib_log_notify_ticker_message),
									name);
					Intent intent = new Intent(appContext,
							CrashReportActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					intent.putExtra("crash_file", file.getAbsolutePath());
					// The same id is passed to notify below, so the activity can cancel this
					// notification.
					intent.putExtra("crash_notify_id", 196607);
					PendingIntent contentIntent = PendingIntent
							.getActivity(
									appContext,
									/* requestCode= */0,
									intent,
											/* flags= */PendingIntent.FLAG_UPDATE_CURRENT);
					Notification notification = new Notification(
							iconID,
							tkMsg,
											/* when= */System
													.currentTimeMillis());
					notification
							.setLatestEventInfo(
									appContext,
									name,
									appContext
											.getResources()
											.getString(
													R.string.lib_log_notify_content_message),
									contentIntent);
					notificationManager.notify(/* id= */196607,
							notification);
				}
			}
		} catch (Exception e) {
		}
		Logger.logError("killing self");
		// Ends the process directly; no earlier default handler is called.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
