/* Stand-in data: reads the item file that the stand-in client and the Tordetor site stand-in share. */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** The items of standin/items.tsv, by id. */
public final class Items
{
	/** One line of the item file. */
	public static final class Item
	{
		public int id;
		public int noted;
		public String name;
		public long buy;
		public long sell;
		public int limit;
		public int volume5m;
		public int highalch;
		public long median30;
		public String start;
	}

	private static Map<Integer, Item> all;

	private Items() {}

	public static synchronized Map<Integer, Item> all()
	{
		if (all != null)
		{
			return all;
		}
		Map<Integer, Item> out = new LinkedHashMap<>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
			Items.class.getResourceAsStream("items.tsv"), StandardCharsets.UTF_8)))
		{
			for (String line; (line = r.readLine()) != null; )
			{
				if (line.isBlank() || line.startsWith("#"))
				{
					continue;
				}
				String[] f = line.split("\t");
				Item i = new Item();
				i.id = Integer.parseInt(f[0]);
				i.noted = Integer.parseInt(f[1]);
				i.name = f[2];
				i.buy = Long.parseLong(f[3]);
				i.sell = Long.parseLong(f[4]);
				i.limit = Integer.parseInt(f[5]);
				i.volume5m = Integer.parseInt(f[6]);
				i.highalch = Integer.parseInt(f[7]);
				i.median30 = Long.parseLong(f[8]);
				i.start = f[9];
				out.put(i.id, i);
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		all = out;
		return out;
	}

	/** The item behind an id, noted ids included; null when unknown. */
	public static Item of(int id)
	{
		for (Item i : all().values())
		{
			if (i.id == id || (i.noted > 0 && i.noted == id))
			{
				return i;
			}
		}
		return null;
	}
}
