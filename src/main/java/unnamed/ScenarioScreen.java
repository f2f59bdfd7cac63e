/*
 * Drives a timeline of ten scenarios: the player scrolls a row of photo slots, picks an unlocked
 * scenario, sees it enlarged, launches its replay-driven level, and later gets a completion or
 * result dialog. Scenario data sits in parallel tables indexed by scenario and then by step, and
 * loadStepData hands one element of each to Replay.load. handleInput advances a small state
 * machine held in the static field state, and setState rebuilds the three-row layout for the state
 * it enters. The anonymous overlay paints the timeline each frame, snaps currentScenario to the
 * slot nearest the screen centre and animates the photo boxes. Most fields are static, so
 * saveState and loadState persist the scenario, step and options across screen instances.
 */
package unnamed;

import com.slg.j2me.game.GameApp;
import com.slg.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A three-row grid built by super(3): row 0 holds dialogBox, row 1 holds optionMenu or the
 * overlay, and row 2 holds choiceBox or portraitRow, depending on the state being shown.
 */
public final class ScenarioScreen extends GameScreen {

	/**
	 * Created in the constructor and used to fetch the four sprites; onEnter loads it and onExit
	 * unloads it.
	 */
	private static ScenarioFile scenarioFile;
	/**
	 * Index 0..9 into every per-scenario table. resetProgress sets it to -1, and showTimeline maps
	 * that back to 0. The overlay also overwrites it with the slot nearest the centre while the
	 * timeline is browsed.
	 */
	public static int currentScenario = 0;
	/**
	 * Index into the second dimension of the per-step tables; it must stay below
	 * getScenarioStepCount() because loadStepData indexes all six tables with it.
	 */
	public static int currentStep = 0;
	public static int selectedOption = 0;
	/**
	 * Set by completeStep and cleared by showScenario; saveState uses it to decide whether to
	 * store currentScenario or one less.
	 */
	public static boolean replayPending = false;
	/**
	 * Copied into GameState.difficulty on every launch, and showResultDialog later picks its text
	 * from that difficulty.
	 */
	public static int gameSpeed = 1;
	/**
	 * Cleared whenever step data is loaded and in resetProgress; set again by showResultDialog.
	 */
	public static boolean sceneActive = true;
	public static boolean scenarioStarted = false;
	
	public static Font font;
	public static Font labelFont;
	private static Sprite photoSprite;
	private static Sprite ronnieSprite;
	private static Sprite signatureSprite;
	private static Sprite questionSprite;
	private static TextBox dialogBox;
	public static OptionMenu optionMenu;
	private static TextBox answerBox;
	private static TextBox choiceBox;
	private static ImageView signatureView;
	private static ImageView ronnieView;
	private static Overlay overlay;
	/**
	 * Horizontal spacing of the timeline slots in pixels, fixed in the constructor; the overlay
	 * reads it through getSlotWidth.
	 */
	private int slotWidth;
	
