/*
 * Runs a one-shot HTTP endpoint on the loopback address to finish a browser sign-in. The
 * constructor makes a random state of 48 hex digits, binds a free port and starts serving
 * /callback at once, so the caller can put getPort and getState into the sign-in link straight
 * away. Each callback must echo that state and carry a non-empty API key and refresh token before
 * the listener is called. The first call the listener accepts sets done, and every later hand-off
 * is then refused. stop can be called any number of times.
 */
package com.tordetor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the browser's sign-in hand-off on 127.0.0.1: the site sends the browser to
 * /callback with the state it was given, the API key and the refresh token.
 */
public class LinkServer
{
	private static final Logger log = LoggerFactory.getLogger(LinkServer.class);

	/** Receives the credentials of a finished sign-in. */
	public interface Listener
	{
		void linked(String apiKey, String refreshToken) throws IOException;
	}

	private final HttpServer server;
	private final String state;
	private final Listener listener;
	private final AtomicBoolean done = new AtomicBoolean();
	private final AtomicBoolean stopped = new AtomicBoolean();

	public LinkServer(Listener listener) throws IOException
	{
		this.listener = listener;
		byte[] bytes = new byte[24];
		new SecureRandom().nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
		{
			sb.append(String.format("%02x", b));
		}
		state = sb.toString();
		// Port 0 lets the system choose a free port, which getPort reads back afterwards. A
		// backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/callback", this::callback);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public String getState()
	{
		return state;
	}

	public void stop()
	{
		// compareAndSet lets only the first caller stop the server, so repeated or concurrent
		// calls do nothing.
		if (stopped.compareAndSet(false, true))
		{
			server.stop(0);
		}
	}

	private void callback(HttpExchange exchange) throws IOException
	{
		try
		{
			Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
			// A missing state comes back as null, which never equals the stored state, so it gets
			// the same 403 as a wrong one.
			if (!state.equals(q.get("state")))
			{
				reply(exchange, 403, "This sign-in link is not for this client.");
				return;
			}
			String apiKey = q.get("apiKey");
			String refreshToken = q.get("refreshToken");
			if (apiKey == null || apiKey.isEmpty() || refreshToken == null || refreshToken.isEmpty())
			{
				reply(exchange, 400, "The sign-in link is missing its key.");
				return;
			}
			// After a good hand-off no further sign-in is taken.
			if (done.get())
			{
				reply(exchange, 403, "This sign-in was already used.");
				return;
			}
			try
			{
				listener.linked(apiKey, refreshToken);
			}
			catch (IOException | RuntimeException e)
			{
				log.debug("Sign-in hand-off failed", e);
				reply(exchange, 500, "Sign-in did not work. Go back to RuneLite and press Connect again.");
				return;
			}
			// done is set only after the listener returns. A listener that fails answers 500 and
			// leaves the server open, so a later try with the same state can still succeed.
			done.set(true);
			reply(exchange, 200, "Connected, you can close this tab.");
		}
		finally
		{
			// Closing in finally ends the exchange even when reply throws.
			exchange.close();
		}
	}

	/**
	 * Splits on '&' and then on the first '=', so "a=b=c" maps a to "b=c". Pairs with no '=' or an
	 * empty name are dropped, and a repeated name keeps its last value.
	 */
	private static Map<String, String> query(String raw)
	{
		Map<String, String> out = new HashMap<>();
		if (raw == null)
		{
			return out;
		}
		for (String pair : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return out;
	}

	private static void reply(HttpExchange exchange, int code, String text) throws IOException
	{
		byte[] body = ("<!doctype html><title>Tordetor</title><p>" + text + "</p>")
			.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		// The exact body length is sent, so the client reads a fixed-length response rather than a
		// chunked one.
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
