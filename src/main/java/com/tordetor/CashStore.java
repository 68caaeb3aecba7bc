package com.tordetor;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import lombok.Data;

/**
 * Persists the cash readings and the bank's item quantities per account, so
 * they survive a client restart. Loads tolerate missing or garbage files
 * (returning null, never throwing); loads and saves are synchronized against
 * each other.
 */
@Singleton
public class CashStore
{
	/** A persisted cash reading and when it was taken. */
	@Data
	public static class Snapshot
	{
		private long inventoryGp;
		private long bankGp;
		private boolean bankSeen;
		private long savedAt;
	}

	/**
	 * The bound account's bank quantities, keyed by canonical id. The file
	 * name carries the account.
	 */
	@Data
	public static class BankItems
	{
		private Map<Integer, Integer> items;
		private long savedAt;
	}

	private final PluginFiles files;
	private final Gson gson;

	/** Binds this store to an account. Call before the first load/save. */
	public synchronized void useAccount(long accountHash)
	{
		// -1 and 0 mean no account; the hash is written unsigned.
		account = accountHash == -1 || accountHash == 0 ? ""
			: Long.toUnsignedString(accountHash);
	}

	/** The bound account, empty when unbound. */
	public String getAccount()
	{
		// This read is not synchronized; the field is volatile, so it returns the latest binding.
		return account;
	}

	// The per-account file name; an empty account keeps the bare name.
	static String cashFile(String account)
	{
		return account.isEmpty() ? "cash.json" : "cash-" + account + ".json";
	}

	static String bankFile(String account)
	{
		return account.isEmpty() ? "bank.json" : "bank-" + account + ".json";
	}

	// The bound account (empty = unbound).
	private volatile String account = "";

	@Inject
	public CashStore(PluginFiles files, Gson gson)
	{
		this.files = files;
		this.gson = gson;
	}

	public synchronized Snapshot load()
	{
		// A bound account without its own file takes over the legacy bare
		// file, if there is one.
		Snapshot own = read(cashFile(account), Snapshot.class);
		// When unbound, only the bare file is read and nothing is migrated.
		if (own != null || account.isEmpty())
		{
			return clean(own);
		}
		Snapshot legacy = read(cashFile(""), Snapshot.class);
		if (legacy == null)
		{
			return null;
		}
		// Move, not copy: write the account's file first, then delete the
		// bare one.
		try
		{
			// If the write fails the delete never runs, so the bare file is kept for the next
			// attempt.
			Files.writeString(files.file(cashFile(account)), gson.toJson(legacy));
			Files.delete(files.file(cashFile("")));
		}
		catch (IOException ex)
		{
			// The legacy reading is still returned for this session.
			return clean(legacy);
		}
		// This is also reached if the delete fails after a successful write; the account's file
		// then wins on the next load.
		return clean(legacy);
	}

	// Negative readings floor to zero.
	private static Snapshot clean(Snapshot s)
	{
		if (s == null)
		{
			return null;
		}
		// Only the gp amounts are floored; bankSeen and savedAt are returned as stored.
		s.setInventoryGp(Math.max(0, s.getInventoryGp()));
		s.setBankGp(Math.max(0, s.getBankGp()));
		return s;
	}

	/**
	 * The bound account's saved bank quantities; null when unbound or when
	 * nothing is saved.
	 */
	public synchronized Map<Integer, Integer> loadBankItems()
	{
		// An unbound store has no bank file, so the caller treats the bank as unseen.
		if (account.isEmpty())
		{
			return null;
		}
		BankItems b = read(bankFile(account), BankItems.class);
		if (b == null || b.getItems() == null)
		{
			return null;
		}
		// Keep only positive ids with positive quantities.
		Map<Integer, Integer> out = new HashMap<>();
		for (Map.Entry<Integer, Integer> e : b.getItems().entrySet())
		{
			// Null keys or values, or non-positive ones, in a hand-edited or damaged file are
			// dropped here.
			if (e.getKey() != null && e.getKey() > 0 && e.getValue() != null && e.getValue() > 0)
			{
				out.put(e.getKey(), e.getValue());
			}
		}
		return out;
	}

	/** Writes the bound account's bank quantities. Unbound or null = nothing written. */
	public synchronized void saveBankItems(Map<Integer, Integer> items) throws IOException
	{
		if (account.isEmpty() || items == null)
		{
			return;
		}
		BankItems b = new BankItems();
		// The map is copied before it is serialized.
		b.setItems(new HashMap<>(items));
		b.setSavedAt(System.currentTimeMillis());
		// Write failures propagate to the caller; BankHoldings.save swallows them.
		Files.writeString(files.file(bankFile(account)), gson.toJson(b));
	}

	private <T> T read(String name, Class<T> type)
	{
		try
		{
			Path f = files.file(name);
			if (!Files.exists(f))
			{
				return null;
			}
			try (Reader r = Files.newBufferedReader(f))
			{
				return gson.fromJson(r, type);
			}
		}
		catch (IOException | JsonSyntaxException e)
		{
			// An unreadable or malformed file reads the same as a missing one.
			return null;
		}
	}

	public synchronized void save(long inventoryGp, long bankGp, boolean bankSeen) throws IOException
	{
		Snapshot s = new Snapshot();
		// Negative readings are stored as zero.
		s.setInventoryGp(Math.max(0, inventoryGp));
		s.setBankGp(Math.max(0, bankGp));
		s.setBankSeen(bankSeen);
		s.setSavedAt(System.currentTimeMillis());
		Files.writeString(files.file(cashFile(account)), gson.toJson(s));
	}
}
