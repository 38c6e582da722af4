import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The track and the level table: the tile map, the gates round the lap, the road
 * items and the racers of one race. The levels, the sprite frames and the tracks
 * are read from /levels.txt and /tracks.txt.
 */
public class GameConfig {
	/** Width and height of a map tile in pixels. */
	public static final byte tileSize = 24;
	/** A gate: its left and right end and the weights of the racing line on each. */
	public static final byte leftX = 0;
	/**
	 * Indexes into a gate array as built by gate(): the four pixel coordinates first, then the two
	 * weights.
	 */
	public static final byte leftY = 1;
	public static final byte rightX = 2;
	public static final byte rightY = 3;
	public static final byte leftA = 4;
	public static final byte rightA = 5;
	/**
	 * The two weights of a gate always add up to this, so each one is a percentage of the gate's
	 * width.
	 */
	public static final short divisor = 100;
	public static final byte[] lapOptions = { 1, 2, 3, 4, 5 };
	/** The laps of a race, a saved setting. */
	public static byte totalLaps = 3;
	/** The level, 1-based, and its index. */
	public static byte level = 1;
	public static byte levelIndex = 0;
	/** -1 a career race, 0..2 the challenge modes. */
	public static byte gameMode = -1;
	/** 0 a lap race, 1 a challenge. */
	public static byte raceMode = 0;
	public static byte finishResult;
	public static Racer[] racers;
	public static byte racerCount;
	public static Vector pickups;
	public static int pickupCount;
	public static byte trackIndex;
	public static int mapWidth;
	public static int mapHeight;
	/** The tile type of each map cell, and the flags of each type: 1 rough, 32 wall. */
	public static byte[] tileTypes;
	public static byte[] tileFlags;
	public static int trailColor;
	public static short[][] segmentPoints;
	public static short[][] altSegmentPoints;
	public static int[][] segmentBounds;
	public static int[][] altSegmentBounds;
	public static byte trackLength;
	public static Sprite[] segmentItems;
	/** Per track: the gates whose second lane is a shortcut, and whether it is a circuit. */
	public static byte[][] safeLanes;
	public static boolean[] trackFlags;
	static String tileChars = "";
	static short[] trackColumns;
	static byte[][] trackMaps;
	static int[] trackTrails;
	static short[][][] trackGates;
	static short[][][] trackAltGates;
	static short[][] trackGrids;
	static short[][][] trackItems;
	static int columns;
	/** Per level: track, opponents' handling, aggression and speed bonus. */
	static short[][] levels = new short[16][];
	/** Per car kind: health and top speed. */
	static short[][] cars = new short[4][];
	static byte[] spriteImages = new byte[17];
	private static String text;
	private static int position;

	/**
	 * Reads "car", "sprite" and "level" records until the text runs out; any other word is
	 * skipped, so a stray token costs nothing. Cars fill kinds 0 to 3 in file order, so sprite
	 * kinds must not reuse those numbers or they overwrite the car frames.
	 */
	public static void loadLevels() throws IOException {
		open("/levels.txt");
		Sprite.frameData = new short[17][][];
		byte car = 0;
		byte row = 0;
		for (String key = word(); key.length() > 0; key = word()) {
			if (key.equals("car")) {
				cars[car] = new short[] { number(), number() };
				Sprite.frameData[car] = carFrames(number(), number());
				car++;
			} else if (key.equals("sprite")) {
				byte kind = (byte) number();
				spriteImages[kind] = (byte) number();
				Sprite.frameData[kind] = new short[number()][];
				short x = number();
				short y = number();
				short w = number();
				short h = number();
				for (int f = 0; f < Sprite.frameData[kind].length; f++) {
					// Frames lie side by side in the sheet: with x 10 and w 8, frame 2 starts at x
					// 26.
					Sprite.frameData[kind][f] = new short[] { (short) (x + f * w), y, w, h };
				}
			} else if (key.equals("level")) {
				levels[row++] = new short[] { number(), number(), number(), number() };
			}
		}
	}

