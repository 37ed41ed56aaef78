package fennevio.lib.daemon;

/**
 * Why a command did not reach the daemon.
 */
public enum DaemonError
{
	ERROR_UNEXPECTED,
	ERROR_NOT_UNPACKED,
	ERROR_ROOT_NOT_EXISTS,
	ERROR_ROOT_NOT_ALLOWED
}
