/*
 * Runnable posted to a Handler so that the request's listener hears of the found name on the
 * handler's thread instead of the lookup thread.
 */
package fennevio.apps.rootcallblocker.beta;

final class NameResolvedNotifier implements Runnable
{
	private NameResolveRequest request;
	private String name;
	private PhoneNameResolveThread thread;

	NameResolvedNotifier(PhoneNameResolveThread thread, NameResolveRequest request, String name)
	{
		this.thread = thread;
		this.request = request;
		this.name = name;
	}

	@Override
	public final void run() 
	{
		request.getListener().onNameResolved(request.getNumber(), name);
	}

}
