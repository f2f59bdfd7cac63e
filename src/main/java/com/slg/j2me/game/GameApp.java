/*
 * Runs the game on the MIDlet's frame loop: init builds the canvas, fonts and a one-line menu,
 * reads the saved record, then shows the menu. Each frame, update drives either the match or the
 * current screen. Screens change only through setScreen, and state decides which of the two the
 * canvas paints and update drives. saveGame and loadGame write and read a single record-store
 * record, with the fields in the same order.
 */
package com.slg.j2me.game;

import com.slg.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import unnamed.Font;
import unnamed.Game;
import unnamed.GameScreen;
import unnamed.GameState;
import unnamed.Input;
import unnamed.MainCanvas;
import unnamed.ScenarioScreen;
import unnamed.StringTable;
import unnamed.TextBox;

/** The game's MIDlet: a menu of one line that leads to the scenario mode. */
public final class GameApp extends Application {

	// the match in progress
	public static GameState currentGame = new GameState();
	/**
	 * The screen that update drives and the canvas paints whenever state is not 2; it is null
	 * until the first setScreen.
	 */
	public static GameScreen screen;
	// Game.menuState while a screen shows, 2 in the match
	public static int state;
	private static ScenarioScreen scenarioScreen;

	protected void init() {
		// The canvas must come first: its constructor sets Screen.width and height, which
		// GameScreen and TextBox read below.
		Game.canvas = new MainCanvas();
		MainCanvas.titleFont = new Font(javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_MEDIUM));
		MainCanvas.bodyFont = new Font(javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL));
		TextBox line = new TextBox();
		line.flags = 1;
		line.setText(MainCanvas.titleFont, StringTable.get(1));
		Game.menuScreen = new GameScreen(1) {
			public void onUpdate() {
				// 0x8010 covers the left soft key and FIRE, so either one opens the scenario mode.
				if(Input.wasPressed(0x8010)) {
					ScenarioScreen.resetProgress();
					setScreen(scenarioScreen);
				}
			}
		};
		Game.menuScreen.setRow(0, 1, 1, 0);
		Game.menuScreen.setCell(0, 0, line, 1, 0);
		Game.menuScreen.refresh();
		scenarioScreen = new ScenarioScreen();
		// The save is read before the menu shows, so the scenario mode starts from the stored
		// progress.
		loadGame();
		Game.canvas.setBackground("/menu_bg.png");
		backToMenu();
		Display.getDisplay(this).setCurrent(Game.canvas);
	}

	protected void update() {
		Input.update();
		// Input.update runs first so that this frame's wasPressed sees every key pressed since the
		// last frame.
		if(state == 2)
			GameState.update();
		else
			screen.onUpdate();
	}

	// Runs the old screen's onExit and the new one's onEnter, also when both are the same.
	public static void setScreen(GameScreen next) {
		if(screen != null)
			screen.onExit();
		screen = next;
		next.onEnter();
		Game.canvas.invalidate();
	}

	public static void setState(int next) {
		state = next;
		Game.canvas.invalidate();
	}

	public static void backToMenu() {
		setScreen(Game.menuScreen);
		setState(Game.menuState);
	}

	// One record: Game.progress, then the scenario mode's state.
	public static void saveGame() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(bytes);
			for(int i = 0; i < Game.progress.length; i++)
				os.writeInt(Game.progress[i]);
			ScenarioScreen.saveState(os);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("save", true);
			// Record ids start at 1, so the record added by the first save is record 1, and later
			// saves overwrite it in place.
			if(store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private static void loadGame() {
		try {
			RecordStore store = RecordStore.openRecordStore("save", true);
			if(store.getNumRecords() > 0) {
				// Fields are read in the order saveGame writes them; if an exception stops it
				// part-way, whatever was read before it stays.
				DataInputStream is = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for(int i = 0; i < Game.progress.length; i++)
					Game.progress[i] = is.readInt();
				ScenarioScreen.loadState(is);
			}
			store.closeRecordStore();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
