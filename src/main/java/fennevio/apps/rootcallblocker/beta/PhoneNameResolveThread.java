/*
 * Background worker that drains the shared request queue, looks each number up in the contacts
 * provider and stores the display name in the shared cache map. Found names are reported to the
 * request's listener through a Handler post.
 */
package fennevio.apps.rootcallblocker.beta;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract.PhoneLookup;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import fennevio.lib.log.Logger;

final class PhoneNameResolveThread extends Thread 
{
	private PhoneNameResolver resolver;
	/**
	 * Created in a field initializer, so it posts to the looper of the thread that constructs this
	 * object, not to this thread.
	 */
	private Handler handler = new Handler();
	private Context context;
	private ConcurrentHashMap resolvedNames;
	private BlockingQueue pendingRequests;

	public PhoneNameResolveThread(PhoneNameResolver resolver, Context context, BlockingQueue pendingRequests, ConcurrentHashMap resolvedNames)
	{
		this.resolver = resolver;
		this.context =  context;
		this.resolvedNames =  resolvedNames;
		this.pendingRequests = pendingRequests;
	}
	
	@Override
	public final void run() 
	{
		while(!isInterrupted())
		{
			try
			{
				NameResolveRequest request = (NameResolveRequest)pendingRequests.take();
				Logger.logDebug("PhoneNameResolveThread.run() - command taken[%s]", request);
								
				// resolvedNames is the same map as resolver.nameCache, so a number that is already
				// resolved or in progress is skipped.
				if(!resolvedNames.containsKey(request.getNumber()))
				{				
					// An empty placeholder marks the lookup as started, so duplicates queued
					// meanwhile are skipped; the adapters treat it as unresolved.
					resolver.nameCache.put(request.getNumber(), "");
					
					String result = null;
					String phoneNumber = request.getNumber();
					
					Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
					
					Cursor c = context.getContentResolver().
									query(uri, 
										new String[]{PhoneLookup.DISPLAY_NAME}, 
										null, null, null);

					if(c.moveToFirst())
					{
						result = c.getString(c.getColumnIndex(PhoneLookup.DISPLAY_NAME));
					}
					
					c.close();

					// A miss removes the placeholder, so a later bind can queue the number again.
					if(result != null)
					{
						resolvedNames.put(request.getNumber(), result);
						if(request.getListener() != null)
							handler.post(new NameResolvedNotifier(this, request, result));
					}
					else
						resolvedNames.remove(request.getNumber());
				}
			}
			catch (InterruptedException e) 
			{
				Logger.logDebug("PhoneNameResolveThread.run() - interrupted!");
				// An interrupt during take ends the loop here rather than through the
				// isInterrupted check.
				break;
			}
		}
	}
}