	/** The 24 headings of a car: its box in the sheet, and its four corners from its centre. */
	private static short[][] carFrames(short length, short width) {
		// Each of the 24 frames is 15 degrees of turn, since 24 * 15 = 360 and the trig tables are
		// read at f * 15.
		short[][] frames = new short[24][];
		for (int f = 0; f < 24; f++) {
			int cos = Racer.cosTable[f * 15];
			int sin = Racer.sinTable[f * 15];
			// forward is against the heading; the right hand turns it by 90 degrees
			int fx = -cos * length / 248;
			int fy = -sin * length / 248;
			int rx = sin * width / 248;
			int ry = -cos * width / 248;
			// The box of the turned car is twice the summed half-extents; a 20-pixel-wide box is
			// centred in its 24-pixel cell at f * 24 + 2.
			short w = (short) (Math.abs(fx) * 2 + Math.abs(rx) * 2);
			short h = (short) (Math.abs(fy) * 2 + Math.abs(ry) * 2);
			frames[f] = new short[] { (short) (f * 24 + (24 - w) / 2), (short) ((24 - h) / 2), w, h, 0, 0,
					(short) (fx - rx), (short) (fy - ry), (short) (fx + rx), (short) (fy + ry), (short) (rx - fx),
					(short) (ry - fy), (short) (-fx - rx), (short) (-fy - ry) };
		}
		return frames;
	}

	/**
	 * Tile records are global and must come before any track whose map uses their character,
	 * because the map is turned into type indexes while it is read. A map character with no tile
	 * becomes -1, which hasFlag treats as having no flags. Every other record attaches to the
	 * latest "track", so it must follow one.
	 */
	public static void loadTracks() throws IOException {
		open("/tracks.txt");
		Vector flags = new Vector();
		Vector tracks = new Vector();
		Vector track = null;
		for (String key = word(); key.length() > 0; key = word()) {
			if (key.equals("tile")) {
				tileChars += word();
				flags.addElement(new short[] { number() });
			} else if (key.equals("track")) {
				short cols = number();
				short rows = number();
				track = new Vector();
				tracks.addElement(track);
				track.addElement(new int[] { cols, number(), Integer.parseInt(word(), 16) });
				byte[] map = new byte[cols * rows];
				for (int r = 0; r < rows; r++) {
					String line = word();
					for (int c = 0; c < cols; c++) {
						map[r * cols + c] = (byte) tileChars.indexOf(line.charAt(c));
					}
				}
				track.addElement(map);
			} else {
				// Values per record: gate 5 (two corners and a weight), alt 6 (gate index, then as
				// gate), grid 9, item 4, and anything else, such as "shortcut", 1.
				short[] values = new short[key.equals("gate") ? 5 : key.equals("alt") ? 6 : key.equals("grid") ? 9
						: key.equals("item") ? 4 : 1];
				for (int i = 0; i < values.length; i++) {
					values[i] = number();
				}
				track.addElement(key);
				track.addElement(values);
			}
		}
		tileFlags = new byte[flags.size()];
		for (int i = 0; i < tileFlags.length; i++) {
			tileFlags[i] = (byte) ((short[]) flags.elementAt(i))[0];
		}
		int count = tracks.size();
		trackColumns = new short[count];
		trackMaps = new byte[count][];
		trackTrails = new int[count];
		trackGates = new short[count][][];
		trackAltGates = new short[count][][];
		trackGrids = new short[count][];
		trackItems = new short[count][][];
		safeLanes = new byte[count][];
		trackFlags = new boolean[count];
		for (int t = 0; t < count; t++) {
			readTrack(t, (Vector) tracks.elementAt(t));
			// pakImages is allocated with five slots by loadUiImages, so that must run first and
			// there can be at most five tracks. Each call here rereads the t.pak index.
			Resources.pakImages[t] = Resources.loadTPakImage(t);
		}
		for (int i = 0; i < 3; i++) {
			// Fills the last three of the 11 UI image slots.
			Resources.uiImages[8 + i] = Resources.loadRPakImage(i);
		}
		// the digit font holds the 13 glyphs from '.' to ':'
		GameCanvas.glyphWidth = (byte) (Resources.uiImages[10].getWidth() / 13);
		GameCanvas.glyphHeight = (byte) Resources.uiImages[10].getHeight();
		GameCanvas.charGap = 1;
		GameCanvas.lineSpacing = (byte) (GameCanvas.glyphHeight + 2);
	}

