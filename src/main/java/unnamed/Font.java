package unnamed;

import javax.microedition.lcdui.Graphics;

/** A device font. */
public final class Font {

	private final javax.microedition.lcdui.Font font;

	public Font(javax.microedition.lcdui.Font font) {
		this.font = font;
	}

	public int getHeight() {
		return font.getHeight();
	}

	public int stringWidth(String text) {
		return font.stringWidth(text);
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		// A sprite drawn before this left its frame as the clip.
		if(Sprite.clipChanged) {
			// Twice the screen's size reaches past every edge, so a sprite's frame clip can't cut
			// the text.
			g.setClip(0, 0, Screen.width * 2, Screen.height * 2);
			Sprite.clipChanged = false;
		}
		g.setFont(font);
		g.drawString(text, x, y, anchor);
	}
}
