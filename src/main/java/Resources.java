/*
 * Loads and holds the game's assets and saved state: UI images with loading-screen repaints,
 * language strings, images rebuilt from chunked pak archives, and 31 media players for effects and
 * music. Settings and two five-entry score tables go into record 1 of one record store, and race
 * progress into record 1 of another. In each pair, the read and write methods must keep the same
 * field order. Pak reads depend on the index that loadPakIndex leaves in shared static fields.
 * playSound lets only one player run at a time and uses priorities and a one-second hold to decide
 * when a new sound replaces it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * All members are static, so every caller shares one set of images, tables, pak index and players.
 */
class Resources {
    // 常量数组
    public static final byte[] EMPTY_BYTES = new byte[0];

    // 高分榜
    public static String[][] highScoreNames = {{"ZGH", "FRN", "VLR", "GRG", "YRI"}, {"VLR", "GRG", "ALS", "FRN", "ZGH"}};
    /**
     * Row 0 is the table picked by a true flag and row 1 by false. addHighScore keeps each row in
     * descending order. loadHighScores writes these defaults on first run.
     */
    public static int[][] highScoreScores = {{300000, 200000, 150000, 75000, 25000}, {75000, 50000, 40000, 30000, 20000}};

    // 核心资源管理
    private static RecordStore recordStore;
    /**
     * Allocated with five empty slots at the end of loadUiImages.
     */
    public static Image[] pakImages;

    // UI图片资源
    public static Image[] uiImages;
    public static Image logoImage;
    public static Image backgroundImage;

    // 语言字符串
    private static String[] langStrings;
    /**
     * Shared by formatHighScores and cleared on each call; toString copies the text out, so a
     * returned string is not affected by later calls.
     */
    public static StringBuffer formatBuffer = new StringBuffer();
    /**
     * saveGameState scans for the first entry not below the level. Level 5 gives index 2, because
     * 0 and 3 are below it and 7 is not.
     */
    public static final byte[] cupLevels = {0, 3, 7, 12, 100};
    /**
     * The pak fields are overwritten by every loadPakIndex call, so they always describe the pak
     * file opened last.
     */
    static int pakEntryCount = 0;
    static int pakDataOffset;
    /**
     * Holds end offsets. Entry i runs from entry i-1's end offset, or from pakDataOffset for entry
     * 0, up to its own value.
     */
    static int[] pakEntryOffsets;
    /**
     * Holds the byte read after each offset in the index.
     */
    static byte[] pakEntryFlags;
    /**
     * Used only as the object whose class resolves pak resource paths.
     */
    static Object resourceLock = new Object();

    // 声音控制标志
    public static boolean sfxEnabled = true;
    /**
     * Both flags are saved with the settings. musicEnabled gates requests for index 23 and
     * sfxEnabled gates every other index.
     */
    public static boolean musicEnabled = true;

    // 当前播放状态
    private static int currentSoundIndex = 0;
    /**
     * Indices 0 to 22 are effect clips and 23 to 30 are music, following initSoundFiles.
     */
    private static Player[] players;
    private static String[] soundFileNames;

    // 每个声音两项：音量、优先级
    private static byte[] soundVolumes = {
            60, 19, 60, 19, 60, 18, 60, 18, 60, 18,
            60, 18, 60, 18, 60, 18, 60, 17, 60, 17,
            65, 20, 60, 10, 60, 12, 55, 13, 60, 10,
            50, 12, 55, 13, 60, 10, 55, 12, 50, 13,
            55, 10, 60, 12, 50, 13, 60, 30, 60, 30,
            60, 30, 60, 30, 60, 30, 60, 30, 60, 30,
            60, 30
    };

    private static int lastSoundIndex = -1;
    private static int currentPriority = 0;
    private static int lastPriority = 0;
    /**
     * Time the current sound started. A running sound can be replaced only after 1000 ms. Stopping
     * resets it to 0 so the next request is not held back.
     */
    public static long lastSoundTime = 0L;

