package com.tordetor;

/**
 * Readiness check for session wealth and the session gain itself.
 *
 * The bank only has to have been seen when it is counted.
 */
final class SessionDelta
{
	private SessionDelta()
	{
	}

	/** True once both the inventory and the bank have been read. */
	static boolean ready(boolean inventorySeen, boolean bankSeen)
	{
		return inventorySeen && bankSeen;
	}

	static boolean ready(boolean inventorySeen, boolean bankSeen, boolean countBank)
	{
		// When the bank is not counted, reading the inventory alone is enough.
		return inventorySeen && (bankSeen || !countBank);
	}

	/**
	 * Session gain. Zero until armed with a known baseline.
	 */
	static long delta(boolean armed, Long baseline, long totalNow)
	{
		if (!armed || baseline == null)
		{
			return 0;
		}
		// Can be negative. For example, a baseline of 1,000,000 and 900,000 now gives -100,000.
		return totalNow - baseline;
	}
}
