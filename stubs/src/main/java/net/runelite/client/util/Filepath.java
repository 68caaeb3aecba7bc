/* Stand-in for the RuneLite client (no registry serves it): written from the calls in src/main. */
package net.runelite.client.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;

/** A file or folder under the client's home folder. */
public class Filepath
{
	private final Path path;

	public Filepath(Path path)
	{
		this.path = path;
	}

	public boolean exists()
	{
		return Files.exists(path);
	}

	public void createDirectories() throws IOException
	{
		Files.createDirectories(path);
	}

	public Filepath joinSegment(String name)
	{
		return new Filepath(path.resolve(name));
	}

	public BufferedReader openBufferedReader(OpenOption... options) throws IOException
	{
		return new BufferedReader(new java.io.InputStreamReader(Files.newInputStream(path, options), StandardCharsets.UTF_8));
	}

	public void write(String text, OpenOption... options) throws IOException
	{
		Files.writeString(path, text, options);
	}

	public void delete() throws IOException
	{
		Files.delete(path);
	}

	public void deleteIfExists() throws IOException
	{
		Files.deleteIfExists(path);
	}
}