    /**
     * 加载用户界面图片资源
     */
    public static void loadUiImages(GameCanvas canvas) throws IOException {
        // Eleven slots, of which this method fills indices 0 to 7.
        uiImages = new Image[11];
        uiImages[0] = Image.createImage("/a1.png");
        uiImages[1] = Image.createImage("/a2.png");

        // serviceRepaints makes the loading screen draw the new percentage now, before the next
        // decode blocks the thread.
        GameCanvas.loadProgress = 55;
        canvas.repaint();
        canvas.serviceRepaints();

        uiImages[2] = Image.createImage("/a3.png");
        uiImages[3] = Image.createImage("/a4.png");

        GameCanvas.loadProgress = 60;
        canvas.repaint();
        canvas.serviceRepaints();

        uiImages[4] = Image.createImage("/ups.png");
        uiImages[5] = Image.createImage("/spr.png");

        GameCanvas.loadProgress = 70;
        canvas.repaint();
        canvas.serviceRepaints();

        uiImages[6] = Image.createImage("/ro.png");
        uiImages[7] = Image.createImage("/za.png");
        pakImages = new Image[5];
    }

    /**
     * 加载语言字符串
     */
    public static void loadLanguageStrings() throws Exception {
        // Absolute resource path, resolved through the class of a fresh Object.
        InputStream stream = new Object().getClass().getResourceAsStream("/lang.dat");
        if (stream == null) {
            stream = new Object().getClass().getResourceAsStream("/lang.dat");
            if (stream == null) {
                throw new Exception();
            }
        }

        // The file holds an int count followed by that many UTF strings, read in order.
        DataInputStream dataStream = new DataInputStream(stream);
        if (dataStream == null) {
            throw new Exception();
        }
        int count = dataStream.readInt();
        langStrings = new String[count];
        for (short i = 0; i < count; i++) {
            langStrings[i] = dataStream.readUTF();
        }
        dataStream.close();
    }

    /**
     * The index is shifted by 128, so index 0 returns the 129th string read and negative indices
     * reach the first 128.
     */
    public static String getString(short index) {
        return langStrings[128 + index];
    }

    /**
     * Opens or creates the settings store. An empty store first gets the current in-memory
     * defaults as record 1, so the read that follows always finds a record. On any exception the
     * stack trace is printed and the fields read so far keep their new values.
     */
    public static void loadHighScores() {
        try {
            recordStore = RecordStore.openRecordStore("CRS", true);
            byte[] bytes = null;
            if (recordStore.getNumRecords() == 0) {
                bytes = encodeHighScores();
                recordStore.addRecord(bytes, 0, bytes.length);
            }

            // The first record added to an empty store gets id 1, which is why every access here
            // uses 1.
            bytes = recordStore.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
            DataInputStream dataStream = new DataInputStream(byteStream);
            // The field order must match encodeHighScores exactly.
            musicEnabled = dataStream.readBoolean();
            sfxEnabled = dataStream.readBoolean();
            Racer.autoDrive = dataStream.readBoolean();
            Racer.aggressive = dataStream.readBoolean();
            GameConfig.totalLaps = dataStream.readByte();
            Racer.killGoal = dataStream.readByte();
            // 读取我们存的
            for (byte i = 0; i < 2; i++) {
                for (byte j = 0; j < 5; j++) {
                    // Reads table by table and rank by rank, each as an int score followed by a
                    // UTF name.
                    highScoreScores[i][j] = dataStream.readInt();
                    highScoreNames[i][j] = dataStream.readUTF();
                }
            }

            // The store is closed only on the normal path. After an exception it stays open.
            dataStream.close(); byteStream.close(); recordStore.closeRecordStore();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Serializes four booleans, two bytes, then ten score and name pairs. Used both for the
     * first-run record and for every save.
     */
    public static byte[] encodeHighScores() throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);

        dataStream.writeBoolean(musicEnabled);
        dataStream.writeBoolean(sfxEnabled);
        dataStream.writeBoolean(Racer.autoDrive);
        dataStream.writeBoolean(Racer.aggressive);
        dataStream.writeByte(GameConfig.totalLaps);
        dataStream.writeByte(Racer.killGoal);

        for (byte i = 0; i < 2; i++) {
            for (byte j = 0; j < 5; j++) {
                dataStream.writeInt(highScoreScores[i][j]);
                dataStream.writeUTF(highScoreNames[i][j]);
            }
        }

        dataStream.close(); byteStream.close();
        // A ByteArrayOutputStream keeps its contents after close, so the bytes are still returned.
        return byteStream.toByteArray();
    }

