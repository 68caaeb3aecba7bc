package com.tordetor;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.inject.Inject;
import javax.inject.Singleton;

import lombok.Value;

/**
 * Persists the TordeTor session (API key + refresh token) to
 * {@code session.json} in the plugin's files. All access is synchronized.
 */
@Singleton
public class SessionStore
{
	/** Immutable session value. */
	@Value
	public static class Session
	{
		/**
		 * Gson reads and writes these fields by name, so renaming either changes the keys in
		 * session.json and old files load as no session.
		 */
		String apiKey;
		String refreshToken;
	}

	private final PluginFiles files;
	private final Gson gson;

	@Inject
	public SessionStore(PluginFiles files, Gson gson)
	{
		this.files = files;
		this.gson = gson;
	}

	/** Returns the saved session, or null if none is stored. */
	public synchronized Session load() throws IOException
	{
		// load, save and clear must all use this same file name.
		Path file = files.file("session.json");
		if (!Files.exists(file))
		{
			return null;
		}
		try (Reader reader = Files.newBufferedReader(file))
		{
			Session s = gson.fromJson(reader, Session.class);
			// a session with a missing or blank field is treated as "no session"
			if (s == null || isBlank(s.getApiKey()) || isBlank(s.getRefreshToken()))
			{
				return null;
			}
			return s;
		}
		catch (JsonSyntaxException ignored)
		{
			// Malformed JSON counts as no session; other read failures still throw IOException.
			return null;
		}
	}

	/**
	 * A null session is written as JSON null, which load reads back as no session.
	 */
	public synchronized void save(Session session) throws IOException
	{
		Files.writeString(files.file("session.json"), gson.toJson(session));
	}

	public synchronized void clear() throws IOException
	{
		Files.deleteIfExists(files.file("session.json"));
	}

	private static boolean isBlank(String s)
	{
		return s == null || s.trim().isEmpty();
	}
}
