/*
 * Central static service for the game: it reads packed archives, strings, images, sprite frame
 * data and fonts; it also does 16.16 fixed-point math, plays sound through one shared Player,
 * stores records, maps keys and keeps a frame clock with timers. Resource loads go through
 * openResource, which leaves the stream at the chosen entry and records the entry's length in
 * shared state. Images and frame data can be cached by resource id. init must run before any sound
 * call, because it allocates the sound slots and creates the listener instance. loadTables must
 * run before sin, cos and fixedAcos give real values, and loadStrings must run before getString.
 */
package cynolia;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The only instance is created in init and registered as listener on every Player, so playback end
 * and device loss update the static play state.
 */
public final class GameResources implements PlayerListener {

    private static GameResources instance;

    /**
     * Base time for elapsedMillis, which beginFrame uses as wall-clock milliseconds.
     */
    private static long startTime;
    private static String strings[];
    /**
     * Number of length-prefixed entries that loadStrings reads from /str.pak; valid getString
     * indexes are 0 to 228.
     */
    private static int numStrings = 229;
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * Both tables stay null until loadTables succeeds, and until then sin, cos and fixedAcos
     * return 0.
     */
    private static int sineTable[] = null;
    private static int arcsineTable[] = null;
    private static boolean soundEnabled;
    /**
     * Thirty-two slots indexed by sound id; soundMime holds, for each slot, an index into
     * soundMIMETypes.
     */
    private static byte soundData[][];
    private static int soundMime[];
    private static final String soundMIMETypes[] = {
        "audio/midi", "audio/x-wav", "audio/mpeg", "audio/vnd.qcelp", "audio/amr", "", ""
    };
    private static Player player;
    /**
     * 1 while the shared player has been started; 0 after a stop, a failure, device loss or the
     * final end of media.
     */
    private static int playState;
    /**
     * Id of the sound the shared player was built from, or -1 when there is none.
     */
    private static int currentSound;
    private static int savedSound;
    /**
     * loopsLeft counts down on END_OF_MEDIA (-1 means endless). loopCount keeps the requested
     * count so that resumeSound can replay with it.
     */
    private static int loopsLeft;
    private static int loopCount;
    /**
     * Both caches are keyed by the Integer resource id and are filled only when the caller passes
     * the cache flag.
     */
    private static Hashtable imageCache = new Hashtable();
    private static Hashtable dataCache = new Hashtable();
    private static byte b1b[] = new byte[33];
    private static byte b260b[] = new byte[780];
    /**
     * Byte length of the entry most recently opened by openResource; readResourceBytes reads it
     * right after opening, before any other resource is opened.
     */
    private static int resSize;
    /**
     * tick is the game clock in milliseconds and advances only by capped steps in beginFrame;
     * lastTick is the elapsedMillis value at the last step.
     */
    private static int tick;
    private static int tickDelta;
    private static int lastTick;
    /**
     * Each slot holds -1 while free, or else the tick at which the timer was started or last
     * reset.
     */
    private static int timers[] = new int[128];

    /**
     * Any sound call made before this throws NullPointerException, because soundData is still
     * null; this also marks all 128 timers free.
     */
    public static void init() {
        instance = new GameResources();
        startTime = System.currentTimeMillis();
        soundData = new byte[32][];
        soundMime = new int[32];
        playState = 0;
        currentSound = -1;
        savedSound = -1;
        loopsLeft = 0;
        loopCount = 0;
        timers = new int[128];
        for (int i = 0; i < 128; i++) {
            timers[i] = -1;
        }

    }

    public static byte[] readResource(String name) {
        System.gc();
        System.gc();
        InputStream in = null;
        byte buffer[];
        try {
            in = name.getClass().getResourceAsStream(name);
            // The buffer size is taken from available(), so the method expects the whole resource
            // to be reported as available at once.
            buffer = new byte[in.available()];
            new DataInputStream(in).readFully(buffer);
        } catch (IOException e) {
            // rethrow always throws; the throw here only tells the compiler that this branch ends.
            throw rethrow(e);
        } finally {
            closeQuietly(in);
        }
        System.gc();
        return buffer;
    }

    public static final short swapBytes(short word) {
        // Example: 0x1234 gives 0x3412. The high byte is masked after the shift, so sign extension
        // from a negative word cannot leak in.
        return (short) ((word & 0xff) << 8 | word >> 8 & 0xff);
    }

