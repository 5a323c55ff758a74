package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/** The library's key latch and 2D game classes, called in one emulator session running HookMIDlet. */
public class LibraryTest {
    private static final int UP = Emulator.UP, DOWN = Emulator.DOWN, FIRE = Emulator.FIRE, SOFT_LEFT = Emulator.SOFT_LEFT;
    private static Emulator emu;

    @BeforeClass
    public static void startEmulator() {
        emu = new Emulator().start("unnamed.HookMIDlet");
    }

    @AfterClass
    public static void stopEmulator() {
        emu.stop();
    }

    /** Presses set latched bits (opposite directions exclusive); releases clear them only at commitKeys. */
    @Test
    public void keyLatchAndDoubleTaps() {
        // This is the bare GameEngine that HookMIDlet set as the screen.
        Object screen = call("GameApp", "getScreen");
        emu.set("unnamed.GameEngine", "keyState", 0);
        emu.invoke(screen, "onKeyPressed", UP);
        emu.invoke(screen, "onKeyPressed", DOWN);
        // DOWN clears UP, so only bit 2 is left.
        assertEquals(2, keys());
        emu.invoke(screen, "onKeyPressed", (int) '1');   // diagonal: up and left, down cleared
        // 5 is up 1 plus left 4.
        assertEquals(5, keys());
        emu.invoke(screen, "onKeyPressed", FIRE);
        emu.invoke(screen, "onKeyReleased", (int) '1');
        emu.invoke(screen, "onKeyReleased", FIRE);
        // 0x15 is up 1, left 4 and FIRE 0x10, because the releases are not applied until
        // commitKeys.
        assertEquals(0x15, keys());                       // a tap shorter than a frame is still seen
        call("GameEngine", "commitKeys");
        assertEquals(0, keys());
        emu.invoke(screen, "onKeyPressed", FIRE);
        emu.invoke(screen, "onKeyPressed", SOFT_LEFT);    // a soft key replaces the rest
        assertEquals(0x100, keys());
        emu.set("unnamed.GameEngine", "state", 0);        // releases count in state 5 only
        emu.invoke(screen, "onKeyReleased", SOFT_LEFT);
        emu.set("unnamed.GameEngine", "state", 5);
        call("GameEngine", "commitKeys");
        // The release came in state 0, so it was dropped and soft-left stays held.
        assertEquals(0x100, keys());
        emu.set("unnamed.GameEngine", "listening", false); // presses count while listening only
        emu.invoke(screen, "onKeyPressed", FIRE);
        emu.set("unnamed.GameEngine", "listening", true);
        assertEquals(0x100, keys());
        emu.invoke(screen, "onKeyPressed", FIRE);
        emu.invoke(screen, "onKeyPressed", DOWN);
        emu.invoke(screen, "releaseAll");                  // every held key, not only up
        call("GameEngine", "commitKeys");
        assertEquals(0, keys());

        // With the last up press a second ago, the first press here is not a double tap, but the
        // second one is.
        emu.set("unnamed.GameEngine", "lastUpPress", System.currentTimeMillis() - 1000);
        emu.invoke(screen, "onKeyPressed", UP);
        assertFalse((Boolean) get("GameEngine", "doubleTapUp"));
        emu.invoke(screen, "onKeyPressed", UP);
        call("GameEngine", "commitKeys");
        // doubleTapUp is only updated at commitKeys.
        assertTrue((Boolean) get("GameEngine", "doubleTapUp"));
        emu.set("unnamed.GameEngine", "lastUpPress", System.currentTimeMillis() - 1000);
        call("GameEngine", "commitKeys");                  // a double tap lasts 800 ms
        assertFalse((Boolean) get("GameEngine", "doubleTapUp"));
    }

