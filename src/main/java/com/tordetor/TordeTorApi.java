/*
 * Turns calls to the Tordetor web API into typed Java results. Each public method builds a path,
 * and sometimes a JSON body, and hands it to send, which builds the URL from config on every call,
 * adds headers and an optional bearer token, and returns the response text or throws IOException.
 * Callers parse that text with Gson into the nested data classes. They replace absent lists with
 * empty ones and wrap JsonParseException in IOException, so callers catch a single failure type.
 * The class holds only final collaborators; token state lives in FirebaseSession.
 */
package com.tordetor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import lombok.Data;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Thin client for the Tordetor API. Sends the user's bearer token when
 * {@code auth} is true or an account is linked, and on a 401 drops the
 * cached token and retries once.
 */
@Singleton
public class TordeTorApi
{
	/**
	 * Media type given to every request body that send creates.
	 */
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	private final OkHttpClient httpClient;
	private final Gson gson;
	private final TordeTorConfig config;
	private final FirebaseSession session;

	@Data
	public static class PlacedFlip
	{
		private String id;
		private int itemId;
		private String itemName;
		private int units;
		private int bought;
		private int sold;
		private int bid;
		private int ask;
		private String status;
		private long profitSoFar;
		private long profitIfDone;
		private String next;
	}

	@Data
	public static class PlacedSummary
	{
		private int open;
		private int done;
		private long profitSoFar;
		private long profitIfDone;
		private long profitToday;
		private int flipsToday;
	}

	/**
	 * The placed list starts empty, so the bare PlacedResult returned for an empty body still has
	 * a non-null list; summary can stay null.
	 */
	@Data
	public static class PlacedResult
	{
		private List<PlacedFlip> placed = Collections.emptyList();
		private PlacedSummary summary;
	}

	/**
	 * Gson builds instances through the no-arg constructor, so these initial values survive when
	 * the JSON omits a field, and they also fill the new Me() that getMe returns for an empty
	 * body.
	 */
	@Data
	public static class Me
	{
		private String uid;
		private long capitalGp = 125_000_000L;
		private int slots = 8;
		private int checkinMinutes = 30;
		private long inventoryGp;
		private long bankGp;
		private boolean bankSeen;
		private long geSyncedAt;
		private String accent;
		private List<WatchList> lists;
	}

	@Data
	public static class WatchList
	{
		private String id;
		private String name;
		private List<Integer> itemIds;
	}

	/**
	 * Sent by hand in syncLocal rather than through Gson, with null side and state replaced there.
	 */
	@Data
	public static class GeLiveOffer
	{
		private int slot;
		private int itemId;
		private String itemName;
		private String side;
		private String state;
		private long price;
		private int total;
		private int filled;
		private long spent;
	}

	/** Full wealth breakdown. */
	@Data
	public static class NetWorthSnap
	{
		/**
		 * When syncLocal sends this, every gp field except sessionDeltaGp is clamped to zero or
		 * above, and an at of zero or less is replaced with the current time.
		 */
		private long cashGp;
		private long inventoryCashGp;
		private long invItemsGp;
		private long wornGp;
		private long bankItemsGp;
		private long offersGp;
		private boolean bankExcluded;
		private long invGeGp;
		private long totalGp;
		private boolean bankItemsSeen;
		private long sessionDeltaGp;
		private boolean sessionArmed;
		private long at;
	}

	@Data
	public static class SyncResult
	{
		private int added;
		private boolean cashUpdated;
		private int placedUpdated;
		private int tradeCount;
		private long capitalGp;
		private long inventoryGp;
		private long bankGp;
		private boolean bankSeen;
		private long geSyncedAt;
		/**
		 * Boxed so an absent value stays null instead of reading as 0 like the primitive fields.
		 */
		private Long historyFrom;
	}

	/** One row from GET /v1/plan. */
	@Data
	public static class PlanPosition
	{
		private int id;
		private String name;
		private int bid;
		private int ask;
		private int units;
		private long gpPerHour;
		private double pFill;
		private long marginPerUnit;
		private String market;
		private String marketHint;
		private double roi;
	}