    // Values below are 16.16 fixed point.
    public static final float fixedToFloat(int i) {
        // The constant is 1/65536, so 98304 becomes 1.5.
        return (float) i * 1.5258789e-05F;
    }

    public static int floatToFixed(float f) {
        // Truncates toward zero, so 1.5 gives 98304.
        return (int) (f * 65536F);
    }

    public static final int fixedMul(int a, int b) {
        // The 64-bit product keeps the 32 fractional bits before the shift. Example: 1.5 × 2.0 is
        // 0x18000 × 0x20000 = 0x300000000, and shifted right by 16 that is 0x30000 (3.0). Results
        // outside the int range are cut off.
        long product = (long) a * (long) b;
        return (int) (product >> 16);
    }

    public static final int fixedDiv(int a, int b) {
        // The dividend is widened before the shift so the integer part is not lost. Example: 3.0 /
        // 2.0 is (0x30000 << 16) / 0x20000 = 0x18000 (1.5). A divisor of 0 throws
        // ArithmeticException.
        long dividend = (long) a << 16;
        return (int) (dividend / (long) b);
    }

    public static final int fixedSqrt(int a) {
        // Newton's method starting at (a + 1.0) / 2, since + binds tighter than >>. Example: for
        // 4.0 (262144) it starts at 2.5, then gives 2.05 and converges on 131072 (2.0). An input
        // of 0 halves the start eight times and ends at 128.
        int result = a + 65536 >> 1;
        for (int i = 0; i < 8; i++) {
            result = result + fixedDiv(a, result) >> 1;
        }

        return result;
    }

    // Both tables are stored little-endian.
    public static final void loadTables(int start, int delta) throws IOException {
        // Resource ids 2816 and 2817 are entries 0 and 1 of archive /11.v (0x0B00 and 0x0B01).
        // Each table holds 4097 ints: a quarter wave of 4096 steps plus its end point.
        DataInputStream in = null;
        try {
            in = openResource(2816);
            sineTable = new int[4097];
            for (int i = 0; i < 4097; i++) {
                int a = in.readInt();
                // readInt is big-endian, so the four bytes are reversed. Bytes 01 00 00 00 read as
                // 0x01000000 and become 1. The top byte uses >>> so it does not sign-extend, and
                // the fields do not overlap, so + acts as OR.
                sineTable[i] = ((a & 0xff) << 24) + ((a >> 8 & 0xff) << 16) + ((a >> 16 & 0xff) << 8) + (a >>> 24);
            }

        } finally {
            closeQuietly(in);
        }
        try {
            in = openResource(2817);
            arcsineTable = new int[4097];
            for (int i = 0; i < 4097; i++) {
                int a = in.readInt();
                arcsineTable[i] = ((a & 0xff) << 24) + ((a >> 8 & 0xff) << 16) + ((a >> 16 & 0xff) << 8) + (a >>> 24);
            }

        } finally {
            closeQuietly(in);
        }
    }

    public static final int sin(int angle) {
        if (sineTable == null) {
            return 0;
        }
        // 411775 is 2π in 16.16, so negative angles are raised by whole turns. Very negative
        // inputs loop many times.
        for (; angle < 0; angle += 411775);
        int i;
        // angle × 10430 maps one turn onto about 2^32. The multiply may wrap, but only the low 32
        // bits are used. Of i, bits 0 to 11 index the quarter wave, bit 12 mirrors it and bit 13
        // flips the sign. Example: π/2 = 102944 gives i = 4095, the top of the table.
        int v = sineTable[(i = (angle *= 10430) >> 16 >> 2) & 0xfff];
        if ((i & 0x1000) != 0) {
            v = sineTable[4095 - (i & 0xfff)];
        }
        v = fixedMul(v, 65536);
        if ((i & 0x2000) != 0) {
            v = -v;
        }
        return v;
    }

    public static final int cos(int angle) {
        if (sineTable == null) {
            return 0;
        }
        for (; angle < 0; angle += 411775);
        int i;
        // A quarter turn ahead of sin.
        int v = sineTable[(i = ((angle *= 10430) >> 16) + 0x4000 >> 2) & 0xfff];
        if ((i & 0x1000) != 0) {
            v = sineTable[4095 - (i & 0xfff)];
        }
        v = fixedMul(v, 65536);
        if ((i & 0x2000) != 0) {
            v = -v;
        }
        return v;
    }