    /** The saved values go to the record store and come back; without a store noSaveData is set. */
    @Test
    public void recordsRoundTrip() {
        // It is set false first, so only loadRecords can make it true.
        emu.set("unnamed.Rect", "noSaveData", false);
        call("SaveManager", "loadRecords");
        assertEquals(true, get("Rect", "noSaveData"));
        // s * 11 gives every slot its own value, for example slot 25 holds 275.
        int[] slots = {1, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 24, 25};
        for (int s : slots) {
            emu.set("unnamed.Rect", "savedValue" + s, s * 11);
        }
        ((String[]) get("Rect", "savedNames"))[0] = "ann";
        String[] names = (String[]) get("Rect", "highScoreNames");
        int[] scores = (int[]) get("Rect", "highScores");
        for (int i = 0; i < 3; i++) {
            names[i] = "n" + i;
            scores[i] = 100 - i;
        }
        call("SaveManager", "saveRecords");
        // Everything is zeroed so that the values seen after loading can only come from the store.
        for (int s : slots) {
            emu.set("unnamed.Rect", "savedValue" + s, 0);
        }
        ((String[]) get("Rect", "savedNames"))[0] = "";
        for (int i = 0; i < 3; i++) {
            names[i] = "";
            scores[i] = 0;
        }
        call("SaveManager", "loadRecords");
        assertEquals(false, get("Rect", "noSaveData"));
        for (int s : slots) {
            assertEquals("savedValue" + s, s * 11, get("Rect", "savedValue" + s));
        }
        assertEquals("ann", ((String[]) get("Rect", "savedNames"))[0]);
        assertArrayEquals(new String[] {"n0", "n1", "n2"}, names);
        assertArrayEquals(new int[] {100, 99, 98}, scores);
    }

    /** Decoded tiles, sliced from a strip, fill the canvas's whole view where the player's car scrolled the camera. */
    @Test
    public void tileMapDrawsDecodedSlicedTilesScrolled() {
        Object map = make("TileMap", (byte) 0);           // 32 x 32 tiles
        // The strip holds three 16-px tiles: image 0 red, 1 green, 2 blue.
        Image strip = Image.createImage(48, 16);
        for (int i = 0; i < 3; i++) {
            fill(strip, RGB[i], i * 16, 0, 16);
        }
        call("TileMap", "sliceTiles", strip);
        // a tile is drawn as image (value + 127): none, 1, then image 2 to the end of the map
        byte[] data = runs(-125, -127, -126);
        call("TileMap", "decodeTiles", data, data.length);
        // Positions are 8.8 fixed point, so with the camera 16 px right, map column 1 (green)
        // lands at x 0 to 15 and column 0 is off screen.
        emu.set("unnamed.PlayerCar", "posX", (88 + 16) << 8);   // car 16 px right of the view's centre
        emu.set("unnamed.PlayerCar", "posY", 0);
        call("TileMap", "clampScroll");
        Image screen = screen();
        emu.invoke(map, "paint", screen.getGraphics());
        assertEquals(RGB[1], rgb(screen, 8, 8));
        assertEquals(RGB[2], rgb(screen, 24, 8));
        // The bottom-right pixel shows that the whole 240 x 320 view is filled.
        assertEquals(RGB[2], rgb(screen, 239, 319));
        emu.set("unnamed.PlayerCar", "posY", 10000 << 8);  // the camera stops at the map's edge
        call("TileMap", "clampScroll");
        // The map is 512 px high and the view 320 px, so the camera stops at 192.
        assertEquals(32 * 16 - 320, call("TileMap", "getCameraY"));
    }

    /** Run-length data: a byte is a tile, 127 starts a run (count, tile), up to the map's last tile. */
    @Test
    public void runLengthDecoding() {
        make("TileMap", (byte) 0);
        // It returns the bytes consumed, 5: the tile 1, the run (127, 3, 9) giving three 9s, then
        // 2.
        assertEquals(5, call("TileMap", "decodeTiles", new byte[] {1, 127, 3, 9, 2}, 5));
        byte[] row = new byte[6];
        for (int x = 0; x < 6; x++) {
            row[x] = (Byte) call("TileMap", "getTile", x, 0);
        }
        // The sixth tile keeps the 0 of the fresh map.
        assertArrayEquals(new byte[] {1, 9, 9, 9, 2, 0}, row);
        // The runs cover all 1024 tiles, so the last tile at (31, 31) must be 4.
        byte[] data = runs(4);
        call("TileMap", "decodeTiles", data, data.length);
        assertEquals((byte) 4, call("TileMap", "getTile", 31, 31));
    }

    /**
     * A layout (at an offset in its file) holds the path count, then per path the point count and the
     * points in tiles, all biased by -127; points become 8.8 pixels, the centre the mean in pixels.
     */
    @Test
    public void pathLayoutParsing() {
        // Offset 2 skips the two 9s, then 2 paths follow. Path 0 has the points (1,2) and (3,4) in
        // tiles, which are (16,32) and (48,64) in px, with the mean (32,48). Path 1 has the point
        // (5,6), which is (80,96).
        byte[] data = biased(9, 9, 2, 2, 1, 2, 3, 4, 1, 5, 6);
        for (int load = 0; load < 2; load++) {             // a second load gives the same paths
            call("Path", "loadLayout", data, 2);
            assertEquals((byte) 2, get("Path", "lastCount"));
            Object[] paths = (Object[]) get("Rect", "paths");
            assertPath(paths[0], 32, 48, 16, 32, 48, 64);
            assertPath(paths[1], 80, 96, 80, 96);
        }
    }

