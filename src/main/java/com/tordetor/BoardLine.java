package com.tordetor;

/**
 * One board section data line: the item it annotates and one text row.
 * The id rides with the row, so lines are matched by id, never by name.
 */
final class BoardLine
{
	final int itemId;
	final String row;

	BoardLine(int itemId, String row)
	{
		this.itemId = itemId;
		// A null row becomes "", so readers never get null back.
		this.row = row == null ? "" : row;
	}

	/** A line from the board's cells. */
	static BoardLine of(int itemId, String name, String mid, String total)
	{
		return new BoardLine(itemId, BoardRow.format(name, mid, total));
	}
}
