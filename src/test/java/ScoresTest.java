/*
 * Tests the high-score tables, name entry, the options and their saving, and the help and about
 * pages. The tables are the static arrays Resources.highScoreNames and highScoreScores, indexed
 * [table][row]: table 0 is the career table, table 1 the challenge table, and each has five rows.
 * Resources.loadHighScores stands in for a restart, so a value must survive being overwritten in
 * memory and read back. The options test swaps Resources' private players array for Sound stubs
 * through reflection, and puts the phone's array back before it goes on.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/** High scores with name entry, the options and their saving, help and about. */
public class ScoresTest {
	@Test
	public void aNameIsEnteredIntoTheTableAndKeptAfterARestart() throws Throwable {
		Phone.run(ScoresTest.class, "nameEntry");
	}

	public static void nameEntry() {
		GameConfig.totalLaps = 1;
		Play.newCareer();
		// A one-lap race that is not won. Key -7 then leads to menu 14, where the career is given
		// up.
		Play.race(1, false);
		Play.key(-7);
		Play.check(GameCanvas.menuIndex == 14, "the career given up");
		// The score is set before FIRE so that it ranks. At 260000 it must beat the old second,
		// 200000, and stay below the top row.
		Racer.totalPoints = 260000;
		Play.key(Canvas.FIRE);
		Play.check(GameCanvas.menuIndex == 20, "a score that ranks asks for a name");
		Play.paint();
		type('B');
		type('O');
		type('B');
		Play.key(-7);
		Play.check(GameCanvas.menuIndex == 22, "the tables");
		// BOB goes into row 1 of table 0 with 260000, ahead of the old second.
		Play.check(Resources.highScoreNames[0][1].equals("BOB") && Resources.highScoreScores[0][1] == 260000,
				"second in the career table");
		Play.check(Resources.highScoreScores[0][2] == 200000, "the old second is third");
		// The name is overwritten in memory, so only the stored copy can bring BOB back on reload.
		Resources.highScoreNames[0][1] = "???";
		Resources.loadHighScores();
		Play.check(Resources.highScoreNames[0][1].equals("BOB"), "kept after a restart");
	}

	/** Moves over the character grid to a letter and types it. */
	static void type(char letter) {
		// Steps right while the cursor's character is below the letter and left while it is above.
		// Going from 'A' to 'O' takes 14 RIGHT presses. The loop runs only while the letter can be
		// reached this way.
		while (Play.canvas().charCursor != letter) {
			Play.key(Play.canvas().charCursor < letter ? Canvas.RIGHT : Canvas.LEFT);
		}
		Play.key(Canvas.FIRE);
		Play.check(GameCanvas.menuIndex == 20, "typed");
	}

	@Test
	public void aRankedScoreGoesInOrderAndShiftsTheRestDown() throws Throwable {
		Phone.run(ScoresTest.class, "ranks");
	}

	public static void ranks() {
		// A copy, because addHighScore shifts the live row and the expected values must survive
		// that.
		int[] challenge = (int[]) Resources.highScoreScores[1].clone();
		// getRankIndex gives 0 for a score above the top row and -1 for one below the last of the
		// five.
		Play.check(Resources.getRankIndex(false, challenge[0] + 1) == 0, "above the top");
		Play.check(Resources.getRankIndex(false, challenge[4] - 1) == -1, "below the last");
		// One more than old row 2 puts NEW into row 2. Old rows 2 and 3 move to rows 3 and 4, and
		// old row 4 is dropped.
		Resources.addHighScore(false, challenge[2] + 1, "NEW");
		Play.check(Resources.highScoreScores[1][2] == challenge[2] + 1 && Resources.highScoreNames[1][2].equals("NEW"),
				"in its place");
		Play.check(Resources.highScoreScores[1][3] == challenge[2] && Resources.highScoreScores[1][4] == challenge[3],
				"the rest one down, the last gone");
		Play.check(Resources.highScoreScores[1][0] == challenge[0], "the rows above stay");
	}

	@Test
	public void optionsChangeAndAreKeptTheSameInThePauseMenu() throws Throwable {
		Phone.run(ScoresTest.class, "options");
	}