    /**
     * A patrolling enemy spawns on its path off screen, walks into view, where it is drawn with the player's
     * marker, and reaches each waypoint in turn, a few pixels a tick, back to the first.
     */
    @Test
    public void enemiesSpawnOnPathsAndWalkIntoView() {
        make("TileMap", (byte) 0);
        call("Path", "loadLayout", biased(1, 3, 16, 2, 10, 2, 10, 8), 0);    // (256,32) -> (160,32) -> (160,128)
        // The player's marker is drawn at (40,300), where the test expects yellow 0xFFFF00.
        emu.set("unnamed.GameState", "playerX", 40 << 8);
        emu.set("unnamed.GameState", "playerY", 300 << 8);
        Image body = Image.createImage(80, 14);
        fill(body, RGB[0], 0, 0, 80);
        ((Image[]) get("Rect", "enemyImages"))[0] = body;
        ((Image[]) get("Rect", "enemyMirrorImages"))[0] = body;
        Object enemy = null;
        // An enemy is taken as spawned once its state is 1.
        for (int i = 0; i < 30 && enemy == null; i++) {
            call("Enemy", "update");
            for (Object e : (Object[]) get("Rect", "enemies")) {
                if (((Number) emu.field(e, "state")).intValue() == 1) {
                    enemy = e;
                }
            }
        }
        assertNotNull(enemy);
        // It spawns at the first point, x 256, which is beyond the 240-px-wide screen.
        assertEquals(256, x(enemy));
        String reached = "";
        int waypoint = 1;
        boolean drawn = false;
        for (int tick = 0; tick < 500 && reached.length() < 3; tick++) {
            int x = x(enemy), y = y(enemy);
            call("Enemy", "update");
            // One update moves it at most 4 px on each axis.
            assertTrue("step at tick " + tick, Math.abs(x(enemy) - x) <= 4 && Math.abs(y(enemy) - y) <= 4);
            if (((Number) emu.field(enemy, "waypointIndex")).intValue() != waypoint) {
                waypoint = ((Number) emu.field(enemy, "waypointIndex")).intValue();
                reached += waypoint;
            }
            // Below x 200 it is in view, and it is drawn only once.
            if (!drawn && x(enemy) < 200) {
                Image screen = screen();
                call("Enemy", "render", screen.getGraphics());
                assertEquals(RGB[0], rgb(screen, x(enemy), y(enemy)));
                assertEquals(0xFFFF00, rgb(screen, 40, 300));
                drawn = true;
            }
        }
        assertEquals("next waypoints 2, 0 (the loop), 1", "201", reached);
        assertEquals(1, ((Number) emu.field(enemy, "state")).intValue());
    }

    /** Enemies are drawn by depth each frame; one hidden since the last frame leaves no entry behind. */
    @Test
    public void enemiesAreDrawnInDepthOrder() {
        make("TileMap", (byte) 0);
        emu.set("unnamed.GameState", "playerY", 300 << 8);
        Image body = Image.createImage(80, 14);
        // Frame f is the 16-px column f, coloured RGB[f].
        for (int f = 0; f < 3; f++) {
            fill(body, RGB[f], f * 16, 0, 16);
        }
        ((Image[]) get("Rect", "enemyImages"))[0] = body;
        Object[] enemies = (Object[]) get("Rect", "enemies");
        for (int i = 0; i < enemies.length; i++) {
            emu.setField(enemies[i], "hidden", false);
            emu.setField(enemies[i], "state", (byte) 1);
            // i % 3 makes enemy 1 draw green and enemy 2 blue.
            emu.setField(enemies[i], "frame", i % 3);
            emu.setField(emu.field(enemies[i], "position"), "x", 100 << 8);
            emu.setField(emu.field(enemies[i], "position"), "y", (40 + 10 * i) << 8);
        }
        // This first frame sees every enemy, and the second frame must not keep entries for the
        // ones hidden after it.
        call("Enemy", "render", screen().getGraphics());
        for (int i = 0; i < enemies.length; i++) {
            emu.setField(enemies[i], "hidden", i != 1 && i != 2);
        }
        emu.setField(emu.field(enemies[2], "position"), "y", 45 << 8);    // now behind enemy 1
        Image screen = screen();
        call("Enemy", "render", screen.getGraphics());
        // At y 48 enemies 1 (y 50) and 2 (y 45) overlap, and the lower one, 1 (green), must come
        // out on top.
        assertEquals(RGB[1], rgb(screen, 100, 48));
        // The session is shared, so the enemies are left idle for the other tests.
        for (Object e : enemies) {
            emu.setField(e, "hidden", false);
            emu.setField(e, "state", (byte) 0);
        }
    }

