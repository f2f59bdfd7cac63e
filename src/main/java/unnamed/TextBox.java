/*
 * Breaks text into lines that fit the screen and paints them in white. setText wraps the text,
 * then layout measures the widest line and the total height, which a grid reads as the content
 * size.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Text wrapped to the screen's width, each '\n' starting a new line; flag 1 centres the lines. */
public class TextBox extends Widget {

	public int flags;
	public final Rect textBounds = new Rect();
	private final Vector lines = new Vector();
	private Font font;

	public void clear() {
		lines.removeAllElements();
		layout();
	}

	public void setText(Font font, String text) {
		this.font = font;
		lines.removeAllElements();
		// The wrap width: on a 176-wide screen it is 176 - 8 = 168.
		int width = Screen.width - Screen.scale(8);
		int start = 0;
		String line = null;
		for(int i = 0; i <= text.length(); i++) {
			// Treating the end as one more '\n' flushes the last word and line through the same
			// path as the others.
			char c = i < text.length() ? text.charAt(i) : '\n';
			if(c != ' ' && c != '\n')
				continue;
			String word = text.substring(start, i);
			start = i + 1;
			String joined = line == null ? word : (new StringBuffer()).append(line).append(' ').append(word).toString();
			// A line is pushed only when it already holds words, so a word too wide on its own
			// still gets its own line. Repeated breaks give empty lines: "b\n\nc" becomes "b", ""
			// and "c".
			if(line != null && font.stringWidth(joined) > width) {
				lines.addElement(line);
				joined = word;
			}
			line = joined;
			if(c == '\n') {
				lines.addElement(line);
				line = null;
			}
		}
		layout();
	}

	private int lineX(int width) {
		return (flags & 1) != 0 ? bounds.x + (bounds.width - width) / 2 : bounds.x;
	}

	/**
	 * An empty box measures 0 by 0 without touching the font, so clear works even before any
	 * setText.
	 */
	void layout() {
		int width = 0;
		for(int i = 0; i < lines.size(); i++)
			width = Math.max(width, font.stringWidth((String)lines.elementAt(i)));
		textBounds.x = lineX(width);
		textBounds.y = bounds.y;
		textBounds.width = width;
		textBounds.height = lines.size() == 0 ? 0 : lines.size() * font.getHeight();
	}

	int getContentWidth() {
		return textBounds.width;
	}

	int getContentHeight() {
		return textBounds.height;
	}

	public void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		for(int i = 0; i < lines.size(); i++) {
			String line = (String)lines.elementAt(i);
			font.drawString(g, line, lineX(font.stringWidth(line)), bounds.y + i * font.getHeight(), Screen.textAnchor);
		}
	}
}
