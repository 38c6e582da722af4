import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The challenge: an unlocked level, a mode and a car, the garage, the battle and its end. */
public class ChallengeTest {
	@Test
	public void aBattleIsPickedShoppedForAndFoughtToItsEnd() throws Throwable {
		Phone.run(ChallengeTest.class, "battle");
	}

	public static void battle() {
		Racer.unlockedLevel = 1;
		Racer.aggressive = true;
		Play.challenge(1, 2);
		// Menu 24 is the challenge garage. Its cash comes from levelCash at index level - 1.
		Play.check(GameCanvas.menuIndex == 24 && Racer.cash == Racer.levelCash[0], "the garage, with the level's cash");
		CareerTest.buy(2);
		Play.check(Racer.cash == Racer.levelCash[0] - 100 && Racer.upgrades[1] == 1, "weapon power bought");
		Play.key(Canvas.FIRE);
		Play.check(GameCanvas.menuIndex == 26, "the level and its mode");
		Play.race(1, true);
		Racer.aggressive = false;
		Play.check(GameConfig.raceMode == 1 && GameConfig.gameMode == 2, "a last-car battle");
		Play.check(GameCanvas.savedActor.skillLevels[1] == 1, "the upgrade went into the battle");
		// Either end is accepted. Result 4 leads to menu 32, result 10 to menu 31.
		boolean won = GameConfig.finishResult == 4;
		Play.check(won && GameCanvas.menuIndex == 32 || GameConfig.finishResult == 10 && GameCanvas.menuIndex == 31,
				"the end: " + GameConfig.finishResult + " menu " + GameCanvas.menuIndex);
		// FIRE leaves the won screen, and the right soft key leaves the lost one.
		Play.key(won ? Canvas.FIRE : -7);
		Play.check(GameCanvas.menuIndex == 19 || GameCanvas.menuIndex == 20 || GameCanvas.menuIndex == 22,
				"on to the challenge's high scores " + GameCanvas.menuIndex);
		Play.check(!GameCanvas.careerMode, "the challenge table");
	}

	@Test
	public void aLockedLevelIsRefusedAnOpenOneGoesOn() throws Throwable {
		Phone.run(ChallengeTest.class, "unlock");
	}

	public static void unlock() {
		Racer.unlockedLevel = 1;
		Play.challenge(2, 0);
		// The refused level keeps the picker on menu 23.
		Play.check(GameCanvas.menuIndex == 23, "level 2 is locked");
		Racer.unlockedLevel = 2;
		// With level 2 now unlocked, the same choice goes through on the next FIRE.
		Play.key(Canvas.FIRE);
		Play.check(GameCanvas.menuIndex == 24 && Racer.cash == Racer.levelCash[1], "level 2 is open");
	}

	@Test
	public void eachModeEndsByItsOwnRule() throws Throwable {
		Phone.run(ChallengeTest.class, "modes");
	}

	public static void modes() {
		Racer.killGoal = 3;
		// kill count: three kills for the player win, three for a rival lose
		end(0, 0, 2);
		end(0, 1, 8);
		// the fuse: the marked car blows up ten seconds after its hit
		end(1, 0, 3);
		end(1, 1, 9);
		// last car running
		end(2, 0, 4);
		end(2, 1, 10);
	}

	/** Starts a battle of the mode, then the player, or a rival, wrecks all the others. */
	static void end(int mode, final int killer, int result) {
		Racer.unlockedLevel = 1;
		Play.challenge(1, mode);
		Play.key(Canvas.FIRE);
		Play.startRace();
		Play.now(new Runnable() {
			public void run() {
				// killer 0 makes the player the attacker; otherwise racers[0] wrecks the rest.
				Racer attacker = killer == 0 ? GameCanvas.currentActor : GameConfig.racers[0];
				for (int i = 0; i < GameConfig.racerCount; i++) {
					Racer victim = GameConfig.racers[i];
					if (victim != attacker) {
						// as a weapon's hit does
						Racer.setFocus(victim, attacker);
						if (GameConfig.gameMode == 1) {
							// Moving the start time back 10000 ms lets the fuse's ten seconds pass
							// in a single frame.
							GameCanvas.raceStartTime -= 10000;
							Play.canvas().run();
							Play.check(victim.health == 0 && Racer.focusRacer == null, "the fuse blew");
						} else {
							Racer.damageRacer(victim, attacker, victim.health, (byte) 0);
						}
					}
				}
			}
		});
		Play.finish();
		Play.check(GameConfig.finishResult == result, "mode " + mode + " ends " + GameConfig.finishResult + ", not " + result);
		// Results under 5 (2, 3, 4 here) are wins on menu 32; the others (8, 9, 10) are losses on
		// menu 31.
		Play.check(GameCanvas.menuIndex == (result < 5 ? 32 : 31), "won or lost");
	}
}
