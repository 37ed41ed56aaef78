/*
 * Daemon command callback that only records outcomes: a command result and a daemon error are each
 * written to the debug log and nothing else changes, so callers using it ignore whether commands
 * succeed.
 */
package fennevio.apps.rootcallblocker.beta;

import fennevio.lib.daemon.ClientCommand;
import fennevio.lib.daemon.CommandCallback;
import fennevio.lib.daemon.DaemonError;
import fennevio.lib.log.Logger;

final class DefaultAnswerListener implements CommandCallback
{
	private ApplicationSettings manager;
	
	DefaultAnswerListener(ApplicationSettings manager)
	{
		this.manager = manager;
	}
	

	@Override
	public final void onCommandResult(ClientCommand result) 
	{
		Logger.logDebug("DefaultAnswerListener.onCommandResult(%s)", result);			
	}

	@Override
	public final void onDaemonError(DaemonError error) 
	{
		Logger.logDebug("DefaultAnswerListener.onDaemonError(%s)", error);
	}

}
