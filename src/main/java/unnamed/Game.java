package unnamed;

/** What the screens share: the canvas, the menu and the saved progress. */
public final class Game {

	public static MainCanvas canvas;
	// slot 1: the result of the whole game; slot 2: the furthest scenario reached
	public static int[] progress = new int[3];
	public static GameScreen menuScreen;
	// GameApp's state while a screen shows; 2 is the match
	public static int menuState = 1;

	public static boolean isUnlocked(int slot, int index) {
		// A slot holds the highest open index. With progress 2, indices 0 to 2 are unlocked.
		return index <= progress[slot];
	}

	public static void setProgress(int slot, int value) {
		progress[slot] = value;
	}
}
