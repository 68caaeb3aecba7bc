/*
 * Tests LinkServer through real HTTP requests against its loopback port, and checks PriceFormat
 * against fixed figures.
 */
package com.tordetor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The classes the first commit lacked: LinkServer's refusals and the price forms callers use. */
public class BuildTest
{
	@Test
	public void linkServerRefusesWhatIsNotItsSignIn() throws Exception
	{
		List<String> linked = new ArrayList<>();
		LinkServer server = new LinkServer((key, token) -> linked.add(key + "/" + token));
		String base = "http://127.0.0.1:" + server.getPort() + "/callback?";
		try
		{
			// The first two requests fail the state check with 403 before any key is looked at.
			// The third has the right state but no refresh token, so it gets 400.
			assertEquals(403, Harness.browse(base + "state=wrong&apiKey=k&refreshToken=r"));
			assertEquals(403, Harness.browse(base + "apiKey=k&refreshToken=r"));
			assertEquals(400, Harness.browse(base + "state=" + server.getState() + "&apiKey=k"));
			assertTrue(linked.isEmpty());
			assertEquals(200, Harness.browse(base + "state=" + server.getState() + "&apiKey=k&refreshToken=r"));
			assertEquals(List.of("k/r"), linked);
			// No further sign-in once one went through.
			assertEquals(403, Harness.browse(base + "state=" + server.getState() + "&apiKey=k2&refreshToken=r2"));
			assertEquals(1, linked.size());
		}
		finally
		{
			// The second stop checks that a repeated stop neither throws nor does anything.
			server.stop();
			server.stop();
		}
	}

	@Test
	public void linkServerReportsAListenerThatThrows() throws Exception
	{
		LinkServer server = new LinkServer((key, token) ->
		{
			throw new IOException("refused");
		});
		try
		{
			// The listener's IOException has to come back as a 500 page rather than escape the
			// handler.
			assertEquals(500, Harness.browse("http://127.0.0.1:" + server.getPort() + "/callback?state="
				+ server.getState() + "&apiKey=k&refreshToken=r"));
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void priceForms() throws Exception
	{
		assertEquals("1,200", PriceFormat.gp(1200));
		assertEquals("-72,000", PriceFormat.gp(-72_000));
		assertEquals("1,005 gp", PriceFormat.gpExact(1005));
		// These expected values show the compact form truncating: -72,999 prints "-72K" and
		// 1,290,000 prints "1.2M".
		assertEquals("-72K", PriceFormat.gpCompact(-72_999));
		assertEquals("1.2M", PriceFormat.gpCompact(1_290_000));
		assertEquals("Super combat...", PriceFormat.abbreviate("Super combat potion(4)", 15));
		assertEquals("Shark", PriceFormat.abbreviate("Shark", 15));
		assertEquals("", PriceFormat.abbreviate(null, 5));
	}
}