	@Data
	public static class FatSpread
	{
		private int id;
		private String name;
		private int bid;
		private int ask;
		private long marginPerUnit;
		private double roi;
		private int limit;
		private int dreamUnits;
		private long dreamGp;
		private int volume5m;
		private double clearsPerHour;
		private String market;
		private String marketHint;
	}

	@Data
	public static class Dip
	{
		private int id;
		private String name;
		private long price;
		private long median30;
		private double dip;
		private boolean alchFloor;
		private long dailyVolume;
		private int limit;
	}

	@Data
	public static class DipsResult
	{
		private List<Dip> dips = Collections.emptyList();
		private String evidence = "";
	}

	@Data
	public static class Plan
	{
		private String pace;
		private long expectedGpPerHour;
		private long suggestedGpPerHour;
		private List<PlanPosition> positions = Collections.emptyList();
		private List<FatSpread> fat = Collections.emptyList();
	}

	@Data
	public static class ItemQuote
	{
		private int id;
		private String name;
		private long buy;
		private long sell;
		private long afterTaxSell;
		private int limit;
		private long volume;
		private Long alchBeatsSell;
		private Integer highalch;
		private Analytics analytics;
	}

	@Data
	public static class Analytics
	{
		/**
		 * These are boxed types, so null means the server sent no value, which is distinct from a
		 * real 0.
		 */
		private Double fillProb;
		private Double fastFillProb;
		private Double zScore24h;
		private Market market;
		private Anomaly anomaly;
		private Long expectedGpPerHour;
	}

	@Data
	public static class Market
	{
		private String label;
		private String hint;
		private Double halfLifeMin;
	}

	@Data
	public static class Anomaly
	{
		private List<String> flags;
		private String hint;
	}

	@Data
	public static class Signal
	{
		private int id;
		private String name;
		private long buy;
		private long sell;
		private double zScore24h;
		private String market;
		private String side;
		private String hint;
	}

	@Data
	public static class Signals
	{
		private List<Signal> cheap = Collections.emptyList();
		private List<Signal> dear = Collections.emptyList();
	}

	/**
	 * Wire shape for the placed endpoint; unlike PlacedResult it has no initializer, so a missing
	 * "placed" key arrives as null and getPlacedResult handles it.
	 */
	private static class PlacedResponse
	{
		private List<PlacedFlip> placed;
		private PlacedSummary summary;
	}

	@Inject
	public TordeTorApi(OkHttpClient httpClient, Gson gson, TordeTorConfig config,
					   FirebaseSession session)
	{
		this.httpClient = httpClient;
		this.gson = gson;
		this.config = config;
		this.session = session;
	}

	/** Placed flips, skipping rows without an id. */
	public List<PlacedFlip> getPlaced() throws IOException
	{
		return getPlacedResult().getPlaced();
	}

	public PlacedResult getPlacedResult() throws IOException
	{
		// Always authenticated, because the data is per account.
		String body = send("GET", "v1/me/placed", null, true);
		try
		{
			PlacedResponse parsed = gson.fromJson(body, PlacedResponse.class);
			PlacedResult result = new PlacedResult();
			// Gson returns null for an empty body, which yields an empty list and a null summary.
			if (parsed == null)
			{
				return result;
			}
			List<PlacedFlip> out = new ArrayList<>();
			if (parsed.placed != null)
			{
				for (PlacedFlip f : parsed.placed)
				{
					// Null rows and rows without an id are dropped; for three rows where one lacks
					// an id, two come back.
					if (f != null && f.getId() != null)
					{
						out.add(f);
					}
				}
			}
			result.setPlaced(out);
			result.setSummary(parsed.summary);
			return result;
		}
		catch (JsonParseException e)
		{
			throw new IOException("Unreadable placed flips from Tordetor", e);
		}
	}

	public void addToWatchlist(int itemId) throws IOException
	{
		JsonObject body = new JsonObject();
		body.addProperty("itemId", itemId);
		// Always targets the list named "default"; removeFromList can address other lists.
		send("POST", "v1/me/lists/default/items", body, true);
	}

