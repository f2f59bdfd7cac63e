package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * What a cell of a GameScreen holds: a box on the screen that paints itself, and may slide in
 * (MainCanvas.addTransition).
 */
public abstract class Widget {

	public static final class Rect {
		public int x, y, width, height;
	}

	public final Rect bounds = new Rect();
	int slideAnchor;
	long slideStart;
	int slideTime;

	public abstract void paint(Graphics g);

	// The size asked for in a row or a column that fits its content.
	int getContentWidth() {
		return 0;
	}

	int getContentHeight() {
		return 0;
	}

	// Lays the content out again once the bounds have changed.
	void layout() {
	}

	/**
	 * Every bounds change goes through here, so layout always sees the new box.
	 */
	final void setBounds(int x, int y, int width, int height) {
		bounds.x = x;
		bounds.y = y;
		bounds.width = width;
		bounds.height = height;
		layout();
	}

	// Until its slide is over the widget is drawn shifted off the left or top edge, by the part of
	// the slide that remains.
	final void paintSliding(Graphics g) {
		long left = slideStart + slideTime - System.currentTimeMillis();
		int dx = 0;
		int dy = 0;
		if(left > 0) {
			// Before the start time, left exceeds slideTime; the clamp keeps the widget fully off
			// the screen.
			left = left > slideTime ? slideTime : left;
			if((slideAnchor & Graphics.LEFT) != 0)
				dx = -(int)((bounds.x + bounds.width) * left / slideTime);
			else
				dy = -(int)((bounds.y + bounds.height) * left / slideTime);
		}
		// Translating back restores the origin for the next cell.
		g.translate(dx, dy);
		paint(g);
		g.translate(-dx, -dy);
	}
}
