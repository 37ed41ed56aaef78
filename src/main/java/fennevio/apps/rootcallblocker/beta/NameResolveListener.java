/*
 * Callback that receives a phone number and the contact name found for it.
 */
package fennevio.apps.rootcallblocker.beta;

public interface NameResolveListener
{
	void onNameResolved(String phoneNumber, String resolvedName);
}
