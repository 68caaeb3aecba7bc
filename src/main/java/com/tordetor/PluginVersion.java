/*
 * Reads the version.txt resource that sits beside this class and returns its trimmed text. It
 * gives "" when the resource is absent or unreadable, or still holds an unexpanded "${"
 * placeholder.
 */
package com.tordetor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The version the build stamps into version.txt. */
final class PluginVersion
{
	private PluginVersion() {}

	/** The project version, or "" when none is known. */
	static String text()
	{
		try (InputStream in = PluginVersion.class.getResourceAsStream("version.txt"))
		{
			String v = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			// An unstamped file still holds the placeholder.
			return v.startsWith("${") ? "" : v;
		}
		catch (IOException e)
		{
			return "";
		}
	}
}
