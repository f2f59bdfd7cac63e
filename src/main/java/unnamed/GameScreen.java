/*
 * Lays out widgets in rows of cells: refresh splits the height among the rows and each row's width
 * among its cells with divide, then gives each cell its bounds, which makes the cell lay itself
 * out in turn. Content sizes come from the widgets, so text and images must be set before refresh.
 * Of the setRow and setCell arguments, only the sizes are kept.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A grid of widgets, itself a widget. Each row and each cell either fits its content (-1) or takes
 * its share (n > 0) of what the fitting ones leave.
 */
public class GameScreen extends Widget {

	private final int[] rowHeights;
	private final int[][] cellWidths;
	private final Widget[][] cells;

	public GameScreen(int rows) {
		rowHeights = new int[rows];
		cellWidths = new int[rows][0];
		cells = new Widget[rows][0];
		bounds.width = Screen.width;
		bounds.height = Screen.height;
	}

	public void setRow(int row, int columns, int height, int flags) {
		rowHeights[row] = height;
		cellWidths[row] = new int[columns];
		cells[row] = new Widget[columns];
	}

	public void setCell(int row, int column, Widget widget, int width, int flags) {
		cells[row][column] = widget;
		cellWidths[row][column] = width;
	}

	/**
	 * Fitting parts take their content size and the rest of total is split by shares with integer
	 * division: parts {-1, 1, 3}, content {20, 0, 0} and total 176 give rest 156 and lengths 20,
	 * 39, 117.
	 */
	static int[] divide(int[] parts, int[] content, int total) {
		int rest = total;
		int shares = 0;
		for(int i = 0; i < parts.length; i++) {
			if(parts[i] < 0)
				rest -= content[i];
			else
				shares += parts[i];
		}
		int[] lengths = new int[parts.length];
		for(int i = 0; i < parts.length; i++)
			lengths[i] = parts[i] < 0 ? content[i] : (rest * parts[i] / shares);
		return lengths;
	}

	/**
	 * A row's content height is that of its tallest cell; a row with no widgets counts as 0.
	 */
	private int[] contentHeights() {
		int[] heights = new int[cells.length];
		for(int row = 0; row < cells.length; row++)
			for(int column = 0; column < cells[row].length; column++)
				if(cells[row][column] != null)
					heights[row] = Math.max(heights[row], cells[row][column].getContentHeight());
		return heights;
	}

	public void refresh() {
		int[] heights = divide(rowHeights, contentHeights(), bounds.height);
		int y = bounds.y;
		for(int row = 0; row < cells.length; row++) {
			int[] content = new int[cells[row].length];
			for(int column = 0; column < content.length; column++)
				if(cells[row][column] != null)
					content[column] = cells[row][column].getContentWidth();
			int[] widths = divide(cellWidths[row], content, bounds.width);
			// Cells that only fit their content are centred in the row.
			int x = bounds.width;
			for(int column = 0; column < widths.length; column++)
				x -= widths[column];
			// The leftover is halved for the left margin, so pixels lost to rounding in divide are
			// also split between both sides.
			x = bounds.x + x / 2;
			for(int column = 0; column < content.length; column++) {
				if(cells[row][column] != null)
					cells[row][column].setBounds(x, y, widths[column], heights[row]);
				x += widths[column];
			}
			y += heights[row];
		}
	}

	/**
	 * When the grid sits inside another grid's cell, it lays itself out again in its new bounds.
	 */
	void layout() {
		refresh();
	}

	int getContentHeight() {
		int[] heights = contentHeights();
		int sum = 0;
		for(int row = 0; row < heights.length; row++)
			sum += heights[row];
		return sum;
	}

	public void paint(Graphics g) {
		for(int row = 0; row < cells.length; row++)
			for(int column = 0; column < cells[row].length; column++)
				if(cells[row][column] != null)
					cells[row][column].paintSliding(g);
	}

	public void onEnter() {
	}

	public void onExit() {
	}

	public void onUpdate() {
	}
}
