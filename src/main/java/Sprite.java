/**
 * Holds the state of one game object, placed by tile coordinates and mirrored in a fixed-point
 * position. The constructor picks per-kind state data and attack and hit frames. The static
 * helpers keep the tile type and trap state in step with the map, turn angles into direction steps
 * and hit-test points against the frame size. The static frameData table must be filled before
 * containsPoint is called.
 */
public class Sprite {
	public int tileX;
	public int tileY;
	public boolean active;
	public byte frame;
	public int[] bounds;
	public byte facing;
	public byte size;
	public byte kind;
	public byte tileType;
	public byte tileState;
	public byte turnCount;
	public byte energyCap;
	public byte hitCount;
	public int startTileX;
	public int startTileY;
	public int pixelX;
	public int pixelY;
	public short health;
	public short maxHealth;
	public short score;
	public int timer = 0;
	public int distance = 0;
	public short lives = 0;
	public int damage = 0;
	public int targetX = 0;
	public int targetY = 0;
	public int waitTicks = 0;
	public int shotCount = 0;
	public int energy = 0;
	public int maxEnergy = 0;
	public int ammo = 0;
	public int spawnCount = 0;
	public int xOffset = 0;
	public int yOffset = 0;
	public int cooldown = 0;
	public short[] stateData;
	public short maxAngle = 90;
	public short angle = 0;
	public short lastAngle = 0;
	public byte stepDelay = 10;
	short animCounter = 0;
	public boolean collidable = true;
	public short radius = 15;
	public short hitTicks = 0;
	public int lastX = 0;
	public int lastY = 0;
	public int depth = 0;
	public int mapOffsetX;
	public int mapOffsetY;
	public int boxLeft;
	public int boxTop;
	public int boxRight;
	public int boxBottom;
	public int velocityX;
	public int velocityY;
	public byte attackFrame;
	public byte hitFrame;
	public static short[][][] frameData = null;
	boolean marked = false;
	boolean flagged = false;
	// Set when a probe of this sprite touches rough ground.
	public boolean moved;
	// Lane offset from the racing line, in hundredths of the gate.
	public byte laneOffset;
	// Weapon geometry: aim, swing and shot angles and state.
	public short targetAngle;
	public short armAngle;
	public short shotAngle;
	public boolean spinning;
	public boolean retracting;
	public int flightTicks;
	// Boxer arms: pivot, joint and tip of each arm.
	public int pivotAX;
	public int pivotAY;
	public int pivotBX;
	public int pivotBY;
	public int jointAX;
	public int jointAY;
	public int jointBX;
	public int jointBY;
	public int tipAX;
	public int tipAY;
	public int tipBX;
	public int tipBY;
	// Sling: its anchor, the two fork ends and the pulled band.
	public int anchorX;
	public int anchorY;
	public int leftX;
	public int leftY;
	public int rightX;
	public int rightY;
	public int pullX;
	public int pullY;

	public Sprite(byte kind, byte size, int tileX, int tileY, short speed) {
		this.size = size;
		this.kind = kind;
		this.tileX = tileX;
		this.startTileX = tileX;
		this.tileY = tileY;
		this.startTileY = tileY;
		// fixed-point position with 13 fractional bits
		this.pixelX = tileX << 13;
		this.pixelY = tileY << 13;
		this.active = true;
		// tileType holds -99 until the first updateTile call replaces it from
		// GameConfig.tileTypes.
		this.tileType = -99;
		this.tileState = 0;
		this.bounds = new int[9];
		// The speed argument becomes both maxHealth and the starting health.
		this.maxHealth = speed;
		this.health = this.maxHealth;
		this.stateData = new short[6];
		this.stateData[1] = 0;
		this.stateData[2] = 0;
		this.stateData[3] = 0;
		this.stateData[4] = 0;
		// Only kinds 4, 5, 7 and 8 keep a stateData array, and each of them has its hit frame two
		// past its attack frame. Any other kind gets a null stateData, so callers must check it
		// before indexing.
		switch (kind) {
			case 4 :
				this.stateData[0] = 2;
				this.attackFrame = 14;
				this.hitFrame = 16;
				break;
			case 5 :
				this.stateData[0] = 1;
				this.attackFrame = 11;
				this.hitFrame = 13;
				break;
			case 7 :
				this.stateData[0] = 0;
				this.attackFrame = 17;
				this.hitFrame = 19;
				break;
			case 8 :
				this.stateData[0] = 3;
				this.attackFrame = 20;
				this.hitFrame = 22;
				break;
			default :
				this.stateData = null;
		}
	}

	public static void updateTile(Sprite entity) {
		// Off-map coordinates return early and leave tileType and tileState unchanged.
		if (entity.tileX < 0 || entity.tileX >= GameConfig.mapWidth || entity.tileY < 0 || entity.tileY >= GameConfig.mapHeight) return;
		byte oldType = entity.tileType;
		short index = GameConfig.tileAt(entity.tileX, entity.tileY);
		entity.tileType = GameConfig.tileTypes[index];
		// The old type is saved before the lookup so the state can react to the step between
		// tiles. It goes from 0 to 1 only on a move from a watched type onto a trap type, and back
		// to 0 once the current type is not blocking.
		if (entity.tileState == 0 && GameConfig.isWatched(oldType) && GameConfig.isTrap(entity.tileType)) {
			entity.tileState = 1;
		} else if (entity.tileState == 1 && !GameConfig.isBlocking(entity.tileType)) {
			entity.tileState = 0;
		}
	}

	public static byte toDirection(short angle) {
		// Rounds to the nearest 15-degree step and wraps at 24: angle 352 gives 359 / 15 = 23,
		// while 353 gives 360 / 15 = 24, which wraps to 0.
		return (byte) ((angle + 7) / 15 % 24);
	}

	public static boolean containsPoint(Sprite sprite, int x, int y, byte paddingX, byte paddingY) {
		int left = sprite.tileX - paddingX;
		int top = sprite.tileY - paddingY;
		// Entries 2 and 3 of the frame record give width and height. With tileX 10, width 20 and
		// padding 2, the box spans x from 8 to 32 inclusive.
		int right = sprite.tileX + Sprite.frameData[sprite.kind][sprite.frame][2] + paddingX;
		int bottom = sprite.tileY + Sprite.frameData[sprite.kind][sprite.frame][3] + paddingY;
		return x >= left && x <= right && y <= bottom && y >= top;
	}
}
