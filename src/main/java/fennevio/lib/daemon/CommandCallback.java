package fennevio.lib.daemon;

/**
 * Gets the outcome of DaemonSocket.sendCommand, always on the main thread.
 */
public interface CommandCallback
{
	void onCommandResult(ClientCommand command);

	void onDaemonError(DaemonError error);
}