	public void removeFromList(String listId, int itemId) throws IOException
	{
		// A null or empty id falls back to "default". Every character other than letters, digits,
		// underscore and hyphen is then stripped, so "my list!" becomes "mylist" and cannot add
		// extra path segments.
		String list = listId == null || listId.isEmpty() ? "default" : listId;
		send("DELETE", "v1/me/lists/" + list.replaceAll("[^A-Za-z0-9_-]", "") + "/items/" + itemId,
				null, true);
	}

	/** 24h price sparkline for one item. */
	public List<Long> getSpark(int itemId) throws IOException
	{
		// auth is false, but send still attaches the token when an account is linked; the
		// "?lookback=24h" part is split off into a real query parameter by send.
		String body = send("GET", "v1/items/" + itemId + "/history?lookback=24h", null, false);
		try
		{
			Spark spark = gson.fromJson(body, Spark.class);
			return spark == null || spark.spark == null ? Collections.emptyList() : spark.spark;
		}
		catch (JsonParseException e)
		{
			throw new IOException("Unreadable history from Tordetor", e);
		}
	}

	/**
	 * Wire wrapper for a body of the form {"spark": [...]}.
	 */
	private static class Spark
	{
		private List<Long> spark;
	}

	public Me getMe() throws IOException
	{
		String body = send("GET", "v1/me", null, true);
		try
		{
			Me me = gson.fromJson(body, Me.class);
			return me == null ? new Me() : me;
		}
		catch (JsonParseException e)
		{
			throw new IOException("Unreadable account from Tordetor", e);
		}
	}

	/** GET /v1/plan for the given capital, position count and optional pace. */
	public Plan getPlan(long capital, int positions, String pace) throws IOException
	{
		// Pace is appended only when non-empty; capital 125000000, positions 8 and no pace give
		// "v1/plan?capital=125000000&positions=8".
		String path = "v1/plan?capital=" + capital + "&positions=" + positions
			+ (pace != null && !pace.isEmpty() ? "&pace=" + pace : "");
		String body = send("GET", path, null, true);
		try
		{
			Plan plan = gson.fromJson(body, Plan.class);
			if (plan == null)
			{
				return new Plan();
			}
			// Missing arrays become empty lists so callers can iterate without null checks.
			if (plan.getPositions() == null)
			{
				plan.setPositions(Collections.emptyList());
			}
			if (plan.getFat() == null)
			{
				plan.setFat(Collections.emptyList());
			}
			return plan;
		}
		catch (JsonParseException e)
		{
			throw new IOException("Unreadable plan from Tordetor", e);
		}
	}

	@Data
	public static class SearchHit
	{
		private int id;
		private String name;
		private long buy;
		private long sell;
	}

	@Data
	public static class SearchResult
	{
		private List<SearchHit> items = Collections.emptyList();
	}

	/** Item search, up to six hits. Empty query → empty list. */
	public List<SearchHit> search(String query) throws IOException
	{
		String q = query == null ? "" : query.trim();
		if (q.isEmpty())
		{
			return Collections.emptyList();
		}
		// Encoding keeps a '&', '=' or '?' typed by the user inside the q value when send splits
		// and re-parses the query, instead of producing extra parameters.
		String encoded = URLEncoder.encode(q, "UTF-8");
		String body = send("GET", "v1/search?limit=6&q=" + encoded, null, false);
		try
		{
			SearchResult result = gson.fromJson(body, SearchResult.class);
			if (result == null || result.getItems() == null)
			{
				return Collections.emptyList();
			}
			return result.getItems();
		}
		catch (JsonParseException e)
		{
			throw new IOException("Unreadable search from Tordetor", e);
		}
	}

	/** Items trading below their 30-day median. */
	public DipsResult getDips(int limit) throws IOException
	{
		// Math.max keeps the limit at least 1, so 0 or -5 both request 1.
		String body = send("GET", "v1/dips?limit=" + Math.max(1, limit), null, false);
		try
		{
			DipsResult out = gson.fromJson(body, DipsResult.class);
			if (out == null)
			{
				return new DipsResult();
			}
			if (out.getDips() == null)
			{
				out.setDips(Collections.emptyList());
			}
			// Absent evidence becomes "" so callers can display it directly.
			if (out.getEvidence() == null)
			{
				out.setEvidence("");
			}
			return out;
		}
		catch (JsonParseException e)
		{
			throw new IOException("Unreadable dips from Tordetor", e);
		}
	}

