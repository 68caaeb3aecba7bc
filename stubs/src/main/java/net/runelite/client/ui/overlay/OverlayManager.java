/* Stand-in for the RuneLite client (no registry serves it): written from the calls in src/main. */
package net.runelite.client.ui.overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

/** The overlays the host draws, and the text the last frame drew. */
public class OverlayManager
{
	@Getter
	private final List<Overlay> overlays = new CopyOnWriteArrayList<>();
	private static final List<String> DRAWN = Collections.synchronizedList(new ArrayList<>());

	public boolean add(Overlay overlay)
	{
		return overlays.add(overlay);
	}

	public boolean remove(Overlay overlay)
	{
		return overlays.remove(overlay);
	}

	/** Notes one text the components drew this frame. */
	public static void drew(String text)
	{
		DRAWN.add(text);
	}

	/** The text drawn since the last call. */
	public static List<String> takeDrawn()
	{
		synchronized (DRAWN)
		{
			List<String> out = new ArrayList<>(DRAWN);
			DRAWN.clear();
			return out;
		}
	}
}
