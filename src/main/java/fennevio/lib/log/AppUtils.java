/*
 * Looks up this app's resources by name and finds its data folder under /data/data. Without a
 * Context, it falls back to the process name read from /proc/self/cmdline. Failures come back as 0
 * or null rather than as exceptions, so every caller must check for those values.
 */
package fennevio.lib.log;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;

public final class AppUtils {

	public static final String getResourceString(Context context, String identifier, String defaultValue) {
		int resId = getResourceId(context, "string", identifier);
		// getIdentifier returns 0 for an unknown name, so 0 selects the default value.
		return 0 == resId ? defaultValue : context.getString(resId);
	}

	public static final int getResourceId(Context context, String type, String identifier) {
		if (null == context) {
			return 0;
		}
		Resources resources = context.getResources();
		String packageName = context.getPackageName();
		return null == resources ? 0 : resources.getIdentifier(identifier, type, packageName);
	}

	public static final File getDataDir(Context ctx) {
		String name;

		if (ctx != null) {
			name = ctx.getPackageName();
		} else {
			name = readProcessName();
		}
		// A missing or empty name (a null Context plus an unreadable cmdline) gives null.
		if (name == null || name.length() <= 0) {
			return null;
		}
		File res = new File("/data/data", name);
		try {
			// A path that is missing, or that exists but is not a folder, gives null.
			if (!res.exists() || !res.isDirectory()) {
				res = null;
			}
		} catch (SecurityException e) {
			res = null;
		}
		return res;
	}

	private static String readProcessName() {
		FileInputStream reader = null;
		String res;

		try {
			reader = new FileInputStream("/proc/self/cmdline");
			byte[] bbuff = new byte[1024];
			int count, len;
			len = reader.read(bbuff);
			for (count = 0; count < len; count++) {
				// Arguments in cmdline are split by NUL bytes. Cutting at the first byte of 32 or
				// less keeps the first token only, so "a.b.c\0x" gives len 5.
				if (bbuff[count] <= 32) {
					len = count;
					break;
				}
			}
			// len is -1 when read hits end of stream; that case also yields null.
			if (len > 0) {
				res = EncodingUtils.getAsciiString(bbuff, 0, len);
			} else {
				res = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (final Throwable e) {
				}
			}
		}

		return res;
	}

}