	/** Per-item quote and analytics; null when the item is unknown. */
	public ItemQuote getItem(int itemId) throws IOException
	{
		try
		{
			String body = send("GET", "v1/items/" + itemId, null, false);
			ItemQuote quote = gson.fromJson(body, ItemQuote.class);
			// Gson leaves a missing id at 0, so a body without one is treated as an unknown item.
			return quote == null || quote.getId() == 0 ? null : quote;
		}
		catch (JsonParseException e)
		{
			throw new IOException("Unreadable item from Tordetor", e);
		}
		catch (IOException e)
		{
			// send puts "HTTP " plus the status code in its message, so a 404 is detected by text
			// and mapped to null; every other failure propagates.
			if (e.getMessage() != null && e.getMessage().contains("HTTP 404"))
			{
				return null;
			}
			throw e;
		}
	}

	/** GET /v1/signals/reversion — day-trade cheap/dear lists. */
	public Signals getSignals(int limit) throws IOException
	{
		// Like getDips, the limit is raised to at least 1 before it goes into the query.
		String body = send("GET", "v1/signals/reversion?limit=" + Math.max(1, limit), null, false);
		try
		{
			Signals signals = gson.fromJson(body, Signals.class);
			if (signals == null)
			{
				return new Signals();
			}
			if (signals.getCheap() == null)
			{
				signals.setCheap(Collections.emptyList());
			}
			if (signals.getDear() == null)
			{
				signals.setDear(Collections.emptyList());
			}
			return signals;
		}
		catch (JsonParseException e)
		{
			throw new IOException("Unreadable day-trade signals from Tordetor", e);
		}
	}

	/** Update cumulative fill counters of a placed flip. */
	public void updatePlaced(String id, Integer bought, Integer sold) throws IOException
	{
		JsonObject body = new JsonObject();
		// Null counters are left out of the PATCH body, so only the supplied ones change; with
		// both null the body is {}.
		if (bought != null)
		{
			body.addProperty("bought", bought);
		}
		if (sold != null)
		{
			body.addProperty("sold", sold);
		}
		send("PATCH", "v1/me/placed/" + id, body, true);
	}

	/** Log one GE trade (buy or sell side). */
	public void logTrade(int itemId, String itemName, boolean buy, int qty, long price) throws IOException
	{
		JsonObject body = new JsonObject();
		body.addProperty("itemId", itemId);
		body.addProperty("itemName", itemName);
		// The boolean is sent as the strings "buy" or "sell", the same encoding syncLocal uses for
		// trade rows.
		body.addProperty("side", buy ? "buy" : "sell");
		body.addProperty("qty", qty);
		body.addProperty("price", price);
		send("POST", "v1/me/trades", body, true);
	}

	public SyncResult syncLocal(long inventoryGp, long bankGp, boolean bankSeen,
		List<GeTrade> trades, Map<Integer, String> names, List<GeLiveOffer> geOffers,
		NetWorthSnap netWorth) throws IOException
	{
		// Sends both the wealth fields and the bank fields.
		return syncLocal(inventoryGp, bankGp, bankSeen, trades, names, geOffers, netWorth,
			true, true);
	}

