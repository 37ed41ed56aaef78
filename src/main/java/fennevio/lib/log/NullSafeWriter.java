/*
 * A BufferedWriter with an 8192-char buffer that writes "null" in place of a null String, so the
 * report code can pass possibly null values unchecked.
 */
package fennevio.lib.log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

final class NullSafeWriter extends BufferedWriter {
	@SuppressWarnings("unused")
	private CrashHandler handler;

	public NullSafeWriter(CrashHandler handler, Writer wr) {
		super(wr, 8192);
		this.handler = handler;
	}

	@Override
	public final void write(String s) throws IOException {
		if (s == null) {
			s = "null";
		}
		super.write(s);
	}

	@Override
	public final void write(String str, int offset, int count)
			throws IOException {
		if (str == null) {
			str = "null";
		}
		// With a null string, offset and count index into the four-character "null".
		super.write(str, offset, count);
	}
}