	/**
	 * Element 0 is the header and element 1 the map; after that come key and value pairs. Gates
	 * keep their file order, which is the order round the lap.
	 */
	private static void readTrack(int t, Vector track) {
		int[] header = (int[]) track.elementAt(0);
		trackColumns[t] = (short) header[0];
		trackFlags[t] = header[1] == 1;
		trackTrails[t] = header[2];
		trackMaps[t] = (byte[]) track.elementAt(1);
		Vector gates = new Vector();
		Vector items = new Vector();
		Vector shortcuts = new Vector();
		for (int i = 2; i < track.size(); i += 2) {
			String key = (String) track.elementAt(i);
			short[] values = (short[]) track.elementAt(i + 1);
			if (key.equals("gate")) {
				gates.addElement(values);
			} else if (key.equals("item")) {
				items.addElement(values);
			} else if (key.equals("grid")) {
				// Only the last grid record of a track is kept, and loadRace needs one on every
				// track it races.
				trackGrids[t] = values;
			} else if (key.equals("shortcut")) {
				shortcuts.addElement(values);
			}
		}
		trackGates[t] = new short[gates.size()][];
		trackAltGates[t] = new short[gates.size()][];
		for (int i = 0; i < gates.size(); i++) {
			trackGates[t][i] = gate((short[]) gates.elementAt(i), 0);
		}
		// A second pass, because the alternative gate array can only be sized once all gates are
		// counted. Gates without an "alt" record keep a null second lane.
		for (int i = 2; i < track.size(); i += 2) {
			short[] values = (short[]) track.elementAt(i + 1);
			if (track.elementAt(i).equals("alt")) {
				trackAltGates[t][values[0]] = gate(values, 1);
			}
		}
		trackItems[t] = new short[items.size()][];
		items.copyInto(trackItems[t]);
		safeLanes[t] = new byte[shortcuts.size()];
		for (int i = 0; i < safeLanes[t].length; i++) {
			safeLanes[t][i] = (byte) ((short[]) shortcuts.elementAt(i))[0];
		}
	}

	/** A gate from tile corners and the weight of the racing line towards its right end. */
	private static short[] gate(short[] values, int from) {
		// Tile coordinates become pixels: tiles (2,5) to (6,5) with weight 30 give (48,120) to
		// (144,120), and weights 30 and 70.
		short[] gate = new short[6];
		for (int i = 0; i < 4; i++) {
			gate[i] = (short) (values[from + i] * tileSize);
		}
		gate[leftA] = values[from + 4];
		gate[rightA] = (short) (divisor - gate[leftA]);
		return gate;
	}

	/** A box a tile thick round a gate, in the form Racer.setBounds makes. */
	private static int[] gateBounds(short[] gate) {
		int[] box = new int[9];
		// Manhattan length, which is exact for a gate along one axis. For the gate above: length
		// 96, centre (96,120), angle 90. Only a gate with equal x ends gets angle 0.
		short length = (short) (Math.abs(gate[rightX] - gate[leftX]) + Math.abs(gate[rightY] - gate[leftY]));
		Racer.setBounds(box, tileSize, length, gate[leftX] + gate[rightX] >> 1, gate[leftY] + gate[rightY] >> 1,
				(short) (gate[leftX] == gate[rightX] ? 0 : 90));
		return box;
	}

