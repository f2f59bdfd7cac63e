package unnamed;

/** Keys as masks: 2 LEFT, 4 RIGHT, 0x10 FIRE, 0x8000 left soft key, 0x10000 right soft key. */
public final class Input {

	private static int held;
	private static int pressed;
	private static int pressedThisFrame;

	/**
	 * Called from the canvas' key events. It is synchronized with update so that a press arriving
	 * between the copy and the clear is not lost.
	 */
	static synchronized void setKey(int mask, boolean down) {
		if(down) {
			held |= mask;
			// pressed stays set after release, so a tap shorter than a frame is still seen.
			pressed |= mask;
		} else
			held &= ~mask;
	}

	// Called once a frame: what was pressed since the last call is what wasPressed sees.
	public static synchronized void update() {
		pressedThisFrame = pressed;
		pressed = 0;
	}

	public static boolean wasPressed(int mask) {
		return (pressedThisFrame & mask) != 0;
	}

	public static boolean isDown(int mask) {
		return (held & mask) != 0;
	}
}
