/*
 * Holds the outcome of one shell command: stdout and stderr lines in order, couldNotStart when no
 * process began, and hasError for a non-zero exit.
 */
package fennevio.lib.shell;

import java.util.ArrayList;
import java.util.List;

public final class CommandResult {
	private String command;
	public final List<String> errors, output;
	public boolean couldNotStart, hasError;
	@SuppressWarnings("unused")
	private Process process;
	@SuppressWarnings("unused")
	private ShellRunner shell;

	public CommandResult(ShellRunner sh, Process process, String cmd) {
		shell = sh;
		couldNotStart = false;
		command = cmd;
		output = new ArrayList<String>();
		errors = new ArrayList<String>();
		this.process = process;
	}
}
