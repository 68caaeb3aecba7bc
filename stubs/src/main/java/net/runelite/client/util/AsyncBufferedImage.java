/* Stand-in for the RuneLite client (no registry serves it): written from the calls in src/main. */
package net.runelite.client.util;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/** An item icon; the stand-in's are ready at once. */
public class AsyncBufferedImage extends BufferedImage
{
	public AsyncBufferedImage(int width, int height)
	{
		super(width, height, BufferedImage.TYPE_INT_ARGB);
	}

	public void addTo(JLabel label)
	{
		// RuneLite's addTo sets the icon again once loading ends.
		label.setIcon(new ImageIcon(this));
	}
}
