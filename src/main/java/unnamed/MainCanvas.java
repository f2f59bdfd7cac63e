package unnamed;

import com.slg.j2me.game.GameApp;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The full-screen canvas: a backdrop, then the current screen, or the match in app state 2. */
public final class MainCanvas extends Canvas {

	public static Font titleFont;
	public static Font bodyFont;
	public static Sprite arrowSprite;
	// backdrop colour of each backgroundMode; mode 0 also draws the background image
	private static final int[] backdrops = { 0x000000, 0x000000, 0x1A2A40, 0x103018, 0x102010 };
	public int backgroundMode = 0;
	private Image background;

	public MainCanvas() {
		// Full-screen mode is set before reading the size, so Screen holds the whole display
		// before any widget is laid out.
		setFullScreenMode(true);
		Screen.width = getWidth();
		Screen.height = getHeight();
		// The arrows' image is loaded here, so arrowSprite can always draw.
		ScenarioFile arrows = new ScenarioFile("/arrows.is", false, false, false);
		arrows.load();
		arrowSprite = arrows.getSprite("arrow");
	}

	// The widget slides in from the left edge (anchor LEFT) or else from the top, for duration ms
	// after delay ms.
	public static void addTransition(Widget widget, int anchor, int delay, int duration) {
		widget.slideAnchor = anchor;
		// Until the delay has passed, paintSliding keeps the widget fully off the screen.
		widget.slideStart = System.currentTimeMillis() + delay;
		widget.slideTime = duration;
	}

	public void setBackground(String png) {
		try {
			background = Image.createImage(png);
		} catch(IOException e) {
			e.printStackTrace();
		}
		// Mode 0 is set even if the image failed to load; the canvas then only fills black.
		backgroundMode = 0;
	}

	public void invalidate() {
		repaint();
	}

	protected void paint(Graphics g) {
		// Each paint starts with the full clip, because sprites leave their frame as the clip.
		g.setClip(0, 0, getWidth(), getHeight());
		Sprite.clipChanged = false;
		g.setColor(backdrops[backgroundMode]);
		g.fillRect(0, 0, getWidth(), getHeight());
		if(backgroundMode == 0 && background != null)
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		// In state 2 the match paints instead of the current screen.
		if(GameApp.state == 2)
			GameState.paint(g);
		else if(GameApp.screen != null)
			GameApp.screen.paint(g);
	}

	protected void keyPressed(int keyCode) {
		Input.setKey(getMask(keyCode), true);
	}

	protected void keyReleased(int keyCode) {
		Input.setKey(getMask(keyCode), false);
	}

	private int getMask(int keyCode) {
		// Soft keys are matched by raw code, and other keys by game action. Any other key gives
		// mask 0, which changes nothing in Input.
		if(keyCode == -6)
			return 0x8000;
		if(keyCode == -7)
			return 0x10000;
		switch(getGameAction(keyCode)) {
			case LEFT:
				return 2;
			case RIGHT:
				return 4;
			case FIRE:
				return 0x10;
		}
		return 0;
	}
}
