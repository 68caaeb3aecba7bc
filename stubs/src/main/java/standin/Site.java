/* Stand-in for the Tordetor website and its sign-in service (neither can be had here): one small
 * HTTP server on 127.0.0.1 that computes every answer from the shared item file and the state it
 * keeps in memory. Written from the calls in src/main (TordeTorApi, FirebaseSession, LinkServer). */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The site: /link, the sign-in service's /v1/token, and the /api/v1 calls the plugin makes. */
public class Site
{
	private static final String API_KEY = "standin-api-key";

	private final HttpServer server;
	private final Gson gson = new Gson();
	private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
	private final Map<String, Long> idTokens = new ConcurrentHashMap<>();
	private final List<Integer> watchlist = new CopyOnWriteArrayList<>();
	private final List<JsonObject> placed = new CopyOnWriteArrayList<>();
	private final List<JsonObject> trades = new CopyOnWriteArrayList<>();
	private final List<JsonObject> syncs = new CopyOnWriteArrayList<>();
	private final long historyFrom = System.currentTimeMillis();

	public Site(int port) throws IOException
	{
		for (Items.Item item : Items.all().values())
		{
			for (String start : item.start.split(","))
			{
				if (start.equals("watch"))
				{
					watchlist.add(item.id);
				}
				else if (start.startsWith("flip:"))
				{
					String[] f = start.split(":");
					JsonObject flip = new JsonObject();
					flip.addProperty("id", "flip-" + item.id);
					flip.addProperty("itemId", item.id);
					flip.addProperty("units", Integer.parseInt(f[1]));
					flip.addProperty("bought", Integer.parseInt(f[2]));
					flip.addProperty("sold", Integer.parseInt(f[3]));
					placed.add(flip);
				}
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException, InterruptedException
	{
		Site site = new Site(args.length > 0 ? Integer.parseInt(args[0]) : 3002);
		System.out.println("[site] listening on http://127.0.0.1:" + site.port() + " (type revoke or quit)");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; )
		{
			if (line.trim().equals("quit"))
			{
				site.stop();
				return;
			}
			if (line.trim().equals("revoke"))
			{
				site.revoke();
				System.out.println("[site] every refresh token revoked");
			}
		}
		// With no more input (started in the background) it serves until it is stopped.
		Thread.currentThread().join();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/** Signs every session out: the refresh tokens and id tokens it issued stop working. */
	public void revoke()
	{
		refreshTokens.clear();
		idTokens.clear();
	}

	public List<Integer> watchlist()
	{
		return watchlist;
	}

	public List<JsonObject> placed()
	{
		return placed;
	}

	public List<JsonObject> trades()
	{
		return trades;
	}

	public List<JsonObject> syncs()
	{
		return syncs;
	}

	private void handle(HttpExchange ex) throws IOException
	{
		int[] code = {200};
		String path = ex.getRequestURI().getPath();
		try
		{
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String method = ex.getRequestMethod();
			if (path.equals("/link"))
			{
				String token = UUID.randomUUID().toString();
				refreshTokens.add(token);
				ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + q.get("port") + "/callback?state="
					+ enc(q.get("state")) + "&apiKey=" + enc(API_KEY) + "&refreshToken=" + enc(token));
				code[0] = 302;
				send(ex, code[0], "");
			}
			else if (path.equals("/v1/token") && method.equals("POST"))
			{
				String reply = token(form(body), code);
				send(ex, code[0], reply);
			}
			else if (path.startsWith("/api/v1/"))
			{
				String route = path.substring("/api/v1/".length());
				if (route.startsWith("me") && !authorized(ex))
				{
					code[0] = 401;
					send(ex, 401, "{\"error\":\"sign in\"}");
				}
				else
				{
					Object out = api(method, route, q, body, code);
					send(ex, code[0], out instanceof String ? (String) out : gson.toJson(out));
				}
			}
			else
			{
				code[0] = 404;
				send(ex, 404, "{\"error\":\"not found\"}");
			}
		}
		catch (RuntimeException e)
		{
			code[0] = 400;
			send(ex, 400, "{\"error\":\"" + e + "\"}");
		}
		System.out.println("[site] " + ex.getRequestMethod() + " " + path + " " + code[0]);
	}

	private String token(Map<String, String> form, int[] code)
	{
		if (!"refresh_token".equals(form.get("grant_type")))
		{
			code[0] = 400;
			return "{\"error\":{\"message\":\"INVALID_GRANT_TYPE\"}}";
		}
		if (!refreshTokens.contains(form.get("refresh_token")))
		{
			code[0] = 400;
			return "{\"error\":{\"message\":\"INVALID_REFRESH_TOKEN\"}}";
		}
		// Only the grant type and the refresh token are checked here, and the id token is a random
		// UUID that only this server's in-memory map can vouch for, not a signed token; the reply
		// carries just id_token, expires_in and refresh_token.
		String id = UUID.randomUUID().toString();
		idTokens.put(id, System.currentTimeMillis() + 3_600_000L);
		JsonObject out = new JsonObject();
		out.addProperty("id_token", id);
		out.addProperty("expires_in", "3600");
		out.addProperty("refresh_token", form.get("refresh_token"));
		return out.toString();
	}

	private boolean authorized(HttpExchange ex)
	{
		String h = ex.getRequestHeaders().getFirst("Authorization");
		Long until = h == null || !h.startsWith("Bearer ") ? null : idTokens.get(h.substring(7));
		return until != null && until > System.currentTimeMillis();
	}

	private Object api(String method, String route, Map<String, String> q, String body, int[] code)
	{
		String[] p = route.split("/");
		JsonObject in = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
		if (route.equals("me"))
		{
			return me();
		}
		if (route.equals("me/placed"))
		{
			return placedResult();
		}
		if (p.length == 3 && route.startsWith("me/placed/") && method.equals("PATCH"))
		{
			for (JsonObject f : placed)
			{
				if (f.get("id").getAsString().equals(p[2]))
				{
					for (String k : new String[] {"bought", "sold"})
					{
						if (in.has(k))
						{
							f.addProperty(k, in.get(k).getAsInt());
						}
					}
					return f;
				}
			}
			return missing(code);
		}
		if (route.equals("me/lists/default/items") && method.equals("POST"))
		{
			int id = in.get("itemId").getAsInt();
			if (!watchlist.contains(id))
			{
				watchlist.add(id);
			}
			return list();
		}
		if (p.length == 5 && route.startsWith("me/lists/") && method.equals("DELETE"))
		{
			if (!p[2].equals("default"))
			{
				return missing(code);
			}
			watchlist.remove(Integer.valueOf(p[4]));
			return list();
		}
		if (route.equals("me/trades") && method.equals("POST"))
		{
			in.addProperty("at", System.currentTimeMillis());
			trades.add(in);
			return in;
		}
		if (route.equals("me/sync") && method.equals("POST"))
		{
			return sync(in);
		}
		if (p.length >= 2 && p[0].equals("items"))
		{
			Items.Item item = Items.all().get(Integer.parseInt(p[1]));
			if (item == null)
			{
				return missing(code);
			}
			return p.length == 3 ? Map.of("spark", spark(item)) : quote(item);
		}
		if (route.equals("search"))
		{
			return search(q.getOrDefault("q", ""), Integer.parseInt(q.getOrDefault("limit", "6")));
		}
		if (route.equals("plan"))
		{
			return plan(Long.parseLong(q.get("capital")), Integer.parseInt(q.get("positions")), q.get("pace"));
		}
		if (route.equals("dips"))
		{
			return dips(Integer.parseInt(q.getOrDefault("limit", "24")));
		}
		return missing(code);
	}

	private static Object missing(int[] code)
	{
		code[0] = 404;
		return Map.of("error", "not found");
	}

	static long afterTax(long price)
	{
		return price < 50 ? price : price - Math.min(5_000_000L, price * 2 / 100);
	}

	private JsonObject me()
	{
		JsonObject me = new JsonObject();
		me.addProperty("uid", "standin-account");
		me.addProperty("capitalGp", 125_000_000L);
		me.addProperty("slots", 8);
		me.addProperty("checkinMinutes", 30);
		me.addProperty("accent", "#f59e0b");
		JsonObject last = syncs.isEmpty() ? new JsonObject() : syncs.get(syncs.size() - 1);
		for (String k : new String[] {"inventoryGp", "bankGp"})
		{
			me.addProperty(k, last.has(k) ? last.get(k).getAsLong() : 0L);
		}
		JsonArray lists = new JsonArray();
		lists.add(list());
		me.add("lists", lists);
		return me;
	}

	private JsonObject list()
	{
		JsonObject list = new JsonObject();
		list.addProperty("id", "default");
		list.addProperty("name", "Watchlist");
		list.add("itemIds", gson.toJsonTree(watchlist));
		return list;
	}

	private Map<String, Object> placedResult()
	{
		List<Map<String, Object>> rows = new ArrayList<>();
		int open = 0;
		long soFar = 0;
		long ifDone = 0;
		for (JsonObject f : placed)
		{
			Items.Item item = Items.all().get(f.get("itemId").getAsInt());
			int units = f.get("units").getAsInt();
			int bought = f.get("bought").getAsInt();
			int sold = f.get("sold").getAsInt();
			long each = afterTax(item.sell) - item.buy;
			String status = sold >= units ? "done" : bought >= units ? "selling" : "buying";
			open += status.equals("done") ? 0 : 1;
			soFar += sold * each;
			ifDone += units * each;
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("id", f.get("id").getAsString());
			row.put("itemId", item.id);
			row.put("itemName", item.name);
			row.put("units", units);
			row.put("bought", bought);
			row.put("sold", sold);
			row.put("bid", item.buy);
			row.put("ask", item.sell);
			row.put("status", status);
			row.put("profitSoFar", sold * each);
			row.put("profitIfDone", units * each);
			row.put("next", status.equals("buying") ? "buy " + (units - bought) : "sell " + (bought - sold));
			rows.add(row);
		}
		Map<String, Object> summary = new LinkedHashMap<>();
		summary.put("open", open);
		summary.put("done", placed.size() - open);
		summary.put("profitSoFar", soFar);
		summary.put("profitIfDone", ifDone);
		return Map.of("placed", rows, "summary", summary);
	}

	private Map<String, Object> sync(JsonObject in)
	{
		syncs.add(in);
		int added = 0;
		for (JsonElement e : in.getAsJsonArray("trades"))
		{
			JsonObject t = e.getAsJsonObject();
			if (!trades.contains(t))
			{
				trades.add(t);
				added++;
			}
		}
		int placedUpdated = 0;
		for (JsonElement e : in.getAsJsonArray("geOffers"))
		{
			JsonObject o = e.getAsJsonObject();
			String leg = o.get("side").getAsString().equals("sell") ? "sold" : "bought";
			for (JsonObject f : placed)
			{
				int filled = Math.min(f.get("units").getAsInt(), o.get("filled").getAsInt());
				if (f.get("itemId").getAsInt() == o.get("itemId").getAsInt() && filled > f.get(leg).getAsInt())
				{
					f.addProperty(leg, filled);
					placedUpdated++;
				}
			}
		}
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("added", added);
		out.put("cashUpdated", in.has("inventoryGp"));
		out.put("placedUpdated", placedUpdated);
		out.put("tradeCount", trades.size());
		out.put("capitalGp", 125_000_000L);
		out.put("historyFrom", historyFrom);
		return out;
	}

	private static Map<String, Object> quote(Items.Item i)
	{
		long kept = afterTax(i.sell);
		double z = (i.buy - i.median30) / Math.max(1.0, i.median30 * 0.05);
		Map<String, Object> market = new LinkedHashMap<>();
		market.put("label", i.volume5m >= 100 ? "busy" : "quiet");
		market.put("hint", i.volume5m >= 100 ? "Trades every few minutes" : "Thin market, fills take a while");
		Map<String, Object> analytics = new LinkedHashMap<>();
		analytics.put("fillProb", Math.min(1.0, i.volume5m * 12.0 / Math.max(1, i.limit) / 10));
		analytics.put("zScore24h", z);
		analytics.put("market", market);
		analytics.put("expectedGpPerHour", Math.max(0, kept - i.buy) * Math.min(i.limit, i.volume5m * 12L) / 4);
		if (Math.abs(z) >= 2)
		{
			analytics.put("anomaly", Map.of("flags", List.of("far-from-median"), "hint", "Far from its 30-day median"));
		}
		Map<String, Object> q = new LinkedHashMap<>();
		q.put("id", i.id);
		q.put("name", i.name);
		q.put("buy", i.buy);
		q.put("sell", i.sell);
		q.put("afterTaxSell", kept);
		q.put("limit", i.limit);
		q.put("volume", i.volume5m);
		q.put("highalch", i.highalch);
		if (i.highalch > kept)
		{
			q.put("alchBeatsSell", i.highalch - kept);
		}
		q.put("analytics", analytics);
		return q;
	}

	/** 24 hourly points running from the 30-day median to today's buy price. */
	private static List<Long> spark(Items.Item i)
	{
		List<Long> out = new ArrayList<>();
		for (int h = 0; h < 24; h++)
		{
			out.add(i.median30 + (i.buy - i.median30) * h / 23);
		}
		return out;
	}

	private static Map<String, Object> search(String query, int limit)
	{
		List<Map<String, Object>> hits = new ArrayList<>();
		String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
		for (Items.Item i : Items.all().values())
		{
			boolean all = true;
			for (String w : words)
			{
				all &= i.name.toLowerCase(Locale.ROOT).contains(w);
			}
			if (all && hits.size() < limit)
			{
				hits.add(Map.of("id", i.id, "name", i.name, "buy", i.buy, "sell", i.sell));
			}
		}
		return Map.of("items", hits);
	}

	private static Map<String, Object> plan(long capital, int positions, String pace)
	{
		List<Map<String, Object>> fat = new ArrayList<>();
		long perSlot = capital / Math.max(1, positions);
		for (Items.Item i : Items.all().values())
		{
			long margin = afterTax(i.sell) - i.buy;
			int units = (int) Math.min(i.limit, perSlot / Math.max(1, i.buy));
			if (margin <= 0 || units <= 0)
			{
				continue;
			}
			Map<String, Object> f = new LinkedHashMap<>();
			f.put("id", i.id);
			f.put("name", i.name);
			f.put("bid", i.buy);
			f.put("ask", i.sell);
			f.put("marginPerUnit", margin);
			f.put("roi", margin / (double) i.buy);
			f.put("limit", i.limit);
			f.put("dreamUnits", units);
			f.put("dreamGp", margin * units);
			f.put("volume5m", i.volume5m);
			f.put("clearsPerHour", i.volume5m * 12.0 / units);
			f.put("market", i.volume5m >= 100 ? "busy" : "quiet");
			fat.add(f);
		}
		fat.sort(Comparator.comparingLong(f -> -((Number) f.get("dreamGp")).longValue()));
		List<Map<String, Object>> pos = new ArrayList<>();
		long perHour = 0;
		for (Map<String, Object> f : fat.subList(0, Math.min(positions, fat.size())))
		{
			Map<String, Object> p = new LinkedHashMap<>(f);
			p.put("units", f.get("dreamUnits"));
			p.put("gpPerHour", ((Number) f.get("dreamGp")).longValue() / 4);
			perHour += ((Number) f.get("dreamGp")).longValue() / 4;
			pos.add(p);
		}
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("pace", pace == null ? "steady" : pace);
		out.put("expectedGpPerHour", perHour);
		out.put("positions", pos);
		out.put("fat", fat);
		return out;
	}

	private static Map<String, Object> dips(int limit)
	{
		List<Map<String, Object>> dips = new ArrayList<>();
		for (Items.Item i : Items.all().values())
		{
			double dip = 1 - i.buy / (double) i.median30;
			if (dip < 0.05)
			{
				continue;
			}
			Map<String, Object> d = new LinkedHashMap<>();
			d.put("id", i.id);
			d.put("name", i.name);
			d.put("price", i.buy);
			d.put("median30", i.median30);
			d.put("dip", dip);
			d.put("alchFloor", i.highalch > 0 && i.buy <= i.highalch);
			d.put("dailyVolume", i.volume5m * 288L);
			d.put("limit", i.limit);
			dips.add(d);
		}
		dips.sort(Comparator.comparingDouble(d -> -((Double) d.get("dip"))));
		List<Map<String, Object>> shown = dips.subList(0, Math.min(limit, dips.size()));
		return Map.of("dips", shown, "evidence", shown.size() + " items under their 30-day median");
	}

	private static Map<String, String> form(String raw)
	{
		Map<String, String> out = new LinkedHashMap<>();
		if (raw != null && !raw.isEmpty())
		{
			for (String pair : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
				{
					out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return out;
	}

	private static String enc(String s)
	{
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int code, String text) throws IOException
	{
		byte[] body = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}
}
