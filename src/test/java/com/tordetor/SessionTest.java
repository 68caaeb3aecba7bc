/*
 * Runs FirebaseSession and TordeTorApi against a loopback HttpServer. The server answers each
 * request with the next scripted reply, logs the request's path and query, and issues tokens t1,
 * t2 and so on once the script runs out. Before each test, a fresh server, temp folder,
 * SessionStore and session are built, and the session is linked. Token refreshes and API calls
 * therefore draw on one shared reply queue, in the order they happen.
 */
package com.tordetor;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** FirebaseSession's token rules and TordeTorApi.send's retry, 404 and encoding, against scripted replies. */
public class SessionTest
{
	private HttpServer server;
	/** Replies the server gives in turn, "code body"; when empty, 200 with a fresh token. */
	private final Deque<String> replies = new ArrayDeque<>();
	/**
	 * The server's handler thread writes to this list while the test thread reads it, hence the
	 * copy-on-write list.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private Path dir;
	private SessionStore store;
	private FirebaseSession session;
	/**
	 * Counts default replies only, so tokens come out as t1, t2 and so on in request order.
	 */
	private int tokens;

	@Before
	public void start() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex ->
		{
			// A request with no query is logged as the path plus "?null", which the prefix match
			// in count still finds.
			requests.add(ex.getRequestURI().getPath() + "?" + ex.getRequestURI().getQuery());
			String reply = replies.isEmpty() ? "200 {\"id_token\":\"t" + (++tokens) + "\",\"expires_in\":\"3600\"}" : replies.poll();
			// Each reply must start with a three-digit code and a space: "401 {}" gives status 401
			// with body "{}".
			byte[] body = reply.substring(4).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(Integer.parseInt(reply.substring(0, 3)), body.length);
			try (OutputStream out = ex.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		dir = Files.createTempDirectory("session");
		PluginFiles files = new PluginFiles();
		files.use(dir);
		store = new SessionStore(files, new Gson());
		session = new FirebaseSession(new OkHttpClient(), new Gson(), store, HttpUrl.get(url() + "/v1/token"));
		session.link("key", "r1");
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	private String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private long count(String prefix)
	{
		return requests.stream().filter(r -> r.startsWith(prefix)).count();
	}

	@Test
	public void tokenIsCachedUntilAMinuteBeforeExpiry() throws Exception
	{
		// Both calls return t1 and only one token request is made, because t1 lasts 3600 s.
		assertEquals(session.getIdToken(), session.getIdToken());
		assertEquals(1, count("/v1/token"));
		// With expires_in 60 nothing is left before the one-minute margin. So "short" is returned
		// once, and the next call fetches t2 as the third token request.
		replies.add("200 {\"id_token\":\"short\",\"expires_in\":\"60\"}");
		session.invalidateIdToken();
		assertEquals("short", session.getIdToken());
		assertNotEquals("short", session.getIdToken());
		assertEquals(3, count("/v1/token"));
	}

	@Test
	public void rotatedRefreshTokenIsSaved() throws Exception
	{
		// The reply carries a new refresh_token, which must end up in the stored session.
		replies.add("200 {\"id_token\":\"t\",\"expires_in\":\"3600\",\"refresh_token\":\"r2\"}");
		session.getIdToken();
		assertEquals("r2", store.load().getRefreshToken());
	}

	@Test
	public void signOutErrorUnlinksAndOtherFailuresKeepTheSession() throws Exception
	{
		// A 500 must reach the caller as an IOException other than NotLinkedException, with the
		// session still linked.
		replies.add("500 {\"error\":{\"message\":\"BACKEND_ERROR\"}}");
		try
		{
			session.getIdToken();
			fail();
		}
		catch (FirebaseSession.NotLinkedException e)
		{
			fail("a server failure is no sign-out");
		}
		catch (IOException expected)
		{
			assertTrue(session.isLinked());
		}
		// TOKEN_EXPIRED, in contrast, unlinks the session and deletes session.json.
		replies.add("400 {\"error\":{\"message\":\"TOKEN_EXPIRED\"}}");
		try
		{
			session.getIdToken();
			fail();
		}
		catch (FirebaseSession.NotLinkedException expected)
		{
			assertFalse(session.isLinked());
			assertFalse(Files.exists(dir.resolve("session.json")));
		}
	}

	@Test
	public void apiRetriesOnceAfter401ReadsA404AsUnknownAndEncodesOnce() throws Exception
	{
		// siteUrl points the API at the same server, so API calls and token refreshes take replies
		// from one queue.
		TordeTorApi api = new TordeTorApi(new OkHttpClient(), new Gson(), new TordeTorConfig()
		{
			@Override
			public String siteUrl()
			{
				return url();
			}
		}, session);
		// Caches t1 first, so that the 401 below causes the second token request.
		session.getIdToken();
		String fresh = "200 {\"id_token\":\"t2\",\"expires_in\":\"3600\"}";
		// The queue order traces the retry: the API gets 401, the session refreshes to t2, and the
		// retried API call gets 200.
		replies.add("401 {}");
		replies.add(fresh);
		replies.add("200 {\"uid\":\"u\"}");
		assertEquals("u", api.getMe().getUid());
		assertEquals(2, count("/v1/token"));
		// A second 401 after the refresh must end in IOException. A third API request would find
		// the queue empty, get a token body with 200, and reach fail.
		replies.add("401 {}");
		replies.add(fresh);
		replies.add("401 {}");
		try
		{
			api.getMe();
			fail("only one retry");
		}
		catch (IOException expected)
		{
			assertTrue(expected.getMessage().contains("HTTP 401"));
		}
		// A 404 reads as null rather than as an error.
		replies.add("404 {}");
		assertNull(api.getItem(1));
		// HttpExchange.getQuery decodes once, so "dragon bones+" matches only when the client
		// encoded it once. Encoding twice would leave %20 and %2B visible.
		replies.add("200 {\"items\":[]}");
		api.search("dragon bones+");
		assertEquals(1, count("/api/v1/search?limit=6&q=dragon bones+"));
	}
}
