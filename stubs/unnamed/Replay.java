/*
 * STAND-IN for the match's recorded shots, which belong to the snooker engine and are not rebuilt
 * here: it keeps what it is given, for GameState's panel to show.
 */
package unnamed;

public final class Replay {

	public static boolean active;
	public static int playMode;
	public static int speed;
	public static int config;
	public static boolean started;
	public static int[][] stats = new int[3][6];
	public static String file;
	public static int target;
	public static int[] layout;
	public static int score;
	public static boolean flag;
	public static boolean special;

	public static void reset() {
		started = false;
		file = null;
	}

	public static void setSpeed(int value) {
		speed = value;
	}

	public static void configure(int value) {
		config = value;
	}

	public static void applyPlayMode(int value) {
		playMode = value;
	}

	public static void prepare() {
	}

	public static void begin() {
		started = true;
	}

	public static void load(String replayFile, int replayTarget, int[] replayLayout, int replayScore, boolean replayFlag, boolean replaySpecial) {
		file = replayFile;
		target = replayTarget;
		layout = replayLayout;
		score = replayScore;
		flag = replayFlag;
		special = replaySpecial;
	}
}
