/*
 * Runs one command through a root shell. It starts "su -c sh", writes the command to its stdin
 * followed by "; exit", reads all stdout and then all stderr, and waits for the exit code. If su
 * cannot be launched, the result has couldNotStart set. An interrupt or an I/O error while reading
 * gives null.
 */
package fennevio.lib.shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class ShellRunner {
	public final CommandResult execute(String cmd) {
		Process proc;
		CommandResult res;
		InputStreamReader is, es;
		BufferedReader br, er;

		try {
			proc = Runtime.getRuntime().exec(new String[] { "su", "-c", "sh" });
		} catch (IOException e) {
			res = new CommandResult(this, null, cmd);
			res.couldNotStart = true;
			return res;
		}

		if (proc != null) {
			is = new InputStreamReader(proc.getInputStream());
			br = new BufferedReader(is, 1024);
			es = new InputStreamReader(proc.getErrorStream());
			er = new BufferedReader(es, 1024);
		} else {
			res = new CommandResult(this, null, cmd);
			res.couldNotStart = true;
			return res;
		}

		try {
			String line;

			try {
				// "; exit" ends the shell after the command, so the reads below reach end of
				// stream.
				proc.getOutputStream().write((cmd + " ; exit\n").getBytes());
				proc.getOutputStream().flush();
			} catch (IOException e) {
				// su ended before reading the command (it refused root): its exit value tells below.
			}

			res = new CommandResult(this, proc, cmd);

			while ((line = br.readLine()) != null) {
				res.output.add(line);
				// Thread.interrupted clears the flag as it checks it. The finally block still
				// destroys the process.
				if (Thread.interrupted()) {
					return null;
				}
			}

			// stderr is read only after stdout closes.
			while ((line = er.readLine()) != null) {
				res.errors.add(line);
				if (Thread.interrupted()) {
					return null;
				}
			}

			// Waited for only after reading, so output larger than the pipe holds cannot block the shell.
			proc.waitFor();
			// A non-zero exit sets hasError but keeps the lines already collected.
			if (proc.exitValue() != 0) {
				res.hasError = true;
			}

			is.close();
			br.close();
			es.close();
			er.close();
		} catch (IOException e) {
			res = null;
		} catch (InterruptedException e) {
			res = null;
		} finally {
			// Runs on every path, including the early null returns.
			proc.destroy();
		}
		return res;
	}

}