	public SyncResult syncLocal(long inventoryGp, long bankGp, boolean bankSeen,
		List<GeTrade> trades, Map<Integer, String> names, List<GeLiveOffer> geOffers,
		NetWorthSnap netWorth, boolean sendWealth, boolean sendBank) throws IOException
	{
		JsonObject body = new JsonObject();
		if (sendWealth)
		{
			// Negative balances are clamped to 0. The bank fields need both sendWealth and
			// sendBank.
			body.addProperty("inventoryGp", Math.max(0, inventoryGp));
			// The bank balance only goes out when sendBank is set.
			if (sendBank)
			{
				body.addProperty("bankGp", Math.max(0, bankGp));
				body.addProperty("bankSeen", bankSeen);
			}
		}

		JsonArray arr = new JsonArray();
		if (trades != null)
		{
			for (GeTrade t : trades)
			{
				// A trade without a positive item id, quantity and time is skipped rather than
				// sent.
				if (t == null || t.getItemId() <= 0 || t.getQuantity() <= 0 || t.getTime() <= 0)
				{
					continue;
				}
				JsonObject row = new JsonObject();
				row.addProperty("itemId", t.getItemId());
				String name = names == null ? null : names.get(t.getItemId());
				// A missing or empty name falls back to a label built from the id, e.g. item 123
				// becomes "Item 123".
				row.addProperty("itemName", name != null && !name.isEmpty()
					? name : "Item " + t.getItemId());
				row.addProperty("side", t.isBuy() ? "buy" : "sell");
				row.addProperty("qty", t.getQuantity());
				row.addProperty("price", t.getPrice());
				row.addProperty("at", t.getTime());
				arr.add(row);
			}
		}
		// The trades and geOffers arrays are always present, even when empty, unlike the wealth
		// fields.
		body.add("trades", arr);

		JsonArray offers = new JsonArray();
		if (geOffers != null)
		{
			for (GeLiveOffer o : geOffers)
			{
				// Offers without a positive item id are skipped; all other rows are sent with
				// defaults filled in.
				if (o == null || o.getItemId() <= 0)
				{
					continue;
				}
				JsonObject row = new JsonObject();
				row.addProperty("slot", o.getSlot());
				row.addProperty("itemId", o.getItemId());
				row.addProperty("itemName", o.getItemName() != null && !o.getItemName().isEmpty()
					? o.getItemName() : "Item " + o.getItemId());
				// A null side is sent as "buy" and a null state as "", so the server never gets
				// JSON null for these.
				row.addProperty("side", o.getSide() == null ? "buy" : o.getSide());
				row.addProperty("state", o.getState() == null ? "" : o.getState());
				row.addProperty("price", o.getPrice());
				row.addProperty("total", o.getTotal());
				row.addProperty("filled", o.getFilled());
				row.addProperty("spent", o.getSpent());
				offers.add(row);
			}
		}
		body.add("geOffers", offers);
		// The netWorth object is only built when wealth is sent, and only when a snapshot exists.
		if (sendWealth && netWorth != null)
		{
			JsonObject nw = new JsonObject();
			nw.addProperty("cashGp", Math.max(0, netWorth.getCashGp()));
			nw.addProperty("inventoryCashGp", Math.max(0, netWorth.getInventoryCashGp()));
			nw.addProperty("invItemsGp", Math.max(0, netWorth.getInvItemsGp()));
			nw.addProperty("wornGp", Math.max(0, netWorth.getWornGp()));
			// Without bank data, mark the bank as excluded and send no bank items.
			nw.addProperty("bankExcluded", !sendBank || netWorth.isBankExcluded());
			nw.addProperty("bankItemsGp", sendBank ? Math.max(0, netWorth.getBankItemsGp()) : 0);
			nw.addProperty("offersGp", Math.max(0, netWorth.getOffersGp()));
			nw.addProperty("invGeGp", Math.max(0, netWorth.getInvGeGp()));
			nw.addProperty("totalGp", Math.max(0, netWorth.getTotalGp()));
			nw.addProperty("bankItemsSeen", sendBank && netWorth.isBankItemsSeen());
			// The session delta is sent unclamped, so a negative change passes through as it is.
			nw.addProperty("sessionDeltaGp", netWorth.getSessionDeltaGp());
			nw.addProperty("sessionArmed", netWorth.isSessionArmed());
			// An unset time of 0 or less is replaced with the current time in milliseconds when
			// the request is built.
			nw.addProperty("at", netWorth.getAt() > 0 ? netWorth.getAt() : System.currentTimeMillis());
			body.add("netWorth", nw);
		}

		String text = send("POST", "v1/me/sync", body, true);
		try
		{
			SyncResult result = gson.fromJson(text, SyncResult.class);
			// An empty response gives a SyncResult with all counters at 0 and historyFrom null.
			return result == null ? new SyncResult() : result;
		}
		catch (JsonParseException e)
		{
			throw new IOException("Unreadable sync result from Tordetor", e);
		}
	}

