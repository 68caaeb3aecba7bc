package com.tordetor;

/**
 * One board row: name, middle text and total, tab separated so the columns
 * can be aligned when drawn.
 */
final class BoardRow
{
	private BoardRow() {}

	/** "Name<TAB>mid<TAB>total". */
	static String format(String name, String mid, String total)
	{
		// A null name shows as "?"; a null mid or total becomes an empty cell.
		String n = HudText.ascii(name == null ? "?" : name);
		String m = HudText.ascii(mid == null ? "" : mid);
		String t = HudText.ascii(total == null ? "" : total);
		return n + "\t" + m + "\t" + t;
	}

	/** Part accessors: read a row's cells back out. */
	static String name(String row)
	{
		return part(row, 0);
	}

	static String mid(String row)
	{
		return part(row, 1);
	}

	static String total(String row)
	{
		return part(row, 2);
	}

	private static String part(String row, int idx)
	{
		if (row == null || row.isEmpty())
		{
			return "";
		}
		// The limit of 3 keeps any further tabs inside the total cell; a row with fewer cells
		// reads "" for the missing ones.
		String[] bits = row.split("\t", 3);
		return idx < bits.length ? bits[idx] : "";
	}
}
