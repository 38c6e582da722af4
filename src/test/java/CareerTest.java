/*
 * Drives the running game through whole careers, one scripted session per public method, which
 * Phone.run invokes inside the emulated phone. The career session wins three one-lap levels, shops
 * in the garage through buy, clears the in-memory totals, continues from the saved record and then
 * loses a race. The record session writes a save with Play.savedCareer and reads it back with
 * Resources.loadGameState. The garage session charges repairs and upgrades against set cash, and
 * cups continues saves at levels 3 and 12 and wins them at once through winSaved.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The career: races won, the garage between them, the saved career continued, a race lost. */
public class CareerTest {
	@Test
	public void aCareerIsWonThroughLevelsShoppedForSavedContinuedAndLost() throws Throwable {
		Phone.run(CareerTest.class, "career");
	}

	public static void career() {
		// One lap keeps each driven race short; winRace retries with seeds 1 to 19 until menu 13
		// shows a win.
		GameConfig.totalLaps = 1;
		Play.newCareer();
		Play.winRace();
		Play.check(GameConfig.level == 2, "level 1 won");
		toGarage();
		// The first prize stays under 100, the price of the weapon power slot, so the buy below
		// must leave that upgrade at 0.
		Play.check(Racer.cash >= 75 && Racer.cash < 100, "the winner's prize buys nothing: " + Racer.cash);
		buy(2);
		Play.check(Racer.upgrades[1] == 0, "not enough cash");
		Play.key(Canvas.FIRE);
		// FIRE leaves the garage, and reach(7) waits for the screen that winRace starts its race
		// from.
		Play.reach(7);
		Play.winRace();
		Play.check(GameConfig.level == 3, "level 2 won");
		toGarage();
		int cash = Racer.cash;
		buy(2);
		Play.check(Racer.cash == cash - 100 && Racer.upgrades[1] == 1, "weapon power bought");
		Play.key(Canvas.FIRE);
		Play.reach(7);
		Play.winRace();
		Play.check(GameConfig.level == 4, "level 3 won");
		Racer car = GameCanvas.currentActor;
		Play.check(car.skillLevels[1] == 1, "the upgrade went into the race");
		// The score total is held in cash because after continuing it is compared with Racer.cash.
		int points = Racer.totalPoints;
		cash = Racer.totalScore;
		short health = car.health;
		// quit: a new start knows only what was saved
		Racer.totalPoints = Racer.totalScore = Racer.points = Racer.cash = 0;
		// The saved level and upgrade are set to other values, so the checks below pass only if
		// continueCareer restores them from the stored record.
		Racer.savedLevel = 1;
		Racer.savedUpgrades[1] = 0;
		Play.continueCareer();
		Play.check(GameConfig.level == 4 && Play.canvas().menuCarChoice[7] == -86, "level 4, the same car");
		Play.check(Racer.points == points && Racer.cash == cash, "the same points and cash");
		Play.check(Racer.playerHealth == health && Racer.upgrades[1] == 1, "the same health and upgrades");
		Play.key(Canvas.FIRE);
		Play.reach(7);
		// Seed 6 with the car left standing, so the rivals win and the lost menu, 12, shows.
		Play.race(6, false);
		Play.check(GameCanvas.menuIndex == 12, "a race lost");
		// -7 is the right soft key; here it gives up and shows the final results.
		Play.key(-7);
		Play.check(GameCanvas.menuIndex == 14, "given up: the final results");
		Play.key(Canvas.FIRE);
		Play.check(GameCanvas.menuIndex == 22 || GameCanvas.menuIndex == 20, "on to the high scores");
	}

	static void toGarage() {
		Play.key(Canvas.FIRE);
		// From the results screen FIRE leads on, and 16 is the garage.
		Play.reach(16);
	}

	/** Picks a slot of the garage with the slider and buys it with the right soft key. */
	static void buy(int slot) {
		byte garage = GameCanvas.menuIndex;
		// Slot n is chosen when the slider's byte reads -19 + n, so slot 2 waits for -17; the loop
		// has no limit if that value never shows.
		while (Play.canvas().currentMenu[11] != -19 + slot) {
			Play.key(Canvas.RIGHT);
		}
		Play.key(-7);
		Play.check(GameCanvas.menuIndex == garage, "still in the garage");
	}

	@Test
	public void theCareerRecordIsSavedAndReadBackExactly() throws Throwable {
		Phone.run(CareerTest.class, "record");
	}

