/*
 * Reads the trade history stored as a JSON array in the profile configuration, under group
 * "grandexchange" and key "tradeHistory", and turns each element into a GeTrade; nothing here
 * writes that history. Missing, empty or syntactically broken data gives an empty list.
 */
package com.tordetor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.client.config.ConfigManager;

@Singleton
public class GeHistory
{
	private static final String GROUP = "grandexchange";
	private static final String KEY = "tradeHistory";

	private final ConfigManager configManager;
	private final Gson gson;

	@Inject
	public GeHistory(ConfigManager configManager, Gson gson)
	{
		this.configManager = configManager;
		this.gson = gson;
	}

	public List<GeTrade> all()
	{
		return recent(Integer.MAX_VALUE);
	}

	public List<GeTrade> recent(int limit)
	{
		String json = configManager.getRSProfileConfiguration(GROUP, KEY);
		if (json == null || json.isEmpty())
		{
			return Collections.emptyList();
		}
		try
		{
			List<GeTrade> trades = readTrades(json);
			if (trades == null || trades.isEmpty())
			{
				return Collections.emptyList();
			}
			// Takes the newest entries from the end of the list, and a limit below 1 is treated as
			// 1; e.g. 10 trades with a limit of 3 give indices 7 to 9.
			int from = Math.max(0, trades.size() - Math.max(1, limit));
			// The result is a view onto the list built by readTrades for this call.
			return trades.subList(from, trades.size());
		}
		catch (JsonSyntaxException e)
		{
			return Collections.emptyList();
		}
	}

	private List<GeTrade> readTrades(String json)
	{
		JsonArray array = new JsonParser().parse(json).getAsJsonArray();
		List<GeTrade> trades = new ArrayList<>();
		for (JsonElement element : array)
		{
			// JSON null elements come back as null and are skipped.
			GeTrade trade = gson.fromJson(element, GeTrade.class);
			if (trade != null)
			{
				trades.add(trade);
			}
		}
		return trades;
	}
}