    public static final int fixedAcos(int a) {
        if (arcsineTable == null) {
            return 0;
        }
        int v = 0;
        // Inputs outside [-1.0, 1.0] leave v at 0, so the result is π/2 (102944).
        if (a > 65536 || a < -65536) {
            v = 0;
        } else {
            int i = a < 0 ? -a : a;
            // |a| >> 4 maps 0..65536 onto 0..4096, which is why the table has 4097 entries. a =
            // ±1.0 reaches the last entry.
            if ((i >>= 4) > 4096 || i < 0) {
                v = 0;
            } else {
                v = arcsineTable[i];
                if (a < 0) {
                    v = -v;
                }
            }
        }
        // Returns π/2 minus the table value, with the sign of a applied to that value.
        return 102944 - v;
    }

    public static final int fixedAtan(int y, int x) {
        int value;
        if (x != 0) {
            // t = y / x, and s = t². The coefficients 21845, 13107, 9362, 7282, 5958 and 5041 are
            // 1/3, 1/5, 1/7, 1/9, 1/11 and 1/13, the alternating series for atan(t)/t.
            int t = fixedDiv(y, x);
            int s = fixedMul(t, t);
            // When t is so small that t² truncates to 0, the result is 0 rather than t.
            if (s == 0 && t != 0) {
                s = 0;
            } else if (t >= 65536) {
                // For |t| ≥ 1 the series is evaluated in 1/t², and atan(t) = ±π/2 − atan(1/t) is
                // applied, so the series keeps |argument| ≤ 1.
                int i = fixedDiv(65536, s);
                s = fixedMul(5041, i) - 5958;
                s = fixedMul(s, i) + 7282;
                s = fixedMul(s, i) - 9362;
                s = fixedMul(s, i) + 13107;
                s = fixedMul(s, i) - 21845;
                s = fixedMul(s, i);
                s = fixedDiv(s + 65536, -t) + 102944;
            } else if (t <= -65536) {
                int i = fixedDiv(65536, s);
                s = fixedMul(5041, i) - 5958;
                s = fixedMul(s, i) + 7282;
                s = fixedMul(s, i) - 9362;
                s = fixedMul(s, i) + 13107;
                s = fixedMul(s, i) - 21845;
                s = fixedMul(s, i);
                s = fixedDiv(s + 65536, -t) - 102944;
            } else {
                int i = s;
                s = fixedMul(5041, i) - 5958;
                s = fixedMul(s, i) + 7282;
                s = fixedMul(s, i) - 9362;
                s = fixedMul(s, i) + 13107;
                s = fixedMul(s, i) - 21845;
                s = fixedMul(s, i);
                s = fixedMul(s + 65536, t);
            }
            value = s;
            if (x < 0) {
                // π (0x3243f) is added for any x < 0, so those results fall in (π/2, 3π/2).
                // Example: x = y = -1.0 gives about 5π/4, not −3π/4.
                value += 0x3243f;
            }
        } else if (y != 0) {
            if (y >= 0) {
                // On the y axis the result is ±π/2 by the sign of y, and the origin gives 0.
                value = 0x19220;
            } else {
                value = -102944;
            }
        } else {
            value = 0;
        }
        return value;
    }

    public static int elapsedMillis() {
        // Cast to int, so it wraps after about 24.8 days of uptime.
        return (int) (System.currentTimeMillis() - startTime);
    }