    /**
     * Effects of every type spawn, update and render; the pool holds 16; a short effect is drawn at its
     * place and ends after its last frame.
     */
    @Test
    public void effectsSpawnUpdateAndRender() throws Exception {
        make("TileMap", (byte) 0);
        Image sheet = Image.createImage(8, 8);
        fill(sheet, RGB[1], 0, 0, 8);
        ((Image[]) get("Rect", "images"))[1] = sheet;
        Object[] sprites = (Object[]) get("Rect", "sprites");
        int[] types = {0, 1, 2, 3, 7, 8, 9, 13, 14, 15, 17, 25, 26, 27, 28, 29, 30, 31};
        for (int type : types) {
            clear(sprites);
            call("Sprite", "spawnEffect", type, 50 << 8, 60 << 8, 1, 7, 1);
            assertTrue("type " + type, active(sprites) > 0);
            for (Object s : sprites) {
                emu.invoke(s, "update");
            }
            call("Sprite", "render", screen().getGraphics(), 2);
        }
        clear(sprites);
        // 20 effects are asked for, but the pool holds only 16.
        call("Sprite", "spawnEffect", 3, 50 << 8, 60 << 8, 20, 0, 0);
        assertEquals(16, active(sprites));
        Image screen = screen();
        call("Sprite", "render", screen.getGraphics(), 1);
        assertEquals(RGB[1], rgb(screen, 50, 60));
        // An effect of type 3 spawned with these arguments ends within four updates.
        for (int i = 0; i < 4; i++) {
            for (Object s : sprites) {
                emu.invoke(s, "update");
            }
        }
        assertEquals(0, active(sprites));
    }

    /** A MIDI resource loads (a missing one gives null); the tune played starts, stops when hidden, resumes. */
    @Test
    public void midiResourceLoadsAndPlays() throws Exception {
        // The count before loading is the index that this tune takes.
        int first = (Integer) get("MidiPlayer", "count");
        Object tune = call("MidiPlayer", "load", "res/unnamed/tune.mid", null);
        call("MidiPlayer", "load", "res/unnamed/tune.mid", "audio/x-none");
        assertNull(call("MidiPlayer", "load", "res/unnamed/none.mid", null));
        assertArrayEquals(resource("/res/unnamed/tune.mid"), ((byte[][]) get("MidiPlayer", "midiData"))[first]);
        call("MidiPlayer", "play", tune, true);
        // Playback starts asynchronously, so the test waits up to 3 s.
        assertTrue(Emulator.waitFor(() -> playing() && get("MidiPlayer", "playingIndex").equals(first), 3000));
        call("MidiPlayer", "pauseAll");
        assertFalse(playing());
        call("MidiPlayer", "resumeAll");
        assertTrue(Emulator.waitFor(() -> playing() && get("MidiPlayer", "playingIndex").equals(first), 3000));
        call("MidiPlayer", "stopAll");
        call("MidiPlayer", "play", tune, false);             // played once: not taken up again after a pause
        assertTrue(Emulator.waitFor(() -> playing(), 3000));
        call("MidiPlayer", "pauseAll");
        call("MidiPlayer", "resumeAll");
        // No playback within 1.5 s shows that a tune played once stays stopped after resumeAll.
        assertFalse(Emulator.waitFor(() -> playing(), 1500));
        call("MidiPlayer", "stopAll");
    }

