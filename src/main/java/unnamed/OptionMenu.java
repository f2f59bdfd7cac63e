/*
 * Wraps a TextBox as a panel: each layout gives the text the panel's full bounds, and the panel
 * reports the text's size as its content size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** A text panel: its TextBox fills the cell. */
public final class OptionMenu extends Widget {

	public final TextBox text = new TextBox();

	public void refresh() {
		text.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	void layout() {
		refresh();
	}

	int getContentWidth() {
		return text.getContentWidth();
	}

	int getContentHeight() {
		return text.getContentHeight();
	}

	public void paint(Graphics g) {
		text.paint(g);
	}
}