    /**
     * setRecord needs record 1 to exist, which loadHighScores ensures once it has run. Failures
     * are only printed.
     */
    public static void saveSettings() {
        try {
            recordStore = RecordStore.openRecordStore("CRS", true);
            byte[] bytes = encodeHighScores();
            recordStore.setRecord(1, bytes, 0, bytes.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first rank whose stored score is strictly lower, or -1. With row 0 as shown,
     * 160000 gives 2. A score of 25000 gives -1 because a tie never ranks above.
     */
    public static int getRankIndex(boolean main, int score) {
        int idx = main ? 0 : 1;
        for (int i = 0; i < 5; i++) {
            if (highScoreScores[idx][i] < score) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Uses the same strict test as getRankIndex. Entries below the slot shift down one place and
     * the last one drops off. Inserting at rank 1 moves ranks 3, 2 and 1 down to 4, 3 and 2. The
     * result is saved at once, and a score that ranks nowhere changes nothing.
     */
    public static void addHighScore(boolean major, int score, String name) {
        int table = major ? 0 : 1;

        for (int i = 0; i < 5; i++) {
            if (score > highScoreScores[table][i]) {
                for (byte j = 4; j > i; j--) {
                    highScoreScores[table][j] = highScoreScores[table][j - 1];
                    highScoreNames[table][j] = highScoreNames[table][j - 1];
                }

                highScoreScores[table][i] = score;
                highScoreNames[table][i] = name;
                saveSettings();
                break;
            }
        }
    }

    /**
     * Builds five newline-ended lines, each made of a backslash-l marker, the name, a backslash-c
     * and backslash-r marker pair, and the score.
     */
    public static String formatHighScores(boolean main) {
        // 先格式化文字
        formatBuffer.delete(0, formatBuffer.length());
        int table = main ? 0 : 1;

        for (int i = 0; i < 5; i++) {
            formatBuffer.append("\\l");
            formatBuffer.append(highScoreNames[table][i]);
            formatBuffer.append("\\c \\r");
            formatBuffer.append(highScoreScores[table][i]);
            formatBuffer.append("\n");
        }

        return formatBuffer.toString();
    }

    /**
     * Zeroes the saved race fields and sets level 1. After this, loadGameState returns -1 because
     * the saved level is not above 1.
     */
    public static void resetRaceProgress() throws Exception {
        Racer.savedKind = 0;
        Racer.savedPoints =  0;
        Racer.savedCash = 0;
        Racer.savedHealth = 0;
        Racer.savedMaxHealth = 0;
        Racer.savedUpgrades[0] = 0;
        Racer.savedUpgrades[1] = 0;
        Racer.savedLevel = 1;
        saveGameState();
    }

    /**
     * 保存比赛进度
     */
    public static void saveRaceProgress(Racer racer) throws Exception {
        Racer.savedKind = racer.kind;
        Racer.savedPoints = Racer.totalPoints;
        Racer.savedCash = Racer.totalScore;
        Racer.savedHealth = racer.health;
        Racer.savedMaxHealth = racer.maxHealth;
        Racer.savedUpgrades[0] = racer.skillLevels[0];
        Racer.savedUpgrades[1] = racer.skillLevels[1];
        Racer.savedLevel = GameConfig.level;
        saveGameState();
    }

    /**
     * Writes a byte kind, int points, int cash, two shorts for health, two upgrade bytes, the
     * level byte and the unlocked byte. loadGameState reads them back in that order.
     */
    public static void saveGameState() throws Exception {
        byte idx;
        RecordStore store = RecordStore.openRecordStore("CRG", true);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);

        dataStream.writeByte(Racer.savedKind);
        dataStream.writeInt(Racer.savedPoints);
        dataStream.writeInt(Racer.savedCash);
        dataStream.writeShort(Racer.savedHealth);
        dataStream.writeShort(Racer.savedMaxHealth);
        dataStream.writeByte(Racer.savedUpgrades[0]);
        dataStream.writeByte(Racer.savedUpgrades[1]);
        dataStream.writeByte(Racer.savedLevel);
        // 找出第一个不小于 GameConfig.level 的阈值下标
        for (idx = 0; cupLevels[idx] < GameConfig.level; idx++);
        // Taking the maximum means the unlocked value never goes down when an earlier level is
        // saved.
        Racer.unlockedLevel = (byte) Math.max(idx, Racer.unlockedLevel);
        dataStream.writeByte(Racer.unlockedLevel);
        byte[] bytes = byteStream.toByteArray();

        // The first save adds record 1 and later saves overwrite it.
        if (store.getNumRecords() == 0) {
            store.addRecord(bytes, 0, bytes.length);
        } else {
            store.setRecord(1, bytes, 0, bytes.length);
        }

        dataStream.close(); byteStream.close(); store.closeRecordStore();
    }

    /**
     * Returns 0 when the saved level is above 1. It returns -1 when there is no record or the
     * level is 1 or less. Any loaded values go into the Racer fields either way.
     */
    public static byte loadGameState() throws Exception {
        RecordStore store = RecordStore.openRecordStore("CRG", true);
        int result = -1;

        if (store.getNumRecords() > 0) {
            byte[] bytes = store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
            DataInputStream dataStream = new DataInputStream(byteStream);
            // 按写入顺序读取
            Racer.savedKind = dataStream.readByte();
            Racer.savedPoints = dataStream.readInt();
            Racer.savedCash = dataStream.readInt();
            Racer.savedHealth = dataStream.readShort();
            Racer.savedMaxHealth = dataStream.readShort();
            Racer.savedUpgrades[0] = dataStream.readByte();
            Racer.savedUpgrades[1] = dataStream.readByte();
            Racer.savedLevel = dataStream.readByte();
            Racer.unlockedLevel = dataStream.readByte();
            if (Racer.savedLevel > 1) {
                result = 0;
            }

            dataStream.close();
            byteStream.close();
        }
        store.closeRecordStore();

        return (byte) result;
    }

    /**
     * Rebuilds the pak index on every call, then assembles the image. Any failure is printed and
     * returns null.
     */
    public static Image loadTPakImage(int index) {
        Image image = null;

        try {
            loadPakIndex("/t.pak");
            byte[] bytes = readPakImage("/t.pak", index);
            image = Image.createImage(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return image;
    }

    /**
     * Works like loadTPakImage but reads the r pak.
     */
    public static Image loadRPakImage(int index) {
        Image image = null;

        try {
            loadPakIndex("/r.pak");
            byte[] bytes = readPakImage("/r.pak", index);
            image = Image.createImage(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return image;
    }

    /**
     * Works like loadTPakImage but reads the m pak.
     */
    public static Image loadPakImage(int index) {
        Image image = null;

        try {
            loadPakIndex("/m.pak");
            byte[] bytes = readPakImage("/m.pak", index);
            image = Image.createImage(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return image;
    }

    /**
     * The header is one skipped byte, a short count, then five bytes per entry: an int offset and
     * a flag byte.
     */
    protected static void loadPakIndex(String path) throws IOException {
        InputStream stream = resourceLock.getClass().getResourceAsStream(path);
        DataInputStream dataStream = new DataInputStream(stream);
        dataStream.readByte();
        pakEntryCount = dataStream.readShort();
        pakEntryOffsets = new int[pakEntryCount];
        pakEntryFlags = new byte[pakEntryCount];

        for (int i = 0; i < pakEntryCount; i++) {
            pakEntryOffsets[i] = dataStream.readInt();
            pakEntryFlags[i] = dataStream.readByte();
        }

        // The header length: 3 bytes plus 5 per entry. With 10 entries this is 3 + 10 + 40 = 53.
        pakDataOffset = 3 + pakEntryCount + (pakEntryCount << 2);
        stream.close();
    }

    /**
     * The chosen entry holds a byte count and that many short chunk indices. The image is the
     * header bytes followed by those chunks joined in the listed order.
     */
    protected static byte[] readPakImage(String path, int entryIndex) throws IOException {
        ByteArrayOutputStream byteStream = null;
        byte[] bytes = readPakChunk(path, entryIndex);
        short[] indices = readShortArray(bytes);

        byteStream = new ByteArrayOutputStream();
        // 写入PNG头文件
        byteStream.write(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10});

        for (int i = 0; i < indices.length; i++) {
            // Each chunk read reopens the file, so cost grows with the chunk count and with how
            // far each chunk is from the start.
            bytes = readPakChunk(path, indices[i]);
            byteStream.write(bytes);
        }

        bytes = byteStream.toByteArray();
        byteStream.close();
        return bytes;
    }

    /**
     * Length is the gap between consecutive end offsets. If entry 2 ends at 500 and entry 3 at
     * 620, entry 3 is 120 bytes read from offset 500.
     */
    protected static byte[] readPakChunk(String path, int entryIndex) throws IOException {
        int startOffset;
        if (entryIndex > 0) {
            startOffset = pakEntryOffsets[entryIndex - 1];
        } else {
            startOffset = pakDataOffset;
        }

        int length = pakEntryOffsets[entryIndex] - startOffset;
        byte[] bytes = new byte[length];

        InputStream stream = resourceLock.getClass().getResourceAsStream(path);
        int numBytesSkipped = 0;
        // skip may skip fewer bytes than asked, so it repeats until the running total reaches the
        // start offset.
        while ((numBytesSkipped += stream.skip(startOffset - numBytesSkipped)) < startOffset) {}

        int totalRead = 0;
        int numBytesRead = 0;
        do {
            // read may return fewer bytes than asked, so it repeats. If the file ends first, the
            // unread tail of the array stays zero.
            numBytesRead = stream.read(bytes, totalRead, length - totalRead);
            totalRead += numBytesRead;
        } while (numBytesRead != -1 && totalRead < length);
        stream.close();
        return bytes;
    }

    /**
     * Reads a byte count followed by big-endian shorts. If reading fails, the result is null when
     * the count is missing, or a partly filled array otherwise.
     */
    protected static short[] readShortArray(byte[] bytes) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
        DataInputStream dataStream = new DataInputStream(byteStream);
        short[] array = null;

        try {
            array = new short[dataStream.readByte()];
            for (int i = 0; i < array.length; i++) {
                array[i] = dataStream.readShort();
            }
        } catch (IOException e) {
        } finally {
            try {
                dataStream.close();
            } catch (IOException e) {
            }

            try {
                byteStream.close();
            } catch (IOException e) {
            }
        }

        return array;
    }

    /**
     * Fills all 31 names: indices 0 to 22 are .amr effects and 23 to 30 are .mid music. loadSounds
     * depends on that split.
     */
    private static void initSoundFiles() {
        try {
            soundFileNames = new String[31];
            soundFileNames[23] = "CrashRally_-_ThemeMusic.mid";
            soundFileNames[24] = "CrashRally_-_TehnoMusic_Cut_1.mid";
            soundFileNames[25] = "CrashRally_-_TehnoMusic_Cut_2.mid";
            soundFileNames[26] = "CrashRally_-_TehnoMusic_Cut_3.mid";
            soundFileNames[27] = "CrashRally_-_EndGame_v1.mid";
            soundFileNames[28] = "CrashRally_-_EndGame_Cut_1.mid";
            soundFileNames[29] = "CrashRally_-_EndGame_Cut_2.mid";
            soundFileNames[30] = "CrashRally_-_EndGame_Cut_3.mid";
            soundFileNames[0] = "SFX_Bonus_Repair.amr";
            soundFileNames[1] = "SFX_Bonus_Weapon.amr";
            soundFileNames[2] = "SFX_Road_Acid.amr";
            soundFileNames[3] = "SFX_Road_Beep_1.amr";
            soundFileNames[4] = "SFX_Road_Beep_2.amr";
            soundFileNames[5] = "SFX_Road_Hole.amr";
            soundFileNames[6] = "SFX_Road_Nitro.amr";
            soundFileNames[7] = "SFX_Road_Oil.amr";
            soundFileNames[8] = "SFX_Vehicle_Crash_1.amr";
            soundFileNames[9] = "SFX_Vehicle_Crash_2.amr";
            soundFileNames[10] = "SFX_Vehicle_Explosion.amr";
            soundFileNames[11] = "SFX_Weapon_Fire_Boxer.amr";
            soundFileNames[12] = "SFX_Weapon_Hit_Boxer.amr";
            soundFileNames[13] = "SFX_Weapon_Break_Boxer.amr";
            soundFileNames[14] = "SFX_Weapon_Fire_Jigsaw.amr";
            soundFileNames[15] = "SFX_Weapon_Hit_Jigsaw.amr";
            soundFileNames[16] = "SFX_Weapon_Break_Jigsaw.amr";
            soundFileNames[17] = "SFX_Weapon_Fire_MorningStar.amr";
            soundFileNames[18] = "SFX_Weapon_Hit_MorningStar.amr";
            soundFileNames[19] = "SFX_Weapon_Break_MorningStar.amr";
            soundFileNames[20] = "SFX_Weapon_Fire_Sling.amr";
            soundFileNames[21] = "SFX_Weapon_Hit_Sling.amr";
            soundFileNames[22] = "SFX_Weapon_Break_Sling.amr";
        } catch (Exception e) {
        }
    }

    /**
     * Creates, realizes and prefetches every player at load time so later start calls need no
     * setup. An exception ends the loop, which leaves the remaining players null.
     */
    public static void loadSounds(GameCanvas canvas) {
        try {
            initSoundFiles();
            Object object = new Object();
            String[] soundTypes = {"audio/midi", "audio/amr"};
            byte soundType = -1;

            players = new Player[31];
            for (int i = 0; i < 31; i++) {
                // Progress moves from 10 for the first sound to 48 for the last, since 10 +
                // 30*40/31 = 48.
                GameCanvas.loadProgress =  (byte)(10 + i * 40 / 31);
                // Repaints only on the first two sounds and every fifth one, which keeps loading
                // fast.
                if (i == 0 || i == 1 || i % 5 == 0) {
                    canvas.repaint();
                    canvas.serviceRepaints();
                }

                byte typeIndex = 0;
                // The MIME type is chosen from the file extension: .mid uses audio/midi and
                // everything else uses audio/amr.
                if (soundFileNames[i].endsWith(".mid")) {
                    typeIndex = 0;
                } else {
                    typeIndex = 1;
                }

                InputStream inputStream = object.getClass().getResourceAsStream("/" + soundFileNames[i]);
                players[i] = Manager.createPlayer(inputStream, soundTypes[typeIndex]);
                players[i].realize();
                players[i].prefetch();
                players[i].setLoopCount(1);

                // Only music players report events to the canvas.
                if (i >= 23) {
                    players[i].addPlayerListener(canvas);
                }
            }

            applySoundVolumes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 按速度播放碰撞声音
    public static void playSpeedSound(Racer racer) {
        // Speeds with magnitude above 192 play sound 8, others sound 9.
        int soundIndex = 9;
        if (Math.abs(racer.speed2) > 192) {
            soundIndex = 8;
        }
        playSound(racer, (byte) soundIndex);
    }

    /**
     * Plays one effect or a random music track. Volume is scaled by the racer's distance, and a
     * running sound is replaced only if the new one does not rank lower by priority. A null racer
     * means distance 0 and full volume. All exceptions are silently ignored.
     */
    public static void playSound(Racer racer, byte soundIndex) {
        int distance = 0;
        if (racer != null) {
            // Once a racer's health is gone, only sounds 10, 12, 15, 18 and 21 can still play for
            // it.
            if (racer.health <= 0 && soundIndex != 10 && soundIndex != 12 && soundIndex != 15 && soundIndex != 21 && soundIndex != 18) {
                return;
            }

            distance = racer.playerDistanceSq;
        }

        try {
            if ((soundIndex == 23 && musicEnabled) || (soundIndex != 23 && sfxEnabled)) {
                // At 19600 or more, nothing plays.
                if (distance < 19600) {
                    int volume = soundVolumes[2 * soundIndex];

                    if (soundIndex != 23) {
                        // Volume falls linearly with distance. At distance 9800 the factor is 100
                        // - 50 = 50, so a base of 60 becomes 30. Results below 15 are raised to
                        // 15.
                        volume = soundVolumes[2 * soundIndex] * Math.abs(100 - distance * 100 / 19600) / 100;
                        if (volume < 15) {
                            volume = 15;
                        }
                    } else {
                        // 随机挑选一首与当前不同的音乐
                        int attempt = 0;
                        do {
                            attempt++;
                            // Music always uses the volume entry for index 23, taken before this
                            // swap. The picked index is 23 plus a value from 0 to 7, and the loop
                            // retries until it differs from the current index.
                            soundIndex = (byte) (23 + Math.abs((Racer.random.nextInt() + attempt) % 8));
                        } while (soundIndex == currentSoundIndex);
                    }

                    VolumeControl volumeControl = (VolumeControl) players[soundIndex].getControl("javax.microedition.media.control.VolumeControl");
                    volumeControl.setLevel(volume);

                    // Sound 10 clears the hold time, so it can replace a running sound at once.
                    if (soundIndex == 10) {
                        lastSoundTime = 0L;
                    }

                    // 开始播放
                    long time = System.currentTimeMillis();
                    if (currentSoundIndex != -1 && players[currentSoundIndex].getState() == Player.STARTED) {
                        // Replacement needs a different index with a priority entry at least that
                        // of the running sound. Sound 10 skips this test.
                        if ((currentSoundIndex != soundIndex && currentPriority <= lastPriority && soundVolumes[2 * currentSoundIndex + 1] <= soundVolumes[2 * soundIndex + 1]) || soundIndex == 10) {
                            if (time > lastSoundTime + 1000L) {
                                players[currentSoundIndex].stop();
                                // A negative media time is treated as zero, so the stopped player
                                // is rewound for its next start.
                                players[currentSoundIndex].setMediaTime(-1L);
                                players[soundIndex].start();
                                currentSoundIndex = soundIndex;
                                lastPriority = currentPriority;

                                lastSoundTime = time;
                            }
                        }
                    } else {
                        // When nothing is running, the sound starts at once with no priority or
                        // time check.
                        players[soundIndex].start();
                        currentSoundIndex = soundIndex;
                        lastPriority = currentPriority;
                        lastSoundTime = time;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Acts only when the given index is the current one and it is running, and it clears the hold
     * time.
     */
    public static void stopSound(byte soundIndex) {
        if (currentSoundIndex == soundIndex && players[currentSoundIndex].getState() == Player.STARTED) {
            try {
                players[currentSoundIndex].stop();
                players[currentSoundIndex].setMediaTime(-1L);
                lastSoundTime = 0L;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Music fades out one level every 10 ms, so level 60 blocks the caller for at least 600 ms.
     * The table volume is then restored so the next start is not silent. Effects stop at once.
     */
    public static void stopAllSounds() {
        try {
            lastSoundTime = 0L;
            for (int i = 0; i < 31; i++) {
                if (players[i] != null && players[i].getState() == Player.STARTED) {
                    if (i >= 23) {
                        VolumeControl volumeControl = (VolumeControl) players[i].getControl("javax.microedition.media.control.VolumeControl");
                        while (volumeControl.getLevel() > 0) {
                            volumeControl.setLevel(volumeControl.getLevel() - 1);
                            Thread.sleep(10L);
                        }

                        players[i].stop();
                        players[i].setMediaTime(-1L);
                        volumeControl.setLevel(soundVolumes[2 * i]);
                    } else {
                        players[i].stop();
                        players[i].setMediaTime(-1L);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets each player to the even (volume) entry of its pair. A null player throws, which ends
     * the loop for all later indices.
     */
    public static void applySoundVolumes() {
        try {
            for (int i = 0; i < 31; i++) {
                VolumeControl volumeControl = (VolumeControl) players[i].getControl("javax.microedition.media.control.VolumeControl");
                volumeControl.setLevel(soundVolumes[2 * i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