    public static void loadStrings() {
        strings = new String[numStrings];
        for (int i = 0; i < numStrings; i++) {
            int j = i;
            String result = "";
            DataInputStream strFile = null;
            try {
                // Each entry is a big-endian 2-byte length followed by that many UTF-8 bytes. Each
                // index reopens the file and skips the entries before it, so loading reads the
                // file once per string.
                strFile = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream("/str.pak"));
                String stringText = "";
                for (int k = 0; k < j + 1; k++) {
                    short len = strFile.readShort();
                    if (k == j) {
                        byte bData[] = new byte[len];
                        strFile.readFully(bData);
                        stringText = new String(bData, "UTF-8");
                        break;
                    }
                    strFile.skipBytes(len);
                }

                result = stringText;
            } catch (Exception obj) {
                // On any failure the entry stays as the empty string, and the remaining strings
                // are still read.
                obj.printStackTrace();
            } finally {
                closeQuietly(strFile);
            }
            strings[j] = result;
        }

    }

    public static final String getString(int index) {
        // Throws NullPointerException before loadStrings has run.
        return strings[index];
    }

    public static int randomInt(int max) {
        if (max <= 0) {
            return 0;
        }
        int offset;
        // Negative draws are negated before %, giving a value in [0, max). Example: −7 with max 5
        // gives 2.
        if ((offset = random.nextInt()) < 0) {
            offset = -offset % max;
        } else {
            offset %= max;
        }
        return offset;
    }

    public GameResources() {
    }

    public final void playerUpdate(Player player, String event, Object data) {
        if (event == PlayerListener.END_OF_MEDIA) {
            // loopsLeft 0 ends playback. A positive count is decremented, and −1 (endless) is left
            // unchanged. This branch does not check which player sent the event.
            if (loopsLeft == 0) {
                playState = 0;
            } else if (loopsLeft > 0) {
                loopsLeft--;
            }
        } else if (event == PlayerListener.DEVICE_UNAVAILABLE && player == GameResources.player) {
            playState = 0;
        }
    }

    public static boolean isPlaying(int id) {
        // Turns false after a stop, a failure, or the END_OF_MEDIA event that arrives with no
        // loops left.
        if (playState == 1 && id == currentSound) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean loadSound(int resource_id, int sound_id, int mime_id) {
        // Ids must be 0 to 31 and their slot empty; a loaded slot must be unloaded before it is
        // reused.
        if (sound_id < 0 || sound_id >= 32 || soundData[sound_id] != null) {
            return false;
        }
        try {
            soundData[sound_id] = readResourceBytes(resource_id);
            // mime_id indexes soundMIMETypes when playSound creates the player.
            soundMime[sound_id] = mime_id;
        } catch (IOException obj) {
            return false;
        }
        return true;
    }

    public static void playSound(int soundID, int nIterations) {
        // Calls are ignored while sound is disabled or the id is −1; other ids must be 0 to 31.
        if (!soundEnabled || soundID == -1) {
            return;
        }
        if (soundData[soundID] == null) {
            return;
        }
        // A different sound closes the old player and builds and realizes a new one from the
        // stored bytes. The same sound reuses the player, stopped and rewound.
        if (currentSound != soundID) {
            currentSound = -1;
            playState = 0;
            int id = soundID;
            if (currentSound != id && playState == 0) {
                try {
                    if (player != null) {
                        player.close();
                        player = null;
                    }
                } catch (Exception exception) {
                }
                InputStream stream = null;
                try {
                    stream = new ByteArrayInputStream(soundData[id]);
                    player = Manager.createPlayer(stream, soundMIMETypes[soundMime[id]]);
                    // Registers the instance created in init, so playerUpdate tracks this player.
                    player.addPlayerListener(GameResources.instance);
                    player.realize();
                    currentSound = id;
                } catch (Exception obj1) {
                    currentSound = -1;
                    playState = 0;
                    if (player != null) {
                        player.close();
                        player = null;
                    }
                } finally {
                    closeQuietly(stream);
                }
            }
        } else {
            try {
                player.stop();
            } catch (Exception exception1) {
            }
            try {
                // If rewinding to 0 is rejected, a rewind to 1 microsecond is tried instead.
                player.setMediaTime(0L);
            } catch (Exception exception2) {
                try {
                    player.setMediaTime(1L);
                } catch (Exception exception3) {
                }
            }
        }
        try {
            loopsLeft = nIterations;
            loopCount = nIterations;
            if (nIterations != -1) {
                // Converts repeats into the Player loop count. Example: 2 gives setLoopCount(3),
                // which plays three times; −1 stays −1, which loops forever.
                nIterations++;
            }
            player.setLoopCount(nIterations);
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            // A missing VolumeControl throws here and takes the failure path.
            vc.setLevel(GameController.soundVolume);
            player.start();
            playState = 1;
        } catch (Exception obj4) {
            // Any failure while starting releases the player, so the next call builds a new one.
            currentSound = -1;
            playState = 0;
            if (player != null) {
                player.close();
                player = null;
            }
        }
    }

    public static void suspendSound() {
        if (playState == 1) {
            // Remembers the sound only if it was actually playing, so resumeSound does nothing
            // after a sound that had ended.
            savedSound = currentSound;
        } else {
            savedSound = -1;
        }
        stopSound();
    }

    public static void resumeSound() {
        if (savedSound != -1) {
            // Replays from the start with the saved loop count; it does not continue from the
            // point where it stopped.
            playSound(savedSound, loopCount);
        }
    }

    public static void stopSound() {
        try {
            if (player == null) {
                return;
            }
            // Stops the player but keeps it open. If stop throws, the state stays as it was.
            player.stop();
            currentSound = -1;
            playState = 0;
        } catch (Exception exception) {
        }
    }

    private static void releasePlayer() {
        try {
            if (player != null) {
                player.close();
            }
        } catch (Exception exception) {
            return;
        } finally {
            // The finally clears the state even when close throws; the return in the catch still
            // runs this block.
            currentSound = -1;
            playState = 0;
            player = null;
        }
    }

    public static void releaseAllSounds() {
        releasePlayer();
        // Empties all 32 slots so that loadSound can fill them again.
        for (int i = 0; i < 32; i++) {
            soundData[i] = null;
        }
    }

    public static void unloadSound(int soundID) {
        if (soundData[soundID] == null) {
            return;
        }
        // The player is closed only if it was built from this sound.
        if (currentSound == soundID) {
            releasePlayer();
        }
        soundData[soundID] = null;
    }

    public static void setSoundEnabled(boolean soundEnabled) {
        if (!soundEnabled) {
            // Disabling stops the current sound, while enabling does not restart anything.
            stopSound();
        }
        GameResources.soundEnabled = soundEnabled;
    }

    // Opens entry (resId & 0xff) of the archive "/<resId >> 8>.v", positioned at its data.
    private static DataInputStream openResource(int resId) throws IOException {
        // Archive layout: an int entry count, an int file length, then one int start offset per
        // entry, measured from the start of the file. An entry ends where the next one starts; the
        // last one ends at the file length. Example: 2817 opens /11.v, entry 1.
        String archive = null;
        DataInputStream in = null;
        archive = (new StringBuffer()).append("/").append(resId >> 8).append(".v").toString();
        in = new DataInputStream(archive.getClass().getResourceAsStream(archive));
        int entries = in.readInt();
        int loc = resId & 0xff;
        int fileLen = in.readInt();
        int position = 0;
        int endPosition = 0;
        // Every offset is read, so the stream ends up just past the header, at 8 + 4 × entries.
        for (int i = 0; i < entries; i++) {
            int val = in.readInt();
            if (i == loc) {
                position = val;
                continue;
            }
            if (i == loc + 1) {
                endPosition = val;
            }
        }

        // No following entry sets endPosition, so the last entry ends at the file length.
        if (endPosition == 0) {
            endPosition = fileLen;
        }
        // Callers that need the size read resSize right after this returns. The caller must close
        // the stream.
        resSize = endPosition - position;
        int skipLen;
        if ((skipLen = position - (8 + entries * 4)) > 0) {
            in.skipBytes(skipLen);
        }
        return in;
    }

    private static byte[] readResourceBytes(int resId) throws IOException {
        byte buffer[] = null;
        DataInputStream in = null;
        try {
            in = openResource(resId);
            // resSize must still be the value set by the openResource call just above.
            buffer = new byte[resSize];
            in.readFully(buffer);
            return buffer;
        } finally {
            closeQuietly(in);
        }
    }

    public static AnimatedSprite loadFrameSet(int sourceFile, int info, int frameDataFile, boolean allowLoadFromCache) {
        Image image = loadImage(sourceFile, allowLoadFromCache);
        if (image == null) {
            return null;
        }
        // −1 means the sprite has no frame data.
        if (frameDataFile == -1) {
            return new AnimatedSprite(image, null);
        }
        SpriteSheet spriteData;
        try {
            // The one flag controls caching for both the image and the frame data.
            spriteData = loadFrameData(frameDataFile, allowLoadFromCache);
        } catch (IOException e) {
            throw rethrow(e);
        }
        if (spriteData == null) {
            return null;
        } else {
            return new AnimatedSprite(image, spriteData);
        }
    }

    public static Font2 loadFont(int sourceFile, int info, int metricsFile, boolean allowLoadFromCache) {
        // The font image is always cached, whatever allowLoadFromCache says, while the metrics are
        // read fresh each time.
        Image image = loadImage(sourceFile, true);
        if (image == null) {
            return null;
        }
        Font2 font = new Font2(image);
        DataInputStream in = null;
        try {
            in = openResource(metricsFile);
            // The stream is already at the metrics entry when Font2 reads it.
            font.load(in);
        } catch (IOException e) {
            throw rethrow(e);
        } finally {
            closeQuietly(in);
        }
        return font;
    }

    private static SpriteSheet loadFrameData(int sourceFile, boolean allowLoadFromCache) throws IOException {
        Integer boxedKey = null;
        SpriteSheet data = null;
        // Without the flag, the cache is neither read nor filled, so each call builds a new
        // SpriteSheet.
        if (allowLoadFromCache) {
            boxedKey = new Integer(sourceFile);
            data = (SpriteSheet) dataCache.get(boxedKey);
        }
        if (data == null) {
            DataInputStream in = null;
            in = openResource(sourceFile);
            try {
                data = new SpriteSheet(in);
            } finally {
                closeQuietly(in);
            }
            if (allowLoadFromCache) {
                dataCache.put(boxedKey, data);
            }
        }
        return data;
    }

    public static Image loadImage(int resIndex, boolean putInCache) {
        System.gc();
        System.gc();
        Image result = null;
        Integer boxedKey = null;
        // The flag controls both the cache lookup and the store.
        if (putInCache) {
            boxedKey = new Integer(resIndex);
            result = (Image) imageCache.get(boxedKey);
        }
        if (result == null) {
            byte buffer[];
            try {
                buffer = readResourceBytes(resIndex);
            } catch (IOException e) {
                throw rethrow(e);
            }
            result = Image.createImage(buffer, 0, buffer.length);
            if (result != null && putInCache) {
                imageCache.put(boxedKey, result);
            }
        }
        return result;
    }

    public static byte[] readRecord(String name, int id) {
        RecordStore store = null;
        byte buffer[] = null;
        try {
            // Opens without creating the store. The result is record 1, or null if the store is
            // missing or reading fails.
            store = RecordStore.openRecordStore(name, false);
            buffer = store.getRecord(1);
        } catch (RecordStoreException obj1) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException obj2) {
            }
        }
        return buffer;
    }

    public static int writeRecord(String name, int id, byte data[]) {
        RecordStore store = null;
        int rc = -1;
        try {
            store = RecordStore.openRecordStore(name, true);
            try {
                // Overwrites record 1. If it does not exist, the inner catch adds a record instead
                // and returns the new id, which RMS numbers from 1 in a new store.
                store.setRecord(1, data, 0, data.length);
                rc = 1;
            } catch (InvalidRecordIDException obj1) {
                rc = store.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException obj2) {
            // Returns −1 when opening, adding or writing fails.
            return rc;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException obj3) {
            }
        }
        return rc;
    }

    public static boolean recordExists(String name) {
        RecordStore store = null;
        boolean done = false;
        try {
            // Opening without creating succeeds only for an existing store, so success means it
            // exists.
            store = RecordStore.openRecordStore(name, false);
            done = true;
        } catch (RecordStoreException obj) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException recordstoreexception1) {
            }
        }
        return done;
    }

    public static void deleteRecordStore(String name) {
        try {
            // Failures are ignored, including a missing store or one that is still open.
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException recordstoreexception) {
        }
    }

    // Returns the key code in the high 16 bits and the action id in the low 16 bits.
    public static final int mapKeyCode(int source) {
        int code = 0;
        int mask = 0;
        try {
            // Game actions 1, 2, 5, 6 and 8 are Canvas UP, LEFT, RIGHT, DOWN and FIRE. An invalid
            // key code makes getGameAction throw IllegalArgumentException, which leaves 0.
            int game = MainCanvas.instance.getGameAction(source);
            switch (game) {
                case 1:
                    code = 15;
                    mask = 2;
                    break;

                case 2:
                    code = 13;
                    mask = 4;
                    break;

                case 5:
                    code = 14;
                    mask = 5;
                    break;

                case 6:
                    code = 16;
                    mask = 3;
                    break;

                case 8:
                    code = 30;
                    mask = 1;
                    break;
            }
        } catch (IllegalArgumentException exception) {
        }
        // This runs after the game-action step, so a digit key overrides it. Example: '5' gives
        // code 6 and action 1, which is 0x00060001. Keys that match neither step return 0.
        switch (source) {
            case 48: // '0'
                code = 1;
                mask = 12;
                break;

            case 49: // '1'
                code = 2;
                mask = 6;
                break;

            case 50: // '2'
                code = 3;
                mask = 2;
                break;

            case 51: // '3'
                code = 4;
                mask = 7;
                break;

            case 52: // '4'
                code = 5;
                mask = 4;
                break;

            case 53: // '5'
                code = 6;
                mask = 1;
                break;

            case 54: // '6'
                code = 7;
                mask = 5;
                break;

            case 55: // '7'
                code = 8;
                mask = 8;
                break;

            case 56: // '8'
                code = 9;
                mask = 3;
                break;

            case 57: // '9'
                code = 10;
                mask = 9;
                break;

            case 42: // '*'
                code = 11;
                mask = 10;
                break;

            case 35: // '#'
                code = 12;
                mask = 11;
                break;

            default:
                if (source == -6) {
                    code = 17;
                    mask = 17;
                    break;
                }
                if (source == -7) {
                    code = 18;
                    mask = 18;
                    break;
                }
                if (source == -8) {
                    code = 21;
                    mask = 13;
                    break;
                }
                if (source == -5) {
                    code = 20;
                    mask = 14;
                }
                break;
        }
        return code << 16 | mask;
    }

    public static int getTicks() {
        return tick;
    }

    // Advances the game clock by the elapsed time, capped at 200 ms per update.
    public static void beginFrame() {
        int now = elapsedMillis();
        int dt;
        // A clock that has not advanced yields dt 0 and leaves lastTick alone.
        if ((dt = now - lastTick) > 0) {
            lastTick = now;
        } else {
            dt = 0;
        }
        // Example: lastTick 1000 and now 1500 give dt 500, capped to 200. tick grows by 200 and
        // lastTick becomes 1500.
        if (dt > 200) {
            dt = 200;
        }
        tickDelta = dt;
        tick += tickDelta;
    }

    public static int allocTimer() {
        // Takes the first free slot and starts it at the current tick. It returns −1 when all 128
        // are in use.
        for (int i = 0; i < 128; i++) {
            if (timers[i] == -1) {
                timers[i] = tick;
                return i;
            }
        }

        return -1;
    }

    public static int timerElapsed(int timerIndex) {
        if (timers[timerIndex] == -1) {
            return -1;
        } else {
            // Measured in game ticks, so time lost to the 200 ms cap is not counted.
            return tick - timers[timerIndex];
        }
    }

    public static void resetTimer(int timerIndex) {
        // Free slots stay free; only allocated timers restart.
        if (timers[timerIndex] == -1) {
            return;
        } else {
            timers[timerIndex] = tick;
            return;
        }
    }

    public static void sleep(long millis) {
        try {
            // An interrupt is ignored, so the sleep may end early.
            Thread.sleep(millis);
        } catch (InterruptedException interruptedexception) {
        }
    }

    public static String formatMoney(int units) {
        String integerPart;
        // Pads the cents to two digits. Example: 1234567 gives ".67", then ",345.67", and the
        // result is "$12,345.67". Zero gives "$.00", because no integer part is added when it is
        // 0.
        for (integerPart = Integer.toString(units % 100); integerPart.length() < 2; integerPart = (new StringBuffer()).append("0").append(integerPart).toString());
        String result = (new StringBuffer()).append(".").append(integerPart).toString();
        int i = units / 100;
        String thousands;
        for (; i >= 1000; i /= 1000) {
            for (thousands = Integer.toString(i % 1000); thousands.length() < 3; thousands = (new StringBuffer()).append("0").append(thousands).toString());
            result = (new StringBuffer()).append(",").append(thousands).append(result).toString();
        }

        if (i != 0) {
            result = (new StringBuffer()).append(i).append(result).toString();
        }
        return (new StringBuffer()).append("$").append(result).toString();
    }

    public static final void closeQuietly(InputStream closeIt) {
        try {
            if (closeIt == null) {
                return;
            }
            // Accepts null, and any failure to close is ignored.
            closeIt.close();
        } catch (Exception exception) {
            return;
        }
    }

    public static final void closeQuietly(OutputStream closeIt) {
        try {
            if (closeIt == null) {
                return;
            }
            // Same handling as the InputStream overload.
            closeIt.close();
        } catch (Exception exception) {
            return;
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, and the cast is erased at runtime,
        // so the original checked exception propagates unchanged.
        throw (T) thrown;
    }
}
