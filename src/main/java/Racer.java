/*
 * Simulates the race cars: player input (driveVehicle) and AI decisions (updateAllRacers) both
 * feed steerRacer, which turns direction and heading, computes a candidate fixed-point position
 * with seven probe points, and commits it only when avoidObstacle finds no blocked tile.
 * stepAlongTrack then advances the racer's gate index and lap count and calls updateRanking, while
 * resolveAllCollisions separates overlapping cars using the prev* values saved by steerRacer. Each
 * racer carries up to two weapon Sprites whose stateData[0] selects an update routine and
 * stateData[1] holds its phase; hits go through setFocus and damageRacer. Those feed shared static
 * counters that updateScores and computeScore turn into announcements and points, and the
 * constructor resets those counters for a new race.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Racer extends Sprite {
    /**
     * Threshold for isSkidding: a racer skids when |2·speed2 · (turn/2) · maxHealth / 1000|
     * exceeds this value.
     */
    public static short skidLimit = 6000;
    /**
     * Signed speed that scales the angle tables in updatePosition; accelerate lowers it,
     * decelerate raises it, and steerRacer snaps magnitudes under 32 to zero.
     */
    public short speed2 = 0;
    /**
     * Speed the AI moves speed2 toward, one acceleration step per frame, in updateAllRacers; set
     * to 0 when a racer is destroyed or a rival is stopped.
     */
    public short targetSpeed;
    /**
     * Cruising speed; setupHandling derives roughSpeed, reverseSpeed, boostSpeed and acceleration
     * from it, and the AI reloads it from maxSpeed every frame. It is a divisor in checkPickups
     * and updateMissile, so it must not be zero there.
     */
    public short baseSpeed = 10;
    public short maxSpeed;
    /**
     * Step added to or taken from speed2 by each accelerate or decelerate call.
     */
    public short acceleration;
    /**
     * Frames the AI skips its steering and speed decisions; a spinning type 0 weapon hit sets it
     * to 3.
     */
    public short pauseTimer;
    /**
     * Extra angle, ±30 or 0, added to heading for movement and to direction for the drawn frame
     * while on an edge tile of layer 1.
     */
    public short headingOffset;
    /**
     * Bit mask of blocked probes 1 to 6 from the last avoidObstacle call, built with
     * directionBits.
     */
    public byte collisionMask;
    /**
     * AI recovery countdown: -1 means normal driving, 0 to 10 means backing off a wall, and
     * dropping back to -1 arms six frames of full steering lock.
     */
    public byte phase;
    /**
     * Frames left before the AI drops chaseTarget; -1 when there is none.
     */
    public byte targetTimer;
    public Racer chaseTarget;
    /**
     * Frames left before the AI drops targetItem.
     */
    public byte itemTimer;
    public Sprite targetItem;
    /**
     * Set to 16 whenever the racer is damaged or repaired.
     */
    public byte hitFlash = 0;
    // The next gate to pass, and the gate the racer starts before.
    public byte segment;
    public byte startSegment;
    /**
     * Stays -1 until the first arm or bomb hit, which sets it to 0 together with hasAlert.
     */
    public byte hitState;
    public byte prevFrame;
    /**
     * Start frame for new sparks in drawSparks; damageRacer sets 1 on destruction and 4 when
     * sparking begins.
     */
    public byte mode = 0;
    public boolean hasAlert = false;
    /**
     * Counted by stepAlongTrack on each pass of gate 0 in raceMode 0; a value above
     * GameConfig.totalLaps means the racer has finished.
     */
    public byte lapCount = 0;
    /**
     * Place starting at 1; updateRanking only swaps ranks between two racers, so the set of ranks
     * never changes, only who holds them.
     */
    public byte rank;
    /**
     * True while the racer follows the alternate waypoints in GameConfig.altSegmentPoints.
     */
    public boolean inPitLane;
    /**
     * AI temperament: larger values lower the chance of chasing rivals or items and widen the
     * random lane offset.
     */
    public byte aggression;
    /**
     * Set once a racer has finished; eliminated racers keep their health when hit and are ignored
     * as targets.
     */
    public boolean eliminated = false;
    /**
     * Race time at which the racer was destroyed, also set when the focus timer destroys it; 0
     * while alive. gameMode 1 and 2 rank by it.
     */
    public long lastLapTime;
    /**
     * One duration per lap, sized from GameConfig.totalLaps; 0 means that lap has no recorded
     * time.
     */
    public long[] lapTimes;
    /**
     * Game time at which the last lap was recorded; the next lap time is measured from it.
     */
    public long totalLapTime;
    /**
     * Offset of the orbiting type 0 weapon from the racer, kept from the previous frame.
     */
    int driftX = 0;
    int driftY = 0;
    /**
     * Fixed-point push from the orbiting type 0 weapon, added to the candidate position by
     * updatePosition and setPosition.
     */
    int bankX = 0;
    int bankY = 0;
    /**
     * Pending spin in degrees; steerRacer applies up to maxTurnRate of it per frame.
     */
    public short turnVelocity = 0;
    public short maxTurnRate = 0;
    /**
     * Spin stored by a drift pickup that the next steering input turns into turnVelocity; it
     * decays by 10 a frame.
     */
    public short turnBonus = 0;
    /**
     * Floor for maxTurnRate when turnBonus is released.
     */
    public short turnMinimum = 0;
    /**
     * prev* hold last frame's values so a wall hit or a car collision can restore them.
     */
    public short prevDirection = 90;
    /**
     * direction is where the car points; heading is where it travels and follows direction by
     * throttle percent.
     */
    public short direction = 90;
    public short prevHeading = 90;
    public short heading = 90;
    /**
     * Set by steerRacer when skidding, braking or boosting; recordTrail extends the tire trail
     * only while it is true.
     */
    boolean trailing = false;
    /**
     * Cleared when a drift ends; the next steering input then takes the turnBonus branch once.
     */
    boolean canSteer = true;
    /**
     * Seven probe points of the candidate position: 0 is the frame origin, 1 to 4 come from frame
     * data, 5 and 6 are midpoints of 2-3 and 1-4.
     */
    int[] probeX = {0, 0, 0, 0, 0, 0, 0};
    int[] probeY = {0, 0, 0, 0, 0, 0, 0};
    /**
     * Candidate fixed-point position written by updatePosition or setPosition.
     */
    int fixedX;
    int fixedY;
    /**
     * Candidate tile position, fixedX and fixedY shifted right by 13.
     */
    int tileX2;
    int tileY2;
    /**
     * True from a drift pickup until turnBonus runs out.
     */
    boolean drifting = false;
    /**
     * Boost frames left: above 0 boosts, 0 none, -1 after a wall hit cancels a boost.
     */
    public short boostTimer = -1;
    /**
     * Set by accelerate while speed2 is above -192; marks the frame for a trail.
     */
    boolean shouldBrake = false;
    /**
     * Ring of 10 trail samples, each holding two points of (x, y, layer).
     */
    short[][][] trailPoints = null;
    /**
     * Ring indices into trailPoints; the head slot is written every frame and recordTrail keeps
     * head and tail at most 7 apart.
     */
    byte trailHead = 0;
    byte trailTail = 0;
    /**
     * Makes the next trailing frame restart the trail at trailHead.
     */
    boolean trailReset = false;
    boolean impacted = false;
    boolean skipUpdate = false;
    byte spawnCount2 = 0;
    /**
     * True once health is below half; drawSparks draws only then.
     */
    boolean sparking = false;
    /**
     * Per-slot spark frame, -1 for a free slot.
     */
    byte[] sparkAge;
    byte sparkLimit = 8;
    byte[] sparkState;
    /**
     * Size of every per-racer spark array and the cap for sparkCount.
     */
    static byte maxSparks = 16;
    int[] sparkX;
    int[] sparkY;
    /**
     * Index 0 selects the weaponRange column, index 1 the projectileSpeed column.
     */
    public byte[] skillLevels = {0, 0};
    /**
     * Rows are weapon types 0 to 3 and columns skill levels: orbit radius, arm reach, bomb active
     * frames, and arrow range.
     */
    public static short[][] weaponRange = {{24, 36, 48}, {24, 36, 48}, {6, 12, 18}, {48, 96, 144}};
    /**
     * Per weapon type and skill level, the value used as damage and as the speed given to a struck
     * racer.
     */
    public static short[][] projectileSpeed = {{10, 15, 20, 25, 30}, {100, 150, 200, 250, 300}, {10, 13, 16, 19, 22},
            {160, 240, 300, 360, 420}};
    /**
     * Speed limit while boosting; baseSpeed - 96 after setupHandling.
     */
    public short boostSpeed;
    /**
     * Speed used on tiles that set moved; baseSpeed + 96.
     */
    public short roughSpeed;
    /**
     * Target speed while backing up; minus half of baseSpeed.
     */
    public short reverseSpeed;
    /**
     * Boosted target on tiles that set moved; equals baseSpeed right after setupHandling.
     */
    public short roughBoostSpeed = 0;
    /**
     * Frames counted on tiles that set moved; steerRacer corrects speed when it passes 2.
     */
    public byte stuckCounter = 2;
    public byte stuckLimit = 2;
    public static Sprite[] itemSlots;
    /**
     * Shared list of up to 10 dropped weapons that AI racers may steer to; registerPickup and
     * removePickup keep it.
     */
    public static Sprite[] pickupList;
    /**
     * Two weapon slots; null means empty.
     */
    public Sprite[] weapons = new Sprite[2];
    /**
     * One sprite reused for every spark drawn; it must be set before drawSparks runs.
     */
    public static Sprite sparkSprite = null;
    public static byte savedKind;
    public static int totalScore;
    public static int cash;
    public static int savedCash;
    public static int totalPoints;
    public static int points;
    public static int savedPoints;
    public static short playerHealth;
    public static short playerMaxHealth;
    public static short savedHealth;
    public static short savedMaxHealth;
    /**
     * awardFirst is read by computeScore, awardSecond is set when every rival is stopped, and
     * awardThird is cleared once the player is not leading after gate 2 of lap 1.
     */
    public static boolean awardFirst = false;
    public static boolean awardSecond = false;
    public static boolean awardThird = true;
    /**
     * Bonus per earned award, added into totalScore by computeScore.
     */
    public static int[] awardScores;
    /**
     * Statistics for GameCanvas.currentActor only: kills, deaths, damage dealt, and shots and hits
     * for accuracy.
     */
    public static byte kills = 0;
    public static byte deaths = 0;
    public static int damageDealt = 0;
    /**
     * Lets a fire press count at most one hit: cleared on firing, set by the first damage dealt
     * afterwards.
     */
    public static boolean hitMarked = false;
    public static int hits = 0;
    public static int shots = 0;
    /**
     * Frames in which the player's speed2 equals boostSpeed exactly.
     */
    public static int boostTicks = 0;
    public static boolean fastestLap = false;
    public static boolean passedCheckpoint = false;
    /**
     * Frames in which isSkidding ran for the player; wallFlag limits it to one count per
     * driveVehicle call.
     */
    public static int wallHits = 0;
    public static boolean wallFlag = false;
    public static boolean perfectLap = false;
    /**
     * Eleven score lines: 0 to 8 are parts, 9 their sum, 10 the running total.
     */
    public static int[] scoreBreakdown;
    public static byte[] upgrades = {0, 0};
    public static byte savedLevel = 1;
    public static byte unlockedLevel = 1;
    public static byte[] savedUpgrades = {0, 0};
    public static int[][] upgradeCosts = {{100, 100, 100, 100, 0}, {300, 800, 0, 0, 0}, {100, 300, 600, 900, 0}};
    public static final short[] levelCash = {500, 1000, 2000, 3000};
    /**
     * Vertical direction component for each whole degree, peaking at 124; callers divide by 124 or
     * shift right by 8 to scale it, and addAngle keeps indices in 0..359.
     */
    public static final int[] sinTable = {0, 2, 4, 6, 8, 10, 12, 15, 17, 19, 21, 23, 25, 27, 29, 32, 34, 36, 38, 40, 42, 44,
            46, 48, 50, 52, 54, 56, 58, 60, 61, 63, 65, 67, 69, 71, 72, 74, 76, 78, 79, 81, 82, 84, 86, 87, 89, 90, 92,
            93, 94, 96, 97, 99, 100, 101, 102, 103, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 114, 115, 116,
            117, 117, 118, 119, 119, 120, 120, 121, 121, 122, 122, 122, 123, 123, 123, 123, 123, 123, 123, 124, 123,
            123, 123, 123, 123, 123, 123, 122, 122, 122, 121, 121, 120, 120, 119, 119, 118, 117, 117, 116, 115, 114,
            114, 113, 112, 111, 110, 109, 108, 107, 106, 105, 103, 102, 101, 100, 99, 97, 96, 94, 93, 92, 90, 89, 87,
            86, 84, 82, 81, 79, 78, 76, 74, 72, 71, 69, 67, 65, 63, 61, 60, 58, 56, 54, 52, 50, 48, 46, 44, 42, 40, 38,
            36, 34, 32, 29, 27, 25, 23, 21, 19, 17, 15, 12, 10, 8, 6, 4, 2, 0, -2, -4, -6, -8, -10, -12, -15, -17, -19,
            -21, -23, -25, -27, -29, -32, -34, -36, -38, -40, -42, -44, -46, -48, -50, -52, -54, -56, -58, -60, -62,
            -63, -65, -67, -69, -71, -72, -74, -76, -78, -79, -81, -82, -84, -86, -87, -89, -90, -92, -93, -94, -96,
            -97, -99, -100, -101, -102, -103, -105, -106, -107, -108, -109, -110, -111, -112, -113, -114, -114, -115,
            -116, -117, -117, -118, -119, -119, -120, -120, -121, -121, -122, -122, -122, -123, -123, -123, -123, -123,
            -123, -123, -124, -123, -123, -123, -123, -123, -123, -123, -122, -122, -122, -121, -121, -120, -120, -119,
            -119, -118, -117, -117, -116, -115, -114, -114, -113, -112, -111, -110, -109, -108, -107, -106, -105, -103,
            -102, -101, -100, -99, -97, -96, -94, -93, -92, -90, -89, -87, -86, -84, -82, -81, -79, -78, -76, -74, -72,
            -71, -69, -67, -65, -63, -62, -60, -58, -56, -54, -52, -50, -48, -46, -44, -42, -40, -38, -36, -34, -32,
            -29, -27, -25, -23, -21, -19, -17, -15, -12, -10, -8, -6, -4, -2, 0};
    /**
     * Horizontal component matching sinTable, starting at 124 for angle 0; together they give the
     * direction vector for an angle.
     */
    public static final int[] cosTable = {124, 123, 123, 123, 123, 123, 123, 123, 122, 122, 122, 121, 121, 120, 120, 119,
            119, 118, 117, 117, 116, 115, 114, 114, 113, 112, 111, 110, 109, 108, 107, 106, 105, 103, 102, 101, 100, 99,
            97, 96, 94, 93, 92, 90, 89, 87, 86, 84, 82, 81, 79, 78, 76, 74, 72, 71, 69, 67, 65, 63, 62, 60, 58, 56, 54,
            52, 50, 48, 46, 44, 42, 40, 38, 36, 34, 32, 29, 27, 25, 23, 21, 19, 17, 15, 12, 10, 8, 6, 4, 2, 0, -2, -4,
            -6, -8, -10, -12, -15, -17, -19, -21, -23, -25, -27, -29, -32, -34, -36, -38, -40, -42, -44, -46, -48, -50,
            -52, -54, -56, -58, -60, -61, -63, -65, -67, -69, -71, -72, -74, -76, -78, -79, -81, -82, -84, -86, -87,
            -89, -90, -92, -93, -94, -96, -97, -99, -100, -101, -102, -103, -105, -106, -107, -108, -109, -110, -111,
            -112, -113, -114, -114, -115, -116, -117, -117, -118, -119, -119, -120, -120, -121, -121, -122, -122, -122,
            -123, -123, -123, -123, -123, -123, -123, -124, -123, -123, -123, -123, -123, -123, -123, -122, -122, -122,
            -121, -121, -120, -120, -119, -119, -118, -117, -117, -116, -115, -114, -114, -113, -112, -111, -110, -109,
            -108, -107, -106, -105, -103, -102, -101, -100, -99, -97, -96, -94, -93, -92, -90, -89, -87, -86, -84, -82,
            -81, -79, -78, -76, -74, -72, -71, -69, -67, -65, -63, -62, -60, -58, -56, -54, -52, -50, -48, -46, -44,
            -42, -40, -38, -36, -34, -32, -29, -27, -25, -23, -21, -19, -17, -15, -12, -10, -8, -6, -4, -2, 0, 2, 4, 6,
            8, 10, 12, 15, 17, 19, 21, 23, 25, 27, 29, 32, 34, 36, 38, 40, 42, 44, 46, 48, 50, 52, 54, 56, 58, 60, 62,
            63, 65, 67, 69, 71, 72, 74, 76, 78, 79, 81, 82, 84, 86, 87, 89, 90, 92, 93, 94, 96, 97, 99, 100, 101, 102,
            103, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 114, 115, 116, 117, 117, 118, 119, 119, 120, 120,
            121, 121, 122, 122, 122, 123, 123, 123, 123, 123, 123, 123, 124};
    /**
     * Camera angle that follows the player's heading by at most 15 degrees per frame in
     * driveVehicle.
     */
    public static short cameraHeading = 90;
    public static short cameraSpeed = 0;
    public static byte inputFlags = 0;
    /**
     * Canvas used for effects, announcements and the paused flag; each constructor call sets it.
     */
    public static GameCanvas effects;
    /**
     * Player steering built up by driveVehicle and passed to steerRacer as the per-frame direction
     * change.
     */
    public short steerVelocity = 0;
    /**
     * Steering limit in degrees per frame, 15 after setupHandling; steerStep is the per-frame
     * change.
     */
    public byte maxSteer;
    public byte steerStep;
    /**
     * autoDrive keeps the player accelerating without input; steerRacer clears driveable after a
     * wall hit or a spin-round, which stops that.
     */
    public static boolean autoDrive = false;
    public static boolean driveable = true;
    /**
     * When set, the player's weapons fire by themselves at anything in range.
     */
    public static boolean aggressive = false;
    /**
     * Countdown so the paused slowdown in driveVehicle acts every fourth frame.
     */
    public byte stuckDelay = 4;
    boolean pendingHit = false;
    /**
     * Bit for each probe index in probeDirections; probe 0 has none.
     */
    public static final byte[] directionBits = {0, 1, 2, 4, 8, 16, 32};
    /**
     * Percent of the direction-heading gap that heading closes per frame in steerRacer.
     */
    public short throttle = 100;
    public short headingError = 0;
    /**
     * Lowest throttle outside a drift.
     */
    public byte minThrottle = 15;
    public static byte maxCarry = 20;
    /**
     * True while a stored spin is being applied; driveVehicle ignores throttle input meanwhile.
     */
    public boolean turning = false;
    /**
     * Destructions credited in gameMode 0; updateRanking ranks by it there.
     */
    public byte killStreak = 0;
    public byte assists = 0;
    /**
     * Last racer that hit or collided with this one; credited with the kill in gameMode 0.
     */
    public Racer opponent;
    /**
     * Race time when the current focus was first set; focusRacer is the racer holding it in
     * gameMode 1.
     */
    public static long focusTime = 0L;
    public static Racer focusRacer = null;
    /**
     * Frames until a destroyed racer respawns in gameMode 0; starts at 30.
     */
    public byte respawnCountdown;
    public static byte killGoal = 3;
    public static final byte[] killGoalOptions = {3, 5, 7};
    /**
     * True once the destruction sound has played.
     */
    public boolean exploded = false;
    public static final int[] trailColors = {255, 43775, 65535};
    /**
     * Frame parity counter for exhaust puffs; -1 makes the first boost frame shift them.
     */
    public byte frameCounter;
    /**
     * Positions of the three exhaust puffs, 0 the newest.
     */
    public int trailX0;
    public int trailY0;
    public int trailX1;
    public int trailY1;
    public int trailX2;
    public int trailY2;
    /**
     * Drops by 2 per puff shift; new puffs stop showing once it is 6 or less.
     */
    public int trailAge;
    public boolean showTrail0;
    public boolean showTrail1;
    public boolean showTrail2;
    /**
     * Number of spark slots drawSparks uses.
     */
    public byte sparkCount = 5;
    /**
     * Number of wide smoke puffs a destroyed racer may still spawn.
     */
    public byte smokeBudget = 50;
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Link to the next racer in the list returned by findRacerAt.
     */
    public Racer nextNear;
    /**
     * Smoothed AI steering value passed to steerRacer.
     */
    public short steerAngle = 0;
    /**
     * Set when the chase line is blocked or during recovery; no new chase starts until the next
     * gate clears it.
     */
    public boolean lostTarget = false;
    /**
     * True until the first wall contact; lets the AI hold its heading before the first lap and
     * ignore small errors at gate 1 of lap 1.
     */
    public boolean allowFreeSpeed = true;
    /**
     * Position where stuck detection last saw the racer more than 72 units away.
     */
    public int lastPosX;
    public int lastPosY;
    public short stuckFrames;
    /**
     * Frames of forced full steering after a recovery.
     */
    public byte leftSpinTicks;
    public byte rightSpinTicks;
    /**
     * Squared distance to the player, written during the player's findNearbyRacer scan.
     */
    int playerDistanceSq = 0;
    static boolean isPlayerScan = false;

    /**
     * Compares _racer with every other racer on one score and swaps their ranks whenever the one
     * with the larger score holds the larger rank number, so the higher score ends with the lower
     * number. The score depends on gameMode: gate progress, kill streak, or time of destruction.
     * Only pairs that include _racer are reordered in one call.
     */
    public static void updateRanking(Racer _racer) {
        for (byte i = 0; i < GameConfig.racerCount; i++) {
            Racer other = GameConfig.racers[i];
            if (_racer != other) {
                long value = 0L;
                long otherValue = 0L;
                switch (GameConfig.gameMode) {
                    case -1:
                        {
                            // Segment 0 counts toward the next lap because lapCount rises only
                            // when gate 0 is passed. With trackLength 10, lap 1 at segment 9
                            // scores 19 and lap 1 at segment 0 scores 20; destroyed racers score
                            // 0.
                            int otherLaps = other.lapCount;
                            int laps = _racer.lapCount;
                            if (other.segment == 0) {
                                otherLaps++;
                            }
                            if (_racer.segment == 0) {
                                laps++;
                            }
                            if (_racer.health > 0) {
                                value = _racer.segment + laps * GameConfig.trackLength;
                            }
                            if (other.health > 0) {
                                otherValue = other.segment + otherLaps * GameConfig.trackLength;
                            }
                            break;
                        }
                    case 0:
                        value = _racer.killStreak;
                        otherValue = other.killStreak;
                        break;
                    case 1:
                    case 2:
                        value = _racer.lastLapTime;
                        otherValue = other.lastLapTime;
                        // Racers still alive have no time, so they get a large value and rank
                        // ahead of every destroyed racer; among destroyed racers the later
                        // destruction ranks better.
                        if (value == 0L) {
                            value = 86400000L;
                        }
                        if (otherValue == 0L) {
                            otherValue = 86400000L;
                        }
                        break;
                    default:
                        break;
                }
                // Swap when the order of values disagrees with the order of ranks; equal values
                // never swap.
                if (value > otherValue && _racer.rank > other.rank || otherValue > value && other.rank > _racer.rank) {
                    byte temp = other.rank;
                    other.rank = _racer.rank;
                    _racer.rank = temp;
                }
            }
        }
    }

    /**
     * Tests the racer's position against the bounds of its next gate and that gate's pit variant.
     * Inside, it passes the gate, may finish a lap, and segment advances with wrap-around.
     * Outside, it checks whether the racer drove back through the previous gate and if so steps
     * segment back, undoing a lap when that gate is 0. Returns true whenever segment changes,
     * after re-ranking.
     */
    public static boolean stepAlongTrack(Racer _racer) {
        boolean onTrack = containsPoint((short) _racer.tileX, (short) _racer.tileY, GameConfig.segmentBounds[_racer.segment]);
        boolean onPitLane = GameConfig.altSegmentPoints[_racer.segment] != null
                && containsPoint((short) _racer.tileX, (short) _racer.tileY, GameConfig.altSegmentBounds[_racer.segment]);
        if (!onTrack && !onPitLane) {
            // Indices wrap: with trackLength 12 and segment 1, two back is 11 and one back is 0.
            byte secondBack = (byte) (_racer.segment - 2);
            if (secondBack < 0) {
                secondBack += GameConfig.trackLength;
            }
            byte oneBack = (byte) (_racer.segment - 1);
            if (oneBack < 0) {
                oneBack += GameConfig.trackLength;
            }
            boolean inSecondBackPit = false;
            boolean inSecondBack = containsPoint((short) _racer.tileX, (short) _racer.tileY, GameConfig.segmentBounds[secondBack]);
            if (GameConfig.altSegmentPoints[secondBack] != null) {
                inSecondBackPit = containsPoint((short) _racer.tileX, (short) _racer.tileY, GameConfig.altSegmentBounds[secondBack]);
            }
            if (inSecondBack || inSecondBackPit) {
                boolean inOneBackPit = false;
                boolean inOneBack = containsPoint((short) _racer.tileX, (short) _racer.tileY, GameConfig.segmentBounds[oneBack]);
                if (GameConfig.altSegmentPoints[oneBack] != null) {
                    inOneBackPit = containsPoint((short) _racer.tileX, (short) _racer.tileY, GameConfig.altSegmentBounds[oneBack]);
                }
                // Being inside the box two gates back but not the one before means the racer went
                // back through gate oneBack; the pit boxes are used only while in the pit lane and
                // when that gate has one.
                if ((!_racer.inPitLane || GameConfig.altSegmentPoints[secondBack] == null) && inSecondBack && !inOneBack) {
                    _racer.segment = oneBack;
                    // Going back through gate 0 undoes a lap and its recorded time, which also
                    // winds totalLapTime back to the previous lap's end.
                    if (oneBack == 0 && _racer.lapCount > 0) {
                        _racer.lapCount--;
                        if (_racer.lapCount > 0 && _racer.lapCount <= GameConfig.totalLaps) {
                            _racer.totalLapTime -= _racer.lapTimes[_racer.lapCount - 1];
                            _racer.lapTimes[_racer.lapCount - 1] = 0L;
                        }
                    }
                    _racer.inPitLane = false;
                    updateRanking(_racer);
                    return true;
                }
                if (_racer.inPitLane && inSecondBackPit && !inOneBackPit) {
                    _racer.segment = oneBack;
                    updateRanking(_racer);
                    return true;
                }
            }
            return false;
        }
        // Inside both boxes leaves inPitLane true: the first test may clear it and the second sets
        // it again.
        if (_racer.inPitLane && onTrack) {
            _racer.inPitLane = false;
        }
        if (!_racer.inPitLane && onPitLane) {
            _racer.inPitLane = true;
        }
        // Laps count only in raceMode 0. The lapCount tests come first so lapTimes is never
        // indexed at -1 or past its end.
        if ((_racer.lapCount == 0 || _racer.lapCount > GameConfig.totalLaps || _racer.lapTimes[_racer.lapCount - 1] == 0L)
                && _racer.segment == 0 && GameConfig.raceMode == 0) {
            if (_racer.lapCount > 0 && _racer.lapCount <= GameConfig.totalLaps) {
                // Lap time is the gap since the last recording: gameMillis 95000 with totalLapTime
                // 40000 records 55000.
                _racer.lapTimes[_racer.lapCount - 1] = GameCanvas.gameMillis - _racer.totalLapTime;
                _racer.totalLapTime = GameCanvas.gameMillis;
                if (_racer == GameCanvas.currentActor) {
                    GameCanvas.lapTimeShownAt = GameCanvas.gameMillis;
                }
            }
            _racer.lapCount++;
        }
        _racer.segment = (byte) ((_racer.segment + 1) % GameConfig.trackLength);
        updateRanking(_racer);
        return true;
    }

    /**
     * Starts every idle weapon (phase 0) by moving it to phase 1 aimed along the racer's
     * direction; busy weapons are left alone. The sound plays only for slot 0 and only when
     * gameState is 1 or music is off.
     */
    public static void armWeapons(Racer _racer) {
        for (byte i = 0; i < 2; i++) {
            if (_racer.weapons[i] != null) {
                Sprite weapon = _racer.weapons[i];
                if (weapon.stateData[1] == 0) {
                    weapon.targetAngle = _racer.direction;
                    weapon.angle = 0;
                    weapon.stateData[1] = 1;
                    if (i == 0 && (GameCanvas.gameState == 1 || !Resources.musicEnabled)) {
                        Resources.playSound(_racer, weapon.attackFrame);
                    }
                }
            }
        }
    }

    /**
     * Stores the canvas, unpauses it, resets every shared race statistic and award for a new race,
     * and sizes lapTimes from GameConfig.totalLaps, which must be set first; resetRacer then
     * places the car.
     */
    public Racer(GameCanvas _canvas, byte _kind, byte _variant, int _x, int _y, short _angle, short _heading) {
        super(_kind, _variant, _x, _y, _angle);
        effects = _canvas;
        this.heading = _heading;
        boostTimer = 0;
        collisionMask = 0;
        awardFirst = false;
        awardSecond = false;
        awardThird = true;
        awardScores = new int[3];
        for (byte i = 0; i < 3; i++) {
            awardScores[i] = 0;
        }
        kills = 0;
        deaths = 0;
        damageDealt = 0;
        hitMarked = false;
        hits = 0;
        shots = 0;
        boostTicks = 0;
        fastestLap = false;
        passedCheckpoint = false;
        wallHits = 0;
        wallFlag = false;
        perfectLap = false;
        scoreBreakdown = new int[11];
        for (byte i = 0; i < 11; i++) {
            scoreBreakdown[i] = 0;
        }
        lapTimes = new long[GameConfig.totalLaps];
        for (byte i = 0; i < lapTimes.length; i++) {
            lapTimes[i] = 0L;
        }
        lastLapTime = 0L;
        effects.paused = false;
        resetRacer(this);
    }

    /**
     * Puts the racer back on its start tile and gate with full health and a 30-frame respawn
     * counter. The trail ring is refilled with the start position so old samples draw nothing, and
     * every spark slot is freed. A default weapon for the racer's kind is given only when both
     * slots are empty, so carried weapons survive a respawn.
     */
    public static void resetRacer(Racer _racer) {
        _racer.respawnCountdown = 30;
        _racer.lastPosX = 0;
        _racer.lastPosY = 0;
        _racer.stuckFrames = 0;
        _racer.direction = _racer.heading;
        _racer.frame = Sprite.toDirection(_racer.heading);
        _racer.segment = _racer.startSegment;
        _racer.lapCount = 0;
        _racer.laneOffset = 0;
        _racer.inPitLane = false;
        _racer.tileX = _racer.startTileX;
        _racer.tileY = _racer.startTileY;
        // Fixed-point position: tile coordinates shifted left by 13.
        _racer.pixelX = _racer.tileX << 13;
        _racer.pixelY = _racer.tileY << 13;
        _racer.trailPoints = new short[10][2][3];
        for (byte i = 0; i < 10; i++) {
            _racer.trailPoints[i][0][0] = (short) _racer.tileX;
            _racer.trailPoints[i][0][1] = (short) _racer.tileY;
            _racer.trailPoints[i][1][0] = (short) _racer.tileX;
            _racer.trailPoints[i][1][1] = (short) _racer.tileY;
            _racer.trailPoints[i][1][2] = (short) _racer.tileState;
        }
        _racer.sparkX = new int[maxSparks];
        _racer.sparkY = new int[maxSparks];
        _racer.sparkState = new byte[maxSparks];
        _racer.sparkAge = new byte[maxSparks];
        for (byte i = 0; i < maxSparks; i++) {
            _racer.sparkState[i] = -1;
        }
        _racer.trailHead = 0;
        _racer.sparking = false;
        _racer.trailing = false;
        _racer.pauseTimer = 0;
        _racer.hitState = -1;
        _racer.phase = -1;
        _racer.targetTimer = -1;
        _racer.chaseTarget = null;
        _racer.speed2 = 0;
        _racer.health = _racer.maxHealth;
        _racer.targetSpeed = _racer.baseSpeed;
        if (_racer.weapons[0] == null && _racer.weapons[1] == null) {
            switch (_racer.kind) {
                case 0:
                    _racer.weapons[0] = new Sprite((byte) 7, (byte) 5, 0, 0, (short) 0);
                    break;
                case 1:
                    _racer.weapons[0] = new Sprite((byte) 5, (byte) 6, 0, 0, (short) 0);
                    break;
                case 2:
                    _racer.weapons[0] = new Sprite((byte) 4, (byte) 7, 0, 0, (short) 0);
                    break;
                case 3:
                    _racer.weapons[0] = new Sprite((byte) 8, (byte) 5, 0, 0, (short) 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Turns the player's key mask into speed and steering changes, then calls steerRacer and moves
     * the camera. Bits as tested: 1 and 2 steer, 4 accelerates, 8 brakes or reverses, 16 fires.
     * With no input, while paused, or when destroyed, steering stops, and while paused speed
     * bleeds toward zero. It ends by stepping GameCanvas.currentActor along the track, so it is
     * meant for that racer.
     */
    public static void driveVehicle(Racer _racer, byte _keyMask) {
        // Clearing wallFlag allows one wallHits count this frame.
        wallFlag = false;
        _racer.shouldBrake = false;
        boolean steering = false;
        if (!effects.paused && _racer.health > 0 && (_keyMask != 0 || autoDrive && driveable)) {
            if (!_racer.turning) {
                // Acceleration runs when bit 4 is held, or when auto-drive is on with bit 8 up;
                // otherwise bit 8 decelerates, except on ground that sets moved while speed2 is at
                // or above -roughSpeed.
                if ((_keyMask & 4) <= 0 && (!autoDrive || !driveable || (_keyMask & 8) > 0)) {
                    if ((_keyMask & 8) > 0 && (!_racer.moved || _racer.speed2 < -_racer.roughSpeed)) {
                        decelerate(_racer);
                    }
                } else if (_racer.moved && _racer.speed2 <= _racer.roughSpeed) {
                    if (_racer.speed2 > 0) {
                        accelerate(_racer);
                    }
                } else {
                    accelerate(_racer);
                }
            }
            // A near-stopped car given a steering key gets speed ±32 so it can turn; 32 is the
            // smallest magnitude steerRacer does not zero. The sign is +32 only when the last wall
            // contact was probe 1 alone or probe 2 alone.
            if (Math.abs(_racer.speed2) < 16 && ((_keyMask & 1) > 0 || (_keyMask & 2) > 0) && (_keyMask & 8) == 0) {
                if (_racer.collisionMask != 1 && _racer.collisionMask != 2) {
                    _racer.speed2 = -32;
                } else {
                    _racer.speed2 = 32;
                }
            }
            // Steering sense flips with the sign of speed2. Turning the other way first resets
            // steerVelocity to 0, then it grows by steerStep per frame until it passes maxSteer:
            // step 4 and limit 15 give -4, -8, -12, -16 and stop.
            if (_racer.speed2 < 0 && (_keyMask & 2) > 0 || _racer.speed2 > 0 && (_keyMask & 1) > 0) {
                steering = true;
                if (_racer.steerVelocity > 0) {
                    _racer.steerVelocity = 0;
                } else if (_racer.steerVelocity > -_racer.maxSteer) {
                    _racer.steerVelocity -= _racer.steerStep;
                }
            } else if (_racer.speed2 < 0 && (_keyMask & 1) > 0 || _racer.speed2 > 0 && (_keyMask & 2) > 0) {
                steering = true;
                if (_racer.steerVelocity < 0) {
                    _racer.steerVelocity = 0;
                } else if (_racer.steerVelocity < _racer.maxSteer) {
                    _racer.steerVelocity += _racer.steerStep;
                }
            }
            // Each fire press counts a shot and clears hitMarked so the next damage dealt counts
            // one hit.
            if ((_keyMask & 16) > 0) {
                hitMarked = false;
                shots++;
                armWeapons(_racer);
            }
            if (!steering) {
                _racer.steerVelocity = 0;
            }
        } else {
            _racer.steerVelocity = 0;
            if (effects.paused) {
                // Every fourth frame while paused, one step of speed toward zero, clamped so it
                // does not cross zero.
                if (_racer.stuckDelay == 0) {
                    _racer.stuckDelay = 4;
                    if (_racer.speed2 < 0) {
                        decelerate(_racer);
                        if (_racer.speed2 > 0) {
                            _racer.speed2 = 0;
                        }
                    }
                    if (_racer.speed2 > 0) {
                        accelerate(_racer);
                        if (_racer.speed2 < 0) {
                            _racer.speed2 = 0;
                        }
                    }
                }
                _racer.stuckDelay--;
            }
        }
        // With aggressive set, the player fires whenever findNearbyRacer finds a rival in weapon
        // range and actionTimer has run out.
        if (findNearbyRacer(_racer) != null && aggressive && GameCanvas.actionTimer <= 0L) {
            hitMarked = false;
            shots++;
            armWeapons(_racer);
        }
        // Boosting accelerates every frame; otherwise speed2 below baseSpeed is raised by one
        // acceleration step.
        if (_racer.boostTimer > 0) {
            accelerate(_racer);
        } else if (_racer.speed2 < _racer.baseSpeed) {
            _racer.speed2 += _racer.acceleration;
        }
        steerRacer(_racer, _racer.steerVelocity);
        // Camera follows heading by at most 15 degrees per frame: camera 90 and heading 130 give
        // 105, then 120, then 130.
        short cameraDelta = angleDiff(cameraHeading, _racer.heading);
        if (Math.abs(cameraDelta) > 15) {
            if (cameraDelta < 0) {
                cameraHeading = addAngle(cameraHeading, (short) -15);
            } else {
                cameraHeading = addAngle(cameraHeading, (short) 15);
            }
        } else {
            cameraHeading = _racer.heading;
        }
        // Gate progress here is checked for the player only.
        stepAlongTrack(GameCanvas.currentActor);
    }

    /**
     * Checks the four corners of a box in the order top-left, top-right, bottom-left, bottom-right
     * and stops at the first blocked tile, spawning one impact effect there jittered by up to 4
     * units each way. Returns false in gameState 3. Corners off the map count as blocked.
     */
    public static boolean shootAtTarget(Sprite _sprite, int _aX, int _aY, int _aW, int _aH) {
        if (GameCanvas.gameState == 3) {
            return false;
        }
        if (isBlockedTile(_sprite, _aX, _aY)) {
            effects.spawnEffect(_aX + random.nextInt() % 5, _aY + random.nextInt() % 5, _sprite.tileState);
            return true;
        }
        int aw = _aX + _aW;
        if (isBlockedTile(_sprite, aw, _aY)) {
            effects.spawnEffect(aw + random.nextInt() % 5, _aY + random.nextInt() % 5, _sprite.tileState);
            return true;
        }
        int ah = _aY + _aH;
        if (isBlockedTile(_sprite, _aX, ah)) {
            effects.spawnEffect(_aX + random.nextInt() % 5, ah + random.nextInt() % 5, _sprite.tileState);
            return true;
        }
        if (isBlockedTile(_sprite, aw, ah)) {
            effects.spawnEffect(aw + random.nextInt() % 5, ah + random.nextInt() % 5, _sprite.tileState);
            return true;
        }
        return false;
    }

    /**
     * Like shootAtTarget but checks all four corners, spawns an effect at each blocked one, and
     * adds extra effects between blocked pairs; returns whether any corner was blocked.
     */
    public static boolean shootSpread(Sprite _sprite, int _aX, int _aY, int _aW, int _aH) {
        if (GameCanvas.gameState == 3) {
            return false;
        }
        boolean hitAny = false;
        boolean topLeft = false;
        boolean topRight = false;
        boolean bottomLeft = false;
        boolean bottomRight = false;
        if (isBlockedTile(_sprite, _aX, _aY)) {
            effects.spawnEffect(_aX + random.nextInt() % 5, _aY + random.nextInt() % 5, _sprite.tileState);
            topLeft = true;
            hitAny = true;
        }
        int aw = _aX + _aW;
        if (isBlockedTile(_sprite, aw, _aY)) {
            effects.spawnEffect(aw + random.nextInt() % 5, _aY + random.nextInt() % 5, _sprite.tileState);
            topRight = true;
            hitAny = true;
        }
        int ah = _aY + _aH;
        if (isBlockedTile(_sprite, _aX, ah)) {
            effects.spawnEffect(_aX + random.nextInt() % 5, ah + random.nextInt() % 5, _sprite.tileState);
            bottomLeft = true;
            hitAny = true;
        }
        if (isBlockedTile(_sprite, aw, ah)) {
            effects.spawnEffect(aw + random.nextInt() % 5, ah + random.nextInt() % 5, _sprite.tileState);
            bottomRight = true;
            hitAny = true;
        }
        // Extra effects mark the midpoints of the top, left and bottom edges when both of their
        // corners are blocked; the last pair uses the box centre.
        if (topLeft && topRight) {
            effects.spawnEffect((_aX + aw >> 1) + random.nextInt() % 5, _aY + random.nextInt() % 5, _sprite.tileState);
        }
        if (topLeft && bottomLeft) {
            effects.spawnEffect(_aX + random.nextInt() % 5, (_aY + ah >> 1) + random.nextInt() % 5, _sprite.tileState);
        }
        if (bottomLeft && bottomRight) {
            effects.spawnEffect((_aX + aw >> 1) + random.nextInt() % 5, ah + random.nextInt() % 5, _sprite.tileState);
        }
        if (topRight && bottomRight) {
            effects.spawnEffect((_aX + aw >> 1) + random.nextInt() % 5, (_aY + ah >> 1) + random.nextInt() % 5, _sprite.tileState);
        }
        return hitAny;
    }

    /**
     * Builds a mask of blocked probes 1 to 6 at the candidate position: probe i adds
     * directionBits[i], so probe 1 is bit 1 and probe 6 is bit 32, giving 0..63. moved is cleared
     * first so isBlockedTile sets it afresh from these probes.
     */
    public static byte probeDirections(Racer _racer) {
        _racer.moved = false;
        byte mask = 0;
        for (byte i = 1; i < 7; i++) {
            if (isBlockedTile(_racer, _racer.probeX[i], _racer.probeY[i])) {
                mask += directionBits[i];
            }
        }
        return mask;
    }

    /**
     * Tells whether a point is solid for the sprite and, as a side effect, sets the sprite's moved
     * flag when the tile's flags are 1 or its type is negative. Points off the map are solid, as
     * are tiles flagged 32. On layer 0 edge tiles block by which side of the edge the sprite lies;
     * on layer 1 some types block on one side of a line from the tile.
     */
    public static boolean isBlockedTile(Sprite _sprite, int _x, int _y) {
        if (_y < GameConfig.mapHeight && _y >= 0 && _x < GameConfig.mapWidth && _x >= 0) {
            short tile = GameConfig.tileAt(_x, _y);
            byte type = GameConfig.tileTypes[tile];
            if (type >= 0) {
                byte flags = GameConfig.tileFlags[type];
                if (flags == 1) {
                    _sprite.moved = true;
                }
                if (flags == 32) {
                    return true;
                }
            } else {
                _sprite.moved = true;
            }
            if (_sprite.tileState == 0 && GameConfig.hasEdge(type)) {
                short edge = GameConfig.edgePos(tile);
                // Left edges block when the sprite is right of edge; right edges block when it is
                // left of edge + 24. This test uses the sprite's own tileX, not the probed point.
                if (GameConfig.isLeftEdge(type) && _sprite.tileX > edge || GameConfig.isRightEdge(type) && _sprite.tileX < edge + 24) {
                    return true;
                }
            }
            if (_sprite.tileState == 1) {
                short edgeY = GameConfig.edgeY(tile);
                // Types 17, 20 and 23 block points with y below edgeY + 12; type 19 blocks points
                // with y above edgeY + 6.
                if (type == 17 || type == 20 || type == 23) {
                    return _y < edgeY + 12;
                }
                if (type == 19) {
                    return _y > edgeY + 6;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the lowest index among probes 1 to 6 of _racerA that lies inside _racerB's bounds,
     * or -1 when none does; probe 0 is not tested.
     */
    private static byte findClearProbe(Racer _racerA, Racer _racerB) {
        for (byte i = 1; i < 7; i++) {
            if (containsPoint((short) _racerA.probeX[i], (short) _racerA.probeY[i], _racerB.bounds)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Nudges speed2 by 64 forward or back, recomputes the candidate from it, updates bounds at the
     * committed tile position, and returns the blocked-probe mask. The speed change stays, so
     * repeated calls move the candidate further from pixelX and pixelY.
     */
    public static byte tryTurn(Racer _racer, boolean _forward) {
        if (_forward) {
            _racer.speed2 += 64;
        } else {
            _racer.speed2 -= 64;
        }
        updatePosition(_racer);
        setBounds(_racer.bounds, Sprite.frameData[_racer.kind][0][2], Sprite.frameData[_racer.kind][0][3], _racer.tileX, _racer.tileY, _racer.direction);
        return probeDirections(_racer);
    }

    /**
     * Pushes two overlapping cars apart by repeated tryTurn nudges on their candidate positions,
     * with both speeds zeroed first so only the nudges count. It alternates B, A, B until a nudge
     * meets a wall; after that it keeps nudging whichever car was due next, and a second wall
     * contact ends the loop. It also stops once B's probes leave A's bounds or after 7 steps, then
     * restores the saved speeds, where a wall contact on one car reversed the other's.
     */
    public static void resolveCollision(Racer _racerA, Racer _racerB) {
        short speedB = _racerB.speed2;
        short speedA = _racerA.speed2;
        boolean forwardA = false;
        boolean forwardB = false;
        if (_racerA.speed2 > 0) {
            forwardA = true;
        }
        if (_racerB.speed2 > 0) {
            forwardB = true;
        }
        _racerA.speed2 = 0;
        _racerB.speed2 = 0;
        boolean moveB = true;
        byte steps = 0;
        boolean bounced = false;
        do {
            if (moveB) {
                if (!bounced) {
                    moveB = false;
                }
                // A blocked nudge is undone by one in the opposite direction, which returns speed2
                // and recomputes the candidate.
                if (tryTurn(_racerB, forwardB) > 0) {
                    tryTurn(_racerB, !forwardB);
                    if (bounced) {
                        steps = 50;
                    }
                    bounced = true;
                    speedA = (short) -speedA;
                }
            } else {
                if (!bounced) {
                    moveB = true;
                }
                if (tryTurn(_racerA, forwardA) > 0) {
                    tryTurn(_racerA, !forwardA);
                    if (bounced) {
                        steps = 50;
                    }
                    bounced = true;
                    speedB = (short) -speedB;
                }
            }
            // steps becomes 50 on a second wall contact, which fails the steps < 7 test.
            steps++;
        } while (findClearProbe(_racerB, _racerA) > -1 && steps < 7);
        _racerA.speed2 = speedA;
        _racerB.speed2 = speedB;
    }

    /**
     * Checks each unordered pair of racers on the same layer once. On overlap both cars return to
     * the frame, heading and direction saved by steerRacer, the faster car shoves the slower one
     * away, speeds are traded, resolveCollision separates the candidates, and both candidates are
     * committed. Each car records the other as opponent.
     */
    public static void resolveAllCollisions() {
        for (byte indexA = 0; indexA < GameConfig.racerCount - 1; indexA++) {
            Racer racerA = GameConfig.racers[indexA];
            for (byte indexB = (byte) (indexA + 1); indexB < GameConfig.racerCount; indexB++) {
                Racer racerB = GameConfig.racers[indexB];
                if (racerA.tileState == racerB.tileState && findClearProbe(racerB, racerA) > -1) {
                    racerA.frame = racerA.prevFrame;
                    racerA.heading = racerA.prevHeading;
                    racerA.direction = racerA.prevDirection;
                    racerB.frame = racerB.prevFrame;
                    racerB.heading = racerB.prevHeading;
                    racerB.direction = racerB.prevDirection;
                    Racer other;
                    Racer effected;
                    // A tie makes racerA the slower car.
                    if (Math.abs(racerA.speed2) > Math.abs(racerB.speed2)) {
                        other = racerA;
                        effected = racerB;
                    } else {
                        other = racerB;
                        effected = racerA;
                    }
                    Resources.playSpeedSound(other);
                    // angleTo points from effected back toward other, so the non-positive speed
                    // given below carries effected away from other.
                    short angleAtoB = (short) angleTo(effected.tileX - other.tileX, effected.tileY - other.tileY);
                    effected.heading = angleAtoB;
                    // other's heading is mirrored about angleAtoB: heading 100 with angleAtoB 120
                    // becomes 80.
                    other.heading = addAngle(other.heading, (short) -angleDiff(other.heading, angleAtoB));
                    short tmpSpeed = other.speed2;
                    // Speed trade: other at -300 and effected at -100 give deltaSpeed 164, other
                    // becomes -136 and effected -136.
                    short deltaSpeed = (short) (Math.abs(effected.speed2) + 64);
                    if (other.speed2 < 0) {
                        other.speed2 += deltaSpeed;
                    } else {
                        other.speed2 -= deltaSpeed;
                    }
                    effected.speed2 = (short) -Math.abs(Math.abs(tmpSpeed) - deltaSpeed);
                    resolveCollision(other, effected);
                    // The slower car spins toward other's heading, a quarter of the gap per frame.
                    short headingGap = angleDiff(other.heading, effected.heading);
                    effected.turnVelocity = headingGap;
                    effected.maxTurnRate = (short) Math.abs(headingGap >> 2);
                    other.pixelX = other.fixedX;
                    other.pixelY = other.fixedY;
                    other.tileX = other.tileX2;
                    other.tileY = other.tileY2;
                    effected.pixelX = effected.fixedX;
                    effected.pixelY = effected.fixedY;
                    effected.tileX = effected.tileX2;
                    effected.tileY = effected.tileY2;
                    effected.opponent = other;
                    other.opponent = effected;
                }
            }
        }
    }

    /**
     * Derives the seven probes from the candidate tile position and the current frame's data:
     * columns 4-5 place probe 0 relative to the centre, columns 6-13 offset probes 1 to 4 from
     * probe 0, and probes 5 and 6 are midpoints. Because it uses tileX2, the probes describe the
     * candidate position, not the committed one.
     */
    public static void computeProbes(Racer _racer) {
        _racer.probeX[0] = _racer.tileX2 - Sprite.frameData[_racer.kind][_racer.frame][4];
        _racer.probeY[0] = _racer.tileY2 - Sprite.frameData[_racer.kind][_racer.frame][5];
        _racer.probeX[1] = _racer.probeX[0] + Sprite.frameData[_racer.kind][_racer.frame][6];
        _racer.probeY[1] = _racer.probeY[0] + Sprite.frameData[_racer.kind][_racer.frame][7];
        _racer.probeX[2] = _racer.probeX[0] + Sprite.frameData[_racer.kind][_racer.frame][8];
        _racer.probeY[2] = _racer.probeY[0] + Sprite.frameData[_racer.kind][_racer.frame][9];
        _racer.probeX[3] = _racer.probeX[0] + Sprite.frameData[_racer.kind][_racer.frame][10];
        _racer.probeY[3] = _racer.probeY[0] + Sprite.frameData[_racer.kind][_racer.frame][11];
        _racer.probeX[4] = _racer.probeX[0] + Sprite.frameData[_racer.kind][_racer.frame][12];
        _racer.probeY[4] = _racer.probeY[0] + Sprite.frameData[_racer.kind][_racer.frame][13];
        // Addition binds tighter than the shift, so these are halved sums.
        _racer.probeX[5] = _racer.probeX[2] + _racer.probeX[3] >> 1;
        _racer.probeY[5] = _racer.probeY[2] + _racer.probeY[3] >> 1;
        _racer.probeX[6] = _racer.probeX[1] + _racer.probeX[4] >> 1;
        _racer.probeY[6] = _racer.probeY[1] + _racer.probeY[4] >> 1;
    }

    // Positions are kept with 13 fractional bits.
    public static void updatePosition(Racer _racer) {
        // Computes the candidate one frame ahead along heading, turned by headingOffset on edge
        // tiles, plus the weapon bank push, without committing it; steerRacer or
        // resolveAllCollisions later copies fixedX and fixedY into pixelX and pixelY. Example:
        // heading 0 reads 124 from cosTable, so speed2 -300 moves fixedX by -37200, about 4.5 tile
        // units.
        short angle = _racer.heading;
        if (_racer.headingOffset != 0) {
            angle = addAngle(_racer.heading, _racer.headingOffset);
        }
        _racer.fixedX = _racer.pixelX + cosTable[angle] * _racer.speed2 + _racer.bankX;
        _racer.fixedY = _racer.pixelY + sinTable[angle] * _racer.speed2 + _racer.bankY;
        _racer.tileX2 = _racer.fixedX >> 13;
        _racer.tileY2 = _racer.fixedY >> 13;
        computeProbes(_racer);
    }

    /**
     * Same candidate computation as updatePosition for a given angle and speed, so avoidObstacle
     * can test spots without changing speed2 or heading.
     */
    public static void setPosition(Racer _racer, short _angle, short _speed) {
        if (_racer.headingOffset != 0) {
            _angle = addAngle(_angle, _racer.headingOffset);
        }
        _racer.fixedX = _racer.pixelX + cosTable[_angle] * _speed + _racer.bankX;
        _racer.fixedY = _racer.pixelY + sinTable[_angle] * _speed + _racer.bankY;
        _racer.tileX2 = _racer.fixedX >> 13;
        _racer.tileY2 = _racer.fixedY >> 13;
        computeProbes(_racer);
    }

    /**
     * Runs after a candidate move: if any probe is blocked it cancels boost and spin, turns the
     * car 15 degrees away, and searches for a free spot near the committed position. Returns true
     * only when the car is still blocked after sideways pushes, and steerRacer then rolls back
     * frame and direction while heading keeps the turn. A false return lets steerRacer commit the
     * spot found. speed2 ends as a reversed fraction of its entry value.
     */
    public static boolean avoidObstacle(Racer _racer) {
        _racer.collisionMask = probeDirections(_racer);
        if (_racer.collisionMask > 0) {
            _racer.boostTimer = -1;
            _racer.turnVelocity = 0;
            _racer.turnBonus = 0;
            Resources.playSpeedSound(_racer);
            boolean wantRight = true;
            if (_racer.speed2 > 0) {
                wantRight = false;
            }
            boolean retry = true;
            byte bits = -1;
            short savedSpeed = _racer.speed2;
            short turnAmount = 15;
            // Turn sign: -15 when probe 2 is blocked, +15 otherwise, negated while speed2 is
            // positive.
            if ((_racer.collisionMask & 2) > 0) {
                turnAmount = -15;
            }
            if (_racer.speed2 > 0) {
                turnAmount = (short) -turnAmount;
            }
            _racer.direction = addAngle(_racer.direction, turnAmount);
            _racer.frame = Sprite.toDirection(_racer.direction);
            _racer.heading = addAngle(_racer.heading, turnAmount);
            // Steps speed2 by 64 toward and across zero through tryTurn; once the sign flips, the
            // candidate is recomputed at speed 0, the committed position with the new heading, and
            // probed. From -200 this takes four calls: -136, -72, -8, 56.
            while (retry) {
                bits = tryTurn(_racer, wantRight);
                if (bits < 0) {
                    retry = false;
                    continue;
                }
                if (wantRight && _racer.speed2 > 0 || !wantRight && _racer.speed2 < 0) {
                    setPosition(_racer, _racer.heading, (short) 0);
                    retry = false;
                    bits = probeDirections(_racer);
                }
            }
            // Still blocked: push sideways at 90 degrees to heading in steps growing by 32, up to
            // six tries; probes 2, 3 or 5 pick the -90 side, and a positive speed2 (now past zero)
            // flips it.
            if (bits > 0) {
                short dir = 90;
                if ((bits & 16) > 0 || (bits & 2) > 0 || (bits & 4) > 0) {
                    dir = -90;
                }
                if (_racer.speed2 > 0) {
                    dir = (short) -dir;
                }
                short angleAway = addAngle(_racer.heading, dir);
                byte tries = 0;
                short push = -32;
                do {
                    setPosition(_racer, angleAway, push);
                    bits = probeDirections(_racer);
                    tries++;
                    push -= 32;
                } while (bits > 0 && tries < 6);
            }
            // Bounce: above 400 in magnitude a quarter of the entry speed is kept, otherwise half,
            // both reversed, so -500 becomes 125 and -200 becomes 100.
            if (Math.abs(savedSpeed) > 400) {
                _racer.speed2 = (short) -(savedSpeed >> 2);
            } else {
                _racer.speed2 = (short) -(savedSpeed >> 1);
            }
            if (bits > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether speed and turn exceed skidLimit, scaled by maxHealth, and counts wallHits once
     * per driveVehicle call for the player. Rivals ranked behind the player that are not active
     * never skid. With maxHealth 500 and speed2 300, turn 40 gives exactly 6000, no skid, while
     * turn 42 gives 6300, a skid.
     */
    public static boolean isSkidding(Racer _racer, int _turn) {
        if (GameCanvas.currentActor != null && _racer != GameCanvas.currentActor && _racer.rank > GameCanvas.currentActor.rank && !_racer.active) {
            return false;
        }
        if (!wallFlag && _racer == GameCanvas.currentActor) {
            wallHits++;
            wallFlag = true;
        }
        if (Math.abs((_racer.speed2 << 1) * (_turn >> 1) * _racer.maxHealth / 1000) > skidLimit) {
            return true;
        }
        return false;
    }

    /**
     * Derives handling from baseSpeed and maxHealth, so both must be set first. Example: baseSpeed
     * -400, maxHealth 500 and level 1 give roughSpeed -304, reverseSpeed 200, boostSpeed -496 and
     * acceleration 48 + 32 = 80, halved to 40 for the player.
     */
    public static void setupHandling(Racer _racer, byte _level) {
        _racer.maxSteer = 15;
        _racer.steerStep = 4;
        _racer.roughSpeed = (short) (_racer.baseSpeed + 96);
        _racer.reverseSpeed = (short) -(_racer.baseSpeed >> 1);
        _racer.roughBoostSpeed = (short) (_racer.roughSpeed - 96);
        _racer.boostSpeed = (short) (_racer.baseSpeed - 96);
        _racer.acceleration = (short) (96 * _racer.baseSpeed * _racer.maxHealth / -400000);
        _racer.acceleration += (short) ((_level + 1) * 16);
        if (_racer == GameCanvas.currentActor) {
            _racer.acceleration /= 2;
        }
    }

    /**
     * Runs one frame of motion for any racer: edge offsets, stored spin and the steering delta
     * turn direction, heading catches up by throttle percent, spin-rounds are handled, then the
     * candidate is moved, checked against walls, committed or rolled back, and trail, tile and
     * pickup updates run. Returns false on every path.
     */
    public static boolean steerRacer(Racer _racer, short _deltaAngle) {
        // Boost counts down here once per frame.
        if (_racer.boostTimer > 0) {
            _racer.boostTimer--;
        }
        // On layer 1 an edge tile starts a ±30 offset that stays until a tile that is not
        // steerable; layer 0 clears it.
        if (_racer.tileState == 1) {
            if (_racer.headingOffset == 0) {
                if (GameConfig.isLeftEdge(_racer.tileType)) {
                    _racer.headingOffset = -30;
                } else if (GameConfig.isRightEdge(_racer.tileType)) {
                    _racer.headingOffset = 30;
                }
            } else if (!GameConfig.isSteerable(_racer.tileType)) {
                _racer.headingOffset = 0;
            }
        } else if (_racer.tileState == 0) {
            _racer.headingOffset = 0;
        }
        // Saved so a wall hit here or a car collision later can restore them.
        _racer.prevFrame = _racer.frame;
        _racer.prevHeading = _racer.heading;
        _racer.prevDirection = _racer.direction;
        _racer.trailing = false;
        // Stored spin is applied at most maxTurnRate per frame: 50 with rate 12 turns 12 and
        // leaves 38. A stopped car loses its spin.
        if (_racer.turnVelocity != 0) {
            if (_racer.speed2 != 0) {
                short spinDelta;
                if (_racer.turnVelocity > _racer.maxTurnRate) {
                    spinDelta = _racer.maxTurnRate;
                    _racer.turnVelocity -= _racer.maxTurnRate;
                } else if (_racer.turnVelocity < -_racer.maxTurnRate) {
                    spinDelta = (short) -_racer.maxTurnRate;
                    _racer.turnVelocity += _racer.maxTurnRate;
                } else {
                    spinDelta = _racer.turnVelocity;
                    _racer.turnVelocity = 0;
                    _racer.turnBonus = 0;
                    _racer.turning = false;
                }
                _racer.direction = addAngle(_racer.direction, spinDelta);
            } else {
                _racer.turnVelocity = 0;
                _racer.turnBonus = 0;
                _racer.turning = false;
            }
        } else {
            _racer.turning = false;
        }
        _racer.direction = addAngle(_racer.direction, _deltaAngle);
        short directionError = angleDiff(_racer.heading, _racer.direction);
        _racer.headingError = (short) Math.abs(directionError);
        // Steering input releases a stored drift bonus, or the one-time turn after canSteer was
        // cleared, as spin in the steering direction.
        if (_deltaAngle != 0) {
            if (_racer.turnBonus != 0 || !_racer.canSteer) {
                if (_deltaAngle > 0) {
                    _racer.turnVelocity += _racer.turnBonus;
                } else {
                    _racer.turnVelocity += (short) -_racer.turnBonus;
                }
                if (_racer.maxTurnRate < _racer.turnMinimum) {
                    _racer.maxTurnRate = _racer.turnMinimum;
                }
                _racer.canSteer = true;
                _racer.turning = true;
                _racer.turnBonus = 0;
            }
        } else if (directionError != 0 && _racer.turnVelocity != 0 && !_racer.drifting) {
            short correction = directionError;
            if (correction > 20) {
                correction = 20;
            } else if (correction < -20) {
                correction = -20;
            }
            _racer.direction = addAngle(_racer.direction, (short) -correction);
        }
        _racer.trailing = false;
        boolean limitSteer = false;
        // Skid throttle is (380 - |speed2|)·100/480 clamped to 20..100, so 100 gives 58 and 300
        // gives 20; heading then turns at most 7 degrees this frame.
        if (isSkidding(_racer, directionError)) {
            _racer.throttle = (short) ((380 - Math.abs(_racer.speed2)) * 100 / 480);
            if (_racer.throttle > 100) {
                _racer.throttle = 100;
            }
            if (_racer.throttle < 20) {
                _racer.throttle = 20;
            }
            _racer.trailing = true;
            limitSteer = true;
        } else if (_racer.headingError > 20) {
            _racer.throttle = 10;
            _racer.trailing = true;
        } else {
            _racer.throttle = 100;
        }
        // During a drift or while bonus remains, the bonus decays by 10 a frame and heading
        // follows only 5 percent; when the bonus would fall below 0 the drift ends and canSteer is
        // cleared.
        if (!_racer.drifting && _racer.turnBonus <= 0) {
            if (_racer.throttle < _racer.minThrottle) {
                _racer.throttle = (short) _racer.minThrottle;
            }
        } else {
            _racer.trailing = true;
            _racer.turnBonus -= 10;
            if (_racer.turnBonus < 0) {
                _racer.turnBonus = 0;
                _racer.drifting = false;
                _racer.canSteer = false;
            }
            _racer.throttle = 5;
        }
        // Heading moves this share of the gap: gap 40 at throttle 15 turns heading by 6.
        short headingDelta = (short) (directionError * _racer.throttle / 100);
        if (limitSteer) {
            if (headingDelta > 7) {
                headingDelta = 7;
            } else if (headingDelta < -7) {
                headingDelta = -7;
            }
        }
        _racer.heading = addAngle(_racer.heading, headingDelta);
        // Below 120 in speed the car goes where it points.
        if (Math.abs(_racer.speed2) < 120) {
            _racer.heading = _racer.direction;
        }
        short remainingError = angleDiff(_racer.heading, _racer.direction);
        _racer.headingError = (short) Math.abs(remainingError);
        // A gap over 100 degrees spins the car round: speed reverses, heading turns 180, an
        // 82-degree spin toward the gap is queued at 12 per frame, and auto-drive stops.
        if (_racer.headingError > 100) {
            _racer.boostTimer = 0;
            driveable = false;
            _racer.speed2 = (short) -_racer.speed2;
            _racer.heading = addAngle(_racer.heading, (short) 180);
            _racer.maxTurnRate = 12;
            if (remainingError < 0) {
                _racer.turnVelocity -= 82;
            } else {
                _racer.turnVelocity += 82;
            }
        }
        _racer.frame = Sprite.toDirection(addAngle(_racer.direction, _racer.headingOffset));
        updatePosition(_racer);
        // A wall hit keeps the committed position and reverts frame and direction; otherwise the
        // candidate becomes the position.
        if (avoidObstacle(_racer)) {
            _racer.frame = _racer.prevFrame;
            _racer.direction = _racer.prevDirection;
            updatePosition(_racer);
            setBounds(_racer.bounds, Sprite.frameData[_racer.kind][0][2], Sprite.frameData[_racer.kind][0][3], _racer.tileX, _racer.tileY, _racer.direction);
            driveable = false;
        } else {
            _racer.pixelX = _racer.fixedX;
            _racer.pixelY = _racer.fixedY;
            _racer.tileX = _racer.tileX2;
            _racer.tileY = _racer.tileY2;
            setBounds(_racer.bounds, Sprite.frameData[_racer.kind][0][2], Sprite.frameData[_racer.kind][0][3], _racer.tileX, _racer.tileY, _racer.direction);
        }
        if (_racer.shouldBrake || _racer.boostTimer > 0 && _racer.speed2 > _racer.baseSpeed) {
            _racer.trailing = true;
        }
        // On ground that sets moved, a speed beyond the rough limit in magnitude is corrected on
        // the first such frame and then every third; leaving that ground resets the counter so it
        // acts at once next time.
        if (_racer.moved) {
            short maxFast = (short) -_racer.roughSpeed;
            if (_racer.boostTimer > 0) {
                maxFast = (short) -_racer.roughBoostSpeed;
            }
            if (Math.abs(_racer.speed2) > maxFast) {
                _racer.stuckCounter++;
                if (_racer.stuckCounter > 2) {
                    _racer.stuckCounter = 0;
                    if (_racer.speed2 < 0) {
                        decelerate(_racer);
                    } else {
                        accelerate(_racer);
                    }
                }
            }
        } else {
            _racer.stuckCounter = 2;
        }
        // Trail samples are taken at probes 4 and 3.
        recordTrail(_racer, (short) _racer.probeX[4], (short) _racer.probeY[4], (short) _racer.probeX[3], (short) _racer.probeY[3]);
        Sprite.updateTile(_racer);
        checkPickups(_racer);
        // Speeds under 32 in magnitude stop the car, which is why driveVehicle uses ±32.
        if (Math.abs(_racer.speed2) < 32) {
            _racer.speed2 = 0;
        }
        return false;
    }

    /**
     * Dispatches each carried weapon by its type in stateData[0] to updateMissile, updateArm,
     * updateDropBomb or updateBow. A held weapon follows the racer onto layer 1; a dropped one, or
     * one on layer 0, takes its layer from its own tile.
     */
    public static void updateWeapons(Racer _racer) {
        for (byte i = 0; i < 2; i++) {
            if (_racer.weapons[i] != null) {
                Sprite weapon = _racer.weapons[i];
                switch (weapon.stateData[0]) {
                    case 0:
                        updateMissile(_racer, i);
                        break;
                    case 1:
                        updateArm(_racer, i);
                        break;
                    case 2:
                        updateDropBomb(_racer, i);
                        break;
                    case 3:
                        updateBow(_racer, i);
                        break;
                    default:
                        break;
                }
                if (_racer.tileState == 1 && weapon.stateData[1] != 3) {
                    weapon.tileState = 1;
                } else {
                    Sprite.updateTile(weapon);
                }
            }
        }
    }

    /**
     * Runs weapon updates for every racer, the player included.
     */
    public static void updateAllWeapons() {
        for (byte i = 0; i < GameConfig.racerCount; i++) {
            updateWeapons(GameConfig.racers[i]);
        }
    }

    /**
     * Applies every pickup on the racer's layer whose box contains the racer's position, on each
     * frame of overlap. Only kind 9 is removed after use, so the others act again every frame of
     * contact.
     */
    public static void checkPickups(Racer _racer) {
        for (int i = 0; i < GameConfig.pickupCount; i++) {
            Sprite pickup = (Sprite) GameConfig.pickups.elementAt(i);
            if (pickup.tileState == _racer.tileState && Sprite.containsPoint(pickup, _racer.tileX, _racer.tileY, (byte) 6, (byte) 6)) {
                switch (pickup.kind) {
                    case 9:
                        // Repair adds 25 percent of maxHealth, capped at maxHealth, so 500 max
                        // heals 125; going above 300 stops the sparks. A destroyed car cannot use
                        // it.
                        if (_racer.health > 0) {
                            _racer.hitFlash = 16;
                            if (_racer.health < _racer.maxHealth) {
                                _racer.health += 25 * _racer.maxHealth / 100;
                                if (_racer.health > 300) {
                                    _racer.sparking = false;
                                }
                                if (_racer.health > _racer.maxHealth) {
                                    _racer.health = _racer.maxHealth;
                                }
                            }
                            Resources.playSound(_racer, (byte) 0);
                            GameConfig.removeItem((byte) i);
                            // The index is stepped back after removal so this index is examined
                            // again.
                            i--;
                        }
                        break;
                    case 10:
                        // Damage grows with speed relative to baseSpeed; only a positive result
                        // hurts, since damageRacer ignores 0 or less, and baseSpeed must be
                        // non-zero. Speed also drops by 6 percent.
                        damageRacer(_racer, null, (short) -(2 * _racer.maxHealth * Math.abs(_racer.speed2) / (_racer.baseSpeed * 100)), (byte) 5);
                        _racer.speed2 -= 6 * _racer.speed2 / 100;
                        break;
                    case 11:
                        // Drift start gives bonus speed2²/4400, so 330 gives 24 and turnMinimum
                        // 16; it starts once per drift.
                        if (!_racer.drifting) {
                            _racer.drifting = true;
                            _racer.turnBonus = (short) (_racer.speed2 * _racer.speed2 / 4400);
                            _racer.turnMinimum = (short) (15 + _racer.turnBonus / 24);
                            if (Math.abs(_racer.speed2) > 96) {
                                Resources.playSound(_racer, (byte) 7);
                            }
                        }
                        break;
                    case 12:
                        // Slows cars above 96 in magnitude by 30 percent.
                        if (Math.abs(_racer.speed2) > 96) {
                            _racer.speed2 -= (short) (30 * _racer.speed2 / 100);
                            Resources.playSound(_racer, (byte) 2);
                        }
                        break;
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        {
                            // Kinds 13 to 16 face 0, 90, 180 and 270 degrees; a car heading within
                            // 45 degrees of that gets 29 boost frames and a fresh exhaust trail.
                            short boostDir = (short) ((pickup.kind - 13) * 90);
                            if (Math.abs(angleDiff(_racer.heading, boostDir)) < 45) {
                                _racer.boostTimer = 30;
                                _racer.trailAge = 30;
                                _racer.showTrail2 = false;
                                _racer.showTrail1 = false;
                                _racer.showTrail0 = false;
                                _racer.frameCounter = -1;
                                _racer.boostTimer--;
                                Resources.playSound(_racer, (byte) 6);
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Records the attacker as the victim's opponent. In gameMode 1 the focus passes to the living
     * victim when there is none yet or when the attacker held it; focusTime is set only when a new
     * focus starts, so passing keeps the running timer.
     */
    public static void setFocus(Racer _racer, Racer _attacker) {
        _racer.opponent = _attacker;
        if (GameConfig.gameMode == 1 && _racer.health > 0 && (_attacker == focusRacer || focusRacer == null)) {
            if (focusRacer == null) {
                focusTime = GameCanvas.gameMillis - GameCanvas.raceStartTime;
            }
            focusRacer = _racer;
        }
    }

    /**
     * Per-frame race bookkeeping for the player, or savedActor when there is none: marks finished
     * rivals, checks for a near-tie finish, counts boost frames, stops destroyed rivals, and picks
     * announcements by mode. Outside raceMode 0, gameMode 0 also runs respawns and kill credit,
     * and gameMode 1 runs the focus timer.
     */
    public static void updateScores() {
        Racer player = GameCanvas.currentActor;
        if (player == null) {
            player = GameCanvas.savedActor;
        }
        if (player == null) {
            return;
        }
        int playerTotal = 0;
        // playerTotal is summed only once the player has finished, for the near-tie check below.
        if (player.eliminated) {
            for (byte i = 0; i < player.lapTimes.length; i++) {
                playerTotal += player.lapTimes[i];
            }
        }
        int finishedCount = 0;
        for (byte i = 0; i < GameConfig.racerCount; i++) {
            // Rivals past the last lap are counted and, the first time, eliminated with halved
            // baseSpeed.
            if (player != GameConfig.racers[i] && GameConfig.racers[i].lapCount > GameConfig.totalLaps) {
                finishedCount++;
                if (!GameConfig.racers[i].eliminated) {
                    GameConfig.racers[i].eliminated = true;
                    GameConfig.racers[i].baseSpeed = (short) (GameConfig.racers[i].baseSpeed >> 1);
                    GameConfig.racers[i].targetSpeed = GameConfig.racers[i].baseSpeed;
                    if (player.eliminated && !perfectLap) {
                        int otherTotal = 0;
                        for (byte j = 0; j < GameConfig.racers[i].lapTimes.length; j++) {
                            otherTotal += GameConfig.racers[i].lapTimes[j];
                        }
                        // A rival finishing within 1000 of the player's total time, after the
                        // player finished, sets perfectLap.
                        if (Math.abs(otherTotal - playerTotal) < 1000 && GameConfig.racers[i].lapCount >= GameConfig.totalLaps) {
                            perfectLap = true;
                            GameCanvas.introFrames = 2;
                        }
                    }
                }
            }
        }
        if (!effects.paused && GameCanvas.currentActor != null) {
            Racer actor = GameCanvas.currentActor;
            if (actor.speed2 == actor.boostSpeed) {
                boostTicks++;
            }
            int stoppedCount = 0;
            for (byte i = 0; i < GameConfig.racerCount; i++) {
                if (actor != GameConfig.racers[i] && GameConfig.racers[i].health <= 0) {
                    stoppedCount++;
                    GameConfig.racers[i].targetSpeed = 0;
                }
            }
            boolean allStopped = stoppedCount == GameConfig.racerCount - 1;
            if (GameConfig.raceMode == 0) {
                // awardThird is lost once the player is not first after passing gate 2 on lap 1.
                if (awardThird && actor.rank != 1 && (actor.lapCount > 1 || actor.lapCount == 1 && actor.segment > 2)) {
                    awardThird = false;
                }
                // passedCheckpoint is set when the player is in the pit lane on a segment listed
                // in safeLanes for this track.
                if (!passedCheckpoint && actor.inPitLane && GameConfig.safeLanes[GameConfig.trackIndex].length > 0) {
                    for (int i = 0; i < GameConfig.safeLanes[GameConfig.trackIndex].length; i++) {
                        if (actor.segment == GameConfig.safeLanes[GameConfig.trackIndex][i]) {
                            passedCheckpoint = true;
                        }
                    }
                }
                // lapCount one past totalLaps means the player has finished: announcement 0 when
                // first, else 5.
                if (actor.lapCount - 1 == GameConfig.totalLaps) {
                    actor.eliminated = true;
                    if (actor.rank == 1) {
                        effects.announce((byte) 0);
                    } else {
                        effects.announce((byte) 5);
                    }
                } else if (actor.health <= 0) {
                    effects.announce((byte) 6);
                } else {
                    // All rivals finished gives 7, all rivals stopped gives 1 and awardSecond, and
                    // a mix of both gives 5.
                    boolean allFinished = finishedCount == GameConfig.racerCount - 1;
                    boolean allDone = stoppedCount + finishedCount == GameConfig.racerCount - 1;
                    if (allFinished) {
                        effects.announce((byte) 7);
                    } else if (allStopped) {
                        effects.announce((byte) 1);
                        awardSecond = true;
                    } else if (allDone) {
                        effects.announce((byte) 5);
                    }
                }
            } else {
                switch (GameConfig.gameMode) {
                    case 0:
                        // Respawn cycle: a destroyed racer counts down from 30; on the first frame
                        // its opponent gains a kill, so opponent must be set, and it gains an
                        // assist; at 0 it is reset at the start of the next frame.
                        for (byte i = 0; i < GameConfig.racerCount; i++) {
                            if (GameConfig.racers[i].respawnCountdown == 0) {
                                resetRacer(GameConfig.racers[i]);
                            }
                            if (GameConfig.racers[i].health <= 0) {
                                if (GameConfig.racers[i].respawnCountdown == 30) {
                                    GameConfig.racers[i].opponent.killStreak++;
                                    GameConfig.racers[i].assists++;
                                }
                                GameConfig.racers[i].respawnCountdown--;
                            }
                        }
                        for (int i = 0; i < GameConfig.racerCount; i++) {
                            // Reaching killGoal announces 2 for the player and 8 for a rival.
                            if (GameConfig.racers[i].killStreak >= killGoal) {
                                if (GameConfig.racers[i] == actor) {
                                    effects.announce((byte) 2);
                                } else {
                                    effects.announce((byte) 8);
                                }
                            }
                        }
                        break;
                    case 1:
                        {
                            // Focus timer: from 9000 after it started, the holder loses half its
                            // health each frame, and at 10000 it is destroyed, its time recorded
                            // and the focus cleared.
                            long elapsed = GameCanvas.gameMillis - GameCanvas.raceStartTime;
                            if (focusRacer != null && elapsed - focusTime >= 9000L) {
                                damageRacer(focusRacer, null, (short) (focusRacer.health / 2), (byte) -1);
                            }
                            if (focusRacer != null && elapsed - focusTime >= 10000L) {
                                focusRacer.lastLapTime = GameCanvas.gameMillis - GameCanvas.raceStartTime;
                                damageRacer(focusRacer, null, focusRacer.health, (byte) -1);
                                focusTime = elapsed;
                                focusRacer = null;
                            }
                            // Announces 9 when the player is destroyed, else 3 when every rival
                            // is.
                            if (actor.health <= 0) {
                                effects.announce((byte) 9);
                                break;
                            }
                            if (allStopped) {
                                effects.announce((byte) 3);
                            }
                            break;
                        }
                    case 2:
                        // Announces 10 when the player is destroyed, else 4 when every rival is.
                        if (actor.health <= 0) {
                            effects.announce((byte) 10);
                            break;
                        }
                        if (allStopped) {
                            effects.announce((byte) 4);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies positive points as damage and handles destruction, statistics and sounds; points of
     * 0 or less change nothing but still run the sparking check. The finishing blow is detected
     * before subtracting so lastLapTime and rank update once, as health crosses 0. Eliminated
     * racers flash but keep their health.
     */
    public static void damageRacer(Racer _racer, Racer _attacker, short _points, byte _sound) {
        if (_points > 0) {
            if (_racer.health > 0 && _racer.health - _points <= 0) {
                _racer.lastLapTime = GameCanvas.gameMillis - GameCanvas.raceStartTime;
                updateRanking(_racer);
                if (_attacker == GameCanvas.currentActor) {
                    kills++;
                }
            }
            _racer.hitFlash = 16;
            if (!_racer.eliminated) {
                // Player statistics: damage counts only while the target is alive, and hits count
                // once per fire press through hitMarked.
                if (_attacker == GameCanvas.currentActor) {
                    if (_racer.health > 0) {
                        damageDealt += _points;
                    }
                    if (!hitMarked) {
                        hits++;
                        hitMarked = true;
                    }
                }
                _racer.health -= _points;
                // Destruction clamps health to 0, stops the car, and drops both weapons as pickups
                // without a drop sound; the explosion sound plays only the first time.
                if (_racer.health <= 0) {
                    _racer.mode = 0;
                    _racer.health = 0;
                    if (!_racer.exploded) {
                        Resources.playSound(_racer, (byte) 10);
                        _racer.exploded = true;
                    } else {
                        Resources.playSound(_racer, _sound);
                    }
                    _racer.targetSpeed = 0;
                    _racer.mode = 1;
                    detachWeapon(_racer, (byte) 0, false);
                    detachWeapon(_racer, (byte) 1, false);
                } else {
                    Resources.playSound(_racer, _sound);
                }
            }
        }
        // Below half health sparks start once, with spark frame 4 and one more spark slot, up to
        // maxSparks.
        if (_racer.health < _racer.maxHealth >> 1 && !_racer.sparking) {
            _racer.sparking = true;
            _racer.mode = 4;
            if (_racer.sparkCount < maxSparks) {
                _racer.sparkCount++;
            }
        }
    }

    /**
     * Draws one spark by moving the shared sparkSprite to the point and frame.
     */
    public static void drawSpark(Graphics g, int _tileX, int _tileY, byte _frame) {
        sparkSprite.tileX = _tileX;
        sparkSprite.tileY = _tileY;
        sparkSprite.frame = _frame;
        GameCanvas.drawSprite(g, sparkSprite);
    }

    /**
     * Draws up to three exhaust puffs while boosting. Every second frame the puffs shift back one
     * place and a new one goes 9 units along heading from the midpoint of probes 3 and 4, centred
     * by -3; it shows while trailAge is above 6. From the 30 set by a boost pad that gives 12
     * visible puffs, after which the trail empties while the boost runs on.
     */
    public static void drawExhaust(Graphics g, Racer _racer, int _xOff, int _yOff) {
        if (_racer.boostTimer > 0) {
            int drawX = (_racer.probeX[3] + _racer.probeX[4]) / 2;
            int drawY = (_racer.probeY[3] + _racer.probeY[4]) / 2;
            int cosA = cosTable[_racer.heading];
            int sinA = sinTable[_racer.heading];
            _racer.frameCounter++;
            if (_racer.frameCounter % 2 == 0) {
                _racer.trailX2 = _racer.trailX1;
                _racer.trailY2 = _racer.trailY1;
                _racer.trailX1 = _racer.trailX0;
                _racer.trailY1 = _racer.trailY0;
                _racer.trailX0 = drawX + cosA * 9 / 124 - 3;
                _racer.trailY0 = drawY + sinA * 9 / 124 - 3;
                _racer.showTrail2 = _racer.showTrail1;
                _racer.showTrail1 = _racer.showTrail0;
                _racer.showTrail0 = _racer.trailAge > 6;
                _racer.trailAge -= 2;
            }
            if (_racer.showTrail2) {
                g.setColor(trailColors[0]);
                g.fillArc(_racer.trailX2 - _xOff, _racer.trailY2 - _yOff, 3, 3, 0, 360);
            }
            if (_racer.showTrail1) {
                g.setColor(trailColors[1]);
                g.fillArc(_racer.trailX1 - _xOff, _racer.trailY1 - _yOff, 4, 4, 0, 360);
            }
            if (_racer.showTrail0) {
                g.setColor(trailColors[2]);
                g.fillArc(_racer.trailX0 - _xOff, _racer.trailY0 - _yOff, 6, 6, 0, 360);
            }
        }
    }

    /**
     * Exhaust is drawn first so it lies under the car; the clip is then reset to the whole
     * display.
     */
    public static void drawRacer(Graphics g, Racer _racer, int _xOff, int _yOff) {
        drawExhaust(g, _racer, _xOff, _yOff);
        GameCanvas.drawSprite(g, _racer);
        g.setClip(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
    }

    /**
     * Ages and draws the racer's sparks while sparking. A live slot advances one frame and shows
     * until age 7, or 6 at random; odd slots show only under 150 health. A free slot respawns
     * around probe 0 with jitter below spread; normally only slots 0 to 5 refill, but a destroyed
     * racer with smokeBudget left uses spread 15 and refills every later slot in this call.
     */
    public static void drawSparks(Graphics g, Racer _racer) {
        boolean onlyFirstSparks = true;
        if (_racer.sparking) {
            for (byte i = 0; i < _racer.sparkCount; i++) {
                if (_racer.sparkAge[i] != -1) {
                    _racer.sparkAge[i]++;
                    if (_racer.sparkAge[i] < 7 - Math.abs(random.nextInt() % 2)) {
                        if (i % 2 == 0 || _racer.health < 150) {
                            drawSpark(g, _racer.sparkX[i], _racer.sparkY[i], _racer.sparkAge[i]);
                        }
                    } else {
                        _racer.sparkAge[i] = -1;
                    }
                } else {
                    int spread = 10;
                    if (_racer.health <= 0) {
                        spread = 5;
                        if (_racer.smokeBudget > 0) {
                            _racer.smokeBudget--;
                            spread = 15;
                            onlyFirstSparks = false;
                        }
                    }
                    if (!onlyFirstSparks || i <= 5) {
                        int sx = _racer.probeX[0] + random.nextInt() % spread;
                        int sy = _racer.probeY[0] + random.nextInt() % spread;
                        _racer.sparkX[i] = sx;
                        _racer.sparkY[i] = sy;
                        _racer.sparkAge[i] = _racer.mode;
                        drawSpark(g, sx, sy, _racer.sparkAge[i]);
                    }
                }
            }
        }
    }

    /**
     * Draws only type 1 arm weapons on the given layer; drawWeaponsOfType handles the other types.
     */
    public static void drawAllWeapons(Graphics g, Racer _racer, int _xOff, int _yOff, byte _layer) {
        for (byte i = 0; i < 2; i++) {
            Sprite weapon = _racer.weapons[i];
            if (weapon != null && weapon.stateData[0] == 1 && weapon.tileState == _layer) {
                drawArm(g, weapon, _xOff, _yOff);
            }
        }
    }

    /**
     * Draws each carried weapon through drawWeaponIfActive, which has no case for arm weapons.
     */
    public static void drawWeaponsOfType(Graphics g, Racer _racer, int _xOff, int _yOff, byte _layer) {
        for (byte i = 0; i < 2; i++) {
            Sprite weapon = _racer.weapons[i];
            if (weapon != null) {
                drawWeaponIfActive(g, weapon, _xOff, _yOff, _layer);
            }
        }
    }

    /**
     * Draws an active weapon on the given layer with the routine for its type 0, 2 or 3.
     */
    public static void drawWeaponIfActive(Graphics g, Sprite _weapon, int _xOff, int _yOff, byte _layer) {
        if (_weapon.active && _weapon.tileState == _layer) {
            switch (_weapon.stateData[0]) {
                case 0:
                    drawLaserLine(g, _weapon, _xOff, _yOff);
                    break;
                case 2:
                    drawCannonBarrel(g, _weapon, _xOff, _yOff);
                    break;
                case 3:
                    drawBow(g, _weapon, _xOff, _yOff);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Index of the first empty slot among the first two, or -1.
     */
    public static byte findFreeSlot(Sprite[] _slots) {
        for (byte i = 0; i < 2; i++) {
            if (_slots[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gives a picked-up weapon to the racer. If it already carries one of the same type, the
     * pickup is only taken off the list and true is returned with the carried one kept; otherwise
     * it goes idle into the first empty slot. With both slots full it returns false and the pickup
     * stays.
     */
    public static boolean attachWeapon(Racer _racer, Sprite _weapon) {
        for (byte i = 0; i < 2; i++) {
            if (_racer.weapons[i] != null && _racer.weapons[i].stateData[0] == _weapon.stateData[0]) {
                removePickup(_weapon);
                return true;
            }
        }
        for (byte i = 0; i < 2; i++) {
            if (_racer.weapons[i] == null) {
                _racer.weapons[i] = _weapon;
                _weapon.stateData[1] = 0;
                removePickup(_weapon);
                Resources.playSound(_racer, (byte) 1);
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the pickup in the first free entry of the first 10; when all are taken it is not
     * listed.
     */
    public static void registerPickup(Sprite _pickup) {
        int i;
        for (i = 0; i < 10 && pickupList[i] != null; i++) {}
        if (i < 10) {
            pickupList[i] = _pickup;
        }
    }

    /**
     * Clears the entry holding this exact object; a pickup not in the list is ignored.
     */
    public static void removePickup(Sprite _pickup) {
        int i;
        for (i = 0; i < 10 && pickupList[i] != _pickup; i++) {}
        if (i < 10) {
            pickupList[i] = null;
        }
    }

    /**
     * Drops the weapon from the slot: phase 3, listed as a pickup, slot emptied. With _dropEffect
     * its attack sound stops and its hit sound plays.
     */
    public static void detachWeapon(Racer _racer, byte _slot, boolean _dropEffect) {
        Sprite weapon = _racer.weapons[_slot];
        if (weapon != null) {
            weapon.stateData[1] = 3;
            registerPickup(weapon);
            _racer.weapons[_slot] = null;
            if (_dropEffect) {
                Resources.stopSound(weapon.attackFrame);
                Resources.playSound(_racer, weapon.hitFrame);
            }
        }
    }

    /**
     * Decides whether a damaged racer loses this weapon; callers detach it when true. Under 300
     * health the weapon stops colliding and an arm gets a random bend of -14..14; slot 1 under 150
     * always drops, slot 1 or any slot under 150 drops with _chance percent, and slot 0 from 150
     * to 299 keeps it. At 300 or more the weapon collides again and is kept.
     */
    public static boolean shouldFire(Racer _racer, byte _slot, short _chance) {
        Sprite weapon = _racer.weapons[_slot];
        boolean result = false;
        if (_racer.health < 300) {
            weapon.collidable = false;
            if (weapon.stateData[0] == 1) {
                weapon.stateData[3] = (short) (byte) (random.nextInt() % 15);
            }
            if (_slot == 1 && _racer.health < 150) {
                result = true;
            } else if (_slot == 1 || _racer.health < 150) {
                result = Math.abs(random.nextInt() % 100) < _chance;
            }
        } else {
            weapon.collidable = true;
        }
        return result;
    }

    /**
     * Runs the type 0 weapon, which orbits the racer and can fly off. Phase 1 picks the spin
     * direction toward the nearest living rival and enters phase 4. Phase 4 grows the orbit radius
     * to the skill's range, spins 30 degrees a frame striking racers it touches and pushing the
     * racer through bankX and bankY, and after more than 720 degrees shrinks back to phase 0. When
     * shouldFire allows, it leaves tangentially as phase 2, flies while its radius counts down by
     * 3, and is then dropped.
     */
    public static void updateMissile(Racer _racer, byte _slot) {
        Sprite weapon = _racer.weapons[_slot];
        // Outside flight the weapon sits at the midpoint of probes 3 and 4, with lastX and lastY
        // on the racer.
        if (weapon.stateData[1] != 2) {
            weapon.lastX = _racer.tileX;
            weapon.lastY = _racer.tileY;
            weapon.tileX = _racer.probeX[3] + _racer.probeX[4] >> 1;
            weapon.tileY = _racer.probeY[3] + _racer.probeY[4] >> 1;
        }
        switch (weapon.stateData[1]) {
            case 1:
                {
                    weapon.stateData[1] = 4;
                    int bestDist = 1000000000;
                    int aimX = 0;
                    int aimY = 1;
                    for (byte i = 0; i < GameConfig.racerCount; i++) {
                        Racer other = GameConfig.racers[i];
                        if (other != _racer && other.health > 0 && !other.eliminated) {
                            int dx = other.tileX - _racer.tileX;
                            int dy = other.tileY - _racer.tileY;
                            int dist = dx * dx + dy * dy;
                            if (bestDist > dist) {
                                aimX = dx;
                                aimY = dy;
                                bestDist = dist;
                            }
                        }
                    }
                    // Spin direction is +10 per step when the nearest rival lies on the positive
                    // side of direction, else -10; with no rival the aim vector (0, 1) is used.
                    if (angleDiff((short) angleTo(aimX, aimY), _racer.direction) > 0) {
                        weapon.stepDelay = 10;
                    } else {
                        weapon.stepDelay = -10;
                    }
                    weapon.targetAngle = _racer.direction;
                    weapon.stateData[2] = 0;
                    weapon.tileX = _racer.probeX[3] + _racer.probeX[4] >> 1;
                    weapon.tileY = _racer.probeY[3] + _racer.probeY[4] >> 1;
                    weapon.spinning = true;
                    weapon.angle = 0;
                    _racer.driftX = 0;
                    _racer.driftY = 0;
                    break;
                }
            case 2:
                _racer.bankX = 0;
                _racer.bankY = 0;
                // Each flight frame moves by radius scaled through the tables and 32/24: radius 15
                // at angle 0 moves 9 units. lastX and lastY circle the head by 50 degrees a frame
                // for the tail drawn by drawLaserLine.
                if (weapon.radius > 0) {
                    weapon.tileX += (weapon.radius * cosTable[weapon.targetAngle] >> 8) * 32 / 24;
                    weapon.tileY += (weapon.radius * sinTable[weapon.targetAngle] >> 8) * 32 / 24;
                    weapon.animCounter = addAngle(weapon.animCounter, (short) 50);
                    weapon.lastX = weapon.tileX + (20 * cosTable[weapon.animCounter] >> 8) * 32 / 24;
                    weapon.lastY = weapon.tileY + (20 * sinTable[weapon.animCounter] >> 8) * 32 / 24;
                    for (Racer hit = findRacerAt(_racer, _racer.tileState, weapon.tileX - 6, weapon.tileY - 6, 12, 12); hit != null; hit = hit.nextNear) {
                        // Struck racers are turned 90 degrees from the line to the weapon, sent
                        // back at the skill's speed, spun, and take half of it as damage.
                        hit.heading = addAngle((short) angleTo(weapon.tileX - hit.tileX, weapon.tileY - hit.tileY), (short) 0);
                        hit.heading = addAngle(hit.heading, (short) 90);
                        hit.speed2 = (short) -projectileSpeed[0][_racer.skillLevels[1]];
                        hit.turnVelocity = projectileSpeed[0][_racer.skillLevels[1]];
                        hit.maxTurnRate = (short) (projectileSpeed[0][_racer.skillLevels[1]] / 6);
                        short damage = (short) (projectileSpeed[0][_racer.skillLevels[1]] >> 1);
                        setFocus(hit, _racer);
                        damageRacer(hit, _racer, damage, (byte) 18);
                        int ox = hit.tileX + weapon.tileX >> 1;
                        int oy = hit.tileY + weapon.tileY >> 1;
                        effects.spawnEffect(ox, oy, hit.tileState);
                    }
                    // A wall contact sets radius to -3, which with the decrement below ends the
                    // flight next frame.
                    if (shootAtTarget(weapon, weapon.tileX - 6, weapon.tileY - 6, 12, 12)) {
                        weapon.radius = -3;
                    }
                    weapon.radius -= 3;
                    break;
                }
                // Flight over: radius is reset to 15 for the next throw and the weapon is dropped.
                weapon.radius = 15;
                detachWeapon(_racer, _slot, true);
                break;
            case 4:
                {
                    int centerX = _racer.tileX + _racer.driftX;
                    int centerY = _racer.tileY + _racer.driftY;
                    if (weapon.spinning) {
                        // Radius grows by 10 a frame up to weaponRange[0], which is 24, 36 or 48
                        // by skill.
                        if (weapon.stateData[2] < weaponRange[0][_racer.skillLevels[0]]) {
                            weapon.stateData[2] += 10;
                        } else if (shouldFire(_racer, _slot, (short) 5)) {
                            // Launch angle is the orbit angle turned 90 degrees in the spin
                            // direction, the tangent of the orbit.
                            weapon.stateData[1] = 2;
                            if (weapon.stepDelay > 0) {
                                weapon.targetAngle = addAngle(weapon.targetAngle, (short) 90);
                            } else {
                                weapon.targetAngle = addAngle(weapon.targetAngle, (short) -90);
                            }
                            weapon.animCounter = addAngle(weapon.targetAngle, (short) 180);
                        }
                    } else {
                        // After the spin ends the radius shrinks by 10 a frame; at 0 the weapon is
                        // idle again.
                        weapon.stateData[2] -= 10;
                        if (weapon.stateData[2] <= 0) {
                            weapon.stateData[1] = 0;
                            weapon.stateData[2] = 0;
                            weapon.angle = 0;
                            weapon.spinning = true;
                        }
                    }
                    byte steps = 0;
                    if (weapon.stateData[2] > 0) {
                        // Three 10-degree steps a frame, each striking racers in a 12-unit box at
                        // the weapon's centre; angle passes 720 after about 25 frames.
                        do {
                            steps++;
                            weapon.targetAngle = addAngle(weapon.targetAngle, (short) weapon.stepDelay);
                            weapon.angle += Math.abs(weapon.stepDelay);
                            for (Racer hit = findRacerAt(_racer, _racer.tileState, centerX - 6, centerY - 6, 12, 12); hit != null; hit = hit.nextNear) {
                                short oldHeading = hit.heading;
                                short awayAngle = (short) angleTo(hit.tileX - _racer.tileX, hit.tileY - _racer.tileY);
                                if (weapon.stepDelay > 0) {
                                    hit.heading = addAngle(awayAngle, (short) 70);
                                } else {
                                    hit.heading = addAngle(awayAngle, (short) -70);
                                }
                                // A struck racer keeps only the part of its speed along the new
                                // heading, by the table value of the turn over 124, then gets
                                // twice the skill value more, floored at its baseSpeed.
                                hit.speed2 = (short) -Math.abs(hit.speed2 * cosTable[Math.abs(angleDiff(hit.heading, oldHeading))] / 124);
                                hit.speed2 -= projectileSpeed[0][_racer.skillLevels[1]] << 1;
                                if (hit.speed2 < hit.baseSpeed) {
                                    hit.speed2 = hit.baseSpeed;
                                }
                                hit.turnVelocity = projectileSpeed[0][_racer.skillLevels[1]];
                                hit.maxTurnRate = (short) (projectileSpeed[0][_racer.skillLevels[1]] / 6);
                                hit.pauseTimer = 3;
                                short damage = projectileSpeed[0][_racer.skillLevels[1]];
                                setFocus(hit, _racer);
                                damageRacer(hit, _racer, damage, (byte) 18);
                                int ox = hit.tileX + centerX >> 1;
                                int oy = hit.tileY + centerY >> 1;
                                effects.spawnEffect(ox, oy, hit.tileState);
                            }
                            shootSpread(weapon, centerX - 9, centerY - 9, 18, 18);
                            if (weapon.angle > 720) {
                                weapon.spinning = false;
                            }
                        } while (steps < 3);
                    }
                    // Bank: radius times the table values gives a fixed-point offset. driftX is
                    // that shifted by 8 and scaled by 32/24, so radius 24 at angle 0 gives 14, and
                    // bankX is scaled by speed2/baseSpeed before updatePosition adds it.
                    _racer.bankX = weapon.stateData[2] * cosTable[weapon.targetAngle];
                    _racer.bankY = weapon.stateData[2] * sinTable[weapon.targetAngle];
                    _racer.driftX = (_racer.bankX >> 8) * 32 / 24;
                    _racer.driftY = (_racer.bankY >> 8) * 32 / 24;
                    _racer.bankX = _racer.bankX * _racer.speed2 / _racer.baseSpeed;
                    _racer.bankY = _racer.bankY * _racer.speed2 / _racer.baseSpeed;
                    weapon.tileX = centerX;
                    weapon.tileY = centerY;
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Draws the line from the weapon to lastX, lastY, then the weapon; a collidable weapon gets
     * two lines offset one unit diagonally each way, otherwise one line.
     */
    public static void drawLaserLine(Graphics g, Sprite _weapon, int _xOff, int _yOff) {
        g.setClip(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
        g.setColor(0);
        if (_weapon.collidable) {
            int headX = _weapon.tileX - _xOff;
            int headY = _weapon.tileY - _yOff;
            int tailX = _weapon.lastX - _xOff;
            int tailY = _weapon.lastY - _yOff;
            g.drawLine(headX - 1, headY - 1, tailX - 1, tailY - 1);
            g.drawLine(headX + 1, headY + 1, tailX + 1, tailY + 1);
        } else {
            g.drawLine(_weapon.tileX - _xOff, _weapon.tileY - _yOff, _weapon.lastX - _xOff, _weapon.lastY - _yOff);
        }
        GameCanvas.drawSprite(g, _weapon);
    }

    /**
     * Runs the type 2 weapon, which sits on the racer and spins while active. stateData[2] counts
     * active frames; beyond weaponRange[2] for the skill, or a quarter of it under 300 health, it
     * jumps to -3 and counts back to 0, where the weapon goes to phase 0 and sound 14 stops. Each
     * active frame strikes every racer overlapping its frame box, and drawing data in stateData 3
     * to 5 is rebuilt from the counter.
     */
    public static void updateDropBomb(Racer _racer, byte _slot) {
        Sprite weapon = _racer.weapons[_slot];
        short holdTime = weapon.stateData[2];
        short weaponWidth = Sprite.frameData[weapon.kind][weapon.frame][2];
        short weaponHeight = Sprite.frameData[weapon.kind][weapon.frame][3];
        int halfWidth = weaponWidth >> 1;
        weapon.stateData[4] = 0;
        weapon.stateData[3] = 90;
        weapon.stateData[5] = 0;
        if (weapon.stateData[1] != 3) {
            weapon.tileX = _racer.tileX;
            weapon.tileY = _racer.tileY;
            if (weapon.stateData[1] == 1) {
                weapon.stateData[2]++;
                holdTime++;
                // With weaponRange 6 the counter runs 1 to 6, jumps to -3 on the seventh frame,
                // then -2, -1, 0.
                if (holdTime > weaponRange[2][_racer.skillLevels[0]] || _racer.health < 300 && holdTime > weaponRange[2][_racer.skillLevels[0]] >> 2) {
                    holdTime = -3;
                    weapon.stateData[2] = -3;
                }
                Racer hit = findRacerAt(_racer, _racer.tileState, weapon.tileX - halfWidth, weapon.tileY - (weaponHeight >> 1), weaponWidth, weaponHeight);
                shootSpread(weapon, weapon.tileX - halfWidth, weapon.tileY - (weaponHeight >> 1), weaponWidth * 4 / 5, weaponHeight * 4 / 5);
                for (; hit != null; hit = hit.nextNear) {
                    // Struck racers gain 32 speed in the direction they already move, are marked
                    // through hitState, damaged, and spun with a turn rate of at least 15 that
                    // grows by 2 per hit while below 40.
                    if (hit.speed2 < 0) {
                        hit.speed2 -= 32;
                    } else {
                        hit.speed2 += 32;
                    }
                    if (hit.hitState == -1) {
                        hit.hitState = 0;
                        hit.mode = 0;
                        hit.hasAlert = true;
                    }
                    short damage = projectileSpeed[2][_racer.skillLevels[1]];
                    setFocus(hit, _racer);
                    damageRacer(hit, _racer, damage, (byte) 15);
                    // The effect appears on the line from the racer toward the struck car; reach
                    // 20 at angle 0 puts it 9 units out.
                    int hitAngle = angleToward(hit, _racer);
                    int reach = halfWidth + 4;
                    int ox = _racer.tileX + (reach * cosTable[hitAngle] >> 8);
                    int oy = _racer.tileY + (reach * sinTable[hitAngle] >> 8);
                    effects.spawnEffect(ox, oy, hit.tileState);
                    hit.turnVelocity -= projectileSpeed[2][_racer.skillLevels[1]];
                    if (hit.maxTurnRate >= 15) {
                        if (hit.maxTurnRate < 40) {
                            hit.maxTurnRate += 2;
                        }
                    } else {
                        hit.maxTurnRate = 15;
                    }
                }
                // A damaged racer may lose the weapon here.
                if (shouldFire(_racer, _slot, (short) 5)) {
                    detachWeapon(_racer, _slot, true);
                }
            } else {
                weapon.frame = 5;
            }
        }
        // Frame choice: counters -3..0 show frames 3..0, 1..3 show 0..2, and higher counts
        // alternate 3 and 4.
        if (weapon.stateData[1] != 0) {
            if (holdTime <= 0) {
                weapon.frame = (byte) -holdTime;
            } else if (holdTime <= 3) {
                weapon.frame = (byte) (holdTime - 1);
            } else {
                weapon.frame = (byte) (3 + (holdTime & 1));
            }
            // Frames 2 and up get a blade: angle (|count| mod 22)·45/4, so count 8 gives 90, plus
            // a perpendicular and a half-length of a third of the width; under 300 health it stays
            // at frame 3 and angle 33.
            if (weapon.frame >= 2) {
                int spin = Math.abs(holdTime);
                if (_racer.health < 300) {
                    weapon.frame = 3;
                    spin = 3;
                }
                weapon.stateData[4] = (short) (spin % 22 * 45 >> 2);
                weapon.stateData[3] = addAngle(weapon.stateData[4], (short) 90);
                weapon.stateData[5] = (short) (weaponWidth / 3);
            }
            if (weapon.stateData[2] == 0) {
                weapon.stateData[1] = 0;
                weapon.stateData[2] = 0;
                Resources.stopSound((byte) 14);
            }
        }
    }

    /**
     * For frames 2 and up draws the blade: three lines in the first colour along stateData[4] with
     * half-length stateData[5], up to one unit apart across it, and two black lines up to 2.5
     * units either side. Frames 2 to 4 then get frame 5 drawn over them, and the frame is
     * restored.
     */
    public static void drawCannonBarrel(Graphics g, Sprite _weapon, int _xOff, int _yOff) {
        if (_weapon.frame >= 2) {
            g.setClip(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
            int activeX = _weapon.tileX - _xOff;
            int activeY = _weapon.tileY - _yOff;
            int dx = cosTable[_weapon.stateData[4]] * _weapon.stateData[5];
            int dy = sinTable[_weapon.stateData[4]] * _weapon.stateData[5];
            g.setColor(11184810);
            int troughW = cosTable[_weapon.stateData[3]];
            int troughH = sinTable[_weapon.stateData[3]];
            g.drawLine(activeX - (dx + troughW) / 124, activeY - (dy + troughH) / 124, activeX + (dx - troughW) / 124, activeY + (dy - troughH) / 124);
            g.drawLine(activeX - dx / 124, activeY - dy / 124, activeX + dx / 124, activeY + dy / 124);
            g.drawLine(activeX - (dx - troughW) / 124, activeY - (dy - troughH) / 124, activeX + (dx + troughW) / 124, activeY + (dy + troughH) / 124);
            g.setColor(0);
            int troughWPixel = cosTable[_weapon.stateData[3]] * 2 + (cosTable[_weapon.stateData[3]] >> 1);
            int troughHPixel = sinTable[_weapon.stateData[3]] * 2 + (sinTable[_weapon.stateData[3]] >> 1);
            g.drawLine(activeX - (dx + troughWPixel) / 124, activeY - (dy + troughHPixel) / 124, activeX + (dx - troughWPixel) / 124, activeY + (dy - troughHPixel) / 124);
            g.drawLine(activeX - (dx - troughWPixel) / 124, activeY - (dy - troughHPixel) / 124, activeX + (dx + troughWPixel) / 124, activeY + (dy + troughHPixel) / 124);
        }
        GameCanvas.drawSprite(g, _weapon);
        if (_weapon.frame == 2 || _weapon.frame == 3 || _weapon.frame == 4) {
            byte savedFrame = _weapon.frame;
            _weapon.frame = 5;
            GameCanvas.drawSprite(g, _weapon);
            _weapon.frame = savedFrame;
        }
    }

    /**
     * Lets a dropped weapon be picked up: finds racers overlapping its frame box on its layer and
     * offers it to the first of them, which must have more than 300 health.
     */
    public static boolean attachWeaponFrom(Sprite _weapon) {
        short weaponWidth = Sprite.frameData[_weapon.kind][_weapon.frame][2];
        short weaponHeight = Sprite.frameData[_weapon.kind][_weapon.frame][3];
        Racer racer = findRacerAt(null, _weapon.tileState, _weapon.tileX - (weaponWidth >> 1), _weapon.tileY - (weaponHeight >> 1), weaponWidth, weaponHeight);
        if (racer != null && racer.health > 300) {
            return attachWeapon(racer, _weapon);
        }
        return false;
    }

    /**
     * Runs the type 1 weapon, two jointed arms hinged at probes 2 and 1 that extend along the
     * drawn direction and strike what they reach. Phase 1 extends reach, a negative stateData[2],
     * by a third of the skill range per frame, then retracts to 0 and goes idle; idle arms ease
     * back by 4 per frame with no bend. Joint and tip points are rebuilt each frame and the weapon
     * sits between the two tips.
     */
    public static void updateArm(Racer _racer, byte _slot) {
        Sprite weapon = _racer.weapons[_slot];
        weapon.pivotBX = _racer.probeX[2];
        weapon.pivotBY = _racer.probeY[2];
        weapon.pivotAX = _racer.probeX[1];
        weapon.pivotAY = _racer.probeY[1];
        weapon.armAngle = addAngle(_racer.direction, _racer.headingOffset);
        weapon.frame = Sprite.toDirection(weapon.armAngle);
        if (weapon.stateData[1] == 1) {
            if (weapon.retracting) {
                // With range 24, reach runs -8, -16, -24, then -16, -8, 0: six frames per strike.
                weapon.stateData[2] += weaponRange[1][_racer.skillLevels[0]] / 3;
                if (weapon.stateData[2] >= 0) {
                    weapon.stateData[2] = 0;
                    weapon.retracting = false;
                    weapon.stateData[1] = 0;
                }
            } else {
                weapon.stateData[2] -= weaponRange[1][_racer.skillLevels[0]] / 3;
                if (-weapon.stateData[2] >= weaponRange[1][_racer.skillLevels[0]]) {
                    weapon.retracting = true;
                }
            }
            if (shouldFire(_racer, _slot, (short) 5)) {
                detachWeapon(_racer, _slot, true);
                return;
            }
        } else {
            weapon.stateData[3] = 0;
            weapon.stateData[2] += 4;
            if (weapon.stateData[2] >= 0) {
                weapon.stateData[2] = 0;
            }
        }
        short reach = weapon.stateData[2];
        short weaponWidth = Sprite.frameData[weapon.kind][weapon.frame][2];
        short weaponHeight = Sprite.frameData[weapon.kind][weapon.frame][3];
        int halfWidth = weaponWidth >> 1;
        int halfHeight = weaponHeight >> 1;
        int halfReach = reach >> 1;
        int jointBDx;
        int jointBDy;
        int jointADx;
        int jointADy;
        int tipBDx;
        int tipBDy;
        int tipADx;
        int tipADy;
        // Straight arms share joint and tip offsets. A bend in stateData[3] turns the joints by it
        // and the tips by three times it, with two-thirds lengths for side A's joint and tip y.
        if (weapon.stateData[3] == 0) {
            jointBDx = halfReach * cosTable[weapon.armAngle] >> 8;
            jointBDy = halfReach * sinTable[weapon.armAngle] >> 8;
            jointADx = jointBDx;
            jointADy = jointBDy;
            tipBDx = reach * cosTable[weapon.armAngle] >> 8;
            tipBDy = reach * sinTable[weapon.armAngle] >> 8;
            tipADx = tipBDx;
            tipADy = tipBDy;
        } else {
            short jointAngle = addAngle(weapon.armAngle, weapon.stateData[3]);
            int shortReach = (halfReach << 1) / 3;
            jointBDx = halfReach * cosTable[jointAngle] >> 8;
            jointBDy = halfReach * sinTable[jointAngle] >> 8;
            jointADx = shortReach * cosTable[jointAngle] >> 8;
            jointADy = shortReach * sinTable[jointAngle] >> 8;
            short tipAngle = addAngle(jointAngle, (short) (weapon.stateData[3] << 1));
            tipBDx = reach * cosTable[tipAngle] >> 8;
            tipBDy = reach * sinTable[tipAngle] >> 8;
            tipADx = reach * cosTable[tipAngle] >> 8;
            tipADy = (reach << 1) / 3 * sinTable[tipAngle] >> 8;
        }
        weapon.jointAX = weapon.pivotAX + jointADx;
        weapon.jointAY = weapon.pivotAY + jointADy;
        weapon.tipAX = weapon.pivotAX + tipADx;
        weapon.tipAY = weapon.pivotAY + tipADy;
        weapon.jointBX = weapon.pivotBX + jointBDx;
        weapon.jointBY = weapon.pivotBY + jointBDy;
        weapon.tipBX = weapon.pivotBX + tipBDx;
        weapon.tipBY = weapon.pivotBY + tipBDy;
        weapon.tileX = weapon.tipBX + weapon.tipAX >> 1;
        weapon.tileY = weapon.tipBY + weapon.tipAY >> 1;
        Racer hit = null;
        // Only a moving arm can strike, and a wall contact makes it retract.
        if (weapon.stateData[1] == 1) {
            int left = weapon.tileX - halfWidth;
            int top = weapon.tileY - halfHeight;
            hit = findRacerAt(_racer, _racer.tileState, left, top, weaponWidth, weaponHeight);
            if (shootAtTarget(weapon, left, top, weaponWidth, weaponHeight)) {
                weapon.retracting = true;
            }
        }
        for (; hit != null; hit = hit.nextNear) {
            if (_racer != hit) {
                // Struck racers facing more than 90 degrees away are sent back at the skill speed,
                // others lose that much speed; all take the attacker's heading, cause a retract,
                // and take half the value as damage.
                if (Math.abs(angleDiff(hit.heading, _racer.heading)) > 90) {
                    hit.speed2 = (short) -projectileSpeed[1][_racer.skillLevels[1]];
                } else {
                    hit.speed2 -= projectileSpeed[1][_racer.skillLevels[1]];
                }
                hit.heading = _racer.heading;
                if (hit.hitState == -1) {
                    hit.hitState = 0;
                    hit.mode = 0;
                    hit.hasAlert = true;
                }
                weapon.retracting = true;
                short damage = (short) (projectileSpeed[1][_racer.skillLevels[1]] >> 1);
                setFocus(hit, _racer);
                damageRacer(hit, _racer, damage, (byte) 12);
                effects.spawnEffect(weapon.tileX, weapon.tileY, hit.tileState);
            }
        }
    }

    /**
     * Draws the crossed linkage while the arm is not idle: each pivot connects to the other side's
     * joint and each joint to the other side's tip.
     */
    public static void drawArm(Graphics g, Sprite _weapon, int _xOff, int _yOff) {
        g.setClip(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
        g.setColor(0);
        if (_weapon.stateData[1] != 0) {
            g.drawLine(_weapon.pivotAX - _xOff, _weapon.pivotAY - _yOff, _weapon.jointBX - _xOff, _weapon.jointBY - _yOff);
            g.drawLine(_weapon.pivotBX - _xOff, _weapon.pivotBY - _yOff, _weapon.jointAX - _xOff, _weapon.jointAY - _yOff);
            g.drawLine(_weapon.jointAX - _xOff, _weapon.jointAY - _yOff, _weapon.tipBX - _xOff, _weapon.tipBY - _yOff);
            g.drawLine(_weapon.jointBX - _xOff, _weapon.jointBY - _yOff, _weapon.tipAX - _xOff, _weapon.tipAY - _yOff);
        }
        GameCanvas.drawSprite(g, _weapon);
    }

    /**
     * Runs the type 3 weapon, a bow with one arrow. While held, its string points follow the
     * probes, with the pull point at the midpoint of probes 3 and 4. Phase 1 becomes 4, phase 4
     * launches from between probes 1 and 2, phase 5 flies in four sub-steps per frame checking
     * racers and walls, and phase 6 returns the arrow and may drop the bow.
     */
    public static void updateBow(Racer _racer, byte _slot) {
        Sprite weapon = _racer.weapons[_slot];
        weapon.frame++;
        if (weapon.frame >= 3) {
            weapon.frame = 0;
        }
        if (weapon.stateData[1] != 3) {
            weapon.anchorX = _racer.probeX[0];
            weapon.anchorY = _racer.probeY[0];
            weapon.leftX = _racer.probeX[1];
            weapon.rightX = _racer.probeX[2];
            weapon.leftY = _racer.probeY[1];
            weapon.rightY = _racer.probeY[2];
            // Anchor plus half of frame columns 10-13 is the midpoint of probes 3 and 4, up to
            // rounding.
            weapon.pullX = weapon.anchorX + (Sprite.frameData[_racer.kind][_racer.frame][10] + Sprite.frameData[_racer.kind][_racer.frame][12] >> 1);
            weapon.pullY = weapon.anchorY + (Sprite.frameData[_racer.kind][_racer.frame][11] + Sprite.frameData[_racer.kind][_racer.frame][13] >> 1);
        }
        switch (weapon.stateData[1]) {
            case 0:
                weapon.tileX = _racer.probeX[4] + _racer.probeX[3] >> 1;
                weapon.tileY = _racer.probeY[4] + _racer.probeY[3] >> 1;
                break;
            case 1:
                weapon.stateData[1] = 4;
                weapon.tileX = _racer.probeX[4] + _racer.probeX[3] >> 1;
                weapon.tileY = _racer.probeY[4] + _racer.probeY[3] >> 1;
                break;
            case 4:
                weapon.stateData[1] = 5;
                weapon.tileX = _racer.probeX[1] + _racer.probeX[2] >> 1;
                weapon.tileY = _racer.probeY[1] + _racer.probeY[2] >> 1;
                weapon.pixelX = weapon.tileX << 13;
                weapon.pixelY = weapon.tileY << 13;
                // Shot direction is the drawn direction, with random spread of -14..14 degrees
                // under 300 health.
                weapon.shotAngle = addAngle(_racer.direction, _racer.headingOffset);
                if (_racer.health < 300) {
                    weapon.shotAngle = addAngle(weapon.shotAngle, (short) (random.nextInt() % 15));
                }
                // Velocity grows with the car's speed: speed2 -320 gives 30 + 20 = 50, and at
                // angle 0 a step of 24800 fixed units, about 3 units per sub-step.
                weapon.velocityX = cosTable[weapon.shotAngle] * (30 + Math.abs(_racer.speed2 >> 4)) << 2;
                weapon.velocityY = sinTable[weapon.shotAngle] * (30 + Math.abs(_racer.speed2 >> 4)) << 2;
                weapon.flightTicks = 0;
                break;
            case 5:
                {
                    short weaponWidth = Sprite.frameData[weapon.kind][weapon.frame][2];
                    short weaponHeight = Sprite.frameData[weapon.kind][weapon.frame][3];
                    int halfWidth = weaponWidth >> 1;
                    int halfHeight = weaponHeight >> 1;
                    for (int step = 0; step < 4; step++) {
                        // Subtracting velocity moves the arrow opposite the table direction, as a
                        // negative speed2 moves a car.
                        weapon.pixelX -= weapon.velocityX;
                        weapon.pixelY -= weapon.velocityY;
                        weapon.tileX = weapon.pixelX >> 13;
                        weapon.tileY = weapon.pixelY >> 13;
                        Racer hit = findRacerAt(_racer, _racer.tileState, weapon.tileX - halfWidth, weapon.tileY - halfHeight, weaponWidth, weaponHeight);
                        // Every racer hit in this sub-step is struck, then the update returns,
                        // skipping the wall test and later sub-steps.
                        while (hit != null) {
                            if (Math.abs(angleDiff(hit.heading, weapon.shotAngle)) > 90) {
                                hit.speed2 = (short) -projectileSpeed[3][_racer.skillLevels[1]];
                            } else {
                                hit.speed2 -= projectileSpeed[3][_racer.skillLevels[1]];
                            }
                            hit.heading = weapon.shotAngle;
                            short damage = (short) (projectileSpeed[3][_racer.skillLevels[1]] >> 1);
                            setFocus(hit, _racer);
                            damageRacer(hit, _racer, damage, (byte) 21);
                            effects.spawnEffect(weapon.tileX, weapon.tileY, hit.tileState);
                            weapon.stateData[1] = 6;
                            hit = hit.nextNear;
                            if (hit == null) {
                                return;
                            }
                        }
                        if (shootAtTarget(weapon, weapon.tileX - halfWidth, weapon.tileY - halfHeight, weaponWidth, weaponHeight)) {
                            weapon.stateData[1] = 6;
                            return;
                        }
                    }
                    weapon.flightTicks++;
                    // Range in frames is weaponRange[3]·4/30: 48, 96 or 144 give 6, 12 or 19
                    // frames.
                    if (weapon.flightTicks >= weaponRange[3][_racer.skillLevels[0]] * 4 / 30) {
                        byte effect = effects.spawnEffect(weapon.tileX, weapon.tileY, weapon.tileState);
                        GameCanvas.effectSlots[effect][3]--;
                        weapon.flightTicks = 0;
                        weapon.stateData[1] = 6;
                    }
                    break;
                }
            case 6:
                // The arrow returns to probe 0 and the bow is idle; a damaged racer may lose it
                // with a 25 percent chance.
                weapon.stateData[1] = 0;
                weapon.tileX = _racer.probeX[0];
                weapon.tileY = _racer.probeY[0];
                if (shouldFire(_racer, _slot, (short) 25)) {
                    detachWeapon(_racer, _slot, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the string by phase: a V to the pull point when idle, a straight line in phases 4 and
     * 5, a V to the anchor in phase 6, none otherwise.
     */
    public static void drawBow(Graphics g, Sprite _weapon, int _xOff, int _yOff) {
        g.setClip(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
        g.setColor(16759552);
        switch (_weapon.stateData[1]) {
            case 0:
                g.drawLine(_weapon.leftX - _xOff, _weapon.leftY - _yOff, _weapon.pullX - _xOff, _weapon.pullY - _yOff);
                g.drawLine(_weapon.rightX - _xOff, _weapon.rightY - _yOff, _weapon.pullX - _xOff, _weapon.pullY - _yOff);
                break;
            case 4:
            case 5:
                g.drawLine(_weapon.leftX - _xOff, _weapon.leftY - _yOff, _weapon.rightX - _xOff, _weapon.rightY - _yOff);
                break;
            case 6:
                g.drawLine(_weapon.leftX - _xOff, _weapon.leftY - _yOff, _weapon.anchorX - _xOff, _weapon.anchorY - _yOff);
                g.drawLine(_weapon.rightX - _xOff, _weapon.rightY - _yOff, _weapon.anchorX - _xOff, _weapon.anchorY - _yOff);
                break;
            default:
                break;
        }
        GameCanvas.drawSprite(g, _weapon);
    }

    /**
     * Writes the current pair of points and layer at trailHead every frame. While trailing, which
     * a type 0 weapon in phase 1 forces, the head advances around the 10-slot ring and the tail
     * follows so they are at most 7 apart; the first trailing frame after a gap moves the tail to
     * the head to start a new streak. Example: head 9 and tail 2 become head 0 and tail 3.
     */
    public static void recordTrail(Racer _racer, short _x1, short _y1, short _x2, short _y2) {
        _racer.trailPoints[_racer.trailHead][0][0] = _x1;
        _racer.trailPoints[_racer.trailHead][0][1] = _y1;
        _racer.trailPoints[_racer.trailHead][1][0] = _x2;
        _racer.trailPoints[_racer.trailHead][1][1] = _y2;
        _racer.trailPoints[_racer.trailHead][1][2] = (short) _racer.tileState;
        _racer.trailPoints[_racer.trailHead][0][2] = (short) _racer.tileState;
        for (byte i = 0; i < 2; i++) {
            Sprite weapon = _racer.weapons[i];
            if (weapon != null && weapon.stateData[0] == 0 && weapon.stateData[1] == 1) {
                _racer.trailing = true;
                break;
            }
        }
        if (_racer.trailing) {
            if (_racer.trailReset) {
                _racer.trailReset = false;
                _racer.trailTail = _racer.trailHead;
            }
            _racer.trailHead = (byte) ((_racer.trailHead + 1) % 10);
            if (_racer.trailHead < _racer.trailTail) {
                if (_racer.trailHead + 10 - _racer.trailTail > 7) {
                    _racer.trailTail++;
                }
            } else if (_racer.trailHead - 7 > _racer.trailTail) {
                _racer.trailTail++;
            }
            _racer.trailTail %= 10;
        } else {
            _racer.trailReset = true;
        }
    }

    /**
     * Draws count-1 segments for both point lines from trailTail toward trailHead, skipping those
     * whose start sample is on another layer; the sample at trailHead itself is never a segment
     * start.
     */
    public static void drawTrail(Racer _racer, Graphics g, byte _layer, int _xOff, int _yOff) {
        byte count = (byte) (_racer.trailHead - _racer.trailTail);
        if (count < 0) {
            count += 10;
        }
        g.setColor(GameConfig.trailColor);
        g.setClip(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
        byte from = _racer.trailTail;
        byte to = (byte) ((_racer.trailTail + 1) % 10);
        for (byte n = 1; n < count; n++) {
            if (_racer.trailPoints[from][0][2] == _layer) {
                g.drawLine(_racer.trailPoints[from][0][0] - _xOff, _racer.trailPoints[from][0][1] - _yOff, _racer.trailPoints[to][0][0] - _xOff,
                        _racer.trailPoints[to][0][1] - _yOff);
                g.drawLine(_racer.trailPoints[from][1][0] - _xOff, _racer.trailPoints[from][1][1] - _yOff, _racer.trailPoints[to][1][0] - _xOff,
                        _racer.trailPoints[to][1][1] - _yOff);
            }
            from = to;
            to = (byte) ((to + 1) % 10);
        }
    }

    /**
     * Returns the signed smallest turn from _a to _b, at most 180 in size, positive when adding it
     * to _a gives _b. Example: 350 to 10 gives 20, and 10 to 350 gives -20. Inputs are expected in
     * 0..359.
     */
    public static short angleDiff(short _a, short _b) {
        short diff = (short) Math.min(Math.abs(Math.min(_a, _b) + 360 - Math.max(_a, _b)),
                Math.abs(Math.min(_a, _b) - Math.max(_a, _b)));
        short compare = (short) (diff + _a);
        if (compare > 359) {
            compare %= 360;
        }
        if (compare != _b) {
            diff = (short) -diff;
        }
        return diff;
    }

    /**
     * Adds and wraps into 0..359 for angles in range and deltas no smaller than -360: 10 + -30
     * gives 340 and 350 + 30 gives 20.
     */
    public static short addAngle(short _angle, short _delta) {
        if (_delta == 0) {
            return _angle;
        }
        short sum = (short) (_angle + _delta);
        if (sum < 0) {
            sum += 360;
        } else if (sum > 359) {
            sum %= 360;
        }
        return sum;
    }

    /**
     * Lowers speed2 by one acceleration step. Positive speeds drop freely; otherwise the step
     * applies only while boosting, down to boostSpeed, or while above baseSpeed, down to
     * baseSpeed. shouldBrake ends true unless speed2 is at or below -192.
     */
    public static void accelerate(Racer _racer) {
        if (_racer.speed2 > 0) {
            _racer.speed2 -= _racer.acceleration;
        } else if (_racer.boostTimer > 0) {
            _racer.speed2 -= _racer.acceleration;
            if (_racer.speed2 < _racer.boostSpeed) {
                _racer.speed2 = _racer.boostSpeed;
            }
        } else if (_racer.speed2 > _racer.baseSpeed) {
            _racer.speed2 -= _racer.acceleration;
            if (_racer.speed2 < _racer.baseSpeed) {
                _racer.speed2 = _racer.baseSpeed;
            }
        }
        if (_racer.speed2 > -192) {
            _racer.shouldBrake = true;
        } else {
            _racer.shouldBrake = false;
        }
    }

    /**
     * Raises speed2 by one step: freely while negative, and from zero upward only while below
     * reverseSpeed, stopping at it.
     */
    public static void decelerate(Racer _racer) {
        if (_racer.speed2 < 0) {
            _racer.speed2 += _racer.acceleration;
        } else if (_racer.speed2 < _racer.reverseSpeed) {
            _racer.speed2 += _racer.acceleration;
            if (_racer.speed2 > _racer.reverseSpeed) {
                _racer.speed2 = _racer.reverseSpeed;
            }
        }
    }

    /**
     * Builds the player's score sheet, adds its total into totalPoints and the awards into
     * totalScore; each call adds again, so only one call per race counts it once. fastestLap holds
     * when no entry in any racer's lapTimes is lower than the player's best lap.
     */
    public static void computeScore() {
        if (GameConfig.raceMode == 0) {
            long bestLap = GameCanvas.currentActor.lapTimes[0];
            for (byte i = 1; i < GameCanvas.currentActor.lapTimes.length; i++) {
                if (GameCanvas.currentActor.lapTimes[i] < bestLap) {
                    bestLap = GameCanvas.currentActor.lapTimes[i];
                }
            }
            fastestLap = true;
            for (byte i = 0; i < GameConfig.racerCount; i++) {
                for (byte j = 0; j < GameConfig.racers[i].lapTimes.length; j++) {
                    if (GameConfig.racers[i].lapTimes[j] < bestLap) {
                        fastestLap = false;
                    }
                }
            }
        }
        scoreBreakdown[0] = kills * 3000;
        scoreBreakdown[1] = deaths * -1000;
        scoreBreakdown[2] = damageDealt * 2;
        // Accuracy: 7 hits from 10 shots give 100 × 70 = 7000; with no shots the line stays as it
        // was.
        if (shots > 0) {
            scoreBreakdown[3] = 100 * (hits * 100 / shots);
        }
        scoreBreakdown[4] = boostTicks * 20;
        if (fastestLap) {
            scoreBreakdown[5] = 5000;
        }
        if (perfectLap) {
            scoreBreakdown[6] = 10000;
        }
        if (passedCheckpoint) {
            scoreBreakdown[7] = 5000;
        }
        scoreBreakdown[8] = wallHits * 4;
        scoreBreakdown[9] = 0;
        for (byte i = 0; i < 9; i++) {
            scoreBreakdown[9] += scoreBreakdown[i];
        }
        totalPoints += scoreBreakdown[9];
        scoreBreakdown[10] = totalPoints;
        // Awards are worth 50 plus 25 per level, the second and third using the next level.
        if (awardFirst) {
            awardScores[0] = 50 + 25 * GameConfig.level;
        }
        if (awardSecond) {
            awardScores[1] = 50 + 25 * (GameConfig.level + 1);
        }
        if (awardThird) {
            awardScores[2] = 50 + 25 * (GameConfig.level + 1);
        }
        for (byte i = 0; i < 3; i++) {
            totalScore += awardScores[i];
        }
    }

    // Returns the visible racers on the given layer touching the box, linked through nextNear.
    public static Racer findRacerAt(Racer _racer, byte _layer, int _x, int _y, int _w, int _h) {
        // nextNear is cleared on every racer first, so a list from an earlier call is lost and
        // must be walked before calling again. _racer is left out, and null leaves no one out; a
        // racer counts when any of its seven probes is strictly inside the box. Matches are
        // appended at the tail, so the list keeps array order.
        Racer first = null;
        int[] box = new int[9];
        box[0] = _x;
        box[1] = _y;
        box[2] = _x + _w;
        box[3] = _y;
        box[4] = _x + _w;
        box[5] = _y + _h;
        box[6] = _x;
        box[7] = _y + _h;
        // 90 selects containsPoint's axis-aligned test.
        box[8] = 90;
        for (short i = 0; i < GameConfig.racerCount; i++) {
            GameConfig.racers[i].nextNear = null;
        }
        for (short i = 0; i < GameConfig.racerCount; i++) {
            Racer other = GameConfig.racers[i];
            if (other != _racer) {
                boolean sameLayer = other.tileState == _layer;
                if (other.active && sameLayer) {
                    boolean touching = false;
                    for (byte p = 0; p < 7; p++) {
                        if (containsPoint((short) other.probeX[p], (short) other.probeY[p], box)) {
                            touching = true;
                            break;
                        }
                    }
                    if (touching) {
                        if (first == null) {
                            first = other;
                            continue;
                        }
                        Racer last;
                        for (last = first; last.nextNear != null; last = last.nextNear) {}
                        last.nextNear = other;
                    }
                }
            }
        }
        return first;
    }

    // Fills box with the four corners of a rectangle snapped to 45 degree steps; box[8] holds the snapped angle.
    public static void setBounds(int[] _box, short _width, short _height, int _x, int _y, short _angle) {
        // Octant (angle + 23)/45 mod 8 snaps to the nearest 45 degrees; 90 gives octant 2, which
        // swaps the half extents, so width 16 and height 10 give x ± 5 and y ± 8. Diagonal octants
        // enlarge both halves by 1 and store a tilted rectangle.
        int octant = (_angle + 23) / 45 % 8;
        int halfHeight = _height + 1 >> 1;
        int halfWidth = _width + 1 >> 1;
        if (octant != 2 && octant != 6) {
            if (octant != 0 && octant != 4) {
                if (octant != 1 && octant != 5) {
                    if (octant == 3 || octant == 7) {
                        _box[8] = 135;
                        halfHeight++;
                        halfWidth++;
                        _box[0] = _x - halfWidth;
                        _box[1] = _y + (halfWidth - halfHeight);
                        _box[2] = _x + (halfWidth - halfHeight);
                        _box[3] = _y - halfWidth;
                        _box[4] = _x + halfWidth;
                        _box[5] = _y - (halfWidth - halfHeight);
                        _box[6] = _x - (halfWidth - halfHeight);
                        _box[7] = _y + halfWidth;
                    }
                } else {
                    _box[8] = 45;
                    halfHeight++;
                    halfWidth++;
                    _box[0] = _x - halfWidth;
                    _box[1] = _y - (halfWidth - halfHeight);
                    _box[2] = _x - (halfWidth - halfHeight);
                    _box[3] = _y - halfWidth;
                    _box[4] = _x + halfWidth;
                    _box[5] = _y + (halfWidth - halfHeight);
                    _box[6] = _x + (halfWidth - halfHeight);
                    _box[7] = _y + halfWidth;
                }
            } else {
                _box[8] = 0;
                _box[0] = _x - halfWidth;
                _box[1] = _y - halfHeight;
                _box[2] = _x + halfWidth;
                _box[3] = _y - halfHeight;
                _box[4] = _x + halfWidth;
                _box[5] = _y + halfHeight;
                _box[6] = _x - halfWidth;
                _box[7] = _y + halfHeight;
            }
        } else {
            _box[8] = 90;
            _box[0] = _x - halfHeight;
            _box[1] = _y - halfWidth;
            _box[2] = _x + halfHeight;
            _box[3] = _y - halfWidth;
            _box[4] = _x + halfHeight;
            _box[5] = _y + halfWidth;
            _box[6] = _x - halfHeight;
            _box[7] = _y + halfWidth;
        }
    }

    /**
     * Axis-aligned boxes, angle 0 or 90, use strict bounds from corners 0, 3, 4 and 7, so points
     * on an edge are outside. Tilted boxes, 45 or 135, compare the offsets from each corner
     * against the diagonal lines; any other angle value finds nothing inside.
     */
    public static boolean containsPoint(short _x, short _y, int[] _box) {
        boolean inside = false;
        int boxAngle = _box[8];
        if (boxAngle != 0 && boxAngle != 90) {
            if (boxAngle == 135 || boxAngle == 45) {
                short dx0 = (short) -(_x - _box[0]);
                short dy0 = (short) -(_y - _box[1]);
                short dx1 = (short) -(_x - _box[2]);
                short dy1 = (short) -(_y - _box[3]);
                short dx2 = (short) -(_x - _box[4]);
                short dy2 = (short) -(_y - _box[5]);
                short dx3 = (short) -(_x - _box[6]);
                short dy3 = (short) -(_y - _box[7]);
                if (dx0 < dy0 && dx2 > dy2 && dx1 < -dy1 && dx3 > -dy3) {
                    inside = true;
                }
            }
        } else if (_x > _box[0] && _x < _box[4] && _y > _box[3] && _y < _box[7]) {
            inside = true;
        }
        return inside;
    }

    // Approximates in degrees the direction of the vector (-dx, -dy).
    public static int angleTo(int _dx, int _dy) {
        // dx 0 is handled first to avoid dividing by zero: 90 when dy is negative, otherwise 270,
        // also for dy 0. Then the minor/major ratio, scaled to 0..160, goes through a quadratic
        // for an angle within the first octant and is mirrored by steepness and the signs of -dx
        // and -dy; dx -10, dy 0 gives ratio 0 and angle 0.
        if (_dx == 0) {
            if (_dy < 0) {
                return 90;
            }
            return 270;
        }
        boolean steep = false;
        boolean flipX = false;
        boolean flipY = false;
        int nx = -_dx;
        int ny = -_dy;
        int ax = nx;
        int ay = ny;
        if (ax < 0) {
            flipX = true;
            ax = -nx;
        }
        if (ay < 0) {
            flipY = true;
            ay = -ny;
        }
        int major = ax;
        int minor = ay;
        if (major < minor) {
            steep = true;
            major = ay;
            minor = ax;
        }
        int ratio = minor * 160 / major;
        int ratioSq = ratio * ratio;
        int angle = ((-150 + 310 * ratio - (ratioSq >> 1) - ratioSq / 3) / 50 + 5) / 10;
        if (steep) {
            angle = 90 - angle;
        }
        if (flipX) {
            angle = 180 - angle;
        }
        if (flipY) {
            angle = 360 - angle;
        }
        return angle;
    }

    public static int angleToward(Racer _racer, Sprite _sprite) {
        // angleTo of the racer-to-sprite vector, which points from the sprite toward the racer, so
        // a negative speed along it approaches the sprite.
        return angleTo(_sprite.tileX - _racer.tileX, _sprite.tileY - _racer.tileY);
    }

    public static int angleToWaypoint(Racer _racer) {
        // Aims at a point on the racer's next gate, using the pit gate when in the pit lane and
        // one exists. The point blends the gate's two end points by weights shifted by laneOffset:
        // weights 50 and 50 with offset 10 put 60 on the right point and 40 on the left.
        byte segment = _racer.segment;
        int x = _racer.tileX;
        int y = _racer.tileY;
        short[] points;
        if (_racer.inPitLane && GameConfig.altSegmentPoints[segment] != null) {
            points = GameConfig.altSegmentPoints[segment];
        } else {
            points = GameConfig.segmentPoints[segment];
        }
        short weightA = points[GameConfig.leftA];
        short weightB = points[GameConfig.rightA];
        short mixA = (short) (weightA + _racer.laneOffset);
        short mixB = (short) (weightB - _racer.laneOffset);
        return angleTo((points[GameConfig.leftX] * mixB + points[GameConfig.rightX] * mixA) / GameConfig.divisor - x,
                (points[GameConfig.leftY] * mixB + points[GameConfig.rightY] * mixA) / GameConfig.divisor - y);
    }

    public static byte clampLaneOffset(Racer _racer, byte _offset) {
        // Adjusts a lane offset for the current gate: its sign is set so it moves weight from the
        // heavier side to the lighter, then it is cut back so neither mix leaves 0..100. Weights
        // 90 and 10 with offset 30 give -30 and mixes 60 and 40, unchanged; equal weights of 80
        // with offset 30 give a mix of 110, so 20 is returned.
        short[] points;
        if (_racer.inPitLane && GameConfig.altSegmentPoints[_racer.segment] != null) {
            points = GameConfig.altSegmentPoints[_racer.segment];
        } else {
            points = GameConfig.segmentPoints[_racer.segment];
        }
        byte offset = _offset;
        short weightA = points[GameConfig.leftA];
        short weightB = points[GameConfig.rightA];
        if (offset > 0 && weightA > weightB || offset < 0 && weightA < weightB) {
            offset = (byte) -offset;
        }
        short mixA = (short) (weightA + offset);
        short mixB = (short) (weightB - offset);
        if (mixA > 100) {
            offset -= mixA - 100;
        }
        if (mixA < 0) {
            offset -= mixA;
        }
        if (mixB > 100) {
            offset += mixB - 100;
        }
        if (mixB < 0) {
            offset += mixB;
        }
        return offset;
    }

    public static void updateAllRacers() {
        // Runs one frame of AI for every racer but the player: choose what to steer at, set a
        // target speed, detect being stuck and recover, pick or drop chase targets and items,
        // smooth steering into steerRacer, advance along the track with pit and lane choices, and
        // maybe fire.
        for (byte n = 0; n < GameConfig.racerCount; n++) {
            Racer racer = GameConfig.racers[n];
            if (racer != GameCanvas.currentActor) {
                short steer = 0;
                if (racer.pauseTimer == 0) {
                    if (racer.health > 0) {
                        short angleToTarget;
                        // Steering target priority: an item, then a chased racer (180 degrees away
                        // when that racer holds the focus), then the current heading before the
                        // first lap while allowFreeSpeed holds outside raceMode 1, then the next
                        // gate.
                        if (racer.targetItem != null) {
                            angleToTarget = (short) angleToward(racer, racer.targetItem);
                        } else if (racer.chaseTarget != null) {
                            angleToTarget = (short) angleToward(racer, racer.chaseTarget);
                            if (focusRacer == racer.chaseTarget) {
                                angleToTarget = addAngle(angleToTarget, (short) 180);
                            }
                        } else if (racer.lapCount <= 0 && GameConfig.raceMode != 1 && racer.allowFreeSpeed) {
                            angleToTarget = racer.heading;
                        } else {
                            angleToTarget = (short) angleToWaypoint(racer);
                        }
                        short steerError = angleDiff(racer.heading, angleToTarget);
                        byte maxSteer = racer.maxSteer;
                        // After recovery the spin ticks force full lock for six frames.
                        if (racer.leftSpinTicks > 0) {
                            steerError = (short) maxSteer;
                            racer.leftSpinTicks--;
                        }
                        if (racer.rightSpinTicks > 0) {
                            steerError = (short) -maxSteer;
                            racer.rightSpinTicks--;
                        }
                        // Right after the start, small errors are ignored so racers drive
                        // straight.
                        if (racer.allowFreeSpeed && racer.lapCount == 1 && racer.segment == 1 && Math.abs(steerError) < 30) {
                            steerError = 0;
                        }
                        // With positive speed in normal driving the steering sense is inverted and
                        // limited to a quarter; drifting limits it to an eighth.
                        if (racer.speed2 > 0 && racer.phase == -1) {
                            steerError = (short) -steerError;
                            maxSteer = (byte) (racer.maxSteer >> 2);
                        }
                        if (racer.drifting) {
                            maxSteer = (byte) (racer.maxSteer >> 3);
                        }
                        if (steerError < 0) {
                            steer = (short) Math.max(steerError, -maxSteer);
                        } else {
                            steer = (short) Math.min(steerError, maxSteer);
                        }
                        // baseSpeed is reloaded from maxSpeed every frame, so the rubber band
                        // below never builds up. Off-screen racers in raceMode 0 change by 16 per
                        // gate of gap to the player, capped at 96: with the player three gates
                        // ahead, baseSpeed drops by 48.
                        racer.baseSpeed = racer.maxSpeed;
                        if (!racer.active && GameConfig.raceMode == 0 && GameCanvas.currentActor != null) {
                            int myLap = racer.lapCount;
                            int playerLap = GameCanvas.currentActor.lapCount;
                            if (racer.segment == 0) {
                                myLap++;
                            }
                            if (GameCanvas.currentActor.segment == 0) {
                                playerLap++;
                            }
                            int speedToPlayer = (GameCanvas.currentActor.segment + playerLap * GameConfig.trackLength - (racer.segment + myLap * GameConfig.trackLength)) * 16;
                            if (Math.abs(speedToPlayer) > 96) {
                                speedToPlayer = 96 * (speedToPlayer / Math.abs(speedToPlayer));
                            }
                            racer.baseSpeed -= speedToPlayer;
                        }
                        // Target speed is base or rough speed while driving, boost or rough-boost
                        // speed while boosting, and reverseSpeed during recovery.
                        if (racer.phase < 0) {
                            if (racer.boostTimer <= 0) {
                                racer.targetSpeed = racer.baseSpeed;
                                if (racer.moved) {
                                    racer.targetSpeed = racer.roughSpeed;
                                }
                            } else {
                                racer.targetSpeed = racer.boostSpeed;
                                if (racer.moved) {
                                    racer.targetSpeed = racer.roughBoostSpeed;
                                }
                            }
                        } else {
                            racer.targetSpeed = racer.reverseSpeed;
                        }
                        short adjustedSpeed = racer.targetSpeed;
                        // A slow racer that would skid at this steering aims one acceleration step
                        // up, which makes decelerate run, and loses any boost.
                        if (isSkidding(racer, Math.abs(steer)) && !racer.drifting && racer.speed2 < racer.baseSpeed / 3) {
                            adjustedSpeed = (short) (racer.speed2 + racer.acceleration);
                            racer.boostTimer = 0;
                        }
                        // One accelerate or decelerate step per frame toward the target.
                        if (adjustedSpeed < racer.speed2) {
                            accelerate(racer);
                        } else if (adjustedSpeed > racer.speed2) {
                            decelerate(racer);
                        }
                    }
                } else {
                    racer.pauseTimer--;
                }
                // Stuck handling after a wall contact in normal driving: while the racer stays
                // within 72 units (squared 5184) of its last recorded spot, stuckFrames counts up;
                // after 3 such frames while not active it moves to the previous gate's point.
                if (racer.collisionMask > 0 && racer.phase == -1) {
                    int lastMoveX = racer.lastPosX - racer.tileX;
                    int lastMoveY = racer.lastPosY - racer.tileY;
                    if (lastMoveX * lastMoveX + lastMoveY * lastMoveY <= 5184) {
                        racer.stuckFrames++;
                        if (racer.stuckFrames > 3 && !racer.active) {
                            short targetSection = (short) (racer.segment - 1);
                            if (targetSection < 0) {
                                targetSection = (short) (GameConfig.trackLength - 1);
                            }
                            short[] section;
                            if (racer.inPitLane && GameConfig.altSegmentPoints[targetSection] != null) {
                                section = GameConfig.altSegmentPoints[targetSection];
                            } else {
                                section = GameConfig.segmentPoints[targetSection];
                            }
                            short weightA = section[GameConfig.leftA];
                            short weightB = section[GameConfig.rightA];
                            int rx = (section[GameConfig.leftX] * weightB + section[GameConfig.rightX] * weightA) / GameConfig.divisor;
                            int ry = (section[GameConfig.leftY] * weightB + section[GameConfig.rightY] * weightA) / GameConfig.divisor;
                            // Only respawn while both the racer and the spot are off screen.
                            if ((ry < GameCanvas.viewY - 24 || ry > GameCanvas.viewBottom + 24) && (rx < GameCanvas.viewX - 24 || rx > GameCanvas.viewRight + 24)) {
                                racer.tileX = rx;
                                racer.tileY = ry;
                                racer.pixelX = racer.tileX << 13;
                                racer.pixelY = racer.tileY << 13;
                                for (byte j = 0; j < 10; j++) {
                                    racer.trailPoints[j][0][0] = (short) racer.tileX;
                                    racer.trailPoints[j][0][1] = (short) racer.tileY;
                                    racer.trailPoints[j][1][0] = (short) racer.tileX;
                                    racer.trailPoints[j][1][1] = (short) racer.tileY;
                                    racer.trailPoints[j][1][2] = (short) racer.tileState;
                                }
                                racer.speed2 = 0;
                                racer.stuckFrames = -1;
                            }
                        }
                    } else {
                        // Moving farther than that records a new reference spot.
                        racer.lastPosX = racer.tileX;
                        racer.lastPosY = racer.tileY;
                    }
                    racer.allowFreeSpeed = false;
                    racer.leftSpinTicks = 0;
                    racer.rightSpinTicks = 0;
                    // Recovery starts when stuckFrames is non-zero and probe 1 or 2 hit the wall
                    // while probes 4 and 3 are clear: phase 10 and a random lane offset of -29..29
                    // clamped for the gate.
                    if (racer.stuckFrames == 0) {
                        racer.stuckFrames = 0;
                    } else if (((racer.collisionMask & 1) > 0 || (racer.collisionMask & 2) > 0)
                            && !isBlockedTile(racer, racer.probeX[4], racer.probeY[4])
                            && !isBlockedTile(racer, racer.probeX[3], racer.probeY[3])) {
                        racer.phase = 10;
                        racer.laneOffset = clampLaneOffset(racer, (byte) (random.nextInt() % 30));
                    }
                }
                // Recovery counts down; when it ends, steer below 0 arms leftSpinTicks, otherwise
                // rightSpinTicks.
                if (racer.phase >= 0) {
                    racer.phase--;
                    if (racer.phase < 0) {
                        if (steer < 0) {
                            racer.leftSpinTicks = 6;
                        } else {
                            racer.rightSpinTicks = 6;
                        }
                    }
                }
                if (racer.chaseTarget == null) {
                    // Outside raceMode 1 a racer is willing only when aggression is below 25 and a
                    // roll of 0..24 reaches it; in raceMode 1 it always is. The chance to look
                    // rises with rank: rank 1 never, rank 2 about a third, rank 4 or worse always.
                    boolean willing = !(GameConfig.raceMode != 1 && (racer.aggression >= 25 || Math.abs(random.nextInt() % 25) < racer.aggression));
                    if (Math.abs(random.nextInt()) % 99 < (racer.rank - 1) * 33 && !racer.lostTarget && GameCanvas.actionTimer <= 0L
                            && !racer.eliminated && racer.health > 300 && willing && racer.phase < 0) {
                        boolean anyDirection = GameConfig.raceMode == 1 && !GameConfig.trackFlags[GameConfig.trackIndex];
                        for (byte i = 0; i < GameConfig.racerCount; i++) {
                            Racer other = GameConfig.racers[i];
                            // The first rival in array order that is alive, on the same layer and
                            // within 96 units (raceMode 0) or 144 (raceMode 1) is chased for up to
                            // 30 frames. Unless anyDirection it must also lie within 90 degrees of
                            // the gate direction and within 2 gates, and while the player leads
                            // this racer only the player may be chosen.
                            if (other != racer && other.health > 0 && !other.eliminated && racer.tileState == other.tileState) {
                                int dx = other.tileX - racer.tileX;
                                int dy = other.tileY - racer.tileY;
                                int dist = dx * dx + dy * dy;
                                boolean nearSegment = Math.abs(other.segment - racer.segment) <= 2;
                                boolean ahead = Math.abs(angleDiff((short) angleToward(racer, other), (short) angleToWaypoint(racer))) < 90;
                                boolean inReach = GameConfig.raceMode == 0 && dist < 9216 || GameConfig.raceMode == 1 && dist < 20736;
                                boolean sparesPlayer = GameConfig.raceMode == 0 && GameCanvas.currentActor != null && other != GameCanvas.currentActor
                                        && GameCanvas.currentActor.rank < racer.rank;
                                if (inReach && !sparesPlayer && (anyDirection || !anyDirection && ahead && nearSegment)) {
                                    racer.targetTimer = 30;
                                    racer.chaseTarget = other;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // A chase ends on timeout, recovery, health below 300, elimination or
                    // destruction, distance beyond 144 (raceMode 0) or 192 (raceMode 1), or facing
                    // more than 90 degrees from the gate unless anyDirection.
                    racer.targetTimer--;
                    int dx = racer.chaseTarget.tileX - racer.tileX;
                    int dy = racer.chaseTarget.tileY - racer.tileY;
                    int dist = dx * dx + dy * dy;
                    boolean anyDirection = GameConfig.raceMode == 1 && !GameConfig.trackFlags[GameConfig.trackIndex];
                    boolean facingAway = Math.abs(angleDiff((short) angleToWaypoint(racer), racer.heading)) > 90;
                    boolean tooFar = GameConfig.raceMode == 0 && dist > 20736 || GameConfig.raceMode == 1 && dist > 36864;
                    if (racer.eliminated || racer.chaseTarget.eliminated || racer.targetTimer < 0 || racer.phase >= 0 || racer.chaseTarget.health <= 0
                            || tooFar || facingAway && !anyDirection || racer.health < 300) {
                        racer.targetTimer = -1;
                        racer.chaseTarget = null;
                    }
                    if (racer.phase >= 0) {
                        racer.lostTarget = true;
                    }
                }
                if (racer.chaseTarget != null) {
                    // Walk toward the chased racer in 12 pixel steps looking for a wall in between.
                    int startX = racer.tileX;
                    int startY = racer.tileY;
                    int stepX = 0;
                    int stepY = 0;
                    int dx = racer.chaseTarget.tileX - startX;
                    int dy = racer.chaseTarget.tileY - startY;
                    int lineAngle = angleTo(dx, dy);
                    int distX = Math.abs(dx);
                    int distY = Math.abs(dy);
                    boolean blocked = false;
                    // The walk stops once either step passes its distance or leaves the map; a
                    // wall tile sets lostTarget, which blocks new chases until the next gate while
                    // the current chase goes on.
                    while (Math.abs(stepX) <= distX && Math.abs(stepY) <= distY) {
                        stepX -= cosTable[lineAngle] * 12 / 124;
                        stepY -= sinTable[lineAngle] * 12 / 124;
                        int px = startX + stepX;
                        int py = startY + stepY;
                        if (px < 0 || py < 0 || px > GameConfig.mapWidth || py > GameConfig.mapHeight) {
                            break;
                        }
                        short tile = GameConfig.tileAt(px, py);
                        byte type = GameConfig.tileTypes[tile];
                        if (type >= 0 && GameConfig.tileFlags[type] == 32) {
                            blocked = true;
                            break;
                        }
                    }
                    if (blocked) {
                        racer.lostTarget = true;
                    }
                }
                if (racer.targetItem == null) {
                    // Items use the same willingness test with 30 and need a free slot; the first
                    // listed pickup on the layer within reach and ahead is targeted for 20 frames.
                    boolean willing = !(GameConfig.raceMode != 1 && (racer.aggression >= 30 || Math.abs(random.nextInt() % 30) < racer.aggression));
                    if (findFreeSlot(racer.weapons) > -1 && !racer.eliminated && racer.health > 300 && willing && racer.phase < 0) {
                        for (byte i = 0; i < pickupList.length; i++) {
                            Sprite item = pickupList[i];
                            if (item != null && item.tileState == racer.tileState) {
                                int dx = item.tileX - racer.tileX;
                                int dy = item.tileY - racer.tileY;
                                int dist = dx * dx + dy * dy;
                                boolean ahead = Math.abs(angleDiff((short) angleToward(racer, item), (short) angleToWaypoint(racer))) < 90;
                                if ((GameConfig.raceMode == 0 && dist < 9216 || GameConfig.raceMode == 1 && dist < 20736) && ahead) {
                                    racer.itemTimer = 20;
                                    racer.targetItem = item;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // The item is dropped when it left pickupList, no slot is free, on timeout,
                    // distance, recovery, facing away, elimination, or health of 300 or less.
                    racer.itemTimer--;
                    boolean hasFreeSlot = findFreeSlot(racer.weapons) > -1;
                    byte i;
                    for (i = 0; i < pickupList.length && pickupList[i] != racer.targetItem; i++) {}
                    boolean gone = i == pickupList.length || pickupList[i] != racer.targetItem;
                    int dx = racer.targetItem.tileX - racer.tileX;
                    int dy = racer.targetItem.tileY - racer.tileY;
                    int dist = dx * dx + dy * dy;
                    boolean tooFar = GameConfig.raceMode == 0 && dist > 9216 || GameConfig.raceMode == 1 && dist > 20736;
                    boolean facingAway = Math.abs(angleDiff((short) angleToWaypoint(racer), racer.heading)) > 90;
                    boolean anyDirection = GameConfig.raceMode == 1 && !GameConfig.trackFlags[GameConfig.trackIndex];
                    boolean healthy = racer.health > 300;
                    if (gone || !hasFreeSlot || racer.eliminated || racer.itemTimer < 0 || tooFar || racer.phase >= 0 || facingAway && !anyDirection
                            || !healthy) {
                        racer.itemTimer = -1;
                        racer.targetItem = null;
                    }
                }
                // A strong spin suppresses steering.
                if (Math.abs(racer.turnVelocity) > 30) {
                    steer = 0;
                }
                // steerAngle moves by steerStep per frame toward steer and is clamped to
                // ±maxSteer: step 4 toward -15 gives -4, -8, -12, then -16 clamped to -15.
                if (racer.steerAngle < steer) {
                    racer.steerAngle += racer.steerStep;
                } else if (racer.steerAngle > steer) {
                    racer.steerAngle -= racer.steerStep;
                }
                if (racer.steerAngle > racer.maxSteer) {
                    racer.steerAngle = (short) racer.maxSteer;
                }
                if (racer.steerAngle < -racer.maxSteer) {
                    racer.steerAngle = (short) -racer.maxSteer;
                }
                if (Math.abs(racer.steerAngle) < racer.steerStep) {
                    racer.steerAngle = 0;
                }
                steerRacer(racer, racer.steerAngle);
                // On passing a gate the racer chooses its pit lane and lane offset for the next
                // gate.
                if (stepAlongTrack(racer)) {
                    racer.lostTarget = false;
                    if (!racer.inPitLane) {
                        boolean takePit;
                        // On safeLanes segments in raceMode 0 only racers with aggression under 20
                        // that roll at least their aggression take the pit lane; elsewhere the
                        // chance is about half.
                        if (GameConfig.raceMode == 0) {
                            boolean onShortcut = false;
                            for (int i = 0; i < GameConfig.safeLanes[GameConfig.trackIndex].length; i++) {
                                if (racer.segment == GameConfig.safeLanes[GameConfig.trackIndex][i]) {
                                    onShortcut = true;
                                }
                            }
                            if (onShortcut) {
                                takePit = racer.aggression < 20 && Math.abs(random.nextInt() % 20) >= racer.aggression;
                            } else {
                                takePit = Math.abs(random.nextInt()) % 100 >= 50;
                            }
                        } else {
                            takePit = Math.abs(random.nextInt()) % 100 >= 50;
                        }
                        // A pit lane can be entered only where this gate has alternate points and
                        // the previous one, wrapping from 0 to the last, does not.
                        boolean pitEntry = racer.segment >= 1 && GameConfig.altSegmentPoints[racer.segment - 1] == null
                                || racer.segment == 0 && GameConfig.altSegmentPoints[GameConfig.trackLength - 1] == null;
                        boolean hasPit = GameConfig.altSegmentPoints[racer.segment] != null;
                        if (takePit && hasPit && pitEntry) {
                            racer.inPitLane = true;
                        }
                        // A chased racer in the pit lane is followed only when this gate has a pit
                        // variant and the chased racer is one gate behind; otherwise the chase
                        // ends.
                        if (racer.chaseTarget != null && racer.chaseTarget.inPitLane) {
                            if (hasPit && racer.segment > 0 && racer.chaseTarget.segment == racer.segment - 1) {
                                racer.inPitLane = true;
                            } else {
                                racer.targetTimer = -1;
                                racer.chaseTarget = null;
                            }
                        }
                    } else if (GameConfig.altSegmentPoints[racer.segment] == null) {
                        racer.inPitLane = false;
                    }
                    if (racer.inPitLane) {
                        racer.laneOffset = 0;
                    } else {
                        // Lane offset is random within ±(aggression-1) in raceMode 0, else 0 or 50
                        // by the track flag, then clamped; in the pit lane it is 0.
                        byte offset = 0;
                        if (GameConfig.raceMode == 0) {
                            if (racer.aggression > 0) {
                                offset = (byte) (random.nextInt() % racer.aggression);
                            }
                        } else if (GameConfig.trackFlags[GameConfig.trackIndex]) {
                            offset = 0;
                        } else {
                            offset = 50;
                        }
                        racer.laneOffset = clampLaneOffset(racer, offset);
                        // Racers with aggression under 35 may react to this gate's item: move onto
                        // kinds up to 9, skipping kind 9 at full health, or step 30 away from
                        // other kinds lying within 20 of their lane.
                        if (racer.aggression < 35) {
                            Sprite item = GameConfig.segmentItems[racer.segment];
                            if (item != null && Math.abs(random.nextInt() % 35) >= racer.aggression) {
                                if (item.kind <= 9) {
                                    if (item.kind != 9 || racer.health != racer.maxHealth) {
                                        racer.laneOffset = item.laneOffset;
                                    }
                                } else if (Math.abs(racer.laneOffset - item.laneOffset) < 20) {
                                    if (item.laneOffset > 0) {
                                        racer.laneOffset = (byte) (item.laneOffset - 30);
                                    } else {
                                        racer.laneOffset = (byte) (item.laneOffset + 30);
                                    }
                                }
                            }
                        }
                    }
                }
                // Fires when a weapon is idle, a 50 percent roll passes, a second roll allows it
                // (always for aggression 0 or 1, about half at 25), and a rival is in range.
                if (racer.health > 0 && !racer.eliminated && GameCanvas.actionTimer <= 0L
                        && (racer.weapons[0] != null && racer.weapons[0].stateData[1] == 0 || racer.weapons[1] != null && racer.weapons[1].stateData[1] == 0)
                        && Math.abs(random.nextInt()) % 100 < 50 && Math.abs(random.nextInt()) % 50 <= 50 - racer.aggression
                        && findNearbyRacer(racer) != null) {
                    armWeapons(racer);
                }
            }
        }
    }

    public static Racer findNearbyRacer(Racer _racer) {
        // Returns the first rival in array order that one of the racer's weapons can reach, or
        // null. Reach is weaponRange for the type and skill plus 24, compared squared, so type 0
        // at skill 0 reaches 48, squared 2304. Types 0, 1 and 3 must be idle, type 1 also needs
        // the rival within 45 degrees of heading by angleTo and type 3 within 30, while type 2
        // needs only range. During the player's own scan each rival examined has its squared
        // distance stored.
        isPlayerScan = false;
        if (_racer == GameCanvas.currentActor) {
            isPlayerScan = true;
        }
        for (byte i = 0; i < GameConfig.racerCount; i++) {
            Racer other = GameConfig.racers[i];
            if (other != _racer && other.health > 0 && !other.eliminated && _racer.tileState == other.tileState) {
                int dx = other.tileX - _racer.tileX;
                int dy = other.tileY - _racer.tileY;
                int dist = dx * dx + dy * dy;
                if (isPlayerScan) {
                    other.playerDistanceSq = dist;
                }
                short angleToNearby = (short) angleTo(dx, dy);
                for (byte j = 0; j < 2; j++) {
                    Sprite weapon = _racer.weapons[j];
                    if (weapon != null) {
                        int range = weaponRange[weapon.stateData[0]][_racer.skillLevels[0]];
                        range += 24;
                        boolean inRange = dist <= range * range;
                        boolean ready = weapon.stateData[1] == 0;
                        switch (weapon.stateData[0]) {
                            case 0:
                                if (ready && inRange) {
                                    return other;
                                }
                                break;
                            case 1:
                                {
                                    short aim = angleDiff(angleToNearby, _racer.heading);
                                    if (ready && inRange && aim < 45 && aim > -45) {
                                        return other;
                                    }
                                    break;
                                }
                            case 2:
                                if (inRange) {
                                    return other;
                                }
                                break;
                            case 3:
                                {
                                    short aim = angleDiff(angleToNearby, _racer.heading);
                                    if (ready && inRange && aim < 30 && aim > -30) {
                                        return other;
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                }
            }
        }
        return null;
    }
}
