/*
 * Drives career races through the Play helpers and checks the outcome in the static state of
 * GameCanvas, GameConfig and Racer. Each JUnit test hands Phone.run this class and the name of one
 * static method below, and that method does the steps. Changes made in the middle of a race go
 * inside a Runnable given to Play.now. After Play.now or Play.finish, the checks read rank, lap
 * count, health, pickups and menu index. GameConfig.totalLaps is a shared static, so each scenario
 * sets it before the race it shapes.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A race from the lights to its end, and the rules it rests on. */
public class RaceTest {
	@Test
	public void careerRaceOnLevelOneIsWon() throws Throwable {
		Phone.run(RaceTest.class, "win");
	}

	public static void win() {
		Play.newCareer();
		// Three laps here. A car that has finished them shows lapCount 4, one past totalLaps,
		// which is the check below.
		GameConfig.totalLaps = 3;
		Play.race(1, true);
		Play.check(GameCanvas.menuIndex == 13, "results, not the lost menu: " + GameCanvas.menuIndex);
		// The player must be first with lapCount at totalLaps + 1. With 3 laps, that is 4.
		Play.check(GameCanvas.currentActor.rank == 1 && GameCanvas.currentActor.lapCount == 4, "first, three laps done");
		// Only the start of resultText is compared, so the text after string -9 can vary.
		Play.check(Play.canvas().resultText.startsWith(Resources.getString((short) -9)), Play.canvas().resultText);
	}

	@Test
	public void theRaceEndsInEachWayItCan() throws Throwable {
		Phone.run(RaceTest.class, "ends");
	}

	public static void ends() {
		// Set once before any race here. The end() calls below do not set it, and their finishing
		// opponents are given totalLaps + 1 laps, which is 2.
		GameConfig.totalLaps = 1;
		Play.newCareer();
		// The check's message calls this case the player standing still while the others finish
		// first.
		Play.race(2, false);
		Play.check(GameConfig.finishResult == 7 && GameCanvas.menuIndex == 12, "standing still, the others finish first");
		// Trace of end(3, 0, false, ...): slots 0 to 2 are all wrecked and no one finishes.
		end(3, 0, false, 1, 13);
		// Trace of end(1, 2, false, ...): slot 0 is wrecked, slots 1 and 2 finish, and the player
		// neither finishes nor is wrecked.
		end(1, 2, false, 5, 12);
		// Only the player is wrecked, and the opponents are left racing.
		end(0, 0, true, 6, 12);
	}

	/** Wrecks some opponents, lets others finish, maybe wrecks the player, and checks the end. */
	static void end(final int wrecked, final int finished, final boolean playerWrecked, int result, int menu) {
		Play.newCareer();
		Play.startRace();
		Play.now(new Runnable() {
			public void run() {
				// Slots 0 to 2 are the opponents. The first `wrecked` slots are wrecked, the next
				// `finished` slots finish, and the rest are left alone. For end(1, 2), slot 0 is
				// wrecked and slots 1 and 2 finish.
				for (int i = 0; i < 3; i++) {
					Racer opponent = GameConfig.racers[i];
					if (i < wrecked) {
						// Damage equal to the current health brings it to zero. The null attacker
						// means no one is credited with a kill.
						Racer.damageRacer(opponent, null, opponent.health, (byte) 0);
					} else if (i < wrecked + finished) {
						// One past the lap total marks this opponent as finished, as in win()
						// where 3 laps leave lapCount 4.
						opponent.lapCount = (byte) (GameConfig.totalLaps + 1);
					}
				}
				if (playerWrecked) {
					Racer.damageRacer(GameCanvas.currentActor, null, GameCanvas.currentActor.health, (byte) 0);
				}
			}
		});
		Play.finish();
		Play.check(GameConfig.finishResult == result && GameCanvas.menuIndex == menu,
				"result " + GameConfig.finishResult + " menu " + GameCanvas.menuIndex + ", not " + result + " " + menu);
	}

	@Test
	public void ranksFollowTheWayRoundTheTrack() throws Throwable {
		Phone.run(RaceTest.class, "ranks");
	}

	public static void ranks() {
		Play.newCareer();
		Play.startRace();
		Play.now(new Runnable() {
			public void run() {
				Racer player = GameCanvas.currentActor;
				// All four cars are on lap 1 with segments 2 to 5. The check below expects the
				// player first, which holds only with the player in slot 3, the slot the end()
				// loop leaves alone.
				for (byte i = 0; i < 4; i++) {
					GameConfig.racers[i].lapCount = 1;
					GameConfig.racers[i].segment = (byte) (2 + i);
				}
				Racer.updateRanking(player);
				Play.check(player.rank == 1, "furthest round is first");
				// Wrecking the player at the furthest point must still drop it from first to
				// fourth.
				Racer.damageRacer(player, null, player.health, (byte) 0);
				Racer.updateRanking(player);
				Play.check(player.rank == 4, "a wrecked car is last");
			}
		});
	}

	@Test
	public void weaponsDamageAndWreckRepairKitsMend() throws Throwable {
		Phone.run(RaceTest.class, "damage");
	}