    /** Glyphs are laid out left to right and wrap to the next 18-pixel row at the image's width. */
    @Test
    public void bitmapFontLaysOutGlyphs() {
        Object font = make("BitmapFont", "unnamed/font.png");    // /res/unnamed/font.png, 10 x 18
        // Three 4-px glyphs of height 18 go into a 10-px-wide image: two fit at x 0 and 4, and the
        // third wraps to (0,18).
        emu.invoke(font, "layoutGlyphs", new byte[] {4, 4, 4}, 18);
        byte[][] metrics = (byte[][]) emu.field(font, "glyphMetrics");
        int[][] placed = new int[3][];
        for (int i = 0; i < 3; i++) {
            // The metrics are stored as bytes offset by -128, and adding 128 gives back 0 to 255.
            placed[i] = new int[] {metrics[i][0] + 128, metrics[i][1] + 128, metrics[i][2] + 128};
        }
        assertArrayEquals(new int[][] {{0, 0, 4}, {4, 0, 4}, {0, 18, 4}}, placed);
        // 12 is three glyphs 4 px wide.
        assertEquals(12, emu.invoke(font, "measureText", " !\""));
    }

    private static final int[] RGB = {0xFF0000, 0x00FF00, 0x0000FF};

    private static Object call(String type, String method, Object... args) {
        return emu.call("unnamed." + type, method, args);
    }

    private static Object get(String type, String field) {
        return emu.get("unnamed." + type, field);
    }

    private static Object make(String type, Object arg) {
        try {
            // A Byte argument needs the constructor taking the primitive byte, which
            // getConstructor(Byte.class) would not find.
            return emu.type("unnamed." + type).getConstructor(arg instanceof Byte ? byte.class : arg.getClass())
                    .newInstance(arg);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int keys() {
        return (Integer) call("GameEngine", "readKeyState");
    }

    private static boolean playing() {
        Player p = (Player) get("MidiPlayer", "player");
        // Only STARTED counts as playing, not realized or prefetched.
        return p != null && p.getState() == Player.STARTED;
    }

    private static byte[] biased(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            // The same -127 bias as the layout data, for example 9 becomes -118.
            b[i] = (byte) (values[i] - 127);
        }
        return b;
    }

    private static void assertPath(Object path, int centreX, int centreY, int... points) {
        Object[] segments = (Object[]) emu.field(path, "segments");
        assertEquals(points.length / 2, segments.length);
        for (int i = 0; i < segments.length; i++) {
            assertEquals(points[2 * i] << 8, emu.field(segments[i], "x"));
            assertEquals(points[2 * i + 1] << 8, emu.field(segments[i], "y"));
        }
        assertEquals(centreX, emu.field(emu.field(path, "center"), "x"));
        assertEquals(centreY, emu.field(emu.field(path, "center"), "y"));
    }

    private static int x(Object enemy) {
        // Shifting right by 8 turns the 8.8 fixed-point value into whole pixels.
        return (Integer) emu.field(emu.field(enemy, "position"), "x") >> 8;
    }

    private static int y(Object enemy) {
        return (Integer) emu.field(emu.field(enemy, "position"), "y") >> 8;
    }

    /** Single tiles, then runs (127, count, tile) of the tile to the end of the 32 x 32 map. */
    private static byte[] runs(int tile, int... single) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b : single) {
            out.write(b);
        }
        // One run holds at most 127 tiles. For example, 2 singles leave 1022 tiles, which is eight
        // runs of 127 and one of 6.
        for (int left = 32 * 32 - single.length; left > 0; left -= 127) {
            out.write(127);
            out.write(Math.min(left, 127));
            out.write(tile);
        }
        return out.toByteArray();
    }

    private static void clear(Object[] sprites) throws Exception {
        // getField only finds a public field.
        Field active = sprites[0].getClass().getField("active");
        for (Object s : sprites) {
            active.setBoolean(s, false);
        }
        emu.set("unnamed.Sprite", "hitCount", 0);
    }

    private static int active(Object[] sprites) {
        int n = 0;
        for (Object s : sprites) {
            n += (Boolean) emu.field(s, "active") ? 1 : 0;
        }
        return n;
    }

    /** A black image of the canvas's size. */
    private static Image screen() {
        Image screen = Image.createImage(240, 320);
        // A mutable MIDP image starts white, so it is filled black so that no colour check can
        // match the background by chance.
        fill(screen, 0, 0, 0, 240);
        return screen;
    }

    private static void fill(Image image, int rgb, int x, int y, int width) {
        Graphics g = image.getGraphics();
        g.setColor(rgb);
        g.fillRect(x, y, width, image.getHeight());
    }

    private static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped so that plain RGB constants compare equal.
        return pixel[0] & 0xFFFFFF;
    }

    private static byte[] resource(String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = LibraryTest.class.getResourceAsStream(name)) {
            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
            }
        }
        return out.toByteArray();
    }
}
