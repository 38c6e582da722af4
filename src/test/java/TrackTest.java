/*
 * Checks the track: the starting grid, tile blocking, lap counting through gates, and challenge
 * arenas. After a race loads, the tests read GameConfig and the player's Racer directly. Blocking
 * and lap steps are driven by calling Racer.isBlockedTile and Racer.stepAlongTrack by hand. pass()
 * places the car on a gate's midpoint, so each lap step is exact. Laps are counted when gate 0 is
 * passed, and passing the last gate backwards undoes a lap.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The track: the race on the grid, the tiles, and the gates that count the laps. */
public class TrackTest {
	@Test
	public void aCareerRaceLoadsOnTheGridBehindTheStartLine() throws Throwable {
		Phone.run(TrackTest.class, "grid");
	}

	public static void grid() {
		Play.newCareer();
		Play.key(Canvas.FIRE);
		Play.check(GameConfig.racerCount == 4 && GameConfig.raceMode == 0 && GameConfig.trackLength > 0, "a lap race");
		Play.check(GameCanvas.currentActor == GameConfig.racers[GameCanvas.focusIndex], "the player is the focus");
		Play.check(GameCanvas.currentActor.kind == 0, "the chosen car");
		short[] start = GameConfig.segmentPoints[0];
		int ranks = 0;
		for (int i = 0; i < GameConfig.racerCount; i++) {
			Racer racer = GameConfig.racers[i];
			// Each rank sets one bit. Ranks 1 to 4 give 2 + 4 + 8 + 16 = 30, and a repeated rank
			// would leave a bit missing.
			ranks |= 1 << racer.rank;
			Play.check(racer.segment == 0 && racer.lapCount == 0, "before the first gate");
			Play.check(!Racer.containsPoint((short) racer.tileX, (short) racer.tileY, GameConfig.segmentBounds[0]),
					"not on the start line");
			// A heading of 180 with tileX left of the start gate's left X means the car is behind
			// the line and facing it.
			Play.check(racer.heading == 180 && racer.tileX < start[GameConfig.leftX], "behind it, facing it");
			Play.check(Racer.probeDirections(racer) == 0, "clear of the walls");
		}
		Play.check(ranks == 2 + 4 + 8 + 16, "ranks 1 to 4");
		Play.check(GameCanvas.countdownTimer > 0, "the lights count down");
		Play.frames(45);
		Play.check(GameCanvas.countdownTimer == 0, "then the race runs");
	}

	@Test
	public void wallsBlockRoughGroundSlowsAndTheMapEdgeBlocks() throws Throwable {
		Phone.run(TrackTest.class, "tiles");
	}

	public static void tiles() {
		Play.newCareer();
		Play.key(Canvas.FIRE);
		Racer car = GameCanvas.currentActor;
		// track 0: a wall round the map, road inside it, rough ground round the middle block
		Play.check(GameConfig.tileFlags[GameConfig.tileTypes[GameConfig.tileAt(5, 5)]] == 32, "the corner is a wall");
		Play.check(Racer.isBlockedTile(car, 5, 5), "a wall blocks");
		// Cleared first so each check can see whether its tile set `moved`.
		car.moved = false;
		Play.check(!Racer.isBlockedTile(car, 60, 60) && !car.moved, "the road is clear");
		// A point 12 pixels into tile 6 on both axes. Per the comment above, that lies on the
		// rough ground round the middle block.
		int rough = 6 * GameConfig.tileSize + 12;
		Play.check(!Racer.isBlockedTile(car, rough, rough) && car.moved, "rough ground lets through, and slows");
		// The coordinates -1 and mapHeight each lie one step outside the map.
		Play.check(Racer.isBlockedTile(car, -1, 60) && Racer.isBlockedTile(car, 60, GameConfig.mapHeight), "outside the map");
		// Column 3, row 2: the cell index is 2 times the columns per row (mapWidth / tileSize)
		// plus 3. The offsets 5 and 23 must stay below tileSize.
		Play.check(GameConfig.tileAt(GameConfig.tileSize * 3 + 5, GameConfig.tileSize * 2 + 23) == 2 * GameConfig.mapWidth / GameConfig.tileSize + 3,
				"the cell under a point");
	}

	@Test
	public void gatesCountTheLapsBothWaysAndTheSecondLane() throws Throwable {
		Phone.run(TrackTest.class, "laps");
	}

	public static void laps() {
		Play.newCareer();
		Play.startRace();
		Racer car = GameCanvas.currentActor;
		// Gate 0 opens lap 1 and moves the car to segment 1.
		pass(car, GameConfig.segmentPoints[0]);
		Play.check(car.segment == 1 && car.lapCount == 1, "the start line begins lap 1");
		// Gate 5 reached from segment 1 is out of turn and returns false.
		Play.check(!pass(car, GameConfig.segmentPoints[5]), "a gate out of turn counts nothing");
		// Gate 1 on the second lane also advances the car, and sets inPitLane.
		pass(car, GameConfig.altSegmentPoints[1]);
		Play.check(car.segment == 2 && car.inPitLane, "the second lane counts too");
		// Gates 2 to trackLength - 1 bring the segment round to 0 without counting a lap.
		for (int i = 2; i < GameConfig.trackLength; i++) {
			pass(car, GameConfig.segmentPoints[i]);
		}
		Play.check(!car.inPitLane && car.segment == 0 && car.lapCount == 1, "round to the start line");
		// A short wait and one frame keep the time of lap 1 above zero.
		Play.sleep(5);
		Play.frames(1);
		pass(car, GameConfig.segmentPoints[0]);
		Play.check(car.lapCount == 2 && car.lapTimes[0] > 0, "lap 2, the time of lap 1 kept");
		// Going back over the last gate returns the car to lap 1 and clears the kept lap time.
		pass(car, GameConfig.segmentPoints[GameConfig.trackLength - 1]);
		Play.check(car.segment == 0 && car.lapCount == 1 && car.lapTimes[0] == 0, "driving back undoes the lap");
		car.segment = 1;
		// Two past the lap total stands for a car that has driven on after finishing.
		car.lapCount = (byte) (GameConfig.totalLaps + 2);
		pass(car, GameConfig.segmentPoints[GameConfig.trackLength - 1]);
		Play.check(car.lapCount == GameConfig.totalLaps + 1, "a car driving on past the finish is pushed back over the line");
	}

	/** Puts the car on the middle of a gate and lets the track count it. */
	static boolean pass(Racer car, short[] gate) {
		// Addition binds tighter than the shift, so this is (left + right) / 2: gate ends at 100
		// and 140 give 120.
		car.tileX = gate[GameConfig.leftX] + gate[GameConfig.rightX] >> 1;
		car.tileY = gate[GameConfig.leftY] + gate[GameConfig.rightY] >> 1;
		return Racer.stepAlongTrack(car);
	}

	@Test
	public void aChallengeLoadsItsLevelsArena() throws Throwable {
		Phone.run(TrackTest.class, "arena");
	}

	public static void arena() {
		// Starts challenge 1 on level 2. The two FIREs lead on into the race, which must be arena
		// 2.
		Play.challenge(1, 2);
		Play.key(Canvas.FIRE);
		Play.key(Canvas.FIRE);
		Play.check(GameConfig.raceMode == 1 && GameConfig.trackIndex == 2, "the arena");
		Play.check(!GameConfig.trackFlags[GameConfig.trackIndex], "not a circuit");
		Play.check(GameConfig.pickupCount > 0 && Racer.pickupList[0] != null, "items and a weapon on the road");
	}
}
