/*
 * Runs a J2ME racing game's single screen through three states held in gameState: 2 while loading,
 * 1 while racing and 3 while a menu is shown. The loop drives itself: run() requests a repaint and
 * advances one tick, and paint() draws the current state and then hands run() back to the display
 * with callSerially, so ticks and frames alternate. Menus are byte arrays of four-byte rows drawn
 * by drawMenuLines. Soft keys, fire and race endings go through runMenuAction, which looks up the
 * next state in menuStates, swaps the current menu and applies effects such as starting a race,
 * buying upgrades or saving. Key presses are routed by gameState to handleGameKey, which sets bits
 * in Racer.inputFlags that keyReleased clears, or to handleMenuKey. Camera position, race clocks
 * and the current menu are kept in static fields.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, PlayerListener {
	/**
	 * Index into GameConfig.racers of the racer the camera follows and whose HUD and start lights
	 * are drawn; the constructor sets it to 4.
	 */
	public static byte focusIndex;
	/**
	 * Set by layout(); until then showNotify does nothing, so a visibility change during loading
	 * cannot trigger a menu action.
	 */
	boolean started = false;
	/**
	 * Scratch counter for drawSlider: it grows while the left arrow head widens, then counts back
	 * down for the right one.
	 */
	public byte arrowStep = 0;
	/**
	 * Base palette, filled in by the constructor. The static initialisers below copy these while
	 * they are still 0, so the constructor has to assign every derived colour again.
	 */
	public static int baseBackground;
	public static int baseAccent;
	public static int baseText;
	public static int baseDimmed;
	public static int backgroundColor = baseBackground;
	public static int textColor = baseText;
	public static int accentColor = baseAccent;
	public static int lockedColor = baseDimmed;
	public static int lockedAccentColor = baseDimmed;
	public static int frameColor = baseAccent;
	public static int selectionColor = baseText;
	/**
	 * Fill colour of the upgrade level bars drawn by drawRow.
	 */
	public static int highlightColor = 65280;
	/**
	 * Pixel spacings used by layout() and the menu drawing code: laneSpacing is added to the
	 * footer height, pad separates rows, and margin surrounds picture rows.
	 */
	public byte laneSpacing = 1;
	public byte pad = 2;
	public byte margin = 5;
	/**
	 * Menu geometry filled in by layout(). visibleRows and listTopY are recomputed by
	 * drawMenuBackground on every menu paint, because they depend on the rows of the current menu.
	 */
	protected int rowHeight;
	protected int visibleRows;
	/**
	 * Index of the first list row drawn below the title. Row 0 is the title and is drawn
	 * separately, so the smallest value used is 1.
	 */
	protected int scrollOffset;
	protected int leftX;
	protected int rightPad;
	protected int listTopY;
	protected int listWidth;
	protected int listHeight;
	protected int titleX;
	protected int titleY;
	protected int titleWidth;
	protected int titleHeight;
	protected int footerX;
	protected int footerY;
	protected int footerRight;
	protected int footerHeight;
	protected int barX;
	protected int barY;
	protected int barWidth;
	protected int thumbX;
	protected int thumbY;
	protected int thumbWidth;
	protected int thumbHeight;
	/**
	 * textTotalHeight is the pixel height of the wrapped menu text. textHeight is the number of
	 * whole font lines that fit in the text box, a count and not pixels. textScroll is the pixel
	 * offset of the first shown line and changes in steps of one font height.
	 */
	protected int textTotalHeight;
	protected int textHeight;
	protected int textScroll;
	protected int headerX;
	protected int headerBlock;
	protected int innerWidth;
	/**
	 * The name-entry grid holds character codes firstChar through lastChar - 1, that is 65 to 92:
	 * the letters A to Z followed by the two special cells 91 and 92.
	 */
	protected int firstChar = 65;
	protected int lastChar = 93;
	protected int gridStartChar = 0;
	/**
	 * Character code of the highlighted grid cell; handleMenuKey keeps it between firstChar and
	 * lastChar - 1.
	 */
	protected int charCursor = 0;
	/**
	 * Grid dimensions recomputed by drawMenuList on each paint: the columns and rows that fit the
	 * box, totalRows for all codes, and scrollRow as the first visible row.
	 */
	protected int columns = 0;
	protected int rows = 0;
	protected int cellWidth = 0;
	protected int cellHeight = 0;
	protected int scrollRow = 0;
	protected int totalRows = 0;
	protected int cellPadY = 0;
	protected int cellPadX = 0;
	/**
	 * Three-letter high-score name in which '_' marks an empty slot. nameCursor runs from 0 to 3,
	 * where 3 means all slots are filled.
	 */
	protected char[] nameBuffer = new char[3];
	protected byte nameCursor = 0;
	/**
	 * Written by drawRow while it paints the upgrade panel and read by drawRowValue for the price
	 * row. The prices line up under the panel cells only after the panel has been drawn at least
	 * once.
	 */
	protected short fieldWidth = 0;
	protected short[] fieldXs = { 0, 0, 0 };
	/**
	 * String id of a single framed message shown in place of the menu rows; -128 means none. The
	 * race-start states set it so a message is visible while the track loads.
	 */
	protected byte messageCode = -128;
	protected boolean ready = false;
	/**
	 * Non-zero while the last lap time and the final-lap banner are shown. run clears it once more
	 * than 5000 ms have passed since this moment, and shifts it forward by any time spent in a
	 * menu.
	 */
	public static long lapTimeShownAt = 0L;
	/**
	 * Counted down by one per race tick while it is positive; startRace sets it to 20 and the fire
	 * key sets it to zero.
	 */
	public static long actionTimer;
	/**
	 * Race clocks in gameMillis milliseconds. raceStopTime freezes the HUD time when a finish is
	 * announced. pauseStartTime is set on entering a menu, and run consumes it to shift the other
	 * clocks.
	 */
	public static long raceStartTime = 0L;
	public static long raceStopTime = 0L;
	public static long pauseStartTime = 0L;
	/**
	 * run copies frameCount into framesPerSecond and resets it whenever more than a second has
	 * passed since lastFpsTime.
	 */
	public static long lastFpsTime = 0L;
	public static byte frameCount = 0;
	public static byte framesPerSecond = 0;
	/**
	 * When true, menu frames are not painted; key handling and held-key scrolling clear it.
	 */
	public static boolean skipPaint = false;
	/**
	 * gameMillis at the last key press. run compares it with the current time so that a key held
	 * longer than 500 ms keeps scrolling a text box.
	 */
	public long lastKeyTime = 0L;
	/**
	 * Gate for both run and paint. It is set by start(), so nothing advances or draws before
	 * loading begins.
	 */
	protected static boolean running = false;

	/**
	 * Per menu state: the states reached by the left and right soft keys. A
	 * negative first entry means the target is picked by the selected row.
	 */
	public final byte[][][] menuStates = { { { -1, 2, 23, 22, 34, 39, 40, 41 }, { 1 } },
			{ new byte[0], new byte[0] }, { { 3 }, { 4 } }, { { -1, 4, 5 }, { 0 } }, { { 6 }, { 0 } },
			{ { 16 }, new byte[0] }, { { 8 }, { 4 } }, { { 8 }, { 16 } }, { { 9 }, new byte[0] },
			{ { 10 }, { 10 }, { 11 } }, { { -1, 9, 8, 35, 36, 37, 38, 0 }, { 9 } }, { { 13 }, { 12 } },
			{ { 8 }, { 14 } }, { { 15 }, { 0 } }, { { 19 }, new byte[0] }, { { 18 }, { 16 } },
			{ { 7 }, { 17 } }, { new byte[0], new byte[0] }, { { 19 }, new byte[0] }, { { 20 }, { 22 } },
			{ { 43 }, { 21 } }, { { 22 }, new byte[0] }, { { 0 }, new byte[0] }, { { 44 }, { 0 } },
			{ { 26 }, { 25 } }, { new byte[0], new byte[0] }, { { 27 }, { 23 } }, { { 28 }, new byte[0] },
			{ { 29 }, { 29 }, { 30 } }, { { -1, 28, 27, 35, 36, 37, 38, 0 }, { 28 } }, { { 32 }, { 31 } },
			{ { 27 }, { 33 } }, { { 19 }, new byte[0] }, { { 19 }, new byte[0] },
			{ { -1, 35, 36, 37, 38, 45, 46 }, { 0 } }, { new byte[0], new byte[0] },
			{ new byte[0], new byte[0] }, { new byte[0], new byte[0] }, { new byte[0], new byte[0] },
			{ { 0 }, new byte[0] }, { { 0 }, new byte[0] }, { { 0 }, new byte[0] }, { new byte[0], { 0 } },
			{ new byte[0], new byte[0] }, { { 23 }, { 24 } }, { new byte[0], new byte[0] },
			{ new byte[0], new byte[0] } };

	// Each menu row takes four bytes: label string id, row type and two values
	// whose meaning depends on the row type.
	public byte[] menuMain = { -111, 3, 0, 0, -110, 1, 0, 0, -109, 1, 0, 0, -108, 1, 0, 0, -107, 1, 0, 0, -106, 1, 0,
			0, -105, 1, 0, 0 };
	public byte[] menuCareer = { -102, 3, 0, 0, -103, 1, 0, 0, -86, 1, 0, 0 };
	public byte[] menuCarChoice = { -101, 3, 0, 0, -128, 5, 0, -86, -90, 3, 0, 0, -86, 2, -83, 0 };
	public byte[] menuLevelText = { -82, 3, 0, 0, -70, 4, 0, 0 };
	public byte[] menuNextLevelText = { -82, 3, 0, 0, -70, 4, 0, 0 };
	public byte[] menuPause = { -14, 3, 0, 0, -99, 1, 0, 0, -26, 1, 0, 0, -98, 1, 0, 0, -97, 1, 0, 0, -96, 1, 0,
			0, -95, 1, 0, 0, -111, 1, 0, 0 };
	public byte[] menuRaceLost = { -44, 3, 0, 0, -43, 4, 0, 0 };
	public byte[] menuResults = { -42, 3, 0, 0, -40, 4, 0, 0 };
	public byte[] menuResultsEnd = { -41, 3, 0, 0, -40, 4, 0, 0 };
	public byte[] menuGarage = { -20, 3, 0, 0, -16, 3, 0, 0, -128, 5, 4, -19, -15, 3, 0, 0, -19, 2, -17, 0 };
	public static byte[] menuEnding = { 3, 3, 0, 0, -112, 4, 0, 0 };
	public byte[] menuNameEntry = { -12, 3, 0, 0, -13, 8, 0, 0, -128, 7, 0, 0 };
	public byte[] menuHighScores = { -11, 3, 0, 0, -110, 2, -109, 0, -108, 4, 0, -110 };
	public byte[] menuChallenges = { -109, 3, 0, 0, -25, 3, 0, 0, -58, 2, -55, 0, -50, 2, -48, 0, -24, 3, 0, 0, -90, 2,
			-87, 0 };
	public byte[] menuChallengeGarage = { -20, 3, 0, 0, -16, 3, 0, 0, -128, 5, 4, -19, -15, 3, 0, 0, -19, 2, -17, 0 };
	public byte[] menuConfirm = { -58, 3, 0, 0, -54, 4, 0, 0 };
	public byte[] menuChallengePause = { -14, 3, 0, 0, -99, 1, 0, 0, -26, 1, 0, 0, -98, 1, 0, 0, -97, 1, 0, 0, -96, 1, 0, 0,
			-95, 1, 0, 0, -111, 1, 0, 0 };
	public byte[] menuChallengeLost = { -44, 3, 0, 0, -43, 4, 0, 0 };
	public byte[] menuChallengeResults = { -42, 3, 0, 0, -40, 4, 0, 0 };
	public byte[] menuChallengeResultsEnd = { -41, 3, 0, 0, -40, 4, 0, 0 };
	public byte[] menuOptions = { -107, 3, 0, 0, -98, 1, 0, 0, -97, 1, 0, 0, -96, 1, 0, 0, -95, 1, 0, 0, -94, 1, 0, 0,
			-93, 1, 0, 0 };
	public byte[] menuHelp = { -106, 3, 0, 0, -113, 4, 0, 0 };
	public byte[] menuAbout = { -105, 3, 0, 0, -114, 4, 0, 0 };
	public byte[] menuMore = { -104, 3, 0, 0, -115, 4, 0, 0 };

	/** Soft key label string ids for each menu state. */
	public static final byte[][] keyMap = { { -126, -116 }, new byte[0], new byte[0], { -126, -119 }, { -125, -119 },
			new byte[0], { -127, -119 }, { -127, -119 }, new byte[0], new byte[0], { -126, -119 }, new byte[0],
			{ -122, -121 }, { -125, -119 }, { -125, -128 }, new byte[0], { -124, -118 }, new byte[0], { -125, -128 },
			new byte[0], { -126, -117 }, new byte[0], { -125, -128 }, { -125, -119 }, { -124, -118 }, new byte[0],
			{ -127, -119 }, new byte[0], new byte[0], { -126, -119 }, new byte[0], { -122, -121 }, { -125, -128 },
			{ -125, -128 }, { -123, -119 }, new byte[0], new byte[0], new byte[0], new byte[0], { -125, -128 },
			{ -125, -128 }, { -125, -128 }, { -128, -119 }, new byte[0], new byte[0], new byte[0], new byte[0] };

	/**
	 * Menu state that was active before the last runMenuAction. Toggle and purchase actions put
	 * menuIndex back to it, so the player stays on the same screen.
	 */
	public static byte previousMenuIndex;
	/**
	 * Current menu state. It indexes menuStates for the soft-key targets and keyMap for the footer
	 * labels.
	 */
	public static byte menuIndex;
	public static byte[] currentMenu;
	/**
	 * Game action of the key being held, or 0 after release; run uses it to keep scrolling text
	 * boxes.
	 */
	public static byte lastKey;
	/**
	 * Selected row index, counted in rows rather than bytes. Only rows of type 1 and 2 can be
	 * selected.
	 */
	public byte menuSelection = 1;
	/**
	 * Set in the finish pseudo-states from finishResult: true when the result is above 4.
	 */
	public boolean canAdvance;
	public static boolean careerMode;
	/**
	 * Milliseconds left of the 60 ms frame budget after a race frame has been drawn; paint sleeps
	 * for that long when it is positive.
	 */
	public static long frameTime = 0L;
	/**
	 * Number of run ticks spent in the loading state. Each resource is loaded on one specific tick
	 * value.
	 */
	public short loadStep = 0;
	/**
	 * 1 while racing, 2 while loading and 3 while a menu is shown; paint and run branch on it.
	 */
	public static byte gameState = 0;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Top-left corner of the camera in track pixels; viewRight and viewBottom are the opposite
	 * edges. updateCamera recomputes all four, so the initial values only matter before the first
	 * camera update.
	 */
	public static int viewX = 0;
	public static int viewY = 0;
	public static int viewRight = viewX + screenWidth;
	public static int viewBottom = viewX + screenHeight;
	/**
	 * Camera position before the latest updateCamera call.
	 */
	public int prevViewX = 0;
	public int prevViewY = 0;
	public static byte spareFlag = 1;
	/**
	 * Screen size and the insets derived from it, set once by the constructor.
	 */
	public static int displayWidth;
	public static int innerRight;
	public static int innerRight20;
	public static int innerRight30;
	public static int displayHeight;
	public static int bottomMargin;
	public static int centerX;
	private Game game;
	/**
	 * Small monospace font used for the ending text and its footer line.
	 */
	public static Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font defaultFont;
	public static Font font;
	/**
	 * Racer steered by the player's input. announce sets it to null while a finish is shown and
	 * keeps the racer in savedActor until resumeRace restores it.
	 */
	public static Racer currentActor;
	String menuText = null;
	String resultText = null;
	/**
	 * One eighth of the screen in each direction. updateCamera scales it by the heading to place
	 * the camera ahead of the focused racer.
	 */
	public static short cellW;
	public static short cellH;
	/**
	 * These are computed at class load from screenWidth and screenHeight, which are still 0 then;
	 * the constructor recomputes both once the real size is known.
	 */
	public static short halfViewW = (short) (screenWidth >> 1);
	public static short halfViewH = (short) (screenHeight >> 1);
	/**
	 * paused is set by announce. pauseTimer then counts the remaining race ticks before resumeRace
	 * moves on to the result screens.
	 */
	boolean paused = false;
	short pauseTimer = 0;
	public static Racer savedActor;
	/**
	 * True from race start until the first accelerate press. The start boost can only be earned
	 * while it is set.
	 */
	boolean startHeld;
	/**
	 * Metrics of the bitmap digit font drawn by drawTextLine, and the spacing between HUD lines.
	 */
	public static byte glyphWidth;
	public static byte glyphHeight;
	public static byte lineSpacing;
	public static byte charGap;
	public static byte unitSize;
	/**
	 * Gauge radii and the corner inset, derived from the screen width in the constructor.
	 */
	public static byte wheelRadius;
	public static byte wheelRadiusSmall;
	public static byte laneOffset;
	/**
	 * Toggled by the pound key. It hides the timer, gauge and counters, but not the warning and
	 * finish banners.
	 */
	public static boolean showHud = true;
	/**
	 * blinkCounter cycles from 0 to blinkPeriod, and the wrong-way banner shows only while it is
	 * above blinkOnTime. The three flash counters each cycle from 0 to 20 so their banners change
	 * colour every ten frames.
	 */
	public static int blinkCounter;
	public static int blinkOnTime = 30;
	public static int blinkPeriod = 90;
	public static int alertFlash;
	public static int pausedBlink;
	public static int bonusFlash;
	/**
	 * True until the first menu frame has started the menu music; setGameState does not restart
	 * the music while it is still set.
	 */
	public static boolean firstFrame = true;
	/**
	 * Scroll position and margin unit of the ending text, set when the ending image is loaded.
	 */
	private static int scrollStart;
	private static int scrollUnit;
	/**
	 * Frames left in the white flash drawn over a race; -1 means there is no flash.
	 */
	public static byte introFrames = -1;
	public final byte stageNone = 0;
	public final byte stageFirst = 1;
	public final byte stageSecond = 2;
	public final byte stageThird = 3;
	public final byte stageFourth = 4;
	public final byte stageLast = 20;
	/** Spark effect pool: x, y, layer and remaining life per slot. */
	public static short[][] effectSlots;
	/**
	 * zoomOffset is the target extra look-ahead distance. zoomOffset2 moves toward it by 3 pixels
	 * per camera update, so the camera eases instead of jumping.
	 */
	public byte zoomOffset = 0;
	public byte zoomOffset2 = 0;
	/**
	 * Race ticks left in the start countdown. startRace sets it to 40, and the lights change at
	 * 30, 20 and 10.
	 */
	public static byte countdownTimer = 0;
	/**
	 * Wall clock sampled at the start of each run tick; all race timing is based on it.
	 */
	public static long gameMillis = 0L;
	/**
	 * Percentage drawn as the thin bar along the bottom of the loading and message screens.
	 */
	public static byte loadProgress;
	/**
	 * Cached menu background image. It is loaded on first use and cleared when the ending screen
	 * loads its own image.
	 */
	static Image splashImage = null;
	/**
	 * Racer drawn in the car-choice preview. It is replaced only when the chosen kind changes;
	 * previewTime records when its weapons were last armed.
	 */
	Racer previewRacer = null;
	long previewTime = 0L;
	long rowCounter;
	/**
	 * Pixel shift of a selected label that is too wide for its row. The up and down keys reset it
	 * to -10, so the label rests for ten frames before it starts to scroll.
	 */
	public static int marqueeOffset = 0;
	public static int marqueePause = 0;
	/** Start light colours: unlit row, then lit row. */
	public static final int[][] colorTable = { { 7798784, 10040064, 39168 }, { 16724787, 16755251, 65280 } };

	public GameCanvas(Game game) {
		// Full-screen mode is set before getWidth and getHeight are read, so the sizes below
		// include the area a normal canvas leaves for the soft-key labels.
		setFullScreenMode(true);
		this.game = game;
		displayWidth = getWidth();
		displayHeight = getHeight();
		innerRight = displayWidth - 10;
		innerRight20 = displayWidth - 20;
		innerRight30 = displayWidth - 30;
		bottomMargin = displayHeight - 30;
		centerX = displayWidth >> 1;
		screenHeight = displayHeight;
		screenWidth = displayWidth;
		cellW = (short) (screenWidth >> 3);
		cellH = (short) (screenHeight >> 3);
		halfViewW = (short) (screenWidth >> 1);
		halfViewH = (short) (screenHeight >> 1);
		focusIndex = 4;
		defaultFont = Font.getDefaultFont();
		// All menu text uses a bold version of the device's default font, and rowHeight adds 2
		// pixels to its height.
		font = Font.getFont(defaultFont.getFace(), Font.STYLE_BOLD, defaultFont.getSize());
		rowHeight = font.getHeight() + 2;
		// With pad at 2, the scroll bar is 8 pixels wide.
		barWidth = pad * 4;
		// Example: a screen 240 pixels wide gives a gauge radius of 40, a hub of 20 and a corner
		// inset of 3.
		wheelRadius = (byte) (displayWidth / 6);
		wheelRadiusSmall = (byte) (displayWidth / 12);
		laneOffset = (byte) (displayWidth / 64);
		baseBackground = 0;
		baseAccent = 16763938;
		baseText = 0;
		baseDimmed = 10057472;
		// The derived colours are assigned again here because their static initialisers ran before
		// the base colours were set.
		backgroundColor = baseBackground;
		textColor = baseText;
		accentColor = baseAccent;
		lockedColor = baseDimmed;
		lockedAccentColor = baseDimmed;
		frameColor = baseAccent;
		selectionColor = baseText;
	}

	/**
	 * Computes the footer, title, list and scroll-bar geometry from the font and screen size, and
	 * allocates the spark pool. run calls it on loading tick 208, after the fonts exist and before
	 * any menu is drawn.
	 */
	public void layout() {
		footerX = 0;
		footerHeight = font.getHeight() + laneSpacing;
		footerY = displayHeight - footerHeight;
		footerRight = displayWidth;
		titleX = 0;
		titleY = pad;
		titleWidth = displayWidth - 12;
		titleHeight = rowHeight;
		leftX = 6;
		rightPad = 6;
		listWidth = displayWidth - leftX - rightPad;
		// Example: a screen 320 pixels high with a 16-pixel font gives footerHeight 17,
		// titleHeight 18 and listHeight 320 - 17 - 18 - 4 + 1 = 282.
		listHeight = displayHeight - footerHeight - titleHeight - (pad << 1) + 1;
		barX = displayWidth - rightPad - barWidth;
		barY = titleHeight + barWidth;
		thumbWidth = barWidth - 2;
		thumbX = barX + 1;
		headerX = leftX;
		headerBlock = titleHeight + (pad << 1);
		// Width left for text boxes and the name grid after removing the scroll bar and the
		// padding on both sides.
		innerWidth = listWidth - barWidth - (pad << 1);
		cellPadY = 2;
		cellPadX = 2;
		// All grid cells share one width, that of the widest glyph in the grid range, so the
		// columns line up.
		cellWidth = maxCharWidth();
		cellHeight = font.getHeight();
		gridStartChar = firstChar;
		charCursor = firstChar;
		started = true;
		skipPaint = false;
		// The spark pool exists only after this call; spawnEffect and drawEffects index it without
		// checking for null.
		effectSlots = new short[20][];
		for (byte slot = 0; slot < 20; slot++) {
			effectSlots[slot] = new short[4];
		}
	}

	/**
	 * Enters the loading state and runs the first tick directly. That tick's repaint leads to
	 * paint, which schedules every later tick through callSerially.
	 */
	public void start() {
		running = true;
		setGameState((byte) 2);
		loadStep = 0;
		run();
	}

	/**
	 * Loads the given level and prepares the player's race: the car kind, the camera, the racer
	 * positions, the clocks and the start countdown.
	 */
	public void startRace(byte level) {
		previewRacer = null;
		byte kind;
		// In career mode the car kind comes from the career car slider, stored as -86 plus the
		// offset, so adding 86 gives 0 to 3. In challenge mode it comes from the challenge car
		// slider, whose stored offset is already 0 to 3. Example: a career value of -84 gives kind
		// 2.
		if (careerMode) {
			kind = (byte) (menuCarChoice[7] + 86);
		} else {
			kind = menuChallenges[23];
		}
		// The last argument selects the mode: 0 for career and 1 for challenge.
		GameConfig.loadRace(level, kind, this, careerMode ? (byte) 0 : (byte) 1);
		ready = false;
		prevViewX = viewX;
		prevViewY = viewY;
		// The camera, positions and weapons are updated once before the first tick, so the
		// countdown frames show every racer in place.
		updateCamera(Racer.cameraHeading);
		for (byte i = 0; i < GameConfig.racerCount; i++) {
			Racer.updatePosition(GameConfig.racers[i]);
		}
		Racer.updateAllWeapons();
		ready = true;
		pauseStartTime = 0L;
		raceStartTime = gameMillis;
		raceStopTime = 0L;
		lapTimeShownAt = 0L;
		// Forty ticks of countdown. run pins raceStartTime to the current time on each of them, so
		// the race clock reads zero when the lights go out.
		countdownTimer = 40;
		startHeld = true;
		// The player cannot drive until accelerate is pressed, and any input bits left from the
		// menus are cleared.
		Racer.driveable = false;
		Racer.inputFlags = 0;
		actionTimer = 20L;
		paused = false;
	}

	/**
	 * Ends the finish announcement. It restores the player's racer, refreshes the rankings and
	 * fires the third slot of the race state in menuStates, which leads to the finish
	 * pseudo-state: from 9 to 11 in career mode, and from 28 to 30 in challenge mode.
	 */
	public void resumeRace() {
		currentActor = savedActor;
		for (byte i = 0; i < GameConfig.racerCount; i++) {
			Racer.updateRanking(GameConfig.racers[i]);
		}
		runMenuAction(2);
	}

	/**
	 * Records a finish result and starts the short announcement that comes before the result
	 * screens.
	 */
	public void announce(byte result) {
		raceStopTime = gameMillis;
		// Only the first call for a race stores the result; later calls only move raceStopTime.
		if (!paused) {
			GameConfig.finishResult = result;
			paused = true;
			// The announcement lasts 30 race ticks, after which run calls resumeRace.
			pauseTimer = 30;
			// The player's speed is halved and input is detached by clearing currentActor, so run
			// stops calling driveVehicle; savedActor keeps the racer for resumeRace.
			currentActor.baseSpeed = (short) (currentActor.baseSpeed >> 1);
			currentActor.targetSpeed = currentActor.baseSpeed;
			savedActor = currentActor;
			currentActor = null;
		}
	}

	/**
	 * Makes the given row array the current menu, clears any message and cached text, and selects
	 * the first selectable row.
	 */
	public void setMenu(byte[] menu) {
		currentMenu = menu;
		messageCode = -128;
		// Clearing menuText makes drawMenuItem rebuild the text-box content for the new menu.
		menuText = null;
		// Searching from row 0 toward row 1 skips the title. If no row is selectable, the search
		// returns to 0 and menuSelection stays 0. Example: the rows of menuCarChoice have types 3,
		// 5, 3 and 2, so rows 1 and 2 are skipped and row 3 is selected.
		menuSelection = nextSelectable((byte) 0, (byte) 1, currentMenu);
		scrollOffset = 1;
	}

	public void showMainMenu() {
		menuIndex = 0;
		setMenu(menuMain);
	}

	/**
	 * Moves the menu state machine. Choice 0 is the left soft key or fire, 1 is the right soft
	 * key, and 2 is the end of a race. The target state comes from menuStates, and the switch then
	 * applies that state's effects. Some states only decide and forward by calling this method
	 * again; others act and then restore menuIndex so the screen stays the same.
	 */
	public void runMenuAction(int choice) {
		previousMenuIndex = menuIndex;
		// A state with no target for this choice ignores the key.
		if (menuStates[menuIndex][choice].length == 0) {
			return;
		}
		byte target = 0;
		// A negative first entry means the target list is indexed by the selected row. Example: in
		// the main menu the list is {-1, 2, 23, 22, ...}, so with row 3 selected the new state is
		// 22, the high-score table. Rows start at 1 because row 0 is the title, which matches
		// entry 0 being the marker.
		if (menuStates[menuIndex][choice][target] < 0) {
			target = menuSelection;
		}
		menuIndex = menuStates[menuIndex][choice][target];
		byte[] nextMenu = null;
		switch (menuIndex) {
		case 0:
			nextMenu = menuMain;
			// Dropping the ending image makes drawSplash load it again, with its scroll reset, the
			// next time the ending is shown.
			Resources.backgroundImage = null;
			break;
		case 1:
			Resources.stopAllSounds();
			game.quit();
			break;
		// State 2 only decides. If a saved career exists (loadGameState returns a level above -1),
		// choice 0 leads to state 3, the career menu with its continue row; otherwise choice 1
		// leads to state 4, a new career. A failed load counts as no save.
		case 2: {
			careerMode = true;
			int highestTrack = -1;
			byte savedLevel;
			try {
				savedLevel = Resources.loadGameState();
			} catch (Exception e) {
				savedLevel = -1;
			}
			if (savedLevel > -1) {
				runMenuAction(0);
				break;
			}
			runMenuAction(1);
			break;
		}
		case 3:
			nextMenu = menuCareer;
			break;
		// New career: level 1, all totals reset and the car slider back to its first car. Setting
		// playerHealth and playerMaxHealth to -1 tells state 8 to take these values from the newly
		// created racer.
		case 4:
			nextMenu = menuCarChoice;
			GameConfig.level = 1;
			GameConfig.levelIndex = (byte) (GameConfig.level - 1);
			GameConfig.gameMode = -1;
			// Index 7 is the preview row's value (slider minimum plus offset), index 8 is the
			// label of the car description row, and index 15 is the slider offset.
			menuCarChoice[7] = -86;
			menuCarChoice[8] = -90;
			menuCarChoice[15] = 0;
			Racer.points = 0;
			Racer.cash = 0;
			Racer.playerHealth = -1;
			Racer.playerMaxHealth = -1;
			Racer.upgrades[0] = 0;
			Racer.upgrades[1] = 0;
			break;
		// Continues a saved career by restoring the saved level, car, points, cash, health and
		// upgrades, then goes straight to the garage (state 16). Storing savedKind - 86 gives back
		// the same kind when startRace adds 86.
		case 5:
			GameConfig.level = Racer.savedLevel;
			GameConfig.levelIndex = (byte) (GameConfig.level - 1);
			GameConfig.gameMode = -1;
			menuCarChoice[7] = (byte) (Racer.savedKind - 86);
			Racer.points = Racer.savedPoints;
			Racer.cash = Racer.savedCash;
			Racer.playerHealth = Racer.savedHealth;
			Racer.playerMaxHealth = Racer.savedMaxHealth;
			Racer.upgrades[0] = Racer.savedUpgrades[0];
			Racer.upgrades[1] = Racer.savedUpgrades[1];
			runMenuAction(0);
			break;
		case 6:
			nextMenu = menuLevelText;
			break;
		case 7:
			nextMenu = menuNextLevelText;
			break;
		// repaint followed by serviceRepaints paints the loading message at once, before the slow
		// startRace call, so the message is on screen while the track loads.
		case 8:
			messageCode = -100;
			repaint();
			serviceRepaints();
			startRace(GameConfig.level);
			// The totals at race start are kept so that state 15 can carry them into the garage.
			Racer.totalScore = Racer.cash;
			Racer.totalPoints = Racer.points;
			// On the first race of a career, marked by the -1 values from state 4, the racer's own
			// health and skill levels become the player's stats. On later races the stored stats
			// are copied into the new racer.
			if (Racer.playerHealth == -1) {
				Racer.playerHealth = currentActor.health;
				Racer.playerMaxHealth = currentActor.maxHealth;
				Racer.upgrades[0] = currentActor.skillLevels[0];
				Racer.upgrades[1] = currentActor.skillLevels[1];
			} else {
				currentActor.health = Racer.playerHealth;
				currentActor.maxHealth = Racer.playerMaxHealth;
				currentActor.skillLevels[0] = Racer.upgrades[0];
				currentActor.skillLevels[1] = Racer.upgrades[1];
			}
			// damageRacer is called with zero damage and no source for each of the first four
			// racers, and then choice 0 enters state 9, the race.
			for (byte i = 0; i < 4; i++) {
				Racer.damageRacer(GameConfig.racers[i], null, (short) 0, (byte) 0);
			}
			runMenuAction(0);
			break;
		case 9:
			setGameState((byte) 1);
			break;
		case 10:
			// setGameState(3) also records pauseStartTime, which run uses to shift the race clocks
			// when play resumes.
			nextMenu = menuPause;
			setGameState((byte) 3);
			break;
		// Career finish pseudo-state. A finishResult above 4 takes choice 1 to state 12, the lost
		// screen; any other result takes choice 0 to state 13, the results. Example: result 2
		// gives the results, and result 5 gives the lost screen.
		case 11:
			canAdvance = GameConfig.finishResult > 4;
			if (!canAdvance) {
				runMenuAction(0);
				break;
			}
			runMenuAction(1);
			break;
		case 12:
			nextMenu = menuRaceLost;
			setGameState((byte) 3);
			break;
		// Builds the results text: the result string, the score breakdown, the awards and the
		// rankings, then an unlock line when a cup ends on this level.
		case 13: {
			nextMenu = menuResults;
			Racer.awardFirst = true;
			Racer.computeScore();
			resultText = Resources.getString((short) (-9 + GameConfig.finishResult)) + "\n";
			resultText += buildStatsText();
			resultText += buildScoreSummary();
			resultText += buildRankingText();
			resultText += "\n";
			byte cup;
			// Finds the first cup whose last level is at or above the current one; cupLevels needs
			// an entry at or above the level for this loop to stop.
			for (cup = 0; Resources.cupLevels[cup] < GameConfig.level; cup++) {
			}
			// Example: if cupLevels held 4 at index 0 and the level is 4, cup is 0, and the unlock
			// line is added only while unlockedLevel is 0 or less.
			if (Resources.cupLevels[cup] == GameConfig.level && Racer.unlockedLevel <= cup) {
				resultText += "\\c- - -"
						+ fillArgs(Resources.getString((short) -10),
								new String[] { Resources.getString((short) (-58 + cup)) })
						+ "\n";
			}
			// The level advances before saving, so the save stores the next level. Past level 12
			// the career progress is reset instead, and any save error is ignored.
			GameConfig.level++;
			GameConfig.levelIndex = (byte) (GameConfig.level - 1);
			try {
				if (GameConfig.level > 12) {
					Resources.resetRaceProgress();
				} else {
					Resources.saveRaceProgress(currentActor);
				}
			} catch (Exception e) {
			}
			setGameState((byte) 3);
			break;
		}
		// Final results, reached from the lost screen, without the award summary.
		case 14:
			nextMenu = menuResultsEnd;
			Racer.computeScore();
			resultText = Resources.getString((short) 2) + "\n";
			resultText += buildStatsText();
			resultText += buildRankingText();
			resultText += "\n";
			break;
		// Past level 12 the career is over, and choice 0 leads to state 18, the ending. Otherwise
		// the race totals and the racer's health and skills are carried over, and choice 1 opens
		// the garage (state 16).
		case 15:
			if (GameConfig.level > 12) {
				runMenuAction(0);
				break;
			}
			Racer.points = Racer.totalPoints;
			Racer.cash = Racer.totalScore;
			Racer.playerHealth = currentActor.health;
			Racer.playerMaxHealth = currentActor.maxHealth;
			Racer.upgrades[0] = currentActor.skillLevels[0];
			Racer.upgrades[1] = currentActor.skillLevels[1];
			runMenuAction(1);
			break;
		case 16:
			nextMenu = menuGarage;
			break;
		// Career purchase. The garage slider stores its selected label id at index 11, so adding
		// 19 gives slot 0 (repair), 1 or 2 (upgrades). The purchase happens only if the cash
		// covers the cost and the slot is below its maximum.
		case 17: {
			byte slot = (byte) (currentMenu[11] + 19);
			short level = slot == 0 ? Racer.playerHealth : (short) Racer.upgrades[slot - 1];
			if (Racer.cash - getSlotCost(slot, level) >= 0 && level < getSlotMax(slot)) {
				Racer.cash -= getSlotCost(slot, level);
				if (slot == 0) {
					// A repair restores a quarter of the maximum health, capped at the maximum.
					// Example: with a maximum of 100, health 90 becomes 115 and is capped to 100.
					Racer.playerHealth += Racer.playerMaxHealth / 4;
					if (Racer.playerHealth > Racer.playerMaxHealth) {
						Racer.playerHealth = Racer.playerMaxHealth;
					}
				} else {
					Racer.upgrades[slot - 1]++;
				}
			}
			// Returns to the garage state without calling setMenu, so the selection and the slider
			// stay where they were.
			menuIndex = previousMenuIndex;
			break;
		}
		case 18:
			nextMenu = menuEnding;
			break;
		// Points the high-score slider and its text box at the career or challenge table. It then
		// goes to name entry (state 20) if the points earn a place, and otherwise straight to the
		// table (state 22). The empty name is three '_' slots.
		case 19:
			menuHighScores[7] = (byte) (careerMode ? 0 : 1);
			menuHighScores[11] = careerMode ? (byte) -110 : (byte) -109;
			textScroll = 0;
			if (Resources.getRankIndex(careerMode, Racer.totalPoints) != -1) {
				for (int i = 0; i < nameBuffer.length; i++) {
					nameBuffer[i] = '_';
				}
				runMenuAction(0);
				break;
			}
			runMenuAction(1);
			break;
		case 20:
			nextMenu = menuNameEntry;
			nameCursor = 0;
			charCursor = firstChar;
			break;
		// Saves the typed name. In challenge mode the points are cleared so the next challenge
		// starts from zero.
		case 21: {
			String name = new String(nameBuffer, 0, 3);
			Resources.addHighScore(careerMode, Racer.totalPoints, name);
			if (!careerMode) {
				Racer.totalPoints = 0;
			}
			runMenuAction(0);
			break;
		}
		case 22:
			nextMenu = menuHighScores;
			break;
		case 23:
			nextMenu = menuChallenges;
			careerMode = false;
			Racer.totalPoints = 0;
			break;
		// Challenge garage: the cash comes from the level's allowance, and every challenge starts
		// at full health with no upgrades.
		case 24:
			nextMenu = menuChallengeGarage;
			Racer.cash = Racer.levelCash[GameConfig.levelIndex];
			Racer.playerHealth = 100;
			Racer.playerMaxHealth = 100;
			Racer.upgrades[0] = 0;
			Racer.upgrades[1] = 0;
			break;
		// Challenge purchase: the same slot rule as state 17, except that slot 0 (repair) is
		// ignored.
		case 25: {
			byte slot = (byte) (currentMenu[11] + 19);
			if (slot != 0) {
				byte level = Racer.upgrades[slot - 1];
				if (Racer.cash - getSlotCost(slot, level) >= 0 && level < getSlotMax(slot)) {
					Racer.cash -= getSlotCost(slot, level);
					Racer.upgrades[slot - 1]++;
				}
			}
			menuIndex = previousMenuIndex;
			break;
		}
		case 26:
			nextMenu = menuConfirm;
			break;
		// Starts a challenge race with the bought upgrades, then enters the race state 28.
		case 27:
			messageCode = -100;
			repaint();
			serviceRepaints();
			startRace(GameConfig.level);
			currentActor.skillLevels[0] = Racer.upgrades[0];
			currentActor.skillLevels[1] = Racer.upgrades[1];
			runMenuAction(0);
			break;
		case 28:
			setGameState((byte) 1);
			break;
		case 29:
			nextMenu = menuChallengePause;
			setGameState((byte) 3);
			break;
		// The same decision as state 11, for challenges: a result above 4 leads to state 31, the
		// lost screen, and any other result to state 32, the results.
		case 30:
			canAdvance = GameConfig.finishResult > 4;
			if (!canAdvance) {
				runMenuAction(0);
				break;
			}
			runMenuAction(1);
			break;
		case 31:
			nextMenu = menuChallengeLost;
			setGameState((byte) 3);
			break;
		case 32:
			nextMenu = menuChallengeResults;
			Racer.deaths = currentActor.assists;
			Racer.computeScore();
			resultText = Resources.getString((short) (-9 + GameConfig.finishResult)) + "\n";
			resultText += buildStatsText();
			resultText += buildRankingText();
			resultText += "\n";
			setGameState((byte) 3);
			break;
		case 33:
			nextMenu = menuChallengeResultsEnd;
			Racer.computeScore();
			resultText = Resources.getString((short) 2) + "\n";
			resultText += buildStatsText();
			resultText += buildRankingText();
			resultText += "\n";
			break;
		case 34:
			nextMenu = menuOptions;
			break;
		// Music toggle. It saves the setting, then either stops all sound or starts the menu
		// music.
		case 35:
			Resources.musicEnabled = !Resources.musicEnabled;
			Resources.saveSettings();
			if (!Resources.musicEnabled) {
				Resources.stopAllSounds();
			} else {
				Resources.playSound(null, (byte) 23);
			}
			menuIndex = previousMenuIndex;
			break;
		case 36:
			Resources.sfxEnabled = !Resources.sfxEnabled;
			Resources.saveSettings();
			menuIndex = previousMenuIndex;
			break;
		case 37:
			Racer.autoDrive = !Racer.autoDrive;
			Resources.saveSettings();
			menuIndex = previousMenuIndex;
			break;
		case 38:
			Racer.aggressive = !Racer.aggressive;
			Resources.saveSettings();
			menuIndex = previousMenuIndex;
			break;
		case 39:
			nextMenu = menuHelp;
			break;
		case 40:
			nextMenu = menuAbout;
			break;
		case 41:
			nextMenu = menuMore;
			break;
		case 43:
			// 92 is the delete key, 91 the space key of the name grid
			if (charCursor == 92) {
				// Delete steps back one slot, not below 0, and clears that slot. Example: "AB_"
				// with the cursor at 2 becomes "A__" with the cursor at 1.
				nameCursor = (byte) (nameCursor > 0 ? nameCursor - 1 : 0);
				nameBuffer[nameCursor] = '_';
			} else if (nameCursor < 3 && nameBuffer[nameCursor] == '_') {
				// A character is written only into an empty slot. Once all three are filled, the
				// cursor stays at 3 and further letters are ignored until delete is used. Example:
				// "AB_" with the cursor at 2 and 'C' typed becomes "ABC" with the cursor at 3.
				char typed = (char) charCursor;
				if (charCursor == 91) {
					typed = ' ';
				}
				nameBuffer[nameCursor] = typed;
				nameCursor = (byte) (nameCursor + 1 >= 3 ? 3 : nameCursor + 1);
			}
			menuIndex = previousMenuIndex;
			break;
		// The level slider offset 0 to 3 becomes level 1 to 4. A locked level sends choice 0 back
		// to state 23, which reopens the challenge menu. An unlocked level is stored together with
		// the mode slider value, and choice 1 opens the challenge garage (state 24).
		case 44: {
			byte level = (byte) (menuChallenges[11] + 1);
			if (level <= Racer.unlockedLevel) {
				GameConfig.level = level;
				GameConfig.levelIndex = (byte) (GameConfig.level - 1);
				GameConfig.gameMode = menuChallenges[15];
				runMenuAction(1);
				break;
			}
			runMenuAction(0);
			break;
		}
		// Advances to the next lap-count option, wrapping to the first. The search expects the
		// current totalLaps to be one of lapOptions. Example: with three options and the last one
		// current, the first option is chosen.
		case 45: {
			byte index;
			for (index = 0; GameConfig.totalLaps != GameConfig.lapOptions[index]; index++) {
			}
			byte next = (byte) (index + 1);
			if (next >= GameConfig.lapOptions.length) {
				next = 0;
			}
			GameConfig.totalLaps = GameConfig.lapOptions[next];
			Resources.saveSettings();
			menuIndex = previousMenuIndex;
			break;
		}
		// Cycles the kill goal through its options in the same way.
		case 46: {
			byte index;
			for (index = 0; Racer.killGoal != Racer.killGoalOptions[index]; index++) {
			}
			byte next = (byte) (index + 1);
			if (next >= Racer.killGoalOptions.length) {
				next = 0;
			}
			Racer.killGoal = Racer.killGoalOptions[next];
			Resources.saveSettings();
			menuIndex = previousMenuIndex;
			break;
		}
		default:
			break;
		}
		// States that forwarded by recursion leave nextMenu null, so the menu chosen by the inner
		// call is not replaced here.
		if (nextMenu != null) {
			setMenu(nextMenu);
		}
	}

	/**
	 * Lists each non-zero score breakdown entry as a label line followed by its value on a
	 * right-aligned line (the \r marker), under a centred separator. Entry 9 is left out when
	 * raceMode is 1.
	 */
	private String buildStatsText() {
		String statsText = "\\c- - -\n";
		for (byte i = 0; i < 11; i++) {
			int value = Racer.scoreBreakdown[i];
			if (value != 0 && (GameConfig.raceMode != 1 || i != 9)) {
				statsText = statsText + Resources.getString((short) (-40 + i)) + "\n\\r" + value + "\n";
			}
		}
		return statsText;
	}

	/**
	 * Uses the same layout for the three award scores, with string -15 placed in front of each
	 * value.
	 */
	private String buildScoreSummary() {
		String statsText = "\\c- - -\n";
		for (byte i = 0; i < 3; i++) {
			int value = Racer.awardScores[i];
			if (value != 0) {
				statsText = statsText + Resources.getString((short) (-29 + i)) + "\n\\r"
						+ Resources.getString((short) -15) + value + "\n";
			}
		}
		return statsText;
	}

	/**
	 * Lists the racers in rank order, each with a mode-specific detail in brackets. rankings is
	 * filled at index rank - 1, so the ranks must run from 1 to racerCount with exactly one racer
	 * each.
	 */
	private String buildRankingText() {
		String rankingsText = "\\c- - -\n";
		String[] rankings = new String[GameConfig.racerCount];
		for (byte i = 0; i < GameConfig.racerCount; i++) {
			String orderText = "";
			switch (GameConfig.gameMode) {
			// In race mode a wrecked racer shows string 4. A racer still racing shows its
			// completed laps, so lapCount 3 of 3 laps shows "2/3". A racer past the last lap shows
			// the sum of its lap times.
			case -1: {
				if (GameConfig.racers[i].health <= 0) {
					orderText = Resources.getString((short) 4);
					break;
				}
				int time = 0;
				for (byte t = 0; t < GameConfig.racers[i].lapTimes.length; t++) {
					time = (int) (time + GameConfig.racers[i].lapTimes[t]);
				}
				if (GameConfig.racers[i].lapCount <= GameConfig.totalLaps) {
					byte lap = (byte) (GameConfig.racers[i].lapCount - 1);
					if (lap < 0) {
						lap = 0;
					}
					orderText = orderText + lap + "/" + GameConfig.totalLaps;
					break;
				}
				orderText = orderText + formatTime((long) time);
				break;
			}
			// Mode 0 shows the kill streak and the assists.
			case 0:
				orderText = String.valueOf(GameConfig.racers[i].killStreak) + "/"
						+ String.valueOf(GameConfig.racers[i].assists);
				break;
			// Modes 1 and 2 have no ranking section at all.
			case 1:
			case 2:
				return "";
			default:
				break;
			}
			byte rank = GameConfig.racers[i].rank;
			rankings[rank - 1] = rank + ". " + Resources.getString((short) (-86 + GameConfig.racers[i].kind))
					+ "\n \\r [" + orderText + "]\n";
		}
		for (byte i = 0; i < GameConfig.racerCount; i++) {
			rankingsText = rankingsText + rankings[i];
		}
		return rankingsText;
	}

	/**
	 * Maps a key press during the race to bits in Racer.inputFlags: 1 right, 2 left, 4 accelerate,
	 * 8 brake and 0x10 fire. The digits 1, 3, 7 and 9 set two bits at once for diagonal input.
	 */
	public void handleGameKey(int keyCode) {
		// Both soft keys take choice 0 from the race state, which opens the pause menu, and then
		// match no case below. Other negative codes are mapped to game actions, while digit codes
		// are kept so the KEY_NUM cases match.
		if (keyCode != -6 && keyCode != -7) {
			if (keyCode < 0) {
				keyCode = getGameAction(keyCode);
			}
		} else {
			runMenuAction(0);
		}
		switch (keyCode) {
		case Canvas.UP:
		case Canvas.KEY_NUM2:
			// accelerating during the last countdown ticks gives a start boost
			if (startHeld && countdownTimer < 4 && countdownTimer > 0) {
				// Example: accelerating when countdownTimer is 2 sets the boost to 30 and
				// immediately ticks it to 29, while accelerating at 5 gives nothing. startHeld is
				// cleared either way, so only the first press counts.
				currentActor.boostTimer = 30;
				currentActor.trailAge = 30;
				currentActor.showTrail2 = currentActor.showTrail1 = currentActor.showTrail0 = false;
				currentActor.frameCounter = -1;
				currentActor.boostTimer--;
			}
			startHeld = false;
			Racer.inputFlags |= 4;
			Racer.driveable = true;
			break;
		case Canvas.LEFT:
		case Canvas.KEY_NUM4:
			Racer.inputFlags |= 2;
			break;
		case Canvas.RIGHT:
		case Canvas.KEY_NUM6:
			Racer.inputFlags |= 1;
			break;
		case Canvas.DOWN:
		case Canvas.KEY_NUM8:
			// Braking clears accelerate and stops driving. The boost is cut only when a player
			// racer exists, since currentActor is null during a finish announcement.
			Racer.inputFlags |= 8;
			Racer.inputFlags &= ~4;
			Racer.driveable = false;
			if (currentActor != null) {
				currentActor.boostTimer = 0;
			}
			break;
		case Canvas.FIRE:
		case Canvas.KEY_NUM5:
			Racer.inputFlags |= 0x10;
			actionTimer = 0L;
			break;
		case Canvas.KEY_POUND:
			showHud = !showHud;
			break;
		case Canvas.KEY_NUM1:
			Racer.inputFlags |= 6;
			Racer.driveable = true;
			break;
		case Canvas.KEY_NUM3:
			Racer.inputFlags |= 5;
			Racer.driveable = true;
			break;
		case Canvas.KEY_NUM7:
			Racer.inputFlags |= 0xa;
			Racer.driveable = false;
			if (currentActor != null) {
				currentActor.boostTimer = 0;
			}
			break;
		case Canvas.KEY_NUM9:
			Racer.inputFlags |= 9;
			Racer.driveable = false;
			if (currentActor != null) {
				currentActor.boostTimer = 0;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Handles a key in a menu. Soft keys and fire run menu actions. Up and down scroll a text box,
	 * move in the name grid or move the selection. Left and right change slider rows or move in
	 * the grid.
	 */
	public void handleMenuKey(int keyCode) {
		skipPaint = false;
		// For a slider row the first byte is both its label id and its minimum value; the second
		// byte is the row type.
		byte sliderMin = currentMenu[menuSelection << 2];
		byte arrowType = currentMenu[(menuSelection << 2) + 1];
		// -5 is treated as fire, and the soft-key codes -6 and -7 are kept as they are so the
		// cases below can match them.
		if (keyCode == -5) {
			keyCode = Canvas.FIRE;
		} else if (keyCode != -6 && keyCode != -7 && keyCode < 0) {
			keyCode = getGameAction(keyCode);
		}
		// In a menu with a text box, up and down only scroll the text.
		boolean hasSelectable = hasSelectableEntries(currentMenu);
		switch (keyCode) {
		case -7:
			runMenuAction(1);
			break;
		case -6:
		case Canvas.FIRE:
		case Canvas.KEY_NUM5:
			runMenuAction(0);
			break;
		case Canvas.UP:
		case Canvas.KEY_NUM2:
			marqueeOffset = -10;
			marqueePause = 0;
			if (hasSelectable) {
				scrollUp();
				break;
			}
			if (currentMenu == menuNameEntry) {
				// Moves up one grid row, clamped to the first cell, and scrolls the grid when the
				// cursor leaves the top visible row. Example: with 8 columns, code 75 ('K') moves
				// to 67 ('C').
				charCursor = charCursor - columns < firstChar ? firstChar : charCursor - columns;
				if ((charCursor - firstChar) / columns < scrollRow) {
					scrollRow--;
				}
				break;
			}
			menuSelection = prevSelectable(menuSelection, (byte) (menuSelection - 1), currentMenu);
			// Wrapping from the first row to the last scrolls the list to its end. Example: a
			// 32-byte menu has 7 rows after the title; with 5 visible rows, scrollOffset becomes 7
			// - 5 + 1 = 3, showing rows 3 to 7.
			if (menuSelection == (currentMenu.length >> 2) - 1) {
				scrollOffset = (currentMenu.length - 4 >> 2) - visibleRows <= 0 ? 1
						: (currentMenu.length - 4 >> 2) - visibleRows + 1;
				break;
			}
			if (menuSelection < scrollOffset) {
				scrollOffset--;
			}
			break;
		case Canvas.LEFT:
		case Canvas.KEY_NUM4:
			// Slider left: the offset steps down and wraps from 0 to maxVal - sliderMin. Example:
			// the car slider runs from -86 to -83, so offset 0 wraps to 3.
			if (arrowType == 2) {
				byte maxVal = currentMenu[(menuSelection << 2) + 2];
				byte currentVal = currentMenu[(menuSelection << 2) + 3];
				currentMenu[(menuSelection << 2) + 3] = (byte) (sliderMin + currentVal - 1 < sliderMin
						? maxVal - sliderMin : currentVal - 1);
				// On the car slider, the preview row value and the description label follow the
				// new offset. Example: offset 2 gives preview value -84 and label -88.
				if (currentMenu == menuCarChoice) {
					currentMenu[7] = (byte) (sliderMin + currentMenu[(menuSelection << 2) + 3]);
					currentMenu[8] = (byte) (currentMenu[(menuSelection << 2) + 3] - 90);
					break;
				}
				// The high-score slider swaps the table shown in the text box; clearing menuText
				// forces the box to be rebuilt.
				if (currentMenu == menuHighScores) {
					currentMenu[11] = (byte) (sliderMin + currentMenu[(menuSelection << 2) + 3]);
					textScroll = 0;
					menuText = null;
					break;
				}
				if (currentMenu != menuGarage && currentMenu != menuChallengeGarage) {
					break;
				}
				// In the garages, index 11 records the selected slot's label id. drawRow outlines
				// that slot, and states 17 and 25 buy it.
				currentMenu[11] = (byte) (sliderMin + currentMenu[(menuSelection << 2) + 3]);
				break;
			}
			if (currentMenu == menuNameEntry) {
				charCursor = charCursor - 1 < firstChar ? firstChar : charCursor - 1;
				if ((charCursor - firstChar) / columns < scrollRow) {
					scrollRow--;
				}
			}
			break;
		case Canvas.RIGHT:
		case Canvas.KEY_NUM6:
			if (arrowType == 2) {
				byte maxVal = currentMenu[(menuSelection << 2) + 2];
				byte currentVal = currentMenu[(menuSelection << 2) + 3];
				// Slider right: the offset wraps back to 0 once sliderMin plus the new offset
				// would exceed maxVal.
				currentMenu[(menuSelection << 2) + 3] = (byte) (sliderMin + currentVal + 1 > maxVal ? 0
						: currentVal + 1);
				if (currentMenu == menuCarChoice) {
					currentMenu[7] = (byte) (sliderMin + currentMenu[(menuSelection << 2) + 3]);
					currentMenu[8] = (byte) (currentMenu[(menuSelection << 2) + 3] - 90);
					break;
				}
				if (currentMenu == menuHighScores) {
					currentMenu[11] = (byte) (sliderMin + currentMenu[(menuSelection << 2) + 3]);
					textScroll = 0;
					menuText = null;
					break;
				}
				if (currentMenu != menuGarage && currentMenu != menuChallengeGarage) {
					break;
				}
				currentMenu[11] = (byte) (sliderMin + currentMenu[(menuSelection << 2) + 3]);
				break;
			}
			if (currentMenu == menuNameEntry) {
				// The rightmost cell is lastChar - 1, the delete key. The grid scrolls down when
				// the cursor's row lies past the last visible row.
				charCursor = charCursor + 1 >= lastChar ? lastChar - 1 : charCursor + 1;
				int row = (charCursor - firstChar) / columns;
				if (row > rows - 1 && row > scrollRow + rows - 1) {
					scrollRow++;
				}
			}
			break;
		case Canvas.DOWN:
		case Canvas.KEY_NUM8:
			marqueeOffset = -10;
			marqueePause = 0;
			if (hasSelectable) {
				scrollDown();
				break;
			}
			if (currentMenu == menuNameEntry) {
				charCursor = charCursor + columns >= lastChar ? lastChar - 1 : charCursor + columns;
				int row = (charCursor - firstChar) / columns;
				if (row > rows - 1 && row > scrollRow + rows - 1) {
					scrollRow++;
				}
				break;
			}
			menuSelection = nextSelectable(menuSelection, (byte) (menuSelection + 1), currentMenu);
			// Wrapping from the last row back to row 1 resets the list to the top. Moving below
			// the visible window scrolls the list by one row.
			if (menuSelection == 1) {
				scrollOffset = 1;
				break;
			}
			if (menuSelection >= scrollOffset + visibleRows && menuSelection - visibleRows <= scrollOffset) {
				scrollOffset++;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Records the key for held-key scrolling and passes the raw code to the handler for the
	 * current state; keys are ignored while loading.
	 */
	public void keyPressed(int keyCode) {
		lastKeyTime = gameMillis;
		int gameKeyCode = keyCode;
		// getGameAction throws for codes that are not valid key codes; the raw code is kept in
		// that case.
		try {
			if (gameKeyCode < 0) {
				gameKeyCode = getGameAction(keyCode);
			}
		} catch (Exception e) {
		}
		lastKey = (byte) gameKeyCode;
		if (gameState == 1) {
			handleGameKey(keyCode);
		} else if (gameState == 3) {
			handleMenuKey(keyCode);
		}
	}

	/**
	 * Clears the input bits set by the matching press, in any state; a diagonal key clears both of
	 * its bits. Resetting lastKey stops held-key scrolling.
	 */
	public void keyReleased(int keyCode) {
		lastKey = 0;
		if (keyCode < 0) {
			keyCode = getGameAction(keyCode);
		}
		switch (keyCode) {
		case Canvas.UP:
		case Canvas.KEY_NUM2:
			Racer.inputFlags &= ~4;
			break;
		case Canvas.LEFT:
		case Canvas.KEY_NUM4:
			Racer.inputFlags &= ~2;
			break;
		case Canvas.RIGHT:
		case Canvas.KEY_NUM6:
			Racer.inputFlags &= ~1;
			break;
		case Canvas.DOWN:
		case Canvas.KEY_NUM8:
			Racer.inputFlags &= ~8;
			break;
		case Canvas.FIRE:
		case Canvas.KEY_NUM5:
			Racer.inputFlags &= ~0x10;
			break;
		case Canvas.KEY_NUM1:
			Racer.inputFlags = (byte) (Racer.inputFlags & ~4 & ~2);
			break;
		case Canvas.KEY_NUM3:
			Racer.inputFlags = (byte) (Racer.inputFlags & ~4 & ~1);
			break;
		case Canvas.KEY_NUM7:
			Racer.inputFlags = (byte) (Racer.inputFlags & ~8 & ~2);
			break;
		case Canvas.KEY_NUM9:
			Racer.inputFlags = (byte) (Racer.inputFlags & ~8 & ~1);
			break;
		default:
			break;
		}
	}

	/** Draws text with the bitmap digit font; glyphs start at '.'. */
	public void drawTextLine(Graphics graphics, String text, int x, int y, int anchor) {
		// Anchor bit 8 (Graphics.RIGHT) shifts the start left by the whole string width, so the
		// text ends at x.
		if ((anchor & 8) != 0) {
			x -= text.length() * (glyphWidth + charGap);
		}
		for (byte t = 0; t < text.length(); t++) {
			// The glyph strip is drawn shifted left so that this character's glyph falls inside
			// the one-cell clip. Example: ':' is 12 codes after '.', so the strip is drawn 12
			// glyph widths left of the cell.
			int spriteX = x - (byte) (text.charAt(t) - 46) * glyphWidth;
			graphics.setClip(x, y, glyphWidth, glyphHeight);
			graphics.drawImage(Resources.uiImages[10], spriteX, y, 20);
			x += glyphWidth + charGap;
		}
		graphics.setClip(0, 0, displayWidth, displayHeight);
	}

	/** Paints the speedometer needle in the bottom-left corner. */
	public void drawGauge(Graphics graphics, Racer racer) {
		byte gaugeX = laneOffset;
		int gaugeY = displayHeight - laneOffset - 1;
		// The needle angle runs from 90 at rest to 180 at maximum speed in either direction.
		// Example: half of maxSpeed gives 135.
		int angle = 90 + Math.abs(racer.speed2 * 90 / racer.maxSpeed);
		if (racer.boostTimer > 0) {
			// During a boost the angle alternates between its value and 4 degrees less on
			// successive frames, which makes the needle shake.
			angle += racer.boostTimer % 2 * 4 - 4;
		}
		// Table values are divided by 124 to scale them to the gauge radius.
		int needleX = gaugeX + Racer.sinTable[angle] * wheelRadius / 124;
		int needleY = gaugeY + Racer.cosTable[angle] * wheelRadius / 124;
		// The needle is red unless the racer is moving forward, when it is black. Three lines from
		// slightly offset origins make it thicker.
		graphics.setColor(16711680);
		if (racer.speed2 > 0) {
			graphics.setColor(0);
		}
		graphics.drawLine(gaugeX, gaugeY, needleX, needleY);
		graphics.drawLine(gaugeX + 1, gaugeY - 2, needleX, needleY);
		graphics.drawLine(gaugeX + 2, gaugeY - 1, needleX, needleY);
		graphics.setColor(4473924);
		// Hub quarter-disc and dial arc, both centred on the bottom-left corner of the screen.
		graphics.fillArc(-wheelRadiusSmall / 2, displayHeight - wheelRadiusSmall / 2, wheelRadiusSmall,
				wheelRadiusSmall, 0, 90);
		graphics.drawArc(-wheelRadius, displayHeight - wheelRadius, wheelRadius * 2, wheelRadius * 2, 0, 90);
	}

	/**
	 * Draws the race overlay for the given racer: time, speed gauge, laps, rank, remaining racers
	 * or kill counts, and the wrong-way, final-lap and finish banners.
	 */
	public void drawHud(Graphics g1, Racer item) {
		g1.setFont(font);
		if (showHud) {
			long time;
			// Once a finish is announced, the displayed time stays at the finish value.
			if (raceStopTime > 0L) {
				time = raceStopTime - raceStartTime;
			} else {
				time = gameMillis - raceStartTime;
			}
			drawTextLine(g1, formatTime(time), displayWidth - 1, displayHeight - lineSpacing - 2, 8);
			drawGauge(g1, item);
			// The count of racers with health left is shown in every game mode except 0.
			if (GameConfig.gameMode != 0) {
				byte playersRemaining = 0;
				for (byte i = 0; i < GameConfig.racerCount; i++) {
					if (GameConfig.racers[i].health > 0) {
						playersRemaining++;
					}
				}
				drawTextLine(g1, playersRemaining + "/" + GameConfig.racerCount, 2, 2, 4);
			}
		}
		if (GameConfig.raceMode == 0) {
			if (showHud) {
				// The previous lap's time appears under the race clock while lapTimeShownAt is
				// set.
				if (lapTimeShownAt > 0L && item.lapCount > 1) {
					drawTextLine(g1, formatTime(item.lapTimes[item.lapCount - 2]), displayWidth - 1,
							displayHeight - lineSpacing * 2 - 4, 8);
				}
				// The lap number is clamped for display: 0 shows as 1, and values past totalLaps
				// show as totalLaps.
				byte lap = item.lapCount;
				if (lap > GameConfig.totalLaps) {
					lap = GameConfig.totalLaps;
				}
				if (lap == 0) {
					lap = 1;
				}
				drawTextLine(g1, lap + "/" + GameConfig.totalLaps, displayWidth - 1, 2, 8);
				drawTextLine(g1, item.rank + ".", displayWidth - 1, 2 + lineSpacing, 8);
			}
			// Computes angles from the racer to the middle of the current segment's line and,
			// where the segment has one, its alternative line; angleA stays -1 when there is no
			// alternative line.
			short angleA = -1;
			int turnDelta = 0;
			if (GameConfig.altSegmentPoints[item.segment] != null) {
				short[] dest = GameConfig.altSegmentPoints[item.segment];
				int midX = dest[GameConfig.leftX] + dest[GameConfig.rightX] >> 1;
				int midY = dest[GameConfig.leftY] + dest[GameConfig.rightY] >> 1;
				angleA = (short) Racer.angleTo(midX - item.tileX, midY - item.tileY);
			}
			short[] dest = GameConfig.segmentPoints[item.segment];
			int midX = dest[GameConfig.leftX] + dest[GameConfig.rightX] >> 1;
			int midY = dest[GameConfig.leftY] + dest[GameConfig.rightY] >> 1;
			short angleB = (short) Racer.angleTo(midX - item.tileX, midY - item.tileY);
			// wrong-way warning when heading away from both the next checkpoint and the track
			if (Math.abs(Racer.angleDiff(item.heading, angleB)) > 90
					&& (angleA == -1 || Math.abs(Racer.angleDiff(item.heading, angleA)) > 90)) {
				// blinkCounter cycles from 0 to 90 and the banner shows only above 30, so it is
				// visible for two thirds of the time the warning lasts.
				blinkCounter++;
				if (blinkCounter > blinkPeriod) {
					blinkCounter = 0;
				}
				if (blinkCounter > blinkOnTime) {
					alertFlash++;
					if (alertFlash > 20) {
						alertFlash = 0;
					}
					int ca = 14483456;
					if (alertFlash > 10) {
						ca = 16711680;
					}
					int cb = 3342336;
					if (alertFlash > 10) {
						cb = 6684672;
					}
					drawOutlinedText(g1, Resources.getString((short) -23), displayWidth >> 1, 12, 17, ca, cb);
				}
			}
			// This banner is shown on the final lap while the last lap time is displayed.
			if (lapTimeShownAt > 0L && item.lapCount == GameConfig.totalLaps) {
				bonusFlash++;
				if (bonusFlash > 20) {
					bonusFlash = 0;
				}
				int ca = 56576;
				if (bonusFlash > 10) {
					ca = 65280;
				}
				int cb = 13056;
				if (bonusFlash > 10) {
					cb = 26112;
				}
				drawOutlinedText(g1, Resources.getString((short) -21), displayWidth >> 1, (displayHeight >> 1) + 12,
						17, ca, cb);
			}
		} else if (GameConfig.gameMode == 0 && showHud) {
			// Mode 0 kill counts: the given racer's count goes to the top right, and the others
			// stack down the left edge, one lineSpacing apart.
			int row = 2;
			for (byte i = 0; i < GameConfig.racerCount; i++) {
				String text = GameConfig.racers[i].killStreak + "/" + Racer.killGoal;
				if (GameConfig.racers[i] == item) {
					drawTextLine(g1, text, displayWidth - 1, 2, 8);
				} else {
					drawTextLine(g1, text, 1, row, 4);
					row += lineSpacing;
				}
			}
		}
		// While a finish is being announced, a blinking banner is drawn in the centre of the
		// screen.
		if (paused) {
			pausedBlink++;
			if (pausedBlink > 20) {
				pausedBlink = 0;
			}
			int ca = 153;
			if (pausedBlink > 10) {
				ca = 3355647;
			}
			int cb = 51;
			if (pausedBlink > 10) {
				cb = 102;
			}
			drawOutlinedText(g1, Resources.getString((short) -22), displayWidth >> 1, (displayHeight >> 1) - 12, 17,
					ca, cb);
		}
	}

	/** Formats elapsed milliseconds as a M:SS.t race-time readout. */
	public String formatTime(long time) {
		// Example: 83456 ms gives 83 seconds, so "1:" followed by "23", and tenths of 834 % 10 =
		// 4, giving "1:23.4". Seconds below 10 get a leading zero.
		long seconds = time / 1000L;
		String text = seconds / 60L + ":";
		int secondsPart = (int) (seconds % 60L);
		if (secondsPart < 10) {
			text = text + "0";
		}
		String withSeconds = text + secondsPart;
		int tenths = (int) (time / 100L % 10L);
		return withSeconds + "." + tenths;
	}

	/**
	 * Draws one frame for the current state and then queues run on the display. That last step is
	 * what drives every later tick, and it is reached even when running is false.
	 */
	public synchronized void paint(Graphics g) {
		frameTime = 0L;
		long elapsed = 0L;
		if (running) {
			if (gameState == 1) {
				long frameStart = System.currentTimeMillis();
				// Drawing order: background; sprites, sparks and racer effects on layer 0; the
				// track overlay; layer 1 above it; then the HUD and the countdown, focus and flash
				// overlays.
				GameConfig.drawBackground(g);
				drawLayer(g, (byte) 0);
				drawEffects(g, (byte) 0);
				drawSpecialRacers(g, (byte) 0);
				GameConfig.drawTrack(g);
				drawLayer(g, (byte) 1);
				drawEffects(g, (byte) 1);
				drawSpecialRacers(g, (byte) 1);
				drawHud(g, GameConfig.racers[focusIndex]);
				if (countdownTimer > 0) {
					drawRaceMarker(g);
				}
				if (Racer.focusRacer != null) {
					drawRaceArrow(g);
				}
				if (introFrames >= 0) {
					drawFlash(g);
				}
				// Caps the race at one frame per 60 ms. If drawing took 45 ms the thread sleeps
				// for 15 ms; if it took longer, the thread only yields.
				frameTime = 60L - (System.currentTimeMillis() - frameStart);
				if (frameTime > 0L) {
					try {
						Thread.sleep(frameTime);
					} catch (InterruptedException e) {
					}
				} else {
					Thread.yield();
				}
			} else if (gameState == 2) {
				// Loading screen: a white background with the logo centred inside a filled box.
				g.setColor(16777215);
				g.fillRect(0, 0, displayWidth, displayHeight);
				int logoW = Resources.logoImage.getWidth();
				int logoH = Resources.logoImage.getHeight();
				int xp = displayWidth / 2 - logoW / 2;
				int yp = displayHeight / 2 - logoH / 2;
				g.setClip(xp, yp, logoW, logoH);
				g.setColor(3359897);
				g.fillRect(xp, yp, logoW, logoH);
				int animStart = 50;
				// a light streak sweeps across the logo while it loads
				if (loadStep > animStart + 10 && loadStep < 200) {
					int streakWidth = 15;
					int[] streakColors = { 16777215, 16777215, 12312063, 11193599, 10075135, 8956671, 7838207,
							6719743 };
					// Both ends of the streak move right quadratically with the tick count, the
					// bottom end faster, so the streak sweeps at a growing slant. Example: with a
					// 100-pixel logo at loadStep 110, the top end is (60 * 60 / 30) * 100 / 50 =
					// 240 pixels right of the logo edge, already past it.
					int topX = xp + (loadStep - animStart) * (loadStep - animStart) / 30 * logoW / 50;
					int topY = yp;
					int bottomX = xp + (loadStep - animStart) * (loadStep - animStart) / 30 * logoW / 35 - logoW / 4;
					int bottomY = yp + logoH;
					for (int i = 0; i < streakWidth; i++) {
						// The colour index is the distance from the middle line, so the 15 lines
						// fade symmetrically outward from white at the centre.
						g.setColor(streakColors[Math.abs(i - streakWidth / 2)]);
						g.drawLine(topX + i, topY, bottomX + i, bottomY);
					}
				}
				g.drawImage(Resources.logoImage, xp, yp, 20);
				g.setColor(accentColor);
				// Progress bar along the bottom edge, loadProgress percent of the screen width.
				g.fillRect(0, displayHeight - 2, loadProgress * displayWidth / 100, 2);
			} else if (gameState == 3 && !skipPaint) {
				if (currentMenu == menuEnding) {
					drawSplash(g);
				} else {
					drawMenuBackground(g);
					// A pending message replaces the rows with a single framed line and the
					// progress bar.
					if (messageCode != -128) {
						drawItemFrame(g, messageCode, 0, displayWidth >> 1);
						drawMenuHighlight(g);
						g.setColor(accentColor);
						g.fillRect(0, displayHeight - 2, loadProgress * displayWidth / 100, 2);
						skipPaint = false;
					} else {
						drawMenuLines(g);
						drawMenuHighlight(g);
					}
					// The first menu frame starts the menu music; setGameState handles later menu
					// entries.
					if (firstFrame) {
						Resources.playSound(null, (byte) 23);
						firstFrame = false;
					}
				}
			}
		}
		// callSerially runs this canvas's run method after the pending paint completes, so each
		// frame is followed by one tick.
		game.display.callSerially(this);
	}

	/**
	 * Draws the ending: the ending image centred on black, with its text scrolling upward by one
	 * pixel per frame.
	 */
	private static void drawSplash(Graphics g) {
		// The image and scroll settings are loaded once per showing, because state 0 clears
		// backgroundImage so the next ending starts over. The menu background image is released at
		// the same time.
		if (Resources.backgroundImage == null) {
			try {
				splashImage = null;
				Resources.backgroundImage = Image.createImage("/out.png");
				// The text area is inset by one eighth of the image height on every side.
				// scrollStart begins at minus the area height, so the text starts just below the
				// visible area and rises into it.
				scrollUnit = Resources.backgroundImage.getHeight() >> 3;
				scrollStart = -(Resources.backgroundImage.getHeight() - 2 * scrollUnit);
				Resources.playSound(null, (byte) 23);
			} catch (IOException e) {
				Resources.backgroundImage = null;
				e.printStackTrace();
			}
		}
		g.setClip(0, 0, displayWidth, displayHeight);
		g.setColor(0);
		g.fillRect(0, 0, displayWidth, displayHeight);
		g.drawImage(Resources.backgroundImage, displayWidth >> 1, displayHeight >> 1, 3);
		g.setFont(smallFont);
		drawWrappedText(g, Resources.getString((short) -112), scrollUnit, scrollUnit,
				Resources.backgroundImage.getWidth() - 2 * scrollUnit,
				Resources.backgroundImage.getHeight() - 2 * scrollUnit,
				Resources.backgroundImage.getHeight() - 2 * scrollUnit, scrollStart, 16777215);
		g.setClip(0, 0, displayWidth, displayHeight);
		g.setFont(smallFont);
		g.drawString(Resources.getString((short) -125), 2, displayHeight - 2, 36);
		// The position wraps back to 0 after 10000.
		scrollStart++;
		if (scrollStart > 10000) {
			scrollStart = 0;
		}
	}

	/** Flashes the screen white on every other frame while introFrames counts down. */
	public void drawFlash(Graphics graphics) {
		// Example: starting at 4, introFrames paints white on 4, 2 and 0 and draws nothing on 3
		// and 1; paint stops calling this once the value reaches -1.
		graphics.setClip(0, 0, displayWidth, displayHeight);
		if (introFrames % 2 == 0) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, displayWidth, displayHeight);
		}
		introFrames--;
	}

	/** Marks the sprite active when it lies within the camera view plus a margin. */
	public static void updateVisibility(Sprite sprite) {
		if (sprite.tileY > viewY - 24 && sprite.tileY < viewBottom + 24 && sprite.tileX > viewX - 24
				&& sprite.tileX < viewRight + 24) {
			sprite.active = true;
		} else {
			sprite.active = false;
		}
	}

	/** Claims a spent spark slot, or returns 0 if all twenty are in use. */
	public byte spawnEffect(int x, int y, int z) {
		for (byte t = 0; t < 20; t++) {
			// A slot whose life is 6 or less is free. A new spark gets life 10, and drawEffects
			// draws it only while its life is above 6, so each spark lasts four frames (10, 9, 8,
			// 7). A return value of 0 cannot be told apart from slot 0.
			if (effectSlots[t][3] <= 6) {
				effectSlots[t][0] = (short) x;
				effectSlots[t][1] = (short) y;
				effectSlots[t][2] = (short) z;
				effectSlots[t][3] = 10;
				return t;
			}
		}
		return 0;
	}

	/**
	 * Draws each live spark on the given layer and ages it by one frame.
	 */
	public void drawEffects(Graphics graphics, byte layer) {
		for (byte i = 0; i < 20; i++) {
			if (effectSlots[i][2] == layer && effectSlots[i][3] > 6) {
				Racer.drawSpark(graphics, effectSlots[i][0], effectSlots[i][1], (byte) effectSlots[i][3]);
				effectSlots[i][3]--;
			}
		}
	}

	/**
	 * Draws the spark effects of active racers on the given layer.
	 */
	public void drawSpecialRacers(Graphics graphics, byte layer) {
		for (byte t = 0; t < GameConfig.racerCount; t++) {
			if (GameConfig.racers[t].active && GameConfig.racers[t].tileState == layer) {
				Racer.drawSparks(graphics, GameConfig.racers[t]);
			}
		}
	}

	/**
	 * Draws everything on one of the two track layers, from bottom to top: pickups, trails, the
	 * racers' pickup items, weapons, the racers with a health bar while hit, and finally weapons
	 * drawn over the racers.
	 */
	public void drawLayer(Graphics graphics, byte layer) {
		int marker = -1;
		for (int n = 0; n < GameConfig.pickupCount; n++) {
			Sprite item = (Sprite) GameConfig.pickups.elementAt(n);
			if (item.active && item.tileState == layer) {
				drawSprite(graphics, item);
			}
		}
		for (int t = 0; t < GameConfig.racerCount; t++) {
			Racer.drawTrail(GameConfig.racers[t], graphics, layer, viewX, viewY);
		}
		for (int t = 0; t < GameConfig.racerCount; t++) {
			Sprite item = Racer.pickupList[t];
			if (item != null) {
				// An item whose first state value is 1 is drawn as an arm when it is on this
				// layer; any other item is passed to drawWeaponIfActive together with the layer.
				if (item.stateData[0] == 1 && item.tileState == layer) {
					Racer.drawArm(graphics, item, viewX, viewY);
				} else {
					Racer.drawWeaponIfActive(graphics, Racer.pickupList[t], viewX, viewY, layer);
				}
			}
		}
		for (int t = 0; t < GameConfig.racerCount; t++) {
			Racer race = GameConfig.racers[t];
			Racer.drawAllWeapons(graphics, race, viewX, viewY, layer);
			if (race.active && race.tileState == layer) {
				Racer.drawRacer(graphics, race, viewX, viewY);
				// The health bar shows as long as hitFlash counts down, one step per draw.
				if (GameConfig.racers[t].hitFlash > 0) {
					drawProgressBar(graphics, race);
					race.hitFlash--;
				}
			}
		}
		for (int t = 0; t < GameConfig.racerCount; t++) {
			Racer.drawWeaponsOfType(graphics, GameConfig.racers[t], viewX, viewY, layer);
		}
	}

	/** Draws the seconds left on the focus timer above the focused racer. */
	public void drawRaceArrow(Graphics graphics) {
		int offset = 18;
		int cx = Racer.focusRacer.tileX - viewX;
		int cy = Racer.focusRacer.tileY - viewY + offset;
		// Ten seconds counted from focusTime, which is measured from race start. Example:
		// focusTime 3000 at 5500 ms into the race gives (10000 - 2500) / 1000 = 7. The value is
		// clamped to 0 through 9, so a single glyph is enough.
		long countdown = (10000L - (gameMillis - raceStartTime - Racer.focusTime)) / 1000L;
		if (countdown > 9L) {
			countdown = 9L;
		}
		if (countdown < 0L) {
			countdown = 0L;
		}
		drawTextLine(graphics, Long.toString(countdown), cx, cy, 33);
	}

	/** Draws the health bar above a racer. */
	public void drawProgressBar(Graphics graphics, Racer racer) {
		int barW = 30;
		int barH = 18;
		// Example: health 60 of 100 gives an 18-pixel coloured part and a 12-pixel grey remainder.
		int width = barW * racer.health / racer.maxHealth;
		int height = 3;
		int x = racer.tileX - viewX - barW / 2;
		int y = racer.tileY - viewY - barH;
		// Wrecked racers use one bar colour, level 3 of raceMode 1 another, and all other cases a
		// third.
		if (racer.exploded) {
			graphics.setColor(3355443);
		} else if (GameConfig.raceMode == 1 && GameConfig.level == 3) {
			graphics.setColor(204);
		} else {
			graphics.setColor(13369344);
		}
		graphics.fillRect(x, y, width, height);
		graphics.setColor(7829367);
		graphics.fillRect(x + width, y, barW - width, height);
	}

	/**
	 * Draws one sprite frame from its sheet in uiImages, clipped to the frame rectangle and the
	 * screen. Kinds below 9 are centred on their position, and kinds 13 and above are drawn as
	 * three staggered copies.
	 */
	public static void drawSprite(Graphics graphics, Sprite sprite) {
		int screenX = sprite.tileX - viewX;
		int screenY = sprite.tileY - viewY;
		if (sprite.kind < 9) {
			screenX -= Sprite.frameData[sprite.kind][sprite.frame][2] >> 1;
			screenY -= Sprite.frameData[sprite.kind][sprite.frame][3] >> 1;
		}
		int w = Sprite.frameData[sprite.kind][sprite.frame][2];
		int h = Sprite.frameData[sprite.kind][sprite.frame][3];
		int xx = screenX;
		int yy = screenY;
		// The clip is trimmed at each screen edge, while xx and yy keep the untrimmed position, so
		// the image is cut but never shifted.
		if (screenX < 0) {
			w += screenX;
			screenX = 0;
		}
		if (screenY < 0) {
			h += screenY;
			screenY = 0;
		}
		if (screenX + w > displayWidth) {
			w = (short) (displayWidth - screenX);
		}
		if (screenY + h > displayHeight) {
			h = (short) (displayHeight - screenY);
		}
		// Origin of the frame inside the sheet. The sheet is drawn shifted by it so only this
		// frame falls inside the clip.
		short gx = Sprite.frameData[sprite.kind][sprite.frame][0];
		short gy = Sprite.frameData[sprite.kind][sprite.frame][1];
		if (sprite.kind < 13) {
			graphics.setClip(screenX, screenY, w, h);
			graphics.drawImage(Resources.uiImages[sprite.size], xx - gx, yy - gy, 20);
		} else {
			// three-part animated strip, drawn with staggered frames
			int d1 = 0;
			// The three copies are spaced 11 pixels apart: horizontally for kinds 13 and 15, and
			// vertically otherwise.
			int d2 = 0;
			if (sprite.kind != 13 && sprite.kind != 15) {
				d2 = 11;
			} else {
				d1 = 11;
			}
			int step = 2;
			// Kinds 13 and 14 run the animation counter downward and the others upward, which
			// reverses the direction the lights travel. The counter cycles over 0 to 11, six
			// phases of two frames each.
			if (sprite.kind != 13 && sprite.kind != 14) {
				sprite.animCounter++;
				if (sprite.animCounter > step * 6 - 1) {
					sprite.animCounter = 0;
				}
			} else {
				sprite.animCounter--;
				if (sprite.animCounter < 0) {
					sprite.animCounter = (short) (step * 6 - 1);
				}
			}
			// A copy uses the image after sprite.size when its phase (counter / step plus 2, 1 or
			// 0) modulo 6 is 0, 1 or 2, so each copy is lit half the time, one phase apart from
			// its neighbour. Example: at counter 0 all three copies are lit, and at counter 6 none
			// are.
			byte lightTop = (byte) ((sprite.animCounter / step + 2) % 6 > 2 ? 0 : 1);
			byte lightMiddle = (byte) ((sprite.animCounter / step + 1) % 6 > 2 ? 0 : 1);
			byte lightBottom = (byte) ((sprite.animCounter / step + 0) % 6 > 2 ? 0 : 1);
			graphics.setClip(screenX, screenY, w, h);
			graphics.drawImage(Resources.uiImages[sprite.size + lightMiddle], xx - gx, yy - gy, 20);
			int w2 = Sprite.frameData[sprite.kind][sprite.frame][2];
			int h2 = Sprite.frameData[sprite.kind][sprite.frame][3];
			int screenX2 = sprite.tileX - viewX - d1;
			int screenY2 = sprite.tileY - viewY - d2;
			if (screenX2 < 0) {
				w2 += screenX2;
				screenX2 = 0;
			}
			if (screenY2 < 0) {
				h2 += screenY2;
				screenY2 = 0;
			}
			graphics.setClip(screenX2, screenY2, w2, h2);
			graphics.drawImage(Resources.uiImages[sprite.size + lightTop], xx - d1 - gx, yy - d2 - gy, 20);
			short w3 = Sprite.frameData[sprite.kind][sprite.frame][2];
			short h3 = Sprite.frameData[sprite.kind][sprite.frame][3];
			graphics.setClip(sprite.tileX - viewX + d1, sprite.tileY - viewY + d2, w3, h3);
			graphics.drawImage(Resources.uiImages[sprite.size + lightBottom], xx + d1 - gx, yy + d2 - gy, 20);
		}
		graphics.setClip(0, 0, displayWidth, displayHeight);
	}

	/** Centres the camera ahead of the focused racer and clamps it to the track. */
	private void updateCamera(int direction) {
		// zoomOffset2 eases toward zoomOffset by 3 per update.
		if (zoomOffset > zoomOffset2) {
			zoomOffset2 += 3;
		} else if (zoomOffset < zoomOffset2) {
			zoomOffset2 -= 3;
		}
		int focusX = GameConfig.racers[focusIndex].tileX;
		int focusY = GameConfig.racers[focusIndex].tileY;
		// The view is placed half a screen left of the focused racer and then moved further along
		// the heading by the look-ahead distance times the table value shifted down by 8, scaled
		// by 32/24. y is computed the same way with the sine table.
		viewX = focusX - halfViewW - ((cellW + zoomOffset2) * Racer.cosTable[direction] >> 8) * 32 / 24;
		if (viewX < 0) {
			viewX = 0;
		}
		viewY = focusY - halfViewH - ((cellH + zoomOffset2) * Racer.sinTable[direction] >> 8) * 32 / 24;
		if (viewY < 0) {
			viewY = 0;
		}
		// A strong boost (above 15) shakes the view by one pixel on odd ticks.
		if (currentActor != null && currentActor.boostTimer > 15) {
			viewX += currentActor.boostTimer % 2;
			viewY += currentActor.boostTimer % 2;
		}
		// The right and bottom edges are clamped to the map size after the left and top clamps,
		// moving the view back inside the map.
		viewRight = viewX + screenWidth;
		if (viewRight > GameConfig.mapWidth) {
			viewRight = GameConfig.mapWidth;
			viewX = viewRight - screenWidth;
		}
		viewBottom = viewY + screenHeight;
		if (viewBottom > GameConfig.mapHeight) {
			viewBottom = GameConfig.mapHeight;
			viewY = viewBottom - screenHeight;
		}
	}

	/**
	 * Returning to view clears held input; during a race, choice 0 opens the pause menu.
	 */
	public void showNotify() {
		Racer.inputFlags = 0;
		if (started) {
			if (gameState == 1) {
				runMenuAction(0);
			}
			skipPaint = false;
		}
	}

	public void hideNotify() {
		Resources.stopAllSounds();
	}

	/**
	 * Requests a repaint and advances one tick for the current state. start calls it directly
	 * once, and after that it runs once per painted frame through callSerially.
	 */
	public void run() {
		if (running) {
			repaint();
			gameMillis = System.currentTimeMillis();
			if (lastFpsTime + 1000L < gameMillis) {
				lastFpsTime = gameMillis;
				framesPerSecond = frameCount;
				frameCount = 0;
			}
			if (gameState == 1) {
				// Once the countdown is over the race is simulated; during the countdown only the
				// camera moves and the clocks are pinned.
				if (countdownTimer == 0) {
					if (actionTimer > 0L) {
						actionTimer -= 1L;
					}
					// shift all race clocks by the time spent in menus
					if (pauseStartTime > 0L) {
						// Example: a menu entered at 10000 ms and left at 14000 ms shifts
						// raceStartTime, every racer's lap timer and any lap display forward by
						// 4000 ms.
						long pausedFor = gameMillis - pauseStartTime;
						raceStartTime += pausedFor;
						if (lapTimeShownAt > 0L) {
							lapTimeShownAt += pausedFor;
						}
						for (byte i = 0; i < GameConfig.racerCount; i++) {
							GameConfig.racers[i].totalLapTime += pausedFor;
						}
						pauseStartTime = 0L;
					}
					if (gameMillis - lapTimeShownAt > 5000L) {
						lapTimeShownAt = 0L;
					}
					// Update order: racers move, the player's input drives its racer, scores
					// update, collisions are resolved and weapons follow. Only then does the
					// camera move, so the view uses the final positions of the tick.
					Racer.updateAllRacers();
					if (currentActor != null) {
						Racer.driveVehicle(currentActor, Racer.inputFlags);
					}
					Racer.updateScores();
					Racer.resolveAllCollisions();
					Racer.updateAllWeapons();
					prevViewX = viewX;
					prevViewY = viewY;
					updateCamera(Racer.cameraHeading);
					GameConfig.update();
					for (byte i = 0; i < 10; i++) {
						if (Racer.pickupList[i] != null) {
							Racer.attachWeaponFrom(Racer.pickupList[i]);
						}
					}
					// Sprites near the view are marked active; drawLayer draws only active
					// sprites.
					for (short i = 0; i < GameConfig.pickupCount; i++) {
						updateVisibility((Sprite) GameConfig.pickups.elementAt(i));
					}
					for (short i = 0; i < GameConfig.racerCount; i++) {
						updateVisibility(GameConfig.racers[i]);
					}
					for (short i = 0; i < Racer.itemSlots.length; i++) {
						updateVisibility(Racer.itemSlots[i]);
					}
				} else {
					updateCamera(Racer.cameraHeading);
					// Pinning the start time on every countdown tick makes the race clock read
					// zero when the countdown ends.
					raceStartTime = gameMillis;
					pauseStartTime = 0L;
					for (byte i = 0; i < GameConfig.racerCount; i++) {
						GameConfig.racers[i].totalLapTime = gameMillis;
					}
					countdownTimer--;
				}
				// After a finish announcement, pauseTimer counts down to 0 and resumeRace opens
				// the result screens.
				if (paused) {
					pauseTimer--;
					if (pauseTimer == 0) {
						resumeRace();
					}
				}
			} else if (gameState == 2) {
				try {
					// Loading is spread over ticks so the logo animation keeps drawing: the logo
					// loads on tick 0, the resources on ticks 200 to 208, and the main menu opens
					// on tick 300. A failing step is printed and loading continues.
					if (loadStep == 0) {
						Resources.logoImage = Image.createImage("/cs.png");
					} else if (loadStep == 200) {
						Resources.logoImage = Resources.loadPakImage(0);
					} else if (loadStep == 201) {
						Resources.loadHighScores();
						loadProgress = 10;
					} else if (loadStep == 202) {
						Resources.loadSounds(this);
						loadProgress = 50;
					} else if (loadStep == 203) {
						Resources.loadUiImages(this);
						loadProgress = 80;
					} else if (loadStep == 204) {
						Resources.loadLanguageStrings();
						loadProgress = 90;
					} else if (loadStep == 205) {
						GameConfig.loadLevels();
						loadProgress = 92;
					} else if (loadStep == 206) {
						GameConfig.loadTracks();
						loadProgress = 94;
					} else if (loadStep == 207) {
						try {
							Resources.loadGameState();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (loadStep == 208) {
						layout();
						loadProgress = 100;
					} else if (loadStep == 300) {
						Resources.logoImage = null;
						showMainMenu();
						setGameState((byte) 3);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				loadStep++;
			} else if (gameState == 3) {
				// held keys keep scrolling text boxes
				if (hasSelectableEntries(currentMenu) && System.currentTimeMillis() - lastKeyTime > 500L) {
					// Example: holding down on a text box for more than 500 ms scrolls one line
					// per tick, about every 25 ms plus the drawing time.
					skipPaint = false;
					switch (lastKey) {
					case Canvas.UP:
					case Canvas.KEY_NUM2:
						scrollUp();
						break;
					case Canvas.DOWN:
					case Canvas.KEY_NUM8:
						scrollDown();
						break;
					default:
						break;
					}
				}
				try {
					// The menu tick sleeps 25 ms, which bounds the menu frame rate.
					Thread.sleep(25L);
				} catch (Exception e) {
				}
			}
		}
	}

	/** Draws the soft key labels and the line above them. */
	public void drawMenuHighlight(Graphics g) {
		g.setFont(font);
		g.setClip(0, 0, displayWidth, displayHeight);
		if (keyMap[menuIndex].length > 0) {
			int textHeight = footerY + (laneSpacing >> 1);
			int left = footerX + 2;
			drawTextColored(g, Resources.getString((short) keyMap[menuIndex][0]), left, textHeight + 1, 20,
					textColor);
			drawTextColored(g, Resources.getString((short) keyMap[menuIndex][1]), footerRight - 2, textHeight + 1, 24,
					textColor);
			g.setColor(textColor);
			g.fillRect(0, textHeight + 1 - 4, displayWidth, 2);
		}
	}

	/** Draws a scrollable text box for the given message id. */
	private void drawMenuItem(Graphics g, int x, int y, int w, int h, byte msg) {
		// Number of whole lines that fit. Example: a 100-pixel box with a 16-pixel font holds 99 /
		// 16 = 6 lines.
		textHeight = (h - 1) / font.getHeight();
		g.setColor(frameColor);
		g.setClip(x, y, w + pad * 2, h);
		fillRow(g, x, y, w + pad * 2, false);
		g.setClip(0, 0, displayWidth, displayHeight);
		// The text is built once per menu and cached in menuText; setMenu and the high-score
		// slider clear it to force a rebuild.
		if (menuText == null) {
			switch (msg) {
			// The two high-score tables; -110 selects the career table.
			case -110:
			case -109:
				menuText = Resources.formatHighScores(msg == -110);
				break;
			// Level introduction, with a separator and one line added for each enabled option.
			case -70:
				menuText = Resources.getString((short) (byte) (-70 + GameConfig.levelIndex));
				if (Racer.autoDrive || Racer.aggressive) {
					menuText = menuText + "\n\\c- - -";
				}
				if (Racer.autoDrive) {
					menuText = menuText + "\n" + Resources.getString((short) -96) + ' '
							+ Resources.getString((short) 5);
				}
				if (Racer.aggressive) {
					menuText = menuText + "\n" + Resources.getString((short) -95) + ' '
							+ Resources.getString((short) 5);
				}
				textScroll = 0;
				break;
			// Challenge briefing: the level text plus the mode description, with the kill goal
			// filled in for mode 0.
			case -54: {
				String str = Resources.getString((short) (byte) (-47 + GameConfig.gameMode));
				if (GameConfig.gameMode == 0) {
					str = fillArgs(str, new String[] { String.valueOf(Racer.killGoal) });
				}
				menuText = Resources.getString((short) (byte) (-54 + GameConfig.levelIndex)) + "\n" + str;
				if (Racer.autoDrive || Racer.aggressive) {
					menuText = menuText + "\n\\c- - -";
				}
				if (Racer.autoDrive) {
					menuText = menuText + "\n" + Resources.getString((short) -96) + ' '
							+ Resources.getString((short) 5);
				}
				if (Racer.aggressive) {
					menuText = menuText + "\n" + Resources.getString((short) -95) + ' '
							+ Resources.getString((short) 5);
				}
				textScroll = 0;
				break;
			}
			// Lost message, with the finish result's string filled into %0.
			case -43:
				menuText = Resources.getString((short) msg);
				menuText = fillArgs(menuText, new String[] { Resources.getString((short) (-9 + GameConfig.finishResult)) });
				textScroll = 0;
				break;
			case -40:
				menuText = resultText;
				textScroll = 0;
				break;
			default:
				menuText = Resources.getString((short) msg);
				textScroll = 0;
				break;
			}
			// The text is measured once when it is built, so the scroll limits stay fixed until
			// the text changes.
			textTotalHeight = measureWrapped(menuText, w - pad * 2);
		}
		// The lines are centred vertically in the box, and the scroll bar compares the visible
		// height with the total height.
		int textY = y + (h - textHeight * font.getHeight() >> 1);
		int visibleHeight = textHeight * font.getHeight();
		drawWrappedText(g, menuText, x + pad * 2, textY, w - pad * 2, visibleHeight, textHeight * font.getHeight(),
				textScroll, textColor);
		drawScrollBar(g, barX, y, barWidth, h, visibleHeight, textTotalHeight, textScroll + visibleHeight);
	}

	/** Draws the character grid used for entering a high-score name. */
	private void drawMenuList(Graphics g, int x, int y, int w, int h, int selected) {
		// Example: a 160-pixel-wide box with 12-pixel cells and 2-pixel padding fits 160 / 16 = 10
		// columns, so the 28 codes need 27 / 10 + 1 = 3 rows.
		columns = w / (cellWidth + (cellPadX << 1));
		rows = h / (cellHeight + (cellPadY << 1));
		totalRows = (lastChar - firstChar - 1) / columns + 1;
		g.setColor(frameColor);
		g.setClip(x, y, w, h);
		fillRow(g, x, y, w, false);
		g.setColor(textColor);
		drawCharGrid(g, x, y, w, h, selected);
		drawScrollBar(g, barX, y, barWidth, h, rows, totalRows, scrollRow + rows);
	}

	/**
	 * Draws a thumb for the visible part: total is the visible amount, max is the full amount, and
	 * progress is the end of the visible window, all in the same unit.
	 */
	private void drawScrollBar(Graphics g, int x, int y, int w, int h, int total, int max, int progress) {
		g.setClip(x, y, w, h);
		int clampedProgress = Math.min(Math.max(progress, total), max);
		int clampedTotal = Math.min(total, max);
		// Both values are turned into percentages of the track, which is the box height minus the
		// two arrow heads. Example: 96 of 192 pixels visible, ending at 128, give 66% and 50%, so
		// the thumb spans from 16% to 66% of the track. With max at 0, both are 100% and the thumb
		// fills the track.
		int firstPercentage = max > 0 ? clampedProgress * 100 / max : 100;
		int secondPercentage = max > 0 ? clampedTotal * 100 / max : 100;
		int trackHeight = h - thumbWidth * 2;
		thumbHeight = secondPercentage * trackHeight / 100;
		thumbY = y + firstPercentage * trackHeight / 100 - thumbHeight + 1 + thumbWidth;
		thumbHeight = Math.max(thumbHeight - 2, 2);
		g.setColor(textColor);
		g.fillRect(thumbX + 1, thumbY, thumbWidth - 1, thumbHeight + 1);
		g.setClip(0, 0, displayWidth, displayHeight);
		int cx = thumbX;
		int topY = y - 2 + thumbWidth;
		int bottomY = y + trackHeight + 2 + thumbWidth;
		// Arrow heads: triangles that narrow by one pixel per line, above and below the track.
		for (int t = 0; t < (thumbWidth >> 1) + 1; t++) {
			g.drawLine(cx + t, topY - t, cx - t + thumbWidth, topY - t);
			g.drawLine(cx + t, bottomY + t, cx - t + thumbWidth, bottomY + t);
		}
	}

	/** Measures the menu rows, centres the list and paints the background. */
	private void drawMenuBackground(Graphics g) {
		int w = 0;
		if (currentMenu != null) {
			// Adds up the heights of the rows after the title and converts the sum to a row count.
			// A text box or name grid claims the rest of the list height, a picture row its image
			// plus margins, and any other row one row. visibleRows is that count, limited to what
			// fits.
			for (int m = 1; m < currentMenu.length >> 2; m++) {
				switch (currentMenu[(m << 2) + 1]) {
				case 4:
				case 7:
					w += listHeight - w + pad;
					break;
				case 5: {
					byte image = currentMenu[(m << 2) + 2];
					w += Resources.uiImages[image].getHeight() + (margin << 1) + pad;
					break;
				}
				default:
					w += rowHeight + pad;
					break;
				}
			}
			w = (w - pad) / rowHeight;
		}
		visibleRows = Math.min(listHeight / (rowHeight + pad), w);
		// The visible block is centred vertically in the list area below the title.
		listTopY = titleY + titleHeight + pad + (listHeight - (visibleRows * (rowHeight + pad) - pad) >> 1);
		g.setColor(backgroundColor);
		g.fillRect(0, 0, displayWidth, displayHeight);
		// The menu background is loaded once and then reused.
		if (splashImage == null) {
			splashImage = Resources.loadPakImage(1);
		}
		g.drawImage(splashImage, displayWidth >> 1, displayHeight >> 1, 3);
	}

	private void drawMenuLines(Graphics g) {
		rowCounter = scrollOffset;
		g.setColor(frameColor);
		g.setClip(leftX, listTopY, listWidth, listHeight);
		int y = listTopY;
		// The title (row 0) is drawn at the title position, and the list starts at scrollOffset.
		drawItemFrame(g, currentMenu[0], titleX, titleY);
		// Row types: 1 label, 2 slider, 3 and 8 fixed text frames, 4 text box, 5 picture row, 7
		// name grid.
		for (int i = 0; i < visibleRows && i < currentMenu.length - 4 >> 2; i++) {
			int rowIndex = scrollOffset + i;
			int x = leftX;
			byte type = currentMenu[(rowIndex << 2) + 1];
			byte id = currentMenu[rowIndex << 2];
			if (type == 1) {
				drawRowLabel(g, id, y, rowIndex == menuSelection);
			} else if (type == 2) {
				drawSlider(g, (byte) (id + currentMenu[(rowIndex << 2) + 3]), y, rowIndex == menuSelection);
			} else if (type == 3) {
				drawItemFrame(g, id, x, y);
			} else if (type == 4) {
				// The high-score text box takes its string id from its fourth byte, which the
				// high-score slider updates.
				if (currentMenu == menuHighScores) {
					id = currentMenu[(rowIndex << 2) + 3];
				}
				// A text box or grid fills the space of all remaining visible rows. y then
				// advances by its height less one row, because the end of the loop adds one row.
				int boxHeight = (visibleRows - i) * (font.getHeight() + (pad << 1)) - pad - (font.getHeight() >> 1);
				drawMenuItem(g, x, y, innerWidth, boxHeight, id);
				y = y + boxHeight - rowHeight;
			} else if (type == 5) {
				// Picture rows advance y by their drawn height plus margins instead of one row.
				y += drawRow(g, currentMenu[(rowIndex << 2) + 2], currentMenu[(rowIndex << 2) + 3], x, y)
						- rowHeight + (margin << 1);
			} else if (type == 8) {
				drawItemFrame(g, id, x, y);
			} else if (type == 7) {
				int boxHeight = (visibleRows - i) * (font.getHeight() + (pad << 1)) - pad - (font.getHeight() >> 1);
				drawMenuList(g, x + pad, y, innerWidth, boxHeight, charCursor);
				y = y + boxHeight - rowHeight;
			}
			y = y + rowHeight + pad;
		}
		g.setClip(0, 0, displayWidth, displayHeight);
	}

	private int maxCharWidth() {
		int maxWidth = 0;
		for (int c = firstChar; c < lastChar; c++) {
			int w = font.charWidth((char) c);
			if (w > maxWidth) {
				maxWidth = w;
			}
		}
		return maxWidth;
	}

	private int drawCharGrid(Graphics g, int x, int y, int w, int h, int selected) {
		g.setClip(x, y, w, h);
		// The leftover width and height are split evenly to centre the grid.
		int innerW = w - columns * (cellWidth + (cellPadX << 1));
		int innerH = h - Math.min(totalRows, rows) * (cellHeight + (cellPadY << 1));
		int x2 = x + cellPadX + (innerW >> 1);
		int y2 = y + cellPadY + (innerH >> 1);
		g.setFont(font);
		// Drawing starts at the first code of scrollRow and stops at lastChar or when another row
		// would not fit.
		for (int t = firstChar + scrollRow * columns; t < lastChar && y2 + cellHeight + (cellPadY << 1) < y + h; t++) {
			if (t == selected) {
				g.setColor(selectionColor);
				fillRow(g, x2 - (cellPadX >> 1), y2 - (cellPadY >> 1), cellWidth + cellPadX, true);
				g.setColor(accentColor);
			} else {
				g.setColor(textColor);
			}
			// 91 shows as a space key, 92 as the delete key
			int drawnChar = t;
			if (t == 91) {
				drawnChar = 32;
			} else if (t == 92) {
				drawnChar = 60;
			}
			g.drawChar((char) drawnChar, x2 + (cellWidth >> 1), y2 + font.getBaselinePosition(), 65);
			x2 += cellWidth + (cellPadX << 1);
			// Wraps to the next row once the next cell would pass the right edge.
			if (x2 + (innerW >> 1) > x + w) {
				y2 += cellHeight + (cellPadY << 1);
				x2 = x + cellPadX + (innerW >> 1);
			}
		}
		return scrollRow + columns * rows;
	}

	/**
	 * Draws text with a one-pixel outline: four diagonal copies in color2, then the text in color1
	 * on top.
	 */
	private static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color1, int color2) {
		g.setColor(color2);
		g.drawString(text, x - 1, y - 1, anchor);
		g.drawString(text, x + 1, y + 1, anchor);
		g.drawString(text, x - 1, y + 1, anchor);
		g.drawString(text, x + 1, y - 1, anchor);
		g.setColor(color1);
		g.drawString(text, x, y, anchor);
	}

	private static void drawTextColored(Graphics g, String text, int x, int y, int anchor, int color) {
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Draws word-wrapped text starting "from" pixels into it; lines may carry
	 * \l, \c and \r markers for left, centred and right alignment.
	 */
	private static void drawWrappedText(Graphics g, String text, int x, int y, int w, int h, int visibleHeight,
			int from, int color) {
		int top = 0;
		int index = 0;
		// ty is the screen y of the current line, so lines above "from" land above the box and are
		// clipped away.
		int ty = y - from;
		g.setClip(x - 2, y, w + 4, h);
		// Lines are laid out from the start of the text on every call, and the loop stops at the
		// first line below the window. Past the end of the text wrapText returns empty lines, but
		// top still grows, so the loop ends.
		while (top < from + visibleHeight) {
			String str = wrapText(text, index, w);
			int lineH = lineHeight();
			short align1 = (short) str.indexOf("\\r");
			short align2 = (short) str.indexOf("\\c");
			short align3 = (short) str.indexOf("\\l");
			// A \c at the very end of a line belongs to the text that follows, so it is ignored
			// here.
			if (align2 != -1 && align2 == str.length() - 2) {
				align2 = -1;
			}
			// A line is drawn when its top lies in the window, its bottom lies in it, or it spans
			// the whole window.
			if (top >= from && top < from + visibleHeight || top + lineH > from && top + lineH < from + visibleHeight
					|| top <= from && top + lineH >= from + visibleHeight) {
				// A line with all three markers is split into left, centre and right parts.
				// Otherwise \r right-aligns the whole line, \c centres it, and a line without
				// either is left-aligned.
				if (align1 != -1 && align2 != -1 && align3 != -1) {
					drawTextColored(g, stripCodes(str.substring(align3, align2), true), x, ty + 1, 0x10 | 4, color);
					String middle = str.substring(align2, align1);
					int anchor = 4;
					int middleX = x + (w >> 1) - (font.getHeight() >> 1);
					drawTextColored(g, stripCodes(middle, true), middleX, ty + 1, 0x10 | anchor, color);
					drawTextColored(g, stripCodes(str.substring(align1, str.length()), true), x + w, ty + 1, 0x10 | 8,
							color);
				} else {
					int anchor;
					int textx;
					if (align1 != -1 && align1 < index + str.length()) {
						anchor = 8;
						textx = x + w;
					} else if (align2 != -1 && align2 < index + str.length()) {
						anchor = 1;
						textx = x + (w >> 1);
					} else {
						textx = x;
						anchor = 4;
					}
					drawTextColored(g, stripCodes(str, true), textx, ty + 1, 0x10 | anchor, color);
				}
			}
			index += str.length();
			top += lineH;
			ty += lineH;
		}
	}

	/** Draws a picture row: the rotating racer preview or the upgrade panel. */
	private int drawRow(Graphics g, byte type, byte value, int x, int y) {
		int h = 0;
		int top = y + margin;
		switch (type) {
		// Racer preview: value plus 86 is the car kind, and a new racer is created only when the
		// kind changes.
		case 0: {
			for (short i = 0; i < GameConfig.racerCount; i++) {
				GameConfig.racers[i].active = true;
			}
			int midX = x + (listWidth >> 1);
			if (previewRacer == null || previewRacer.kind != (byte) (value + 86)) {
				previewRacer = new Racer(this, (byte) (value + 86), (byte) (type + (value + 86)), 0, 0, (short) 1000,
						(short) 0);
				previewRacer.heading = 359;
				previewTime = 0L;
			}
			// The preview is drawn with a zero camera, so viewX and viewY are reset. The racer is
			// placed at screen coordinates, in fixed point shifted by 13 bits.
			viewX = 0;
			viewY = 0;
			// The racer turns 7 degrees per frame.
			previewRacer.heading = Racer.addAngle(previewRacer.heading, (short) 7);
			previewRacer.frame = Sprite.toDirection(previewRacer.heading);
			previewRacer.direction = previewRacer.heading;
			previewRacer.pixelX = midX << 13;
			previewRacer.pixelY = top << 13;
			previewRacer.startTileX = midX;
			previewRacer.startTileY = top;
			Racer.updatePosition(previewRacer);
			previewRacer.tileX = previewRacer.tileX2;
			previewRacer.tileY = previewRacer.tileY2;
			long now = System.currentTimeMillis();
			// Weapons are armed again every two seconds so the preview keeps showing them.
			if (now > previewTime + 2000L) {
				previewTime = now;
				Racer.armWeapons(previewRacer);
			}
			Racer.updateWeapons(previewRacer);
			Racer.drawAllWeapons(g, previewRacer, 0, 0, (byte) 0);
			Racer.drawRacer(g, previewRacer, 0, 0);
			Racer.drawWeaponsOfType(g, previewRacer, 0, 0, (byte) 0);
			// The preview row counts as 24 pixels high.
			h = 24;
			break;
		}
		case 4: {
			// Upgrade panel: the image holds three cells side by side, and each pass clips to one
			// cell and draws the image shifted left by i cells.
			Image tmp = Resources.uiImages[type];
			int w = tmp.getWidth() / 3;
			h = tmp.getHeight();
			short x2 = (short) (w + (margin << 2) - margin);
			int cellX = x + (listWidth >> 1) - w - (margin << 2) - (w >> 1) + margin;
			int levelBarY = top + 26;
			int levelBarX = cellX + 3;
			int segment = 6;
			int barHeight = 3;
			int color = g.getColor();
			fieldWidth = (short) (w + (margin << 1));
			for (int i = 0; i < 3; i++) {
				// Each cell's left edge minus the margin is recorded for the price row.
				fieldXs[i] = (short) (cellX - margin);
				g.setClip(cellX, top, w, h);
				g.setColor(highlightColor);
				// All bars share a full length of 24 pixels: health as health/max of 24, slot 1 at
				// 12 pixels per level up to its maximum of 2, and slot 2 at 6 pixels per level up
				// to 4.
				if (i == 0) {
					g.fillRect(levelBarX, levelBarY, segment * 4 * Racer.playerHealth / Racer.playerMaxHealth,
							barHeight);
				} else {
					byte level = Racer.upgrades[i - 1];
					if (i == 1) {
						g.fillRect(levelBarX, levelBarY, segment * 2 * level, barHeight);
					} else {
						g.fillRect(levelBarX, levelBarY, segment * level, barHeight);
					}
				}
				g.drawImage(tmp, cellX - w * i, top, 20);
				// The cell whose id, -19 + i, matches the garage slider is outlined.
				if (value == -19 + i) {
					g.setClip(cellX - margin, top - margin, w + (margin << 1) + 1, h + (margin << 1) + 1);
					g.setColor(textColor);
					g.drawRect(cellX - margin, top - margin, w + (margin << 1) - 1, h + (margin << 1) - 2);
				}
				g.setColor(color);
				cellX += x2;
				levelBarX += x2;
			}
			break;
		}
		default:
			break;
		}
		g.setClip(0, 0, displayWidth, displayHeight);
		return h;
	}

	/**
	 * Fills the selection bar when fill is true and otherwise only sets the frame colour. Either
	 * way the clip is reset to the full screen, which is why drawItemFrame restores its saved clip
	 * afterwards.
	 */
	private void fillRow(Graphics g, int x, int y, int w, boolean fill) {
		if (fill) {
			g.setColor(selectionColor);
			g.fillRect(x + 2, y, w - 4, rowHeight);
		} else {
			g.setColor(frameColor);
		}
		g.setClip(0, 0, displayWidth, displayHeight);
	}

	private void drawRowLabel(Graphics g, byte s, int y, boolean selected) {
		fillRow(g, leftX, y, listWidth, selected);
		drawRowValue(g, s, y, selected);
	}

	/**
	 * Draws a fixed, unselected text row clipped to the title size, then restores the caller's
	 * clip.
	 */
	private void drawItemFrame(Graphics g, byte s, int x, int y) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.setClip(x, y, titleWidth, titleHeight);
		g.setColor(frameColor);
		fillRow(g, x, y, titleWidth, false);
		g.setColor(textColor);
		drawRowValue(g, s, y, false);
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * Builds a row's text from its string id, with live values for some ids, then draws it
	 * left-aligned, right-aligned or centred, and scrolls it if it is too wide. Id -15 is the
	 * price row under the upgrade panel.
	 */
	private void drawRowValue(Graphics g, byte s, int y, boolean selected) {
		String strVal;
		switch (s) {
		// The four toggles add string -92 when on and -91 when off.
		case -98:
			if (Resources.musicEnabled) {
				strVal = Resources.getString((short) s) + Resources.getString((short) -92);
				break;
			}
			strVal = Resources.getString((short) s) + Resources.getString((short) -91);
			break;
		case -97:
			if (Resources.sfxEnabled) {
				strVal = Resources.getString((short) s) + Resources.getString((short) -92);
				break;
			}
			strVal = Resources.getString((short) s) + Resources.getString((short) -91);
			break;
		case -96:
			if (Racer.autoDrive) {
				strVal = Resources.getString((short) s) + Resources.getString((short) -92);
				break;
			}
			strVal = Resources.getString((short) s) + Resources.getString((short) -91);
			break;
		case -95:
			if (Racer.aggressive) {
				strVal = Resources.getString((short) s) + Resources.getString((short) -92);
				break;
			}
			strVal = Resources.getString((short) s) + Resources.getString((short) -91);
			break;
		case -94:
			strVal = Resources.getString((short) s) + " <" + String.valueOf(GameConfig.totalLaps) + ">";
			break;
		case -93:
			strVal = Resources.getString((short) s) + " <" + String.valueOf(Racer.killGoal) + ">";
			break;
		// In the career menu these car rows instead show the saved car and track, as "[name/Tn]".
		case -86:
		case -85:
		case -84:
		case -83:
			strVal = Resources.getString((short) s);
			if (currentMenu == menuCareer) {
				strVal = "[" + Resources.getString((short) (Racer.savedKind - 86)) + "/T" + Racer.savedLevel + "]";
			}
			break;
		case -82:
			strVal = Resources.getString((short) (s + GameConfig.levelIndex));
			break;
		// In the challenge menu the level label shows its own text; elsewhere the id is offset by
		// the current level index.
		case -58:
			if (currentMenu != menuChallenges) {
				strVal = Resources.getString((short) (s + GameConfig.levelIndex));
				break;
			}
			strVal = Resources.getString((short) s);
			break;
		case -16:
			strVal = fillArgs(Resources.getString((short) s), new String[] { Integer.toString(Racer.cash) });
			break;
		case -13:
			strVal = "\\c" + new String(nameBuffer);
			break;
		default:
			strVal = Resources.getString((short) s);
			break;
		}
		int color = textColor;
		if (selected) {
			color = accentColor;
		}
		// Challenge level labels are centred, and they are dimmed while the selected level (slider
		// offset plus 1) is above unlockedLevel.
		if (currentMenu == menuChallenges && s >= -58 && s <= -55) {
			strVal = "\\c" + strVal;
			// levels not yet unlocked are drawn dimmed
			if ((byte) (menuChallenges[11] + 1) > Racer.unlockedLevel) {
				color = lockedColor;
				if (selected) {
					color = lockedAccentColor;
				}
			}
		}
		if (currentMenu == menuChallenges && s >= -90 && s <= -87) {
			strVal = "\\c" + strVal;
		}
		// \l puts the text at leftX + 12 anchored left, and \r at the right edge minus 12 anchored
		// right; otherwise the text is centred.
		int anchor = strVal.indexOf("\\l") > -1 ? 1 : 0;
		int anchor2 = strVal.indexOf("\\r") > -1 ? 1 : 0;
		int alignment = 1;
		int posX = leftX + (listWidth >> 1);
		if (anchor != 0) {
			alignment = 4;
			posX = leftX + 12;
		} else if (anchor2 != 0) {
			alignment = 8;
			posX = leftX + listWidth - 12;
		}
		g.setFont(font);
		if (s != -15) {
			int textY = y + laneSpacing + font.getBaselinePosition() + 1;
			String plain = stripCodes(strVal, false);
			int shift = 0;
			if (alignment == 1) {
				g.setClip(posX - (listWidth >> 1), textY - font.getBaselinePosition() - 2, listWidth, titleHeight);
				int stringWidth = font.stringWidth(plain);
				// labels wider than the row scroll back and forth while selected
				if (stringWidth > listWidth) {
					// The anchor moves so the text's left end starts 2 pixels inside the row. Only
					// the selected row scrolls, one pixel per frame, resting for 10 frames at the
					// end before jumping back to -10.
					posX = posX - (listWidth >> 1) + (stringWidth >> 1) + 2;
					if (selected) {
						shift = marqueeOffset;
						marqueeOffset++;
						if (marqueeOffset > stringWidth + 2 - listWidth) {
							marqueeOffset--;
							marqueePause++;
							if (marqueePause > 10) {
								marqueePause = 0;
								marqueeOffset = -10;
							}
						}
					}
				}
			}
			drawTextColored(g, plain, posX - shift, textY, 0x40 | alignment, color);
			g.setClip(0, 0, displayWidth, displayHeight);
		} else {
			// Price row: each of the three cells shows its next cost, or " / " when the slot is at
			// its maximum. In challenge mode, where repair cannot be bought, the repair cell shows
			// "/".
			for (byte i = 0; i < fieldXs.length; i++) {
				String str;
				if (i == 0 && !careerMode) {
					str = "/";
				} else {
					short lvl = i == 0 ? Racer.playerHealth : (short) Racer.upgrades[i - 1];
					str = getSlotMax(i) != lvl ? strVal + Integer.toString(getSlotCost(i, lvl)) : " / ";
				}
				drawTextColored(g, str, fieldXs[i] + (fieldWidth >> 1),
						y + laneSpacing + font.getBaselinePosition() + 1, 0x40 | 1, color);
			}
		}
	}

	/** Draws a row framed by left and right arrow heads. */
	private void drawSlider(Graphics g, byte s, int y, boolean selected) {
		rowCounter += 1L;
		int rightColor;
		int leftColor = rightColor = textColor;
		arrowStep = 0;
		int vY = y + (rowHeight >> 1);
		g.setColor(leftColor);
		int xx = leftX;
		// The left arrow head grows one pixel taller per column until it reaches half the row
		// height, and the right one mirrors it by shrinking. Example: an 18-pixel row gives 9
		// columns on each side.
		for (int i = 0; arrowStep < rowHeight >> 1 && i < rowHeight; i++) {
			g.drawLine(xx, vY - arrowStep, xx, vY + arrowStep);
			arrowStep++;
			xx++;
		}
		arrowStep--;
		// An unselected slider gets an outline, and the selected one is filled.
		if (!selected) {
			g.setColor(textColor);
			g.drawRect(xx + 2, y, listWidth - rowHeight - 4 - 1, rowHeight - 1);
		} else {
			fillRow(g, xx, y, listWidth - rowHeight, selected);
		}
		int rightX = xx + (listWidth - rowHeight);
		g.setColor(rightColor);
		for (int i = 0; arrowStep >= 0 && i < rowHeight; i++) {
			g.drawLine(rightX, vY - arrowStep, rightX, vY + arrowStep);
			arrowStep--;
			rightX++;
		}
		drawRowValue(g, s, y, selected);
	}

	private void scrollUp() {
		if (textScroll > 0) {
			textScroll -= font.getHeight();
		}
	}

	private void scrollDown() {
		// Scrolls only while another full line remains below the window. Example: with 6 visible
		// 16-pixel lines and 160 pixels of text, the step from 48 is still allowed, so textScroll
		// stops at 64 with the last line at the bottom.
		if (textScroll + (textHeight + 1) * font.getHeight() <= textTotalHeight) {
			textScroll += font.getHeight();
		}
	}

	/** Tells whether the menu contains a text box row (type 4). */
	private boolean hasSelectableEntries(byte[] mArr) {
		int max = mArr.length >> 2;
		for (int i = 0; i < max; i++) {
			if (mArr[(i << 2) + 1] == 4) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Total height of the text wrapped to the given width, one font height per line returned by
	 * wrapText.
	 */
	protected int measureWrapped(String text, int width) {
		int sum = 0;
		int len = text.length();
		String str;
		for (int oldIndex = 0; oldIndex < len; oldIndex += str.length()) {
			str = wrapText(text, oldIndex, width);
			sum += lineHeight();
		}
		return sum;
	}

	/** Returns the next line of text starting at startIndex that fits the width. */
	public static String wrapText(String str, int startIndex, int width) {
		int lineWidth = 0;
		int index = startIndex;
		int breakAt = index;
		int endsLine = 0;
		int len = str.length();
		int oldStartIndex = index;
		int spaceWidth = font.charWidth(' ');
		int wordCount = 0;
		// Each pass takes the next word, up to a space, a newline or a '.'. A period counts as a
		// break only when it is not the last character and comes before the next space minus one.
		do {
			int previousBreak = breakAt;
			int end = str.indexOf('\n', index);
			int space = str.indexOf(' ', index);
			int dot = str.indexOf('.', index);
			if (dot < str.length() - 1 && (space < 0 || dot >= 0 && dot < space - 1)) {
				space = dot;
			}
			// When a newline comes before the next space, the line ends after this word, and the
			// newline is included in the returned line.
			if (end > 0 && space > 0) {
				if (space < end) {
					breakAt = space;
				} else {
					breakAt = end;
					endsLine = 1;
				}
			} else if (end > 0) {
				breakAt = end;
				endsLine = 1;
			} else if (space > 0) {
				breakAt = space;
			} else {
				breakAt = str.length();
			}
			int wordWidth = font.stringWidth(str.substring(index, breakAt));
			// On the ending screen words are measured with the small font that screen draws with.
			if (currentMenu == menuEnding) {
				wordWidth = smallFont.stringWidth(str.substring(index, breakAt));
			}
			lineWidth += wordWidth + spaceWidth;
			index = breakAt + 1;
			// When the line overflows it ends at the previous break. The break space then starts
			// the next line, and drawing trims it.
			if (lineWidth > width) {
				if (previousBreak <= startIndex) {
					// a single word wider than the line is cut by characters
					int charsWidth = 0;
					int pos = startIndex;
					do {
						char ch = str.charAt(pos++);
						if (ch == '\n') {
							break;
						}
						charsWidth += font.charWidth(ch);
					} while (charsWidth < width);
					index = pos;
					break;
				}
				index = previousBreak;
				break;
			}
			// Reaching the end of the string ends the line there.
			if (breakAt < 0 || breakAt >= len) {
				index = breakAt;
				break;
			}
		} while (endsLine == 0);
		return str.substring(oldStartIndex, index);
	}

	private static int lineHeight() {
		return font.getHeight();
	}

	/**
	 * Removes one \r, one \c and one \l marker from the string, and optionally trims surrounding
	 * spaces.
	 */
	private static String stripCodes(String s, boolean trim) {
		String s2 = s;
		int index = s2.indexOf("\\r");
		if (index > -1) {
			s2 = s2.substring(0, index) + s2.substring(index + 2, s2.length());
		}
		int index2 = s.indexOf("\\c");
		if (index2 > -1) {
			s2 = s2.substring(0, index2) + s2.substring(index2 + 2, s2.length());
		}
		int index3 = s.indexOf("\\l");
		if (index3 > -1) {
			s2 = s2.substring(0, index3) + s2.substring(index3 + 2, s2.length());
		}
		if (trim) {
			s2 = s2.trim();
		}
		return s2;
	}

	/**
	 * Searches forward from next, recursively, for a row of type 1 or 2, wrapping to row 0 after
	 * the last row. If the search comes back to selected, it stops there.
	 */
	private byte nextSelectable(byte selected, byte next, byte[] menu) {
		if (next != selected && menu != null) {
			if (next >= menu.length >> 2) {
				return nextSelectable(selected, (byte) 0, menu);
			}
			byte type = menu[(next << 2) + 1];
			if (type != 1 && type != 2) {
				return nextSelectable(selected, (byte) (next + 1), menu);
			}
			return next;
		}
		return next;
	}

	/**
	 * The same search backward. Reaching row 0 or below wraps to the last row, so the title is
	 * never chosen while another selectable row exists.
	 */
	private byte prevSelectable(byte selected, byte prev, byte[] menu) {
		if (prev != selected && menu != null) {
			if (prev <= 0) {
				return prevSelectable(selected, (byte) ((menu.length >> 2) - 1), menu);
			}
			byte type = menu[(prev << 2) + 1];
			if (type != 1 && type != 2) {
				return prevSelectable(selected, (byte) (prev - 1), menu);
			}
			return prev;
		}
		return prev;
	}

	/** Replaces %0, %1, ... in str with the given arguments. */
	public String fillArgs(String str, String[] args) {
		String str2 = str;
		// Each placeholder is searched from the position of the previous replacement, so
		// placeholders must appear in order. Example: "%0 of %1" with {"2", "5"} gives "2 of 5".
		int lastIndex = 0;
		for (int i = 0; i < args.length; i++) {
			String value = "%" + i;
			lastIndex = str2.indexOf(value, lastIndex);
			if (lastIndex > -1) {
				str2 = str2.substring(0, lastIndex) + args[i] + str2.substring(lastIndex + value.length(), str2.length());
			}
		}
		return str2;
	}

	/** Draws the three start lights next to the focused racer during the countdown. */
	public void drawRaceMarker(Graphics g) {
		int markX = 0;
		int markY = 0;
		short bx1 = GameConfig.segmentPoints[GameConfig.racers[focusIndex].segment][GameConfig.leftX];
		short bx2 = GameConfig.segmentPoints[GameConfig.racers[focusIndex].segment][GameConfig.rightX];
		short by1 = GameConfig.segmentPoints[GameConfig.racers[focusIndex].segment][GameConfig.leftY];
		short by2 = GameConfig.segmentPoints[GameConfig.racers[focusIndex].segment][GameConfig.rightY];
		int width = 9;
		int height = 27;
		int direction = 1;
		int directionBase = 0;
		// Headings 0 and 180 put a tall column of lights 12 pixels to one side of the segment's
		// left x, at the segment's middle height. Headings 90 and 270 put a wide row 12 pixels off
		// its left y, at the middle x. Any other heading leaves the marker at the track origin.
		switch (GameConfig.racers[focusIndex].heading) {
		case 0:
			direction = -1;
			// falls through
		case 180:
			directionBase = 1;
			markX = bx1 + direction * 12;
			markY = (by1 + by2) / 2;
			break;
		case 90:
			direction = -1;
			// falls through
		case 270:
			markX = (bx1 + bx2) / 2;
			markY = by1 + direction * 12;
			width = 27;
			height = 9;
			break;
		default:
			break;
		}
		int markX2 = markX - (width >> 1);
		int markY2 = markY - (height >> 1);
		int screenX = markX2 - viewX;
		int screenY = markY2 - viewY;
		// A marker that would fall off either side of the screen is centred horizontally instead.
		if (screenX + width > displayWidth || screenX < 0) {
			screenX = displayWidth / 2 - width / 2;
		}
		g.setColor(0);
		g.fillRect(screenX - 1, screenY, width + 2, height);
		g.fillRect(screenX, screenY - 1, width, height + 2);
		for (byte t = 0; t < 3; t++) {
			int mark = 0;
			// Light t is lit while countdownTimer / 10 equals 2 - t, so ticks 29 to 20 light the
			// first, 19 to 10 the second, and 9 to 1 the third.
			if (countdownTimer / 10 == 2 - t) {
				mark = 1;
			}
			// Each change of light plays a sound: sound 3 at ticks 30 and 20, and sound 4 at tick
			// 10.
			if (countdownTimer == 10 * (3 - t)) {
				if (t < 2) {
					Resources.playSound(null, (byte) 3);
				} else {
					Resources.playSound(null, (byte) 4);
				}
			}
			g.setColor(colorTable[mark][t]);
			// The lights step 9 pixels along the column or the row.
			int n = screenX + 1 + (1 - directionBase) * (t * 9);
			int m = screenY + 1 + directionBase * (t * 9);
			// Two overlapping rectangles give each light clipped corners.
			g.fillRect(n + 1, m, 5, 7);
			g.fillRect(n, m + 1, 7, 5);
		}
	}

	/**
	 * Switches gameState and the sound with it. Entering a menu restarts the menu music, except
	 * before the first menu frame, which paint handles, and records pauseStartTime. Entering a
	 * race stops all sounds when sound effects are on.
	 */
	public static void setGameState(byte newState) {
		gameState = newState;
		if (gameState == 3) {
			if (!firstFrame) {
				Resources.stopAllSounds();
				Resources.playSound(null, (byte) 23);
			}
			pauseStartTime = gameMillis;
		} else if (gameState == 1 && Resources.sfxEnabled) {
			Resources.stopAllSounds();
		}
	}

	/**
	 * Repair (slot 0) has a fixed price at index 0. Upgrades are priced by their current level, so
	 * lvl must be below the slot's maximum.
	 */
	public static int getSlotCost(byte slot, int lvl) {
		if (slot == 0) {
			return Racer.upgradeCosts[slot][0];
		}
		return Racer.upgradeCosts[slot][lvl];
	}

	/**
	 * Repair is capped at the maximum health; upgrade slot 1 has 2 levels and slot 2 has 4.
	 */
	public static int getSlotMax(byte slot) {
		if (slot == 0) {
			return Racer.playerMaxHealth;
		}
		if (slot == 1) {
			return 2;
		}
		return 4;
	}

	/**
	 * Media callback; "endOfMedia" is the event string MIDP players send when playback finishes.
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		// restart the menu music when it ends
		if (event.equals("endOfMedia")) {
			Resources.playSound(null, (byte) 23);
		}
	}
}
