package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A sprite file (.is): the image's resource path (UTF), a count of sprites (byte), then for each a
 * name (UTF), a count of frames (byte) and each frame's x, y, width and height (shorts). The index
 * is read at once; the image only by load().
 */
public final class ScenarioFile {

	private final Hashtable sprites = new Hashtable();
	private String imagePath;
	Image image;

	public ScenarioFile(String path, boolean flagA, boolean flagB, boolean flagC) {
		try {
			DataInputStream is = new DataInputStream(ScenarioFile.class.getResourceAsStream(path));
			imagePath = is.readUTF();
			// Counts are unsigned bytes, so there are at most 255 sprites, each with at most 255
			// frames.
			for(int count = is.readUnsignedByte(); count > 0; count--) {
				String name = is.readUTF();
				// Four shorts per frame: three frames make 12 shorts.
				short[] frames = new short[is.readUnsignedByte() * 4];
				for(int i = 0; i < frames.length; i++)
					frames[i] = is.readShort();
				// A repeated name replaces the earlier sprite.
				sprites.put(name, new Sprite(this, frames));
			}
			is.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	public Sprite getSprite(String name) {
		return (Sprite)sprites.get(name);
	}

	public void load() {
		try {
			image = Image.createImage(imagePath);
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The sprites are kept but draw nothing until load runs again.
	 */
	public void unload() {
		image = null;
	}
}
