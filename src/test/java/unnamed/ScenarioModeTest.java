/*
 * Drives the real MIDlet in a headless emulator: it sends key codes to the canvas, waits on the
 * game's static state, and checks what a paint shows through a recording Graphics. All tests share
 * one running game and one save and run in name order, each starting where the one before left
 * off. Reordering or skipping a test therefore changes what the next one sees.
 */
package unnamed;

import static org.junit.Assert.*;

import com.slg.j2me.game.GameApp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The game as the host runs it (MicroEmulator headless), played through the canvas' keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScenarioModeTest {

	/**
	 * Canvas key codes: MainCanvas maps the soft keys to masks directly and the others through the
	 * emulator's game actions.
	 */
	static final int FIRE = -5, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final ByteArrayOutputStream startErrors = new ByteArrayOutputStream();

	/** Records what a paint shows: the strings, and the size of each sprite frame drawn. */
	static final class Shown extends Graphics {
		/**
		 * Starts with a newline so that has can match any line, the first one included, as "\n" +
		 * text + "\n".
		 */
		final StringBuffer text = new StringBuffer("\n");
		final StringBuffer frames = new StringBuffer();
		int clip;
		/**
		 * Sprite.draw sets the frame as the clip just before drawImage, so each drawn frame is
		 * logged as width * 1000 + height; a 24 by 16 frame becomes 24016.
		 */
		public void setClip(int x, int y, int width, int height) { clip = width * 1000 + height; }
		public void drawImage(Image image, int x, int y, int anchor) { frames.append('[').append(clip).append(']'); }
		public void drawString(String s, int x, int y, int anchor) { text.append(s.trim()).append('\n'); }
		public void setColor(int rgb) {}
		public void setFont(javax.microedition.lcdui.Font font) {}
		public void fillRect(int x, int y, int width, int height) {}
		public void drawLine(int x1, int y1, int x2, int y2) {}
		boolean has(int stringId) { return text.toString().indexOf("\n" + StringTable.get(stringId) + "\n") >= 0; }
		/**
		 * Reads the sprite file again only to learn the frame's size; frames are told apart by
		 * size alone, so frames of equal size are counted together.
		 */
		int count(String sprite, int frame) {
			Sprite s = new ScenarioFile(sprite.equals("arrow") ? "/arrows.is" : "/scenario.is", false, false, false).getSprite(sprite);
			String key = "[" + (s.getWidth(frame) * 1000 + s.getHeight(frame)) + "]";
			int n = 0;
			for(int i = frames.toString().indexOf(key); i >= 0; i = frames.toString().indexOf(key, i + 1))
				n++;
			return n;
		}
	}

	/**
	 * Paints from the test thread, alongside the game loop's own repaints.
	 */
	static Shown shown() {
		Shown g = new Shown();
		Game.canvas.paint(g);
		return g;
	}

	/**
	 * Polls every 50 ms and fails after 600 tries, about 30 seconds.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for(int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 600);
			Thread.sleep(50);
		}
	}

	/**
	 * Input keeps a press until the next frame reads it, so even a short press is seen; the pauses
	 * give the 30 ms loop a few frames to act on it before the next key.
	 */
	static void press(int key) throws InterruptedException {
		Game.canvas.keyPressed(key);
		Thread.sleep(100);
		Game.canvas.keyReleased(key);
		Thread.sleep(150);
	}

	/**
	 * Keeps the key down for as many frames as the condition needs, for keys that act while they
	 * are held.
	 */
	static void hold(int key, BooleanSupplier until) throws InterruptedException {
		Game.canvas.keyPressed(key);
		waitFor(until);
		Game.canvas.keyReleased(key);
		Thread.sleep(100);
	}

	// The timeline has glided to the furthest scenario reached.
	static void waitForGlide() throws InterruptedException {
		// The scroll settles at half a slot before the furthest scenario's slot, with that
		// scenario current.
		int slotWidth = ScenarioScreen.getSlotWidth((ScenarioScreen)GameApp.screen);
		waitFor(() -> ScenarioScreen.getScrollPos() == Game.progress[2] * slotWidth - slotWidth / 2 && ScenarioScreen.currentScenario == Game.progress[2]);
	}

	// From the timeline: view the current scenario, launch it, make its steps, then win or give up.
	static void play(int steps, boolean win) throws InterruptedException {
		// The first FIRE views the scenario and the second launches the match; each further FIRE
		// moves one step. The last key wins with FIRE or gives up with the right soft key.
		press(FIRE);
		waitFor(() -> ScenarioScreen.state == 2);
		press(FIRE);
		waitFor(() -> GameApp.state == 2);
		for(int i = 1; i < steps; i++) {
			int step = i;
			press(FIRE);
			waitFor(() -> ScenarioScreen.currentStep == step);
			assertEquals(2, GameApp.state);
		}
		press(win ? FIRE : SOFT_RIGHT);
		waitFor(() -> GameApp.state == Game.menuState);
	}

	// As a new process would: no screen, no progress, until the save is read back.
	static void restart() throws Exception {
		// Stops the loop and then clears what a new process would not have, so the checks after
		// start pass only if loadGame read the record back.
		MIDletBridge.getMIDletAccess().destroyApp(true);
		GameApp.screen = null;
		Game.progress = new int[3];
		start();
	}

	@BeforeClass
	public static void startWithNoSave() throws Exception {
		// A fresh home directory under target leaves the file-based record store empty, so the
		// first start finds no save.
		System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "home").toString());
		PrintStream err = System.err;
		// Start-up output goes to a buffer that test a searches for exceptions, because loadGame
		// and the other loaders print their exceptions and carry on.
		System.setErr(new PrintStream(startErrors, true));
		start();
		System.setErr(err);
	}

	static void start() throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "com.slg.j2me.game.GameApp" });
		// init shows the menu last, so reaching the menu means start-up has finished.
		waitFor(() -> GameApp.screen == Game.menuScreen);
		Thread.sleep(300);
	}

	@Test
	public void a_startShowsTheMenuWithoutErrors() throws Exception {
		assertSame(Game.menuScreen, GameApp.screen);
		assertTrue(shown().has(1));
		assertEquals(0, Game.canvas.backgroundMode);
		assertFalse(startErrors.toString(), startErrors.toString().indexOf("Exception") >= 0);
	}

	@Test
	public void b_actionOpensTheDialogThenTheTimeline() throws Exception {
		// The left soft key matches the menu's 0x8010 mask.
		press(SOFT_LEFT);
		assertEquals(0, ScenarioScreen.state);
		Thread.sleep(800);
		Shown dialog = shown();
		assertTrue(dialog.has(361) && dialog.has(362));
		assertEquals(1, dialog.count("ronnie", 0));
		assertEquals(1, dialog.count("signature", 0));
		press(FIRE);
		waitForGlide();
		Shown timeline = shown();
		assertTrue(timeline.has(296));
		assertEquals(1, timeline.count("photo", 9));
		assertEquals(1, timeline.count("arrow", 2));
		assertFalse(Game.isUnlocked(2, 1));
	}

	@Test
	public void c_holdingRightAndLeftScrolls() throws Exception {
		hold(RIGHT, () -> ScenarioScreen.currentScenario == 1);
		Shown locked = shown();
		assertTrue(locked.has(359));
		assertEquals(2, locked.count("arrow", 2));
		hold(RIGHT, () -> ScenarioScreen.currentScenario == 9);
		assertEquals(1, shown().count("arrow", 2));
		Game.canvas.keyPressed(LEFT);
		// When LEFT is held past scenario 0, the scroll stops at this position and stays there
		// while the key is down; after release, the current scenario is still 0.
		waitFor(() -> ScenarioScreen.getScrollPos() == -106);
		Thread.sleep(300);
		assertEquals(-106, ScenarioScreen.getScrollPos());
		Game.canvas.keyReleased(LEFT);
		Thread.sleep(100);
		assertEquals(0, ScenarioScreen.currentScenario);
	}

	@Test
	public void d_actionViewsOnlyAnUnlockedScenario() throws Exception {
		press(FIRE);
		assertEquals(2, ScenarioScreen.state);
		Thread.sleep(700);
		String view = shown().text.toString();
		assertTrue(view, view.indexOf(StringTable.get(296) + "\n01/2007\n") >= 0);
		press(SOFT_RIGHT);
		assertEquals(1, ScenarioScreen.state);
		hold(RIGHT, () -> ScenarioScreen.currentScenario == 1);
		press(FIRE);
		// Scenario 1 is still locked, so FIRE leaves the timeline's state unchanged.
		assertEquals(1, ScenarioScreen.state);
	}

	@Test
	public void e_cancelSavesAndReturnsToTheMenu() throws Exception {
		press(SOFT_RIGHT);
		assertSame(Game.menuScreen, GameApp.screen);
		assertEquals(0, Game.canvas.backgroundMode);
		RecordStore store = RecordStore.openRecordStore("save", false);
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// progress, then scenario, step, option, replay pending, speed, six stats, a game flag
		for(int i = 0; i < 3; i++)
			assertEquals(Game.progress[i], is.readInt());
		assertEquals(ScenarioScreen.currentScenario, is.readInt());
		assertEquals(0, is.readInt());
		assertEquals(0, is.readInt());
		assertTrue(is.readBoolean());
		assertEquals(1, is.readInt());
		// Six 4-byte ints of stats.
		is.skip(24);
		assertTrue(is.readBoolean());
		assertEquals(16, is.available());
		press(FIRE);
		assertEquals(0, ScenarioScreen.state);
		press(FIRE);
		waitForGlide();
	}

	@Test
	public void f_winningScenario0UnlocksBox1() throws Exception {
		play(1, true);
		assertEquals(3, ScenarioScreen.state);
		Shown done = shown();
		assertTrue(done.has(360) && done.has(299));
		press(FIRE);
		// Once the result is dismissed, the furthest scenario reached is 1.
		assertEquals(1, Game.progress[2]);
		waitForGlide();
	}

	@Test
	public void g_scenario1TakesTwoStepsAndAReplayDoesNotSkipAhead() throws Exception {
		press(FIRE);
		press(FIRE);
		// Lookup gives "1_SCN2" the id 2.
		assertEquals(Lookup.getId("1_SCN2"), GameState.level);
		assertEquals("1_scenario2.replay", Replay.file);
		press(FIRE);
		assertEquals("/1_scenario3.replay", ScenarioScreen.getReplayPath());
		assertEquals("1_scenario3.replay", Replay.file);
		press(FIRE);
		waitFor(() -> ScenarioScreen.state == 3);
		press(FIRE);
		assertEquals(2, Game.progress[2]);
		waitForGlide();
		hold(LEFT, () -> ScenarioScreen.currentScenario == 0);
		// Replaying scenario 0 must leave the furthest scenario reached at 2.
		play(1, true);
		press(FIRE);
		assertEquals(2, Game.progress[2]);
		waitForGlide();
	}

	@Test
	public void h_aRestartReadsTheSavedProgressBack() throws Exception {
		// A stat set before the save and cleared after it must come back from the record on
		// restart.
		Replay.stats[2][5] = 7;
		press(SOFT_RIGHT);
		Replay.stats[2][5] = 0;
		restart();
		assertEquals(2, Game.progress[2]);
		assertEquals(7, Replay.stats[2][5]);
		press(FIRE);
		assertEquals(1, ScenarioScreen.state);
		waitForGlide();
		assertTrue(Game.isUnlocked(2, 2) && !Game.isUnlocked(2, 3));
	}

	@Test
	public void i_givingUpTheTimeTrialUnlocksNothing() throws Exception {
		press(FIRE);
		press(FIRE);
		// The time trial's target is also checked on screen below.
		assertEquals(165, Replay.target);
		assertTrue(GameState.mode == 2 && GameState.subMode == 9 && GameState.level == 0);
		assertTrue(shown().text.toString().indexOf("165") >= 0);
		press(SOFT_RIGHT);
		waitFor(() -> GameApp.state == Game.menuState);
		assertEquals(1, GameState.outcome);
		assertEquals(1, ScenarioScreen.state);
		assertFalse(Game.isUnlocked(2, 3));
	}

	@Test
	public void j_allTenScenariosCompleteTheGame() throws Exception {
		play(1, true);
		press(FIRE);
		waitForGlide();
		// The step counts of scenarios 3 to 9; scenario 2 is won first in a single step.
		int[] steps = { 3, 1, 3, 1, 3, 1, 5 };
		for(int scenario = 3; scenario <= 9; scenario++) {
			play(steps[scenario - 3], true);
			assertEquals(3, ScenarioScreen.state);
			press(FIRE);
			if(scenario < 9)
				waitForGlide();
		}
		// After the last scenario, the game-complete text shows and the whole-game result is 2;
		// the restart below checks that the progress survives.
		assertEquals(5, ScenarioScreen.state);
		Shown end = shown();
		assertTrue(end.has(368) && end.has(365));
		assertEquals(2, Game.progress[1]);
		press(FIRE);
		assertSame(Game.menuScreen, GameApp.screen);
		restart();
		assertEquals(9, Game.progress[2]);
	}

	@Test
	public void k_theGameCompleteTextFollowsTheDifficulty() throws Exception {
		int[] results = { 364, 0, 366 };
		// Runs difficulties 0 and 2 only, so results[1] is never read. Each pass resets
		// progress[1] and replays scenario 9 with its five steps.
		for(int difficulty = 0; difficulty < 3; difficulty += 2) {
			Game.progress[1] = 0;
			ScenarioScreen.gameSpeed = difficulty;
			press(FIRE);
			waitForGlide();
			play(5, true);
			press(FIRE);
			assertTrue(shown().has(results[difficulty]));
			assertEquals(0, Game.progress[1]);
			press(FIRE);
			assertSame(Game.menuScreen, GameApp.screen);
		}
	}

	@Test
	public void l_gridRowsAndCellsShareWhatTheFittingOnesLeave() {
		TextBox top = new TextBox();
		TextBox bottom = new TextBox();
		top.setText(MainCanvas.bodyFont, "a");
		bottom.setText(MainCanvas.bodyFont, "b\n\nc");
		ImageView middle = new ImageView(new ScenarioFile("/arrows.is", false, false, false).getSprite("arrow"), 0);
		GameScreen grid = new GameScreen(3);
		// Rows 0 and 2 fit their text and row 1 takes all the height left over; in row 1 the image
		// takes one share and the panel three.
		grid.setRow(0, 1, -1, 0);
		grid.setRow(1, 2, 1, 0);
		grid.setRow(2, 1, -1, 0);
		grid.setCell(0, 0, top, -1, 0);
		grid.setCell(1, 0, middle, 1, 0);
		grid.setCell(1, 1, new OptionMenu(), 3, 0);
		grid.setCell(2, 0, bottom, 1, 0);
		grid.refresh();
		int line = MainCanvas.bodyFont.getHeight();
		assertEquals(line, top.bounds.height);
		assertEquals((Screen.width - top.bounds.width) / 2, top.bounds.x);
		// "b\n\nc" wraps to three lines, the middle one empty.
		assertEquals(3 * line, bottom.bounds.height);
		// One line on top and three below leave the rest of the height to the middle row.
		assertEquals(Screen.height - 4 * line, middle.bounds.height);
		// One share of four, counted from the full width, since no cell in that row fits its
		// content.
		assertEquals(Screen.width / 4, middle.bounds.width);
		assertEquals(Screen.height - 3 * line, bottom.bounds.y);
	}

	@Test
	public void m_textWrapsToTheScreenAndKeepsLineBreaks() {
		TextBox box = new TextBox();
		StringBuffer words = new StringBuffer("\n");
		// Forty words after a leading line break, far wider than one line.
		for(int i = 0; i < 40; i++)
			words.append("word ");
		box.setText(MainCanvas.bodyFont, words.toString());
		int lines = box.textBounds.height / MainCanvas.bodyFont.getHeight();
		assertTrue(lines > 3);
		assertTrue(box.textBounds.width <= Screen.width - Screen.scale(8));
		assertTrue(box.textBounds.width > Screen.width / 2);
		// clear leaves no lines, so the height drops to 0.
		box.clear();
		assertEquals(0, box.textBounds.height);
	}
}
