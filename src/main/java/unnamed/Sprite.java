package unnamed;

import javax.microedition.lcdui.Graphics;

/** Frames cut from the image of a sprite file; nothing is drawn while that image is unloaded. */
public final class Sprite {

	// Set by draw, which leaves the frame as the clip: whoever draws next resets it.
	public static boolean clipChanged = false;
	private final ScenarioFile file;
	// x, y, width and height of each frame in the image
	private final short[] frames;

	Sprite(ScenarioFile file, short[] frames) {
		this.file = file;
		this.frames = frames;
	}

	public int getWidth(int frame) {
		// Frame n's x, y, width and height sit at n*4 to n*4+3.
		return frames[frame * 4 + 2];
	}

	public int getHeight(int frame) {
		return frames[frame * 4 + 3];
	}

	public void draw(Graphics g, int frame, int x, int y) {
		if(file.image == null)
			return;
		// The clip shows only this frame's part of the shared image.
		g.setClip(x, y, getWidth(frame), getHeight(frame));
		clipChanged = true;
		// The image is shifted so the frame lands at (x, y). A frame at (32, 0) drawn at (10, 10)
		// puts the image at (-22, 10).
		g.drawImage(file.image, x - frames[frame * 4], y - frames[frame * 4 + 1], Graphics.TOP | Graphics.LEFT);
	}
}
