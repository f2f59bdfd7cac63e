package unnamed;

import javax.microedition.lcdui.Graphics;

/** The canvas' size; the art is laid out for a screen 176 pixels wide. */
public final class Screen {

	public static int width;
	public static int height;
	public static int textAnchor = Graphics.TOP | Graphics.LEFT;

	/**
	 * Example: on a 240-wide screen, scale(8) = 1920 / 176 = 10.
	 */
	public static int scale(int pixels) {
		return pixels * width / 176;
	}
}
