/*
 * Shows one sprite frame, sized by the frame and centred in its bounds: a 16-wide frame in a
 * 60-wide cell starts 22 pixels in.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** One frame of a sprite, centred in its cell. */
public final class ImageView extends Widget {

	private final Sprite sprite;
	private final int frame;

	public ImageView(Sprite sprite, int frame) {
		this.sprite = sprite;
		this.frame = frame;
	}

	int getContentWidth() {
		return sprite.getWidth(frame);
	}

	int getContentHeight() {
		return sprite.getHeight(frame);
	}

	public void paint(Graphics g) {
		sprite.draw(g, frame, bounds.x + (bounds.width - getContentWidth()) / 2, bounds.y + (bounds.height - getContentHeight()) / 2);
	}
}
