/*
 * One queued name lookup, holding the number to look up and the listener to notify; the lookup
 * thread reads both through the getters, and nothing changes them after construction.
 */
package fennevio.apps.rootcallblocker.beta;

final class NameResolveRequest
{
	private NameResolveListener listener;
	private String phoneNumber;
	private PhoneNameResolver resolver;
	
	public NameResolveRequest(PhoneNameResolver resolver, NameResolveListener listener, String phoneNumber)
	{
		this.resolver = resolver;
		this.listener = listener;
		this.phoneNumber = phoneNumber;
	}
	
	public final NameResolveListener getListener() {
		return listener;
	}
	public final String getNumber() {
		return phoneNumber;
	}

	@Override
	public final String toString() 
	{
		return String.format("%s { phoneNumber: %s }", super.toString(), phoneNumber);
	}
}
