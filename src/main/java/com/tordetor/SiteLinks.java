package com.tordetor;

/** URL helpers for TordeTor item pages. */
final class SiteLinks
{
	private SiteLinks()
	{
	}

	/**
	 * Build an item page URL from the configured site base + an item id.
	 * Tolerates a blank/null base (falls back to the default site) and
	 * trailing slashes. itemId <= 0 yields the site base alone.
	 */
	static String itemUrl(String siteBase, int itemId)
	{
		String base = (siteBase == null || siteBase.trim().isEmpty())
			? TordeTorConfig.DEFAULT_SITE_URL
			: siteBase.trim();
		// Strips every trailing slash so the path joins with exactly one slash.
		while (base.endsWith("/"))
		{
			base = base.substring(0, base.length() - 1);
		}
		if (itemId <= 0)
		{
			return base;
		}
		return base + "/item/" + itemId;
	}
}
