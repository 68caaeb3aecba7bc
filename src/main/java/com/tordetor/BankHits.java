/*
 * Picks the board candidates the bank already holds and turns them into at most limit rows, best
 * first. Fat spreads, dips and unfinished placed flips each become a Hit with a score when the
 * item's held quantity is positive. Hits are sorted by score, highest first, and only the first
 * hit for each item id is kept. The class keeps no state between calls.
 */
package com.tordetor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Which of the board's candidates are already in the bank, so the flip you
 * can run without buying anything sorts to the top. A static helper with the
 * bank holdings passed in.
 */
final class BankHits
{
	private BankHits() {}

	static List<BoardLine> build(Map<Integer, Integer> holdings, List<TordeTorApi.FatSpread> fat,
		List<TordeTorApi.Dip> dips, List<TordeTorApi.PlacedFlip> placed,
		long minDreamGp, long minMarginPerUnit, boolean hideAlch, int limit)
	{
		// Nothing held is nothing to surface.
		if (holdings == null || holdings.isEmpty())
		{
			return Collections.emptyList();
		}
		List<Hit> hits = new ArrayList<>();
		if (fat != null)
		{
			for (TordeTorApi.FatSpread f : fat)
			{
				if (f == null)
				{
					continue;
				}
				int q = holdings.getOrDefault(f.getId(), 0);
				// Only fat spreads are checked against minDreamGp; placed flips skip both
				// thresholds.
				if (q > 0 && f.getDreamGp() >= minDreamGp && f.getMarginPerUnit() >= minMarginPerUnit)
				{
					hits.add(new Hit(f.getId(), f.getName(),
						"buy " + PriceFormat.gp(f.getBid()) + " -> sell " + PriceFormat.gp(f.getAsk()),
						"have " + q + " | profit " + PriceFormat.gp(f.getDreamGp()), f.getDreamGp()));
				}
			}
		}
		if (dips != null)
		{
			for (TordeTorApi.Dip d : dips)
			{
				if (d == null || (hideAlch && d.isAlchFloor()))
				{
					continue;
				}
				int q = holdings.getOrDefault(d.getId(), 0);
				if (q <= 0)
				{
					continue;
				}
				long ask = FocusCopy.dipAsk(d.getPrice());
				long margin = ask - d.getPrice();
				if (margin < minMarginPerUnit)
				{
					continue;
				}
				// A dip scores its per-unit margin times the held quantity, so margin 200 with 50
				// held scores 10,000.
				hits.add(new Hit(d.getId(), d.getName(),
					"dip buy " + PriceFormat.gp(d.getPrice()) + " -> sell " + PriceFormat.gp(ask),
					"have " + q + " | margin " + PriceFormat.gp(margin) + "/ea", margin * Math.max(1, q)));
			}
		}
		if (placed != null)
		{
			// A placed flip that is not done scores on its profit if completed.
			for (TordeTorApi.PlacedFlip f : placed)
			{
				// A null status is not "done", so the flip is still counted.
				if (f == null || "done".equals(f.getStatus()))
				{
					continue;
				}
				int q = holdings.getOrDefault(f.getItemId(), 0);
				if (q > 0)
				{
					hits.add(new Hit(f.getItemId(), f.getItemName(),
						"flip buy " + PriceFormat.gp(f.getBid()) + " -> sell " + PriceFormat.gp(f.getAsk()),
						"have " + q + " | fill " + f.getBought() + "/" + f.getUnits(), f.getProfitIfDone()));
				}
			}
		}
		// Sorting before the dedupe means each item keeps its highest-scoring hit.
		hits.sort(Comparator.comparingLong((Hit h) -> h.score).reversed());
		List<BoardLine> out = new ArrayList<>();
		for (Hit h : hits)
		{
			// A limit of zero or below still allows one row.
			if (out.size() >= Math.max(1, limit))
			{
				break;
			}
			boolean seen = false;
			// The scan over out is linear, but out never grows past the limit.
			for (BoardLine existing : out)
			{
				if (existing.itemId == h.itemId)
				{
					seen = true;
					break;
				}
			}
			if (seen)
			{
				continue;
			}
			out.add(BoardLine.of(h.itemId, h.name, h.mid, h.total));
		}
		return out;
	}

	/**
	 * Holds a row's display cells and the score that ranks it.
	 */
	private static final class Hit
	{
		final int itemId;
		final String name, mid, total;
		final long score;

		Hit(int itemId, String name, String mid, String total, long score)
		{
			this.itemId = itemId;
			this.name = name;
			this.mid = mid;
			this.total = total;
			this.score = score;
		}
	}
}