	/**
	 * Maps a timeline slot to a frame of the photo sprite: slot 0 draws frame 9 and slot n draws
	 * frame n-1 for the rest.
	 */
	private static final int[] photoFrames = { 9, 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	/**
	 * Level id for each scenario step, passed to GameState.loadLevel. All six per-step tables
	 * share the row lengths 1, 2, 1, 3, 1, 3, 1, 3, 1, 5, so a row must be changed in all of them
	 * together.
	 */
	public static int[][] scenarioTextIds = {
		{ Lookup.getId("1_SCN1") }, 
		{ Lookup.getId("1_SCN2"),	Lookup.getId("1_SCN3") }, 
		{ 0 }, 
		{ Lookup.getId("2_SCN1"),	Lookup.getId("2_SCN2"),	Lookup.getId("2_SCN3") }, 
		{ 0 }, 
		{ Lookup.getId("3_SCN1"),	Lookup.getId("3_SCN2"),	Lookup.getId("3_SCN3") }, 
		{ 0 }, 
		{ Lookup.getId("4_SCN1"),	Lookup.getId("4_SCN2"), Lookup.getId("4_SCN3") }, 
		{ 0 }, 
		{ Lookup.getId("5_SCN1"), Lookup.getId("5_SCN2"), Lookup.getId("5_SCN3"), Lookup.getId("5_SCN4"), Lookup.getId("5_SCN5") }
	};
	
	/**
	 * Per-step value passed as the fourth argument to Replay.load.
	 */
	public static final int[][] scenarioScores = { 
		{ 0 }, 
		{ 130,  0 }, 
		{ 0 }, 
		{ 0,  71,  0 }, 
		{ 0 }, 
		{ 0,  0, 0 }, 
		{ 0 }, 
		{ 0, 147, 0 }, 
		{ 0 }, 
		{ 147, 0, 0, 0, 0 } 
	};
	
	/**
	 * Per-step target passed as the second argument to Replay.load and returned by
	 * getCurrentTarget; it is non-zero only in the rows that isTimeTrial accepts.
	 */
	public static final int[][] scenarioTargets = { 
		{ 0 }, 
		{ 0, 0 }, 
		{ 165 }, 
		{ 0, 0, 0 }, 
		{ 230 }, 
		{ 0, 0, 0 }, 
		{ 225 }, 
		{ 0, 0, 0 }, 
		{ 215 }, 
		{ 0, 0, 0, 0, 0 } 
	};
	
	/**
	 * Per-step flag passed as the fifth argument to Replay.load.
	 */
	public static final boolean[][] scenarioFlags = {
		{ true }, 
		{ true, false }, 
		{ false }, 
		{ true, true, false }, 
		{ false }, 
		{ true, true, false }, 
		{ false }, 
		{ false, true, true}, 
		{ false }, 
		{ true, false, false, false, false }
	};
	
	/**
	 * Six integers per step, passed unchanged as the third argument to Replay.load.
	 */
	public static final int[][][] scenarioLayouts = {
		{{11, 5, 45, 5, 20, 0}},
		{{11, 3, 110, 3, 0, 110},{19, 9, 47, 3, 12, 0}},
		{{0, 0, 0, 0, 0, 0}},
		{{11, 5, 48, 5, 23,  0}, {17, 0, 39, 1, 70, 39}, {17, 8, 0, 1,  0,  0}},
		{{0, 0, 0, 0, 0, 0}},
		{{6, 2, 21, 0, 46, 13}, {9, 4,  8, 1, 48,  1}, {13, 6, 0, 4, 0, 0}},
		{{0, 0, 0, 0, 0, 0}},
		{{17, 0, 0, 3, 24, 0}, {17, 8, 97, 8,  0, 97}, {19, 9, 8, 2, 31, 8}},
		{{0, 0, 0, 0, 0, 0}},
		{{25, 12, 97, 7,  0, 97}, {25, 12,  0, 7, 41,  0}, {33, 3, 12, 4, 34, 0}, {35, 11, 14, 5, 48, 0}, {35, 17,  0, 8,  0,  0}}
	};
	
	/**
	 * The length of each row is the scenario's step count (getScenarioStepCount), and
	 * getReplayPath prefixes an entry with "/". Null entries are passed on to Replay.load as they
	 * stand.
	 */
	public static final String[][] replayFileNames = {
		{ "1_scenario1.replay" },
		{ "1_scenario2.replay", "1_scenario3.replay" },
		{ "time_1.replay" },
		{ "2_scenario1.replay", "2_scenario2.replay", null },
		{ "time_2.replay" },
		{ "3_scenario1.replay", "3_scenario2.replay", null },
		{ "time_3.replay" },
		{ "4_scenario1.replay", "4_scenario2.replay", "4_scenario3.replay" },
		{ "time_4.replay" },
		{ "5_scenario1.replay", "5_scenario2.replay", "5_scenario3.replay", "5_scenario4.replay", null }
	};
	
	/**
	 * Vertical position of each slot in twentieths of the overlay band: y = bandTop +
	 * mark*(bandBottom-bandTop)/20, so mark 10 in a 100 px band lands 50 px below the top. Its
	 * length, 10, is also the slot count used for drawing and for the scroll limit.
	 */
	public static final int[] timelineMarks = { 6, 13, 8, 10, 6, 8, 9, 11, 7, 8 };
	/**
	 * Label drawn under the enlarged photo; its width is also used to centre each label in its
	 * slot when searching for the slot nearest the screen centre.
	 */
	public static final String[] timelineDates = new String[]{
		"01/2007", 
		"01/2007", 
		"", 
		"03/2007", 
		"", 
		"12/2007", 
		"", 
		"12/2007", 
		"", 
		"05/2008"
	};

	/**
	 * A one-row grid placed in row 2 of the dialogs; showDialog gives it two cells holding the
	 * portrait view and signatureView.
	 */
	private static GameScreen portraitRow = new GameScreen(1);
	/**
	 * Gates paint so nothing is drawn until onEnter has set up the layout; onExit clears it again.
	 */
	private static boolean ready = false;
	
	/**
	 * Holds one of the STATE_ values. completeStep and resetProgress assign it directly without
	 * calling setState, so the matching layout is only built when onEnter later calls setState.
	 */
	public static int state = 0;
	private static final int STATE_OPENING = 0;
	private static final int STATE_STEP_DIALOG = 1;
	private static final int STATE_SCENARIO = 2;
	private static final int STATE_SCENARIO_COMPLETE = 3;
	private static final int STATE_GAME_COMPLETE = 5;
	/**
	 * Horizontal pixel offset of the timeline; -106 is also the lower limit applied to manual
	 * scrolling.
	 */
	private static int scrollPos = -53*2;
	/**
	 * Pixel offset the timeline glides towards after a scenario is completed; manual scrolling
	 * keeps it equal to scrollPos.
	 */
	private static int scrollGoal = -53*2;
	
	/**
	 * Maps scenario index 0..9 to its title in the string table; any other index returns an empty
	 * string. The empty appends leave the result equal to the table text.
	 */
	public static final String getScenarioTitle(int index) {
		String scenarioTitle = "";
		
		switch(index) {
			case 0:
				scenarioTitle = (new StringBuffer()).append("").append(StringTable.get(296)).append("").toString();
				break;
			case 1:
				scenarioTitle = (new StringBuffer()).append("").append(StringTable.get(300)).append("").toString();
				break;
			case 2:
				scenarioTitle = (new StringBuffer()).append("").append(StringTable.get(306)).append("").toString();
				break;
			case 3:
				scenarioTitle = (new StringBuffer()).append("").append(StringTable.get(310)).append("").toString();
				break;
			case 4:
				scenarioTitle = (new StringBuffer()).append("").append(StringTable.get(318)).append("").toString();
				break;
			case 5:
				scenarioTitle = (new StringBuffer()).append("").append(StringTable.get(322)).append("").toString();
				break;
			case 6:
				scenarioTitle = (new StringBuffer()).append("").append(StringTable.get(330)).append("").toString();
				break;
			case 7:
				scenarioTitle = (new StringBuffer()).append("").append(StringTable.get(334)).append("").toString();
				break;
			case 8:
				scenarioTitle = (new StringBuffer()).append("").append(StringTable.get(342)).append("").toString();
				break;
			case 9:
				scenarioTitle = (new StringBuffer()).append("").append(StringTable.get(346)).append("").toString();
				break;
		}
		
		return scenarioTitle;
	}
	
	/**
	 * Summary text shown by showScenarioComplete, selected the same way as the title; out-of-range
	 * indices fall through the default branch and return an empty string.
	 */
	public static final String getScenarioSummary(int index)
	{
		String scenarioSummary = "";
		
		switch(index) {
			default:
				break;
				
			case 0: 
				scenarioSummary = (new StringBuffer()).append("").append(StringTable.get(299)).append("").toString();
				break;
			case 1: 
				scenarioSummary = (new StringBuffer()).append("").append(StringTable.get(305)).append("").toString();
				break;
			case 2: 
				scenarioSummary = (new StringBuffer()).append("").append(StringTable.get(309)).append("").toString();
				break;
			case 3: 
				scenarioSummary = (new StringBuffer()).append("").append(StringTable.get(317)).append("").toString();
				break;
			case 4: 
				scenarioSummary = (new StringBuffer()).append("").append(StringTable.get(321)).append("").toString();
				break;
			case 5: 
				scenarioSummary = (new StringBuffer()).append("").append(StringTable.get(329)).append("").toString();
				break;
			case 6: 
				scenarioSummary = (new StringBuffer()).append("").append(StringTable.get(333)).append("").toString();
				break;
			case 7: 
				scenarioSummary = (new StringBuffer()).append("").append(StringTable.get(341)).append("").toString();
				break;
			case 8: 
				scenarioSummary = (new StringBuffer()).append("").append(StringTable.get(345)).append("").toString();
				break;
			case 9: 
				scenarioSummary = (new StringBuffer()).append("").append(StringTable.get(357)).append("").toString();
				break;
		}
		
		return scenarioSummary;
	}
	
	/**
	 * Per-step text. For scenarios 2, 4, 6 and 8 the step index is ignored and one fixed entry is
	 * returned; unknown scenario or step indices give an empty string.
	 */
	public static final String getStepText(int scenarioIndex, int stepIndex) {
		String stepText = "";
		
		switch(scenarioIndex) {
			default:
				break;
				
			case 0:
				switch(stepIndex) {
					default:
						break;
		
					case 0: 
						stepText = (new StringBuffer()).append("").append(StringTable.get(297)).append("").toString();
						break;
				}
				break;
				
			case 1:
				switch(stepIndex) {
					default:
						break;
		
					case 0: 
						stepText = (new StringBuffer()).append("").append(StringTable.get(301)).append("").toString();
						break;
					case 1: 
						stepText = (new StringBuffer()).append("").append(StringTable.get(303)).append("").toString();
						break;
				}
				break;
				
			case 2:
						stepText = (new StringBuffer()).append("").append(StringTable.get(307)).append("").toString();
				break;
				
			case 3:
				switch(stepIndex) {
					default:
						break;
		
					case 0: 
						stepText = (new StringBuffer()).append("").append(StringTable.get(311)).append("").toString();
						break;
					case 1: 
						stepText = (new StringBuffer()).append("").append(StringTable.get(313)).append("").toString();
						break;
					case 2: 
						stepText = (new StringBuffer()).append("").append(StringTable.get(315)).append("").toString();
						break;
				}
				break;
				
			case 4:
						stepText = (new StringBuffer()).append("").append(StringTable.get(319)).append("").toString();
				break;
				
			case 5:
				switch(stepIndex) {
					default:
						break;
		
					case 0: 
						stepText = (new StringBuffer()).append("").append(StringTable.get(323)).append("").toString();
						break;
					case 1: 
						stepText = (new StringBuffer()).append("").append(StringTable.get(325)).append("").toString();
						break;
					case 2: 
						stepText = (new StringBuffer()).append("").append(StringTable.get(327)).append("").toString();
						break;
				}
				break;
				
			case 6:
						stepText = (new StringBuffer()).append("").append(StringTable.get(331)).append("").toString();
				break;
				
			case 7:
				switch(stepIndex) {
					default:
						break;
		
					case 0: 
						stepText = (new StringBuffer()).append("").append(StringTable.get(335)).append("").toString();
						break;
					case 1: 
						stepText = (new StringBuffer()).append("").append(StringTable.get(337)).append("").toString();
						break;
					case 2: 
						stepText = (new StringBuffer()).append("").append(StringTable.get(339)).append("").toString();
						break;
				}
				break;
				
			case 8:
						stepText = (new StringBuffer()).append("").append(StringTable.get(343)).append("").toString();
				break;
			case 9:
				switch(stepIndex) {
					default:
						break;
		
					case 0: 
						stepText = (new StringBuffer()).append("").append(StringTable.get(347)).append("").toString();
						break;
					case 1: 
						stepText = (new StringBuffer()).append("").append(StringTable.get(349)).append("").toString();
						break;
					case 2: 
						stepText = (new StringBuffer()).append("").append(StringTable.get(351)).append("").toString();
						break;
					case 3: 
						stepText = (new StringBuffer()).append("").append(StringTable.get(353)).append("").toString();
						break;
					case 4: 
						stepText = (new StringBuffer()).append("").append(StringTable.get(355)).append("").toString();
						break;
				}
				break;
		}
	
		return stepText;
	}

	/**
	 * Per-step caption, built with the same scenario and step mapping as getStepText.
	 */
	public static final String getStepCaption(int scenarioIndex, int stepIndex) {
		String stepCaption = "";
	
		switch(scenarioIndex) {
			default:
				break;
				
			case 0:
				switch(stepIndex) {
					default:
						break;
		
					case 0: 
						stepCaption = (new StringBuffer()).append("").append(StringTable.get(298)).append("").toString();
						break;
				}
				break;
				
			case 1:
				switch(stepIndex) {
					default:
						break;
		
					case 0: 
						stepCaption = (new StringBuffer()).append("").append(StringTable.get(302)).append("").toString();
						break;
					case 1: 
						stepCaption = (new StringBuffer()).append("").append(StringTable.get(304)).append("").toString();
						break;
				}
				break;
				
			case 2:
						stepCaption = (new StringBuffer()).append("").append(StringTable.get(308)).append("").toString();
				break;
				
			case 3:
				switch(stepIndex) {
					default:
						break;
		
					case 0: 
						stepCaption = (new StringBuffer()).append("").append(StringTable.get(312)).append("").toString();
						break;
					case 1: 
						stepCaption = (new StringBuffer()).append("").append(StringTable.get(314)).append("").toString();
						break;
					case 2: 
						stepCaption = (new StringBuffer()).append("").append(StringTable.get(316)).append("").toString();
						break;
				}
				break;
				
			case 4:
						stepCaption = (new StringBuffer()).append("").append(StringTable.get(320)).append("").toString();
				break;
				
			case 5:
				switch(stepIndex) {
					default:
						break;
		
					case 0: 
						stepCaption = (new StringBuffer()).append("").append(StringTable.get(324)).append("").toString();
						break;
					case 1: 
						stepCaption = (new StringBuffer()).append("").append(StringTable.get(326)).append("").toString();
						break;
					case 2: 
						stepCaption = (new StringBuffer()).append("").append(StringTable.get(328)).append("").toString();
						break;
				}
				break;
				
			case 6:
						stepCaption = (new StringBuffer()).append("").append(StringTable.get(332)).append("").toString();
				break;
				
			case 7:
				switch(stepIndex) {
					default:
						break;
		
					case 0: 
						stepCaption = (new StringBuffer()).append("").append(StringTable.get(336)).append("").toString();
						break;
					case 1: 
						stepCaption = (new StringBuffer()).append("").append(StringTable.get(338)).append("").toString();
						break;
					case 2: 
						stepCaption = (new StringBuffer()).append("").append(StringTable.get(340)).append("").toString();
						break;
				}
				break;
				
			case 8:
						stepCaption = (new StringBuffer()).append("").append(StringTable.get(344)).append("").toString();
				break;
				
			case 9:
				switch(stepIndex) {
					default:
						break;
		
					case 0: 
						stepCaption = (new StringBuffer()).append("").append(StringTable.get(348)).append("").toString();
						break;
					case 1: 
						stepCaption = (new StringBuffer()).append("").append(StringTable.get(350)).append("").toString();
						break;
					case 2: 
						stepCaption = (new StringBuffer()).append("").append(StringTable.get(352)).append("").toString();
						break;
					case 3: 
						stepCaption = (new StringBuffer()).append("").append(StringTable.get(354)).append("").toString();
						break;
					case 4: 
						stepCaption = (new StringBuffer()).append("").append(StringTable.get(356)).append("").toString();
						break;
				}
				break;
		}
	
		return stepCaption;
	}

	/**
	 * Step count of the current scenario, from 1 to 5; it throws if currentScenario is still -1.
	 */
	public static final int getScenarioStepCount() {
		return replayFileNames[currentScenario].length;
	}

	// 16.16 fixed-point interpolation between 'from' and 'to', time clamped to [0, 1].
	private static int lerpFixed(int value, int from, int to) {
		// Example: value 0x8000 (one half), from 10, to 30 gives difference 20, product
		// 20*0x8000>>16 = 10, and a result of 20.
		int clampedTime = value < 0 ? 0 : (value > 0x10000 ? 0x10000 : value);
		int difference = to - from;
		int timeValue = 0;
		// If bit 27 of difference XOR time is set, the product is taken on the negated difference
		// and negated back, so the shift truncates towards zero rather than downward.
		if(((difference ^ clampedTime) & 0x8000000) != 0) {
			timeValue = -(int)((long)(-difference) * clampedTime >> 16);
		} else {
			timeValue = (int)((long)difference * clampedTime >> 16);
		}
		return timeValue + from;
	}
	
	public static final boolean isTimeTrial(int scenarioIndex) {
	
		// The time trials are the even scenarios from 2 on: 2, 4, 6 and 8, which launchScenario
		// runs in mode 2 / sub-mode 9.
		return scenarioIndex > 1 && scenarioIndex % 2 == 0;
	}

	/**
	 * slot must be 0..9, the length of photoFrames.
	 */
	public final int getPhotoFrame(int slot) {
		return photoFrames[slot];
	}
	
	/**
	 * Input is handled once per update, after the base screen's own update.
	 */
	public final void onUpdate() {
		super.onUpdate();
		handleInput();
	}
	
	/**
	 * Painting is skipped until onEnter finishes, because the cells and sprites may not be in
	 * place yet.
	 */
	public final void paint(Graphics g) {
		if(!ready)
		return;
		
		super.paint(g);
	}

	public final void refresh() {
		super.refresh();
	}

	/**
	 * Button presses are sampled once per call and shared by all state branches; the method always
	 * returns true.
	 */
	public final boolean handleInput() {
		boolean actionPressed = Input.wasPressed(0x8010);
		boolean cancelPressed = Input.wasPressed(0x10000);
		
		switch(state) {
			default:
				break;
				
			// Any action press starts browsing from scenario 0.
			case STATE_OPENING:
				if(actionPressed) {
					ScenarioScreen.currentScenario = 0;
					setState(STATE_STEP_DIALOG);
				}
				break;
				
			case STATE_STEP_DIALOG:
				// Glide towards the scroll goal before accepting manual scrolling.
				if(scrollPos != scrollGoal) {
					
					// The glide only moves once the overlay transition has reached its end value
					// of 0x8000, so photos settle before the row scrolls.
					if(transitionTime >= 0x8000) {
						// frameTime is scaled by 1<<24, which is 256.0 in 16.16, then clamped to
						// the remaining distance so the glide never overshoots. For example, 10 px
						// left gives maxScroll 0xA0000, so a step never exceeds 10 px.
						int scrollStep = ((Application.frameTime ^ 1<<(4*6)) & 0x8000000) != 0 ? -(int)((long)(-Application.frameTime) * (1<<(4*6)) >> 16)
						: (int)((long)Application.frameTime * (1<<(4*6)) >> 16);
						int maxScroll = ((scrollGoal-scrollPos < 0 ? -(scrollGoal-scrollPos) : scrollGoal-scrollPos)*0x10000);
						scrollStep = scrollStep < 0 ? 0 : scrollStep > maxScroll ? maxScroll : scrollStep;
						if(scrollPos > scrollGoal) {
							scrollPos -= scrollStep < 0 ? -(-scrollStep >> 16) : scrollStep >> 16;
						} else { // scrollPos < scrollGoal:
							scrollPos += scrollStep < 0 ? -(-scrollStep >> 16) : scrollStep >> 16;
						}
					}
	
					// While gliding, manual scrolling, selection and cancel are all ignored for
					// this update.
					break;
				}
				
				// Manual scroll speed is frameTime scaled by 0x800000, which is 128.0 in 16.16,
				// and then truncated to whole pixels.
				int scrollStep = ((Application.frameTime ^ 0x800000) & 0x8000000) != 0 ? -(int)((long)(-Application.frameTime) * 0x800000 >> 16)
				: (int)((long)Application.frameTime * 0x800000 >> 16);
				
				if(Input.isDown(2)) {
					scrollPos -= scrollStep < 0 ? -(-scrollStep >> 16) : scrollStep >> 16;
					// Scrolling is limited to the range from -106 up to the full timeline width
					// (10 slots) minus 212.
					scrollPos = -53*2 > scrollPos ? -53*2 : scrollPos;
				} else if(Input.isDown(4)) {
					scrollPos += scrollStep < 0 ? -(-scrollStep >> 16) : scrollStep >> 16;
					// Upper limit: for example, with a slot width of 60 the offset stops at 10*60
					// - 212 = 388.
					scrollPos = scrollPos < timelineMarks.length * slotWidth - 212 
						? scrollPos 
						: timelineMarks.length * slotWidth - 212;
				} 
				// Keeping the goal equal to the position stops the glide branch from pulling the
				// row back after a manual scroll.
				scrollGoal = scrollPos;
				
				// Locked scenarios can be scrolled past but not opened.
				if(actionPressed && Game.isUnlocked(2, currentScenario)) {
					setState(STATE_SCENARIO);
				}
				
				if (cancelPressed) {
					// completeStep marks a replay pending and sets state from GameState.outcome
					// before the save, so that state is what gets written and restored.
					completeStep();
					GameApp.saveGame();
					GameApp.backToMenu();
				}
				break;
				
			// Action always launches from step 0; cancel returns to the timeline.
			case STATE_SCENARIO:
				if(actionPressed) {
					startScenario();
					break;
				}
				if(cancelPressed) {
					setState(STATE_STEP_DIALOG);
				}
				
				break;

			case STATE_SCENARIO_COMPLETE:
				if (actionPressed) {
					// After the last scenario, index 9, the game-complete dialog is shown instead
					// of advancing.
					if (currentScenario == 9)
					{
						setState(STATE_GAME_COMPLETE);
						break;
					}
					// Progress only grows when the scenario just finished is the furthest reached,
					// so replaying an earlier one changes nothing.
					if(currentScenario == Game.progress[2]) {
						Game.setProgress(2, Game.progress[2]+1);
						GameApp.saveGame();
					}
					// The goal is recomputed after progress changes so the timeline glides to the
					// newly reached slot.
					currentScenario++;
					updateScrollGoal();
					setState(STATE_STEP_DIALOG);
				}
				break;
				
			// Leaving goes to the menu screen; completeStep then sets state from the outcome for
			// the next visit.
			case STATE_GAME_COMPLETE:
				if (actionPressed)
				{
					GameApp.setScreen(Game.menuScreen);
					GameApp.setState(Game.menuState);
					completeStep();
				}
				break;
		}
		
		return true;
	}
	
	private void setState(int stateIndex) {
		// choiceBox is emptied for every state; STATE_OPENING and unlisted values only update the
		// state field.
		choiceBox.clear();
		
		switch(stateIndex) {
			default:
				break;
				
			case STATE_STEP_DIALOG:
				showTimeline();
				break;
				
			case STATE_SCENARIO:
				showScenario();
				break;
				
			case STATE_SCENARIO_COMPLETE:
				showScenarioComplete();
				break;
			case STATE_GAME_COMPLETE:
				showResultDialog();
				break;
		}
		
		state = stateIndex;
	}
	
	/**
	 * Every launch from the scenario view starts at step 0.
	 */
	public static final void startScenario() {
		currentStep = 0;
		launchScenario();
	}
	
	/**
	 * Sets the game mode (2 with sub-mode 9 for time trials, 0 and 0 otherwise) and loads the
	 * current step's level. It then sets difficulty from gameSpeed, configures and starts Replay,
	 * loads the step data and finally switches the application to state 2.
	 */
	public static final void launchScenario() {
		int scenarioId = scenarioTextIds[ScenarioScreen.currentScenario][currentStep];
		
		if(isTimeTrial(ScenarioScreen.currentScenario)) {
			GameState.subMode = 9;
			GameState.mode = 2;
		} else {
			GameState.subMode = 0;
			GameState.mode = 0;
		}
	
		GameState.stage = 1;
		Replay.active = true;
		Replay.reset();
		Replay.setSpeed(1);
		// The level id comes from scenarioTextIds, so for time trials it is the single entry in
		// that row.
		GameState.loadLevel(scenarioId);
		GameState.difficulty = gameSpeed;
		Replay.playMode = 2;
		Replay.configure(1);
		Replay.applyPlayMode(Replay.playMode);
		Replay.prepare();
		Replay.begin();
		loadStepData();
		GameApp.setState(2);
	}
	
	/**
	 * Passes the current step's element from each per-step table, plus whether this is scenario 5,
	 * to Replay.load.
	 */
	public static final void loadStepData() {
		sceneActive = false;
		Replay.load(replayFileNames[currentScenario][currentStep],
				scenarioTargets[currentScenario][currentStep],
				scenarioLayouts[currentScenario][currentStep],
				scenarioScores[currentScenario][currentStep],
				scenarioFlags[currentScenario][currentStep],
				isSpecialScenario());
	}
	
	/**
	 * Outcome 0 leads to the completion state and anything else back to the timeline. No layout is
	 * built here; the new state is shown when onEnter next calls setState.
	 */
	public static final void completeStep() {
		replayPending = true;
		if(GameState.outcome == 0)
			state = STATE_SCENARIO_COMPLETE;
		else
			state = STATE_STEP_DIALOG;
	}
	
	/**
	 * Stores the chosen option and then ends the step the same way as completeStep.
	 */
	public static final void setSelectedOption(int optionIndex) {
		ScenarioScreen.selectedOption = optionIndex;
		ScenarioScreen.completeStep();
	}
	
	/**
	 * Lays out a dialog with the title box on top, the option menu in the middle and the portrait
	 * row at the bottom. The title uses labelFont and the body goes into answerBox, which is the
	 * option menu's text box, behind a leading newline.
	 */
	private void showDialog(String title, String dialogText) {
		setCell(0, 0, dialogBox, 1, 3);
		setCell(1, 0, optionMenu, 3, 0);
		setCell(2, 0, portraitRow, 3, 0);
		dialogBox.clear();
		dialogBox.setText(labelFont, title);
		answerBox.clear();
		answerBox.setText(font, (new StringBuffer()).append("\n").append(dialogText).toString());
		portraitRow.setRow(0, 2, -1, 0);
		portraitRow.setCell(0, 0, ronnieView, 1, 0);
		portraitRow.setCell(0, 1, signatureView, 1, 512);
		optionMenu.refresh();
		refresh();
		Game.canvas.backgroundMode = 2;
	}
	
	/**
	 * Completion dialog whose body is the finished scenario's summary followed by two blank lines.
	 */
	public final void showScenarioComplete() {
		showDialog(
			(new StringBuffer()).append("").append(StringTable.get(360)).append("").toString(), 
			(new StringBuffer()).append(getScenarioSummary(currentScenario)).append("\n\n").toString()
		);
	}
	
	public final void showScenarioIntro() {
		showDialog(
			(new StringBuffer()).append("").append(StringTable.get(361)).append("").toString(), 
			(new StringBuffer()).append("").append(StringTable.get(362)).append(" \n\n").toString()
		);
	}
	
	/**
	 * Picks the result text from GameState.difficulty: 0, 1, or anything else. Difficulty 1 also
	 * sets progress slot 1 to 2.
	 */
	public final void showResultDialog() {
		String resultSummary = null;
		scenarioStarted = false;
		sceneActive = true;

		if(GameState.difficulty == 0)
			resultSummary = (new StringBuffer()).append("").append(StringTable.get(364)).append("").toString();
		else if(GameState.difficulty == 1) {
			resultSummary = (new StringBuffer()).append("").append(StringTable.get(365)).append("").toString();
			Game.setProgress(1, 2);
		}
		else
			resultSummary = (new StringBuffer()).append("").append(StringTable.get(366)).append("").toString();

		showDialog((new 
			StringBuffer()).append("").append(StringTable.get(368)).append("").toString(), resultSummary);
		
		Game.canvas.backgroundMode = 2;
	}
	
	/**
	 * Resetting transitionTime restarts the overlay animation that moves the chosen photo to the
	 * centre and the others off screen.
	 */
	public final void showScenario() {
		replayPending = false;
		transitionTime = 0;
		Game.canvas.backgroundMode = 4;
	}
	/**
	 * Advanced by the overlay each frame and clamped to 0..0x8000; showScenario and showTimeline
	 * reset it to 0 to replay the animation.
	 */
	private int transitionTime = 0;
	
	/**
	 * Puts the overlay in row 1 and the title box in row 2, and replaces the -1 left by
	 * resetProgress with 0 before showing the label.
	 */
	public final void showTimeline() {
		transitionTime = 0;
		dialogBox.clear();
		setCell(1, 0, overlay, 1, 0);
		setCell(2, 0, choiceBox, -1, 0);
		if(currentScenario == -1)
			currentScenario = 0;
		showScenarioLabel(currentScenario);
		Game.canvas.backgroundMode = 3;
	}
	
    /**
     * Locked scenarios show a fixed placeholder entry instead of their title.
     */
    private void showScenarioLabel(int scenarioIndex) {
        optionMenu.text.clear();
        String label;
        if(Game.isUnlocked(2, scenarioIndex))
            label = getScenarioTitle(scenarioIndex);
        else
            label = (new StringBuffer()).append("").append(StringTable.get(359)).append("").toString();
        choiceBox.clear();
        choiceBox.setText(font, label);
        refresh();
    }

	/**
	 * Does not check the step bound, so callers must keep currentStep below
	 * getScenarioStepCount(). Passing false reloads the same step.
	 */
	public static final void advanceStep(boolean advance) {
		if(advance)
			currentStep++;

		Replay.reset();
		loadStepData();
	}
	
	/**
	 * For example, scenario 1 step 0 gives "/1_scenario2.replay".
	 */
	public static final String getReplayPath() {
		return  (new StringBuffer()).append("/").append(replayFileNames[currentScenario][currentStep]).toString();
	}
	
	public static final String getCurrentTitle() {
		return getScenarioTitle(currentScenario);
	}
	
	public static final String getPlaceholder() {
		return "NOT USED";
	}
	
	/**
	 * Throws if currentScenario is -1 or currentStep is past the row.
	 */
	public static final int getCurrentTarget() {
		return scenarioTargets[currentScenario][currentStep];
	}
	
	public static final boolean isSpecialScenario() {
		return currentScenario == 5;
	}
	
	/**
	 * Releases the scenario file, blocks painting and restores the menu background before the base
	 * exit runs.
	 */
	public final void onExit() {
		scenarioFile.unload();
		ready = false;
		Game.canvas.setBackground("/menu_bg.png");
		Game.canvas.invalidate();
		answerBox.clear();
		super.onExit();
	}
	
	public static final boolean isIdleState() {
		// True for the opening state and for the completion state.
		if (state == STATE_OPENING || state == STATE_SCENARIO_COMPLETE)
			return true;
		return false;
	}
	
    /**
     * Returns to the timeline if any scenario has been passed, and to the opening state otherwise.
     * currentScenario is left at -1 until showTimeline or loadState replaces it.
     */
    public static final void resetProgress()
    {
        sceneActive = false;
        if(Game.progress[2] > 0)
            state = STATE_STEP_DIALOG;
        else
            state = STATE_OPENING;
        currentScenario = -1;
        currentStep = 0;
        scenarioStarted = true;
        selectedOption = 0;
    }

    /**
     * Called on entry and after each completion.
     */
    private void updateScrollGoal() {
        // Centres the glide target half a slot before the furthest unlocked slot. For example, with
        // progress 3 and a slot width of 60, the goal is 180 - 30 = 150.
        scrollGoal = (Game.progress[2] * slotWidth) - (slotWidth/2);
    }

    /**
     * Loads the scenario file, then builds the layout for the current state: the intro dialog for
     * the opening state, and setState otherwise. After that it restarts music track 0 if another
     * track is playing, starts the entry transitions, sets the glide goal and finally allows
     * painting.
     */
    public final void onEnter() {
        scenarioFile.load();
        dialogBox.clear();
        choiceBox.clear();
        if (state == STATE_OPENING) {
        	dialogBox.setText(labelFont, (new StringBuffer()).append("").append(StringTable.get(358)).append("").toString());
        	showScenarioIntro();
        } else if (state == STATE_STEP_DIALOG) {
        	// In the timeline state the title box stays empty, since showTimeline puts the label
        	// in choiceBox.
        	setState(state);
        } else {
        	dialogBox.setText(labelFont, ScenarioScreen.getScenarioTitle(currentScenario));
            setState(state);
        }
        if(Audio.currentTrack != 0) {
        	Audio.play(0, 0, true, 0);
        }
        refresh();
        super.onEnter();
        MainCanvas.addTransition(dialogBox, Graphics.TOP | Graphics.LEFT, 500, 200);
        MainCanvas.addTransition(optionMenu, Graphics.TOP | Graphics.HCENTER, 100, 500);
        updateScrollGoal();
        ready = true;
    }

	/**
	 * Fetches the four sprites from "/scenario.is", builds the text boxes and option menu, sets up
	 * the three rows, computes the slot width and creates the overlay.
	 */
	public ScenarioScreen() {
		super(3);
		labelFont = MainCanvas.titleFont;
		font = MainCanvas.bodyFont;

		scenarioFile = new ScenarioFile("/scenario.is", false, false, false);
		ronnieSprite = scenarioFile.getSprite("ronnie");
		photoSprite = scenarioFile.getSprite("photo");
		signatureSprite = scenarioFile.getSprite("signature");
		questionSprite = scenarioFile.getSprite("question");

		signatureView = new ImageView(signatureSprite, 0);
		// The portrait view is only built when its sprite exists, while signatureView is always
		// built.
		if(ronnieSprite != null)
			ronnieView = new ImageView(ronnieSprite, 0);

		dialogBox = new TextBox();
        dialogBox.flags = 257;
        choiceBox = new TextBox();
        choiceBox.flags = 257;
        optionMenu = new OptionMenu();
        // answerBox shares the option menu's own text box, so writing to it changes what the menu
        // shows.
        answerBox = optionMenu.text;
        answerBox.flags = 1;
        setRow(0, 1, -1, 0);
        setRow(1, 1, 1, 0);
		setRow(2, 1, -1, 0);

        // The slot spacing follows the question frame width plus a scaled margin. The question
        // sprite must therefore exist before this line runs.
        slotWidth = questionSprite.getWidth(0) + Screen.scale(20);

		// Timeline painter: it advances the transition, picks the slot nearest the centre, draws
		// the marker line, animates and draws each photo box, and adds the scroll arrows.
		overlay = new Overlay() {
	        public final void init()
	        {
	        }

	        public final void paint(Graphics g)
	        {
	            if(Sprite.clipChanged) {
	                g.setClip(0, 0, Screen.width * 2, Screen.height * 2);
	                Sprite.clipChanged = false;
	            }
				int lineHeight = font.getHeight();
				int bandTop = bounds.y;
				// The band bottom leaves one text line of space below the lowest mark.
				int bandBottom = bounds.y + bounds.height - lineHeight;
				int bestDiff = 9999;
				int bestPos = 0;
				g.setColor(0x25742F);
				boolean viewingScenario = state == STATE_SCENARIO;

	            // The transition time is clamped to 0..0x8000 each frame, and then rescaled to
	            // 0..0x10000 to use as the interpolation time.
	            setTransitionTime(ScenarioScreen.this, getTransitionTime(ScenarioScreen.this) + Application.frameTime < 0 ? 0
	            		: (getTransitionTime(ScenarioScreen.this) + Application.frameTime > 0x8000 ? 0x8000
	            		: getTransitionTime(ScenarioScreen.this) + Application.frameTime));
	            // Rescales 0..0x8000 to 0..0x10000; for example, 0x4000 becomes 0x8000, the
	            // midpoint of the animation.
	            int progress = (int)(((long)getTransitionTime(ScenarioScreen.this) << 16)/0x8000);
	            boolean transitionDone = getTransitionTime(ScenarioScreen.this) >= 0x8000;
	            
	            if (!viewingScenario && transitionDone) {
						// What year mark is closest to the center?
						for (int year = 0; year < timelineMarks.length; year++) {
	    					final String s = timelineDates[year];
	    					int width = font.stringWidth(s);
	    					// x is the left edge of the slot's centred date label, and dist is its
	    					// absolute distance from the screen centre.
	    					int x = year * getSlotWidth(ScenarioScreen.this) - getScrollPos() + (getSlotWidth(ScenarioScreen.this) - width) / 2;
	    					int dist = ((Screen.width / 2 - x < 0 ? -(Screen.width / 2 - x) : Screen.width / 2 - x));
							if (dist < bestDiff) {
								bestDiff = dist;
								bestPos = year;
							}
						}
						
						// The label is rebuilt only when the nearest slot changes, not on every
						// frame.
						if(bestPos != currentScenario) {
							currentScenario = bestPos;
							showScenarioLabelFor(ScenarioScreen.this, bestPos);
						}
						
	            	g.setColor(0x81858D);
	                // A vertical line is drawn only for the selected slot, from the band bottom up
	                // to its mark.
	                for(int year = 0; year < timelineMarks.length; year++) {
	                    int x = (getSlotWidth(ScenarioScreen.this)/2) + (year*getSlotWidth(ScenarioScreen.this)) - getScrollPos();
	                    int y = bandTop+(timelineMarks[year]*(bandBottom-bandTop)/20);
	                    if(year == currentScenario) {
	                        if(Sprite.clipChanged) {
	                            g.setClip(0, 0, Screen.width*2, Screen.height*2);
	                            Sprite.clipChanged = false;
	                        }
	                        g.drawLine(x, bandBottom, x, y);
	                    }
	                }
	            }

		        for(int year = 0; year < timelineMarks.length; year++)
		        {
		            // Each slot's box centre is its slot midpoint shifted by scrollPos, with the
		            // height set by its mark.
		            int x = getSlotWidth(ScenarioScreen.this)/2 + year*getSlotWidth(ScenarioScreen.this) - getScrollPos();
		            int y = bandTop+(timelineMarks[year]*(bandBottom-bandTop)/20);
		            int photoFrame = getPhotoFrame(year);
		            Sprite currentSprite = getPhotoSprite();
		            boolean unlocked = Game.isUnlocked(2, year);
		            int boxType = 0;
		            // Frame 0 of the question sprite frames landscape photos and frame 1 frames
		            // the rest.
		            if (getPhotoSprite().getWidth(photoFrame) > getPhotoSprite().getHeight(photoFrame))
		            	boxType = 0;
		            else
		            	boxType = 1;

		            int boxX = x -getQuestionSprite().getWidth(boxType)/2;
		            int boxY = y -getQuestionSprite().getHeight(boxType)/2;
		            // Offsets centre the photo inside its frame, shifted one pixel up and left.
		            int imageX = (getQuestionSprite().getWidth(boxType) - currentSprite.getWidth(photoFrame))/2 -1;
		            int imageY = (getQuestionSprite().getHeight(boxType) - currentSprite.getHeight(photoFrame))/2 -1;
		            
		            // Centre position for the selected box, a quarter of the way down the screen.
		            final int centerX = (Screen.width - getQuestionSprite().getWidth(boxType))/2;
		            final int centerY = Screen.height/4;
		            
		            // In the scenario view, boxes move from their timeline spots to the centre
		            // (the selected one) or off the nearer screen edge (the others) as progress
		            // goes from 0 to 0x10000.
		            if(viewingScenario) {
		            	int newX = centerX;
		            	int newY = centerY;
		                if(year != currentScenario) {
		                	if(x < Screen.width/2)
		                		newX = -getQuestionSprite().getWidth(boxType) - Screen.scale(10);
		                	else
		                		newX = Screen.width;
		                	}
		            	
		            	boxX = interpolate(progress, boxX, newX);
		                boxY = interpolate(progress, boxY, newY);
		
		                getQuestionSprite().draw(g, boxType, boxX, boxY);
		                
		                if(unlocked) {
		                    currentSprite.draw(g, photoFrame, boxX + imageX, boxY + imageY);
		                }
		                
					    // Title and date appear only once the box has reached the centre.
					    if(viewingScenario && transitionDone && year==currentScenario) 
						{
					        final String date = timelineDates[currentScenario];
					        final String title = getScenarioTitle(currentScenario);
					        int textY = boxY + getQuestionSprite().getHeight(boxType);
					        font.drawString(g, title, (Screen.width - font.stringWidth(title))/2, textY+lineHeight, Screen.textAnchor);
					        font.drawString(g, date, (Screen.width - font.stringWidth(date))/2, textY+lineHeight*2, Screen.textAnchor);
					    }
		            }
		            else {
		            	// While browsing, the motion runs the other way: from the centre or off
		            	// screen back to the timeline spot. Locked slots show only the empty
		            	// frame.
		            	int newX;
		            	int newY = y;
	                	if(x < Screen.width/2)
	                		newX = -getQuestionSprite().getWidth(boxType) - Screen.scale(10);
	                	else
	                		newX = Screen.width;
		                if(year == currentScenario) {
		                    newX = centerX;
		                    newY = centerY;
		                }
		                
	                    boxX = interpolate(progress, newX, boxX);
	                    boxY = interpolate(progress, newY, boxY);
						if (unlocked) {
							getQuestionSprite().draw(g, boxType, boxX, boxY);
							currentSprite.draw(g, photoFrame, boxX + imageX, boxY + imageY);
						} else {
							getQuestionSprite().draw(g, boxType, boxX, boxY);
						}
		            }
		        }

		        // Scroll arrows beside the title while browsing the timeline.
		        if(!viewingScenario) {
		        	
		        	// Arrows are vertically centred on one text line of the title box and placed
		        	// beside its measured text width.
		        	int arrowY = getChoiceBox().bounds.y + (font.getHeight() - MainCanvas.arrowSprite.getHeight(2))/2;
		        	
        	    	int titleWidth = getChoiceBox().textBounds.width;
		        	int leftArrowX = Screen.width/2-titleWidth/2-Screen.scale(5) - MainCanvas.arrowSprite.getWidth(2);
		        	int rightArrowX = Screen.width/2+titleWidth/2+Screen.scale(5);
		        	// The left arrow is hidden at the first scenario and the right arrow at the
		        	// last.
		        	if(currentScenario > 0)
		        		MainCanvas.arrowSprite.draw(g, 2, leftArrowX, arrowY);
		        	
		        	if(currentScenario < 9)
		        		MainCanvas.arrowSprite.draw(g, 3, rightArrowX, arrowY);
	        	}
		    }
		};
	      overlay.init();
		// Initial layout, which onEnter replaces through setState or showScenarioIntro.
		setCell(0, 0, dialogBox, -1, 0);					
		setCell(1, 0, optionMenu, 1, 0); 				
		setCell(2, 0, choiceBox, -1, 0);					
		refresh();
	}

	/**
	 * Static accessors let the anonymous overlay reach the instance's slot width, transition time
	 * and label update.
	 */
	public static final int getSlotWidth(ScenarioScreen instance) {
		return instance.slotWidth;
	}


	public static final int getScrollPos() {
		return scrollPos;
	}


	public static final int setTransitionTime(ScenarioScreen instance, int time) {
		instance.transitionTime = time;
		return time;
	}


	public static final int getTransitionTime(ScenarioScreen instance) {
		return instance.transitionTime;
	}


	public static final void showScenarioLabelFor(ScenarioScreen instance, int scenarioIndex) {
		instance.showScenarioLabel(scenarioIndex);
	}


	public static final Sprite getPhotoSprite() {
		return photoSprite;
	}


	public static final Sprite getQuestionSprite() {
		return questionSprite;
	}


	/**
	 * progress 0 returns oldX and 0x10000 returns newX; values outside that range are clamped.
	 */
	public static final int interpolate(int progress, int oldX, int newX) {
		return lerpFixed(progress, oldX, newX);
	}


	public static final TextBox getChoiceBox() {
		return choiceBox;
	}

	/**
	 * Reads fields in the same order saveState writes them. resetProgress runs first so the state
	 * and flags not in the stream get defaults. On an exception the stack trace is printed and any
	 * values already read stay in place.
	 */
	public static final void loadState(DataInputStream is) {
		ScenarioScreen.resetProgress();
		try {
			currentScenario = is.readInt();
			currentStep = is.readInt();
			selectedOption = is.readInt();
			replayPending = is.readBoolean();
			gameSpeed = is.readInt();
			for(int i = 0; i < 6; i++)
			{
				// Six statistics for Replay slot 2, matching the loop in saveState.
				Replay.stats[2][i] = is.readInt();
			}
			
			// This flag tells whether a running game's data follows in the stream.
			boolean hasNextGame = is.readBoolean();
			if(hasNextGame)
			{
				GameApp.currentGame.read(is);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When no replay is pending and the game has finished, currentScenario minus one is stored;
	 * for example, 4 is written as 3.
	 */
	public static final void saveState(DataOutputStream os) {
		try {
			if(!replayPending && GameState.finished)
				os.writeInt(currentScenario-1);
			else
				os.writeInt(currentScenario);
			
			os.writeInt(currentStep);
			os.writeInt(selectedOption);
			os.writeBoolean(replayPending);
			os.writeInt(gameSpeed);
			for(int i = 0; i < 6; i++) {
				os.writeInt(Replay.stats[2][i]);
			}
			
			// Running game data is written only when the game is not finished and not in mode 5;
			// the boolean before it lets loadState know whether to read it.
			if(!GameState.finished && GameState.mode != 5) {
				os.writeBoolean(true);
				GameApp.currentGame.write(os);
			}
			else
				os.writeBoolean(false);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

}