	/** Sets up a race on the level's track: the map, its gates and items, and the racers on the grid. */
	public static void loadRace(byte level, byte kind, GameCanvas canvas, byte gameKind) {
		raceMode = gameKind;
		// Lap races use level rows 0 to 11 and other modes rows 12 to 15; level is 1-based.
		short[] row = levels[(gameKind == 0 ? 0 : 12) + level - 1];
		trackIndex = (byte) row[0];
		columns = trackColumns[trackIndex];
		tileTypes = trackMaps[trackIndex];
		mapWidth = columns * tileSize;
		mapHeight = tileTypes.length / columns * tileSize;
		trailColor = trackTrails[trackIndex];
		segmentPoints = trackGates[trackIndex];
		altSegmentPoints = trackAltGates[trackIndex];
		trackLength = (byte) segmentPoints.length;
		segmentBounds = new int[trackLength][];
		altSegmentBounds = new int[trackLength][];
		for (byte i = 0; i < trackLength; i++) {
			segmentBounds[i] = gateBounds(segmentPoints[i]);
			if (altSegmentPoints[i] != null) {
				altSegmentBounds[i] = gateBounds(altSegmentPoints[i]);
			}
		}
		racerCount = 4;
		racers = new Racer[racerCount];
		short[] grid = trackGrids[trackIndex];
		for (byte i = 0; i < racerCount; i++) {
			// the player starts at the back, the other three cars ahead of it
			byte car = (byte) (i == racerCount - 1 ? kind : (kind + 1 + i) % 4);
			// Grid value 0 is the start heading, then four tile pairs, one per racer, each placed
			// at its tile's centre.
			Racer racer = new Racer(canvas, car, car, grid[1 + 2 * i] * tileSize + tileSize / 2,
					grid[2 + 2 * i] * tileSize + tileSize / 2, cars[car][0], grid[0]);
			racer.rank = (byte) (i + 1);
			racer.aggression = (byte) row[2];
			// Only opponents get the level's speed bonus.
			racer.maxSpeed = racer.baseSpeed = (short) (cars[car][1] + (i == racerCount - 1 ? 0 : row[3]));
			racers[i] = racer;
		}
		GameCanvas.focusIndex = (byte) (racerCount - 1);
		GameCanvas.currentActor = racers[racerCount - 1];
		for (byte i = 0; i < racerCount; i++) {
			// Runs after every racer exists and the player is focused.
			Racer.setupHandling(racers[i], (byte) row[1]);
		}
		Racer.cameraHeading = grid[0];
		Racer.focusRacer = null;
		Racer.focusTime = 0L;
		Racer.pickupList = new Sprite[10];
		Racer.sparkSprite = new Sprite((byte) 6, spriteImages[6], 0, 0, (short) 0);
		pickups = new Vector();
		segmentItems = new Sprite[trackLength];
		Vector slots = new Vector();
		// Item slots list each racer's first weapon first, then the weapons lying on the road, in
		// file order.
		for (byte i = 0; i < racerCount; i++) {
			slots.addElement(racers[i].weapons[0]);
		}
		short[][] items = trackItems[trackIndex];
		for (int i = 0; i < items.length; i++) {
			byte itemKind = (byte) items[i][0];
			short[] box = Sprite.frameData[itemKind][0];
			int x = items[i][1] * tileSize + tileSize / 2;
			int y = items[i][2] * tileSize + tileSize / 2;
			if (itemKind < 9) {
				// a weapon lying on the road
				Sprite weapon = new Sprite(itemKind, spriteImages[itemKind], x, y, (short) 0);
				weapon.stateData[1] = 3;
				weapon.lastX = x;
				weapon.lastY = y;
				Racer.registerPickup(weapon);
				slots.addElement(weapon);
			} else {
				// Positioned by its top-left corner, so it is shifted back by half its frame to
				// sit centred on the tile.
				Sprite item = new Sprite(itemKind, spriteImages[itemKind], x - box[2] / 2, y - box[3] / 2, (short) 0);
				short[] gate = segmentPoints[items[i][3]];
				int dx = gate[rightX] - gate[leftX];
				int dy = gate[rightY] - gate[leftY];
				// Where the item lies across its gate, in hundredths of the gate's width, measured
				// from the racing line. Gate (48,120)-(144,120) weight 30 and item x 108: 5760 *
				// 100 / 9216 = 62, minus 30 gives 32.
				item.laneOffset = (byte) (((x - gate[leftX]) * dx + (y - gate[leftY]) * dy) * divisor
						/ (dx * dx + dy * dy) - gate[leftA]);
				// One item per gate is kept here; a later item on the same gate replaces the
				// earlier one, though both stay in pickups.
				segmentItems[items[i][3]] = item;
				pickups.addElement(item);
			}
		}
		pickupCount = pickups.size();
		Racer.itemSlots = new Sprite[slots.size()];
		slots.copyInto(Racer.itemSlots);
	}

	/** Removes a road item that a car has taken. */
	public static void removeItem(byte index) {
		// The gate slot is cleared by identity, so only the slot holding this very sprite is
		// emptied.
		Sprite item = (Sprite) pickups.elementAt(index);
		pickups.removeElementAt(index);
		pickupCount--;
		for (byte i = 0; i < trackLength; i++) {
			if (segmentItems[i] == item) {
				segmentItems[i] = null;
			}
		}
	}

	/** The index of the map cell under a point. */
	public static short tileAt(int x, int y) {
		// No bounds check, so the point must lie inside the map. With 20 columns, (50,30) is cell
		// 1 * 20 + 2 = 22.
		return (short) (y / tileSize * columns + x / tileSize);
	}