	public static void record() throws Exception {
		// Level 7, car 3, points 123456, cash 789, health 345 of 800, upgrades 2 and 3; the
		// statics are zeroed next so that only the read can bring them back.
		Play.savedCareer(7, 3, 123456, 789, 345, 800, 2, 3);
		Racer.savedLevel = 1;
		Racer.savedKind = 0;
		Racer.savedPoints = Racer.savedCash = Racer.savedHealth = Racer.savedMaxHealth = 0;
		Racer.savedUpgrades[0] = Racer.savedUpgrades[1] = 0;
		Play.check(Resources.loadGameState() == 0, "a career to continue");
		Play.check(Racer.savedLevel == 7 && Racer.savedKind == 3 && Racer.savedPoints == 123456 && Racer.savedCash == 789,
				"level, car, points, cash");
		Play.check(Racer.savedHealth == 345 && Racer.savedMaxHealth == 800, "health");
		Play.check(Racer.savedUpgrades[0] == 2 && Racer.savedUpgrades[1] == 3, "upgrades");
		// Level 13 is past the twelfth, so after the reset loadGameState returns -1 and sets the
		// saved level back to 1.
		GameConfig.level = 13;
		Resources.resetRaceProgress();
		Play.check(Resources.loadGameState() == -1 && Racer.savedLevel == 1, "after the last level, nothing to continue");
	}

	@Test
	public void theGarageChargesItsCostsUpToItsLimits() throws Throwable {
		Phone.run(CareerTest.class, "garage");
	}

	public static void garage() {
		Play.savedCareer(2, 0, 0, 1800, 600, 1000, 0, 0);
		Play.continueCareer();
		buy(0);
		// A repair adds a quarter of the 1000 maximum: 600 + 250 = 850, and cash goes from 1800 to
		// 1700.
		Play.check(Racer.cash == 1700 && Racer.playerHealth == 850, "a repair mends a quarter, for 100");
		buy(0);
		Play.check(Racer.cash == 1600 && Racer.playerHealth == 1000, "up to full health");
		buy(0);
		Play.check(Racer.cash == 1600, "no repair at full health");
		buy(1);
		buy(1);
		buy(1);
		// The third range buy charges nothing: 1600 - 300 - 800 leaves 500.
		Play.check(Racer.upgrades[0] == 2 && Racer.cash == 1600 - 300 - 800, "range: two levels, 300 and 800");
		buy(2);
		buy(2);
		Play.check(Racer.upgrades[1] == 2 && Racer.cash == 500 - 100 - 300, "power: 100, then 300");
		buy(2);
		// 500 - 100 - 300 leaves 100, less than the third level's 600.
		Play.check(Racer.upgrades[1] == 2 && Racer.cash == 100, "600 is too much");
	}

	@Test
	public void theThirdLevelWinsACupAndTheTwelfthEndsTheCareer() throws Throwable {
		Phone.run(CareerTest.class, "cups");
	}

	public static void cups() {
		winSaved(3);
		Play.check(GameCanvas.menuIndex == 13, "won");
		// The expected cup line is text -10 with text -57 filled into its %0.
		String cup = Play.canvas().fillArgs(Resources.getString((short) -10),
				new String[] { Resources.getString((short) -57) });
		Play.check(Play.canvas().resultText.indexOf(cup) >= 0, "the cup is won: " + Play.canvas().resultText);
		Play.check(Racer.unlockedLevel == 2, "the second challenge level is open");
		winSaved(12);
		Play.check(Racer.unlockedLevel == 4, "all challenge levels open");
		Play.key(Canvas.FIRE);
		Play.check(GameCanvas.menuIndex == 18 && GameCanvas.currentMenu == GameCanvas.menuEnding, "the closing text");
		// Polls up to 50 frames, 20 ms apart, until the closing picture is loaded.
		for (int i = 0; i < 50 && Resources.backgroundImage == null; i++) {
			Play.frames(1);
			Play.sleep(20);
		}
		Play.check(Resources.backgroundImage != null, "over its picture");
		Play.key(Canvas.FIRE);
		Play.check(GameCanvas.menuIndex == 22 || GameCanvas.menuIndex == 20, "then the high scores");
	}

	/** Continues a career saved at the level, and wins its race. */
	static void winSaved(int level) {
		// Full health of 1000 and no cash; startRace runs the countdown and winNow moves the
		// player to rank 1 past the last lap.
		Play.savedCareer(level, 0, 0, 0, 1000, 1000, 0, 0);
		Play.continueCareer();
		Play.key(Canvas.FIRE);
		Play.reach(7);
		Play.startRace();
		Play.winNow();
	}
}