	public static void options() throws Exception {
		Play.mainMenu();
		// Three rows down from the top lands on the options row.
		Play.keys(Canvas.DOWN, 3);
		Play.key(Canvas.FIRE);
		Play.check(GameCanvas.menuIndex == 34, "options");
		// the phone here plays no sounds: the game's players are swapped for ones that note whether they play
		Sound[] noted = new Sound[31];
		for (int i = 0; i < noted.length; i++) {
			noted[i] = new Sound();
		}
		// The field is private and static, hence setAccessible and get(null). The phone's array is
		// kept in `phone` and set back at the UP step further down.
		Field players = Resources.class.getDeclaredField("players");
		players.setAccessible(true);
		Object phone = players.get(null);
		players.set(null, noted);
		// Both start on, so the first FIRE on the first row turns music off from a known state.
		Resources.musicEnabled = Resources.sfxEnabled = true;
		// Starts track 23 so that turning music off has something to stop.
		Resources.playSound(null, (byte) 23);
		Play.key(Canvas.FIRE);
		Play.check(!Resources.musicEnabled && !musicPlays(noted), "the music turned off stops");
		Resources.playSound(null, (byte) 23);
		Resources.playSound(null, (byte) 8);
		Play.check(!musicPlays(noted) && noted[8].playing, "no music, and the sound effects play");
		// Cleared so the next check shows that, with effects off, sound 8 is not started again.
		noted[8].playing = false;
		Play.key(Canvas.FIRE);
		Play.check(musicPlays(noted), "the music turned on plays");
		Play.key(Canvas.DOWN);
		Play.key(Canvas.FIRE);
		Resources.playSound(null, (byte) 8);
		Play.check(!Resources.sfxEnabled && musicPlays(noted) && !noted[8].playing, "the sound effects off, the music plays on");
		Play.key(Canvas.UP);
		players.set(null, phone);
		boolean music = Resources.musicEnabled;
		boolean sounds = Resources.sfxEnabled;
		boolean drive = Racer.autoDrive;
		boolean fire = Racer.aggressive;
		// FIRE then DOWN on each of the first four rows toggles music, sounds, auto drive and auto
		// fire in turn, and leaves the cursor on the fifth row, the laps.
		for (int row = 0; row < 4; row++) {
			Play.key(Canvas.FIRE);
			Play.key(Canvas.DOWN);
		}
		Play.check(Resources.musicEnabled != music && Resources.sfxEnabled != sounds, "music and sounds toggled");
		Play.check(Racer.autoDrive != drive && Racer.aggressive != fire, "auto drive and auto fire toggled");
		// With 5 laps, one FIRE must wrap round to lapOptions[0].
		GameConfig.totalLaps = 5;
		Play.key(Canvas.FIRE);
		Play.check(GameConfig.totalLaps == GameConfig.lapOptions[0], "the laps go round their options");
		Play.key(Canvas.DOWN);
		// On the kill-goal row, a goal of 5 steps to 7.
		Racer.killGoal = 5;
		Play.key(Canvas.FIRE);
		Play.check(Racer.killGoal == 7, "the next kill goal");
		// a restart reads the settings back
		Resources.musicEnabled = music;
		Racer.aggressive = fire;
		GameConfig.totalLaps = 3;
		Racer.killGoal = 3;
		Resources.loadHighScores();
		Play.check(Resources.musicEnabled != music && Racer.aggressive != fire, "toggles kept");
		Play.check(GameConfig.totalLaps == GameConfig.lapOptions[0] && Racer.killGoal == 7, "laps and kill goal kept");
		Play.newCareer();
		Play.startRace();
		Play.key(-6);
		// In the pause menu, four rows down is the auto-drive toggle. It turns autoDrive back to
		// its value before the options loop.
		Play.keys(Canvas.DOWN, 4);
		Play.key(Canvas.FIRE);
		Play.check(GameCanvas.menuIndex == 10 && Racer.autoDrive == drive, "auto drive toggled back in the pause menu");
		Resources.loadHighScores();
		Play.check(Racer.autoDrive == drive, "and kept");
		// Saves a kill goal of 3 again in place of the 7 stored above.
		Racer.killGoal = 3;
		Resources.saveSettings();
	}

	@Test
	public void helpAboutAndTheTablesShowTheirTextsAndScroll() throws Throwable {
		Phone.run(ScoresTest.class, "pages");
	}

	public static void pages() {
		// Main-menu row 3 opens on the career table. RIGHT then switches to the challenge table.
		page(3, -11, Resources.formatHighScores(true));
		Play.key(Canvas.RIGHT);
		Play.paint();
		Play.check(Play.canvas().menuText.equals(Resources.formatHighScores(false)), "the challenge table");
		page(5, -106, Resources.getString((short) -113));
		// DOWN on a long text must move textScroll above zero.
		Play.key(Canvas.DOWN);
		Play.check(Play.canvas().textScroll > 0, "the help scrolls");
		page(6, -105, Resources.getString((short) -114));
		Play.key(-6);
		Play.check(GameCanvas.menuIndex == 0, "back to the main menu");
	}

	/** Opens a row of the main menu and checks its title and its text. */
	static void page(int row, int title, String text) {
		Play.mainMenu();
		// Rows count from 1, so row - 1 DOWN presses from the top reach the row.
		Play.keys(Canvas.DOWN, row - 1);
		Play.key(Canvas.FIRE);
		Play.paint();
		// currentMenu[0] holds the page's title string id.
		Play.check(GameCanvas.currentMenu[0] == title, "the page's title");
		Play.check(text.equals(Play.canvas().menuText), "its text: " + Play.canvas().menuText);
	}

	/**
	 * Music counts as playing when any stub from slot 23 to the end of the array has started.
	 */
	static boolean musicPlays(Sound[] sounds) {
		for (int i = 23; i < sounds.length; i++) {
			if (sounds[i].playing) {
				return true;
			}
		}
		return false;
	}

	/** A player in place of the phone's: it only notes whether it plays. */
	static class Sound implements Player, VolumeControl {
		boolean playing;

		public void start() {
			playing = true;
		}

		public void stop() {
			playing = false;
		}

		public int getState() {
			// Reports STARTED or PREFETCHED from the one flag that start and stop set.
			return playing ? STARTED : PREFETCHED;
		}

		/**
		 * Any control type asked for gets this object, so a request for a VolumeControl is
		 * answered by the stub itself.
		 */
		public Control getControl(String type) {
			return this;
		}

		public Control[] getControls() {
			return new Control[] { this };
		}

		public int setLevel(int level) {
			return level;
		}

		public int getLevel() {
			return 0;
		}

		public void setMute(boolean mute) {
		}

		public boolean isMuted() {
			return false;
		}

		public void realize() {
		}

		public void prefetch() {
		}

		public void deallocate() {
		}

		public void close() {
		}

		public long setMediaTime(long time) {
			return time;
		}

		public long getMediaTime() {
			return 0;
		}

		public long getDuration() {
			return 0;
		}

		public String getContentType() {
			return "audio/midi";
		}

		public void setLoopCount(int count) {
		}

		public void addPlayerListener(PlayerListener listener) {
		}

		public void removePlayerListener(PlayerListener listener) {
		}
	}
}