	/**
	 * Builds the Tordetor API base ({@code …/api}) by appending an "api"
	 * segment to the configured site URL, or to the default site when none
	 * is set. Returns null if the URL can't be parsed.
	 */
	static HttpUrl apiBase(String siteUrl)
	{
		String site = (siteUrl == null || siteUrl.trim().isEmpty())
			? TordeTorConfig.DEFAULT_SITE_URL
			: siteUrl.trim();
		HttpUrl url = HttpUrl.parse(site);
		// addPathSegment appends after any existing path, so a site URL whose path is "/x" yields
		// "/x/api".
		return url == null ? null : url.newBuilder().addPathSegment("api").build();
	}

	private String send(String method, String pathAndQuery, JsonObject json, boolean auth) throws IOException
	{
		// The base is rebuilt on each request, so a changed site URL in config applies to the next
		// call.
		HttpUrl base = apiBase(config.siteUrl());
		if (base == null)
		{
			throw new IOException("Invalid Tordetor address: " + config.siteUrl());
		}
		// Re-parse query pieces into the builder — addPathSegments() would
		// escape a raw "?" in the string.
		String path = pathAndQuery;
		String query = null;
		// Only the first '?' splits path from query; the rest stays in the query text.
		int q = pathAndQuery.indexOf('?');
		if (q >= 0)
		{
			path = pathAndQuery.substring(0, q);
			query = pathAndQuery.substring(q + 1);
		}
		// addPathSegments splits on '/' and percent-encodes each segment, which is why the query
		// must not be part of it.
		HttpUrl.Builder builder = base.newBuilder().addPathSegments(path);
		if (query != null)
		{
			// The placeholder host exists only to reuse HttpUrl's query parser; "lookback=24h"
			// becomes parameter lookback with value 24h, and it is re-encoded when added to the
			// builder.
			HttpUrl parsed = HttpUrl.parse("http://local/?" + query);
			if (parsed != null)
			{
				for (int i = 0; i < parsed.querySize(); i++)
				{
					builder.addQueryParameter(parsed.queryParameterName(i),
						parsed.queryParameterValue(i));
				}
			}
		}
		HttpUrl url = builder.build();
		// Public endpoints still carry the token when an account is linked.
		boolean withAuth = auth;
		if (!auth)
		{
			try
			{
				// If checking the link throws, the request goes out without a token instead of
				// failing.
				withAuth = session.isLinked();
			}
			catch (IOException e)
			{
				withAuth = false;
			}
		}
		// attempt counts sent requests; the loop ends by return or throw, after at most two
		// requests.
		int attempt = 0;
		while (true)
		{
			Request.Builder req = new Request.Builder()
				.url(url)
				.header("Accept", "application/json")
				.method(method, json == null ? null : RequestBody.create(JSON, gson.toJson(json)));
			if (withAuth)
			{
				// The token is fetched inside the loop, so the retry after invalidateIdToken uses
				// whatever token the session provides next.
				req.header("Authorization", "Bearer " + session.getIdToken());
			}
			try (Response response = httpClient.newCall(req.build()).execute())
			{
				ResponseBody body = response.body();
				// The body is read before the status check, so the error message can include the
				// server's response text.
				String text = body == null ? "" : body.string();
				if (response.isSuccessful())
				{
					return text;
				}
				// A first 401 drops the cached token and retries once.
				if (!withAuth || response.code() != 401 || attempt != 0)
				{
					// Produces messages like "Tordetor GET /v1/items/5 failed: HTTP 404 ...", the
					// format getItem matches on.
					throw new IOException("Tordetor " + method + " /" + pathAndQuery
						+ " failed: HTTP " + response.code() + " " + text);
				}
				session.invalidateIdToken();
			}
			// Only reached on the retryable first 401, since every other path has already returned
			// or thrown.
			attempt++;
		}
	}
}
