/*
 * Holds a linked sign-in session (an API key plus a refresh token) and hands out short-lived ID
 * tokens, exchanging the refresh token at the secure-token endpoint when the cached token is
 * missing or close to expiry. The session is read from SessionStore on first use and written back
 * on link, unlink and refresh-token rotation. Every public method synchronizes on the instance, so
 * a refresh never interleaves with a link or unlink. Refresh errors that mean the sign-in has
 * ended unlink the session and raise NotLinkedException; other failures raise a plain IOException.
 */
package com.tordetor;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@Singleton
public class FirebaseSession
{
	static final String TOKEN_URL = "https://securetoken.googleapis.com/v1/token";

	private static final Set<String> SIGNED_OUT_ERRORS = new HashSet<>(Arrays.asList(
		"TOKEN_EXPIRED",
		"USER_DISABLED",
		"USER_NOT_FOUND",
		"INVALID_REFRESH_TOKEN",
		"INVALID_GRANT_TYPE"));

	/**
	 * A cached ID token is treated as expired one minute before its stated expiry.
	 */
	private static final long EXPIRY_MARGIN_MS = 60_000L;

	private final OkHttpClient httpClient;
	private final Gson gson;
	private final SessionStore store;
	private final HttpUrl tokenUrl;

	/**
	 * Tells "not read yet" apart from "read and absent", so a missing session is not reloaded from
	 * the store on every call.
	 */
	private boolean loaded;
	private SessionStore.Session session;
	private String idToken;
	private long idTokenExpiresAt;

	@Inject
	public FirebaseSession(OkHttpClient httpClient, Gson gson, SessionStore store)
	{
		// The package-level constructor lets the token endpoint be replaced.
		this(httpClient, gson, store, HttpUrl.parse(TOKEN_URL));
	}

	FirebaseSession(OkHttpClient httpClient, Gson gson, SessionStore store, HttpUrl tokenUrl)
	{
		this.httpClient = httpClient;
		this.gson = gson;
		this.store = store;
		this.tokenUrl = tokenUrl;
	}

	public synchronized boolean isLinked() throws IOException
	{
		return current() != null;
	}

	public synchronized void link(String apiKey, String refreshToken) throws IOException
	{
		SessionStore.Session s = new SessionStore.Session(apiKey, refreshToken);
		store.save(s);
		session = s;
		// Setting loaded stops current() from overwriting the new session with the stored one; the
		// old ID token belonged to the previous session and is dropped.
		loaded = true;
		invalidateIdToken();
	}

	public synchronized void unlink() throws IOException
	{
		session = null;
		loaded = true;
		invalidateIdToken();
		// In-memory state is cleared before store.clear, so the instance already acts as unlinked
		// even if clearing throws.
		store.clear();
	}

	public synchronized void invalidateIdToken()
	{
		idToken = null;
		idTokenExpiresAt = 0L;
	}

	public synchronized String getIdToken() throws IOException
	{
		SessionStore.Session s = current();
		if (s == null)
		{
			throw new NotLinkedException("Not connected to Tordetor");
		}
		// Example: a token that expires at time T is returned from the cache until T minus 60000
		// ms, and refreshed after that.
		if (idToken != null && System.currentTimeMillis() < idTokenExpiresAt - EXPIRY_MARGIN_MS)
		{
			return idToken;
		}
		Request request = new Request.Builder()
			.url(tokenUrl.newBuilder().addQueryParameter("key", s.getApiKey()).build())
			.post(new FormBody.Builder()
				.add("grant_type", "refresh_token")
				.add("refresh_token", s.getRefreshToken())
				.build())
			.build();
		try (Response response = httpClient.newCall(request).execute())
		{
			ResponseBody body = response.body();
			// A missing or unparseable body becomes an empty object, so errorMessage gives ""
			// instead of throwing.
			JsonObject json = parse(body == null ? "" : body.string());
			if (!response.isSuccessful())
			{
				String error = errorMessage(json);
				if (SIGNED_OUT_ERRORS.contains(error))
				{
					unlink();
					throw new NotLinkedException("Tordetor sign-in ended (" + error + "); connect again");
				}
				throw new IOException("Tordetor sign-in refresh failed: HTTP " + response.code()
					+ " " + error);
			}
			String newIdToken = string(json, "id_token");
			if (newIdToken == null)
			{
				throw new IOException("Tordetor sign-in refresh returned no token");
			}
			// Defaults to one hour when expires_in is absent or not a number, since parsing null
			// or bad text throws NumberFormatException.
			long expiresInSec = 3600L;
			try
			{
				expiresInSec = Long.parseLong(string(json, "expires_in"));
			}
			catch (NumberFormatException ignored)
			{
			}
			idToken = newIdToken;
			idTokenExpiresAt = System.currentTimeMillis() + expiresInSec * 1000L;
			String rotated = string(json, "refresh_token");
			// When the response carries a different refresh token, it replaces the session and is
			// saved, so later refreshes and restarts use the newest token.
			if (rotated != null && !rotated.equals(s.getRefreshToken()))
			{
				session = new SessionStore.Session(s.getApiKey(), rotated);
				store.save(session);
			}
			return idToken;
		}
	}

	private SessionStore.Session current() throws IOException
	{
		if (!loaded)
		{
			session = store.load();
			loaded = true;
		}
		return session;
	}

	private JsonObject parse(String body)
	{
		try
		{
			JsonObject json = gson.fromJson(body, JsonObject.class);
			return json == null ? new JsonObject() : json;
		}
		catch (JsonParseException e)
		{
			// Malformed JSON gives an empty object instead of an exception.
			return new JsonObject();
		}
	}

	private static String string(JsonObject json, String key)
	{
		// Values that are not primitives, such as objects or arrays, read as null.
		return json.has(key) && json.get(key).isJsonPrimitive()
			? json.get(key).getAsString()
			: null;
	}

	private static String errorMessage(JsonObject json)
	{
		if (json.has("error") && json.get("error").isJsonObject())
		{
			String message = string(json.getAsJsonObject("error"), "message");
			return message == null ? "" : message;
		}
		return "";
	}

	/**
	 * Extends IOException so that callers can tell "must link again" apart from other failures
	 * while still catching both as IOException.
	 */
	public static class NotLinkedException extends IOException
	{
		public NotLinkedException(String message)
		{
			super(message);
		}
	}
}