	/** The left and top edge of a map cell. */
	public static short edgePos(short tile) {
		// Cell 22 with 20 columns starts at x 48; edgeY gives y 24.
		return (short) (tile % columns * tileSize);
	}

	public static short edgeY(short tile) {
		return (short) (tile / columns * tileSize);
	}

	/**
	 * Flag bits: 2 left edge, 4 right edge, 8 trap, 16 watched. A type outside the flag table,
	 * such as -1, has none of them.
	 */
	private static boolean hasFlag(byte type, int flag) {
		return type >= 0 && type < tileFlags.length && (tileFlags[type] & flag) != 0;
	}

	public static boolean isLeftEdge(byte type) {
		return hasFlag(type, 2);
	}

	public static boolean isRightEdge(byte type) {
		return hasFlag(type, 4);
	}

	public static boolean hasEdge(byte type) {
		return hasFlag(type, 2 | 4);
	}

	/** A ramp leads up onto a bridge deck, which cars stay on until they leave its tiles. */
	public static boolean isWatched(byte type) {
		return hasFlag(type, 16);
	}

	public static boolean isTrap(byte type) {
		return hasFlag(type, 8);
	}

	public static boolean isBlocking(byte type) {
		return hasFlag(type, 2 | 4 | 8 | 16);
	}

	/** Edge tiles keep a car's heading offset. */
	public static boolean isSteerable(byte type) {
		return hasEdge(type);
	}

	/** Paints the map under the cars. */
	public static void drawBackground(Graphics g) {
		drawTiles(g, false);
	}

	/** Paints the bridge decks over the cars below them. */
	public static void drawTrack(Graphics g) {
		drawTiles(g, true);
	}

	/**
	 * Tiles with flag 8 are drawn only in the second pass, over the cars; all other tiles only in
	 * the first.
	 */
	private static void drawTiles(Graphics g, boolean decks) {
		Image sheet = Resources.pakImages[trackIndex];
		// The start is snapped down to the tile grid and kept off negative rows: a view top of 50
		// starts at 48.
		for (int y = Math.max(GameCanvas.viewY, 0) / tileSize * tileSize; y < GameCanvas.viewBottom; y += tileSize) {
			for (int x = Math.max(GameCanvas.viewX, 0) / tileSize * tileSize; x < GameCanvas.viewRight; x += tileSize) {
				byte type = tileTypes[tileAt(x, y)];
				if (decks == isTrap(type)) {
					int screenX = x - GameCanvas.viewX;
					int screenY = y - GameCanvas.viewY;
					g.setClip(screenX, screenY, tileSize, tileSize);
					// The sheet holds one tile per type side by side; the clip shows only the tile
					// at type * 24. Anchor 20 is TOP | LEFT.
					g.drawImage(sheet, screenX - type * tileSize, screenY, 20);
				}
			}
		}
		// Restores the full-screen clip for whatever is drawn next.
		g.setClip(0, 0, GameCanvas.displayWidth, GameCanvas.displayHeight);
	}

	/** The track's part of a frame: its tiles and items do not move. */
	public static void update() {
	}

	private static void open(String path) throws IOException {
		InputStream stream = new Object().getClass().getResourceAsStream(path);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b = stream.read(); b != -1; b = stream.read()) {
			bytes.write(b);
		}
		stream.close();
		// Uses the platform's default character encoding.
		text = new String(bytes.toByteArray());
		position = 0;
	}

	/** The next word of the text; a ';' starts a comment to the end of its line. */
	private static String word() {
		// Characters up to and including ' ' count as space. A ';' jumps to its line's newline,
		// which the increment then steps past.
		while (position < text.length() && (text.charAt(position) <= ' ' || text.charAt(position) == ';')) {
			if (text.charAt(position) == ';') {
				position = text.indexOf('\n', position);
				if (position < 0) {
					position = text.length();
				}
			}
			position++;
		}
		int start = Math.min(position, text.length());
		while (position < text.length() && text.charAt(position) > ' ') {
			position++;
		}
		// Returns "" at the end of the text, which the loaders' loops take as the end of input.
		return text.substring(start, Math.min(position, text.length()));
	}

	private static short number() {
		// Out-of-range values wrap to 16 bits, and a word that is not a number throws
		// NumberFormatException.
		return (short) Integer.parseInt(word());
	}
}
