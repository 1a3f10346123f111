package app.cache;

/**
 * The process's in-memory cache of the signed-in user's current item. Sign-in resets it and
 * logout clears it, so nothing of one user is seen by the next.
 */
public final class CacheManager
{
	private static Object current;

	private CacheManager()
	{
	}

	public static synchronized Object getCurrent()
	{
		return current;
	}

	public static synchronized void setCurrent(Object item)
	{
		current = item;
	}

	public static synchronized void clear()
	{
		current = null;
	}
}