	public static void damage() {
		Play.newCareer();
		Play.startRace();
		Play.now(new Runnable() {
			public void run() {
				Racer player = GameCanvas.currentActor;
				Racer opponent = GameConfig.racers[0];
				// A 100-point hit from the player. The check shows the opponent began at
				// maxHealth.
				Racer.damageRacer(opponent, player, (short) 100, (byte) 12);
				Play.check(opponent.health == opponent.maxHealth - 100 && opponent.hitFlash > 0, "hit");
				// A blow equal to the remaining health wrecks the opponent. It also empties weapon
				// slot 0, fills pickupList[1], and, with the player as attacker, counts one kill.
				Racer.damageRacer(opponent, player, opponent.health, (byte) 12);
				Play.check(opponent.health == 0 && opponent.weapons[0] == null && Racer.pickupList[1] != null,
						"wrecked, its weapon dropped on the road");
				Play.check(Racer.kills == 1, "a kill for the player");
				// Setting health to 100 makes the gain from the kit exact to check: 100 +
				// maxHealth / 4, so a maxHealth of 400 would give 200.
				player.health = 100;
				Sprite kit = null;
				// Keeps the last item of kind 9 in the list. The track must hold at least one, or
				// kit stays null and the next line throws.
				for (int i = 0; i < GameConfig.pickupCount; i++) {
					Sprite item = (Sprite) GameConfig.pickups.elementAt(i);
					if (item.kind == 9) {
						kit = item;
					}
				}
				// Tile and pixel coordinates both get the kit's corner plus 4. The shifts below
				// turn only the pixel values into 13-bit fixed point, so a tileX of 100 gives a
				// pixelX of 819200.
				player.tileX = player.pixelX = kit.tileX + 4;
				player.tileY = player.pixelY = kit.tileY + 4;
				player.pixelX <<= 13;
				player.pixelY <<= 13;
				int items = GameConfig.pickupCount;
				Racer.checkPickups(player);
				Play.check(player.health == 100 + player.maxHealth / 4, "a quarter of its health back");
				// The pickup count must fall by exactly one, and the kit must be gone from the
				// list.
				Play.check(GameConfig.pickupCount == items - 1 && !GameConfig.pickups.contains(kit), "the kit is used up");
			}
		});
	}

	@Test
	public void aWeaponOnTheRoadIsPickedUp() throws Throwable {
		Phone.run(RaceTest.class, "pickUp");
	}

	public static void pickUp() {
		Play.newCareer();
		Play.startRace();
		// The sling is read right after startRace, before anything has moved.
		final Sprite sling = Racer.pickupList[0];
		Play.check(sling != null && sling.kind == 8, "a sling lies on the road");
		Play.now(new Runnable() {
			public void run() {
				Racer player = GameCanvas.currentActor;
				player.tileX = sling.tileX;
				player.tileY = sling.tileY;
				// Pixel positions are the tile coordinates shifted left 13 bits, the same fixed
				// point used in damage().
				player.pixelX = sling.tileX << 13;
				player.pixelY = sling.tileY << 13;
				// The position is updated before attachWeaponFrom, so the pickup sees the car on
				// the sling.
				Racer.updatePosition(player);
				Play.check(Racer.attachWeaponFrom(sling), "taken");
				// The sling must land in weapon slot 1 and leave pickupList[0] empty.
				Play.check(player.weapons[1] == sling && Racer.pickupList[0] == null, "into the free slot");
			}
		});
	}

	@Test
	public void thePauseMenuStopsTheClockAndAnEarlyStartBoosts() throws Throwable {
		Phone.run(RaceTest.class, "pauseAndBoost");
	}

	public static void pauseAndBoost() {
		Play.newCareer();
		Play.key(Canvas.FIRE);
		Play.now(new Runnable() {
			public void run() {
				// Runs the canvas frame by frame until the countdown reaches 2 or less, so UP is
				// pressed just before the green light.
				while (GameCanvas.countdownTimer > 2) {
					Play.canvas().run();
				}
				Play.canvas().keyPressed(Play.canvas().getKeyCode(Canvas.UP));
			}
		});
		Play.check(GameCanvas.currentActor.boostTimer > 0, "up just before the green light boosts");
		Play.frames(20);
		Racer car = GameCanvas.currentActor;
		Play.check(car.speed2 < car.baseSpeed, "faster than the car's top speed: " + car.speed2);
		long start = GameCanvas.raceStartTime;
		// The check after this key expects the pause menu.
		Play.key(-6);
		Play.check(GameCanvas.menuIndex == 10 && GameCanvas.gameState == 3, "the pause menu");
		// 300 ms go by paused. raceStartTime must then move at least that far later, for example
		// from 1000 to 1300 or more, so the pause is not counted in the race time.
		Play.sleep(300);
		Play.key(-7);
		Play.frames(1);
		Play.check(GameCanvas.menuIndex == 9 && GameCanvas.raceStartTime >= start + 300, "back racing, the clock shifted");
	}
}
