/* Stand-in for the RuneLite client (no registry serves it): written from the calls in src/main. */
package net.runelite.client.callback;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The one client thread: the typed commands, the frames and the plugin's invokes run on it. */
public class ClientThread
{
	private volatile Thread thread;
	/**
	 * Tasks run on this private daemon thread, not on the game's own thread as in RuneLite.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(r ->
	{
		thread = new Thread(r, "Client");
		thread.setDaemon(true);
		return thread;
	});

	/** Runs now when called on the client thread, else queues. */
	public void invoke(Runnable r)
	{
		if (Thread.currentThread() == thread)
		{
			r.run();
		}
		else
		{
			invokeLater(r);
		}
	}

	public void invokeLater(Runnable r)
	{
		executor.execute(() ->
		{
			try
			{
				r.run();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		});
	}

	/** Runs on the client thread and waits for it, for the host's commands. */
	public <T> T call(Callable<T> task) throws Exception
	{
		return Thread.currentThread() == thread ? task.call() : executor.submit(task).get();
	}
}
