/*
 * A static logging front end over android.util.Log with a number threshold. init reads the tag and
 * level from optional app resources, then installs CrashHandler. Until init is called, the tag is
 * a fixed default and every level logs.
 */
package fennevio.lib.log;

import android.content.Context;
import android.util.Log;

public final class Logger {
	/**
	 * A larger number means more output. A message logs when logLevel is at least its level, so
	 * level 30 keeps info, warn and error but drops debug.
	 */
	public static final int LEVEL_VERBOSE = 50;
	public static final int LEVEL_DEBUG = 40;
	public static final int LEVEL_INFO = 30;
	public static final int LEVEL_WARN = 20;
	public static final int LEVEL_ERROR = 10;

	private static int logLevel;
	private static String tag = "ExampleDefault";

	/**
	 * Set by setLevel; the log methods below compare logLevel directly instead.
	 */
	private static boolean verboseEnabled;
	private static boolean debugEnabled;
	private static boolean infoEnabled;
	private static boolean warnEnabled;
	private static boolean errorEnabled;

	private static Context appContext;
	private static Object lock = new Object();

	static {
		setLevel(LEVEL_VERBOSE);
	}

	public static final void setLevel(int level) {
		logLevel = level;
		verboseEnabled = logLevel >= LEVEL_VERBOSE;
		debugEnabled = logLevel >= LEVEL_DEBUG;
		infoEnabled = logLevel >= LEVEL_INFO;
		warnEnabled = logLevel >= LEVEL_WARN;
		errorEnabled = logLevel >= LEVEL_ERROR;
	}

	public static final void init(Context ctx) {
		boolean res = false;
		if (ctx != null) {
			synchronized (lock) {
				appContext = ctx.getApplicationContext();
				if (appContext != null) {
					String tmp = AppUtils.getResourceString(appContext, "log_override_tag", null);
					if (tmp == null || tmp.length() == 0) {
						tmp = appContext.getPackageName();
						int pos = tmp.lastIndexOf(".");
						// Without an override, the tag is the last segment of the package name, so
						// "a.b.c" becomes "c".
						tmp = (pos < 0) ? tmp : tmp.substring(pos + 1, tmp.length());
						tag = tmp;
					} else {
						tag = tmp;
					}
					int resId = AppUtils.getResourceId(appContext, "integer", "log_override_level");
					// A missing resource gives -1, and any negative value leaves the current level
					// as it is.
					int newLevel = (resId == 0) ? -1 : appContext.getResources().getInteger(resId);
					res = newLevel >= 0;
					if (res) {
						setLevel(newLevel);
					}
				}
			}
		}
		// Runs even with a null ctx, so the crash handler is registered in every case.
		CrashHandler.install(appContext);
	}

	public static final void logException(String message, Throwable e) {
		if (logLevel >= LEVEL_ERROR) {
			Log.e(tag, message, e);
		}
	}

	public static final void logError(String message, Object... params) {
		if (logLevel >= LEVEL_ERROR) {
			// message is a format string, filled in from params by String.format.
			Log.e(tag, String.format(message, params));
		}
	}

	/**
	 * Throws AssertionError whether or not Java assertions are turned on.
	 */
	public static final void assertTrue(boolean expression, String message, Object... params) {
		if (expression) {
			return;
		}
		if (message == null) {
			message = "emptyMessage";
		} else {
			try {
				message = String.format(message, params);
			} catch (Throwable e) {
				// A bad format string is reported in the error text instead of hiding the failed
				// assertion.
				message = "exception during formating message: " + e.getMessage();
			}
		}
		throw new AssertionError(message);
	}

	public static final void logWarning(String message, Object... params) {
		if (logLevel >= LEVEL_WARN) {
			Log.w(tag, String.format(message, params));
		}
	}

	public static final void logDebug(String message, Object... params) {
		if (logLevel >= LEVEL_DEBUG) {
			Log.d(tag, String.format(message, params));
		}
	}
}
