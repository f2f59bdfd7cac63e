/*
 * STAND-IN for the snooker match (the table, the shots, the recorded replays), which is an engine
 * and is not rebuilt here. It holds what the scenario mode gives it and shows the current step as
 * text: action makes the step, cancel loses the match; then it hands back to the scenario screen.
 */
package unnamed;

import com.slg.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameState {

	public static boolean finished;
	public static int mode;
	public static int subMode;
	public static int stage;
	public static int difficulty;
	// 0 won, 1 lost
	public static int outcome;
	public static int level;

	public static void loadLevel(int id) {
		level = id;
		finished = false;
	}

	public void read(DataInputStream is) throws IOException {
		mode = is.readInt();
		subMode = is.readInt();
		stage = is.readInt();
		level = is.readInt();
	}

	public void write(DataOutputStream os) throws IOException {
		os.writeInt(mode);
		os.writeInt(subMode);
		os.writeInt(stage);
		os.writeInt(level);
	}

	public static void update() {
		if(Input.wasPressed(0x8010)) {
			if(ScenarioScreen.currentStep + 1 < ScenarioScreen.getScenarioStepCount())
				ScenarioScreen.advanceStep(true);
			else
				end(0);
		} else if(Input.wasPressed(0x10000))
			end(1);
	}

	private static void end(int result) {
		outcome = result;
		finished = true;
		Replay.active = false;
		ScenarioScreen.completeStep();
		GameApp.setState(Game.menuState);
		GameApp.setScreen(GameApp.screen);
	}

	public static void paint(Graphics g) {
		int scenario = ScenarioScreen.currentScenario;
		int step = ScenarioScreen.currentStep;
		String[] lines = {
			ScenarioScreen.getCurrentTitle(),
			ScenarioScreen.getStepCaption(scenario, step),
			ScenarioScreen.getStepText(scenario, step),
			(new StringBuffer()).append("Target ").append(ScenarioScreen.getCurrentTarget()).toString(),
			ScenarioScreen.getReplayPath()
		};
		g.setColor(0xFFFFFF);
		for(int i = 0; i < lines.length; i++)
			MainCanvas.bodyFont.drawString(g, lines[i], 2, 2 + i * MainCanvas.bodyFont.getHeight(), Screen.textAnchor);
	}
}
