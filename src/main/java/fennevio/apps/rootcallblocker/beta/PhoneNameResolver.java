/*
 * Lazily created singleton that owns the name cache and an unbounded request queue. It also starts
 * the one lookup thread that drains the queue into the cache.
 */
package fennevio.apps.rootcallblocker.beta;

import android.content.Context;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public final class PhoneNameResolver 
{
	private static PhoneNameResolver instance = null;
	private static Context appContext;
	
	/**
	 * Package-private so that adapters can read the cache and enqueue requests directly.
	 */
	ConcurrentHashMap nameCache;
	BlockingQueue requestQueue;
	
	private PhoneNameResolver(Context context)
	{
		appContext = context.getApplicationContext();
		
		nameCache = new ConcurrentHashMap();
		requestQueue = new LinkedBlockingQueue();
		
		new PhoneNameResolveThread(this, appContext, requestQueue, nameCache).start();	
	}
	
	public static PhoneNameResolver getInstance(Context context)
	{
		if (instance == null)
			instance = new PhoneNameResolver(context);
		
		return instance;
	}
}
