/*
 * Walks the screens around the game through the emulator: the publisher's sound and start prompts,
 * main menu navigation, options and their saving, high score reset and tables, help, about, exit,
 * "more games", error alerts, pause and resume. Two tests call cynolia helpers directly: Painter
 * drawing onto an image, and MenuLayout and WrappedText layout. Helpers at the end read prompts by
 * drawing into a recording Graphics, read and seed settings.dat in the record store, and compare
 * pixels. Each test gets a fresh Game, which is stopped after it; persistence is checked by
 * stopping and starting within one test.
 */
package cynolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import harness.Emulator;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The screens before and around the game: start, menus, options, scores, help, exit, errors. */
public class FrontEndTest {
    private Game game = new Game();

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void startScreensLeadToTheMainMenuWithMusic() throws Exception {
        game.start().waitState(0);
        assertEquals("开启声音?", prompt("menuScreen"));
        // Left soft key (key bit 32) answers the sound prompt with sound on, which leads to the
        // start screen, state 101.
        game.prompt(Emulator.SOFT_LEFT);
        game.waitState(101);
        assertEquals("开始游戏?", prompt("gameScreen"));
        // The first FIRE starts the worker thread; the prompt then must read the ready text, and
        // the second FIRE starts the game.
        game.prompt(Emulator.FIRE);
        assertEquals("按确定键开始", prompt("gameScreen"));
        game.prompt(Emulator.FIRE);
        game.waitState(2);
        byte[] saved = record("settings.dat");
        // Offset 0 holds the header int written first; offset 20 is settings[3], since settings
        // start at 8 after two header ints.
        assertEquals(21074, readInt(saved, 0));
        assertEquals(2, readInt(saved, 8 + 3 * 4));
        game.toMainMenuFromLoading();
        assertEquals(0, game.subState());
        assertEquals(0, game.intField("currentSound"));
    }

    @Test
    public void mainMenuItemsOpenTheirScreensAndBackReturns() {
        game.start().toMainMenu();
        // LEFT until item 1, then one more LEFT wraps to item 8 and RIGHT wraps back, so the menu
        // loops at both ends.
        while (game.selectedItem() != 1) {
            game.key(Emulator.LEFT);
        }
        game.key(Emulator.LEFT);
        assertEquals(8, game.selectedItem());
        game.key(Emulator.RIGHT);
        assertEquals(1, game.selectedItem());
        // Pairs of main menu item id and the sub-state it opens; the right soft key must return
        // each to sub-state 0.
        int[][] items = { {4, 3}, {5, 6}, {-9, 8}, {7, 5}, {1, 1}, {2, 2} };
        for (int i = 0; i < items.length; i++) {
            game.choose(items[i][0], Emulator.RIGHT);
            assertEquals(items[i][1], game.subState());
            game.key(Emulator.SOFT_RIGHT);
            assertEquals(0, game.subState());
        }
        // Right soft key on the main menu itself opens the dialog instead of leaving.
        game.key(Emulator.SOFT_RIGHT);
        assertTrue(((Boolean) game.emu.field(game.field("dialog"), "dirty")).booleanValue());
    }

    @Test
    public void optionsChangeAndPersistAcrossStarts() {
        game.start().toMainMenu();
        game.choose(4, Emulator.RIGHT);
        int[] before = ((int[]) game.field("settings")).clone();
        // LEFT changes the selected row and DOWN moves on, so rows 0, 1 and 4 change and rows 2
        // and 3 are skipped.
        game.key(Emulator.LEFT);
        game.key(Emulator.DOWN);
        game.key(Emulator.LEFT);
        game.key(Emulator.DOWN);
        game.key(Emulator.DOWN);
        game.key(Emulator.LEFT);
        int[] after = ((int[]) game.field("settings")).clone();
        assertTrue(after[0] != before[0] && after[1] != before[1] && after[4] != before[4]);
        // Row 4 is mirrored into MainCanvas.vibrationEnabled as soon as it changes.
        assertEquals(after[4] != 0, ((Boolean) game.emu.get("cynolia.MainCanvas", "vibrationEnabled")).booleanValue());
        // Leaving the options saves them; the restart that follows must load the changed rows
        // back.
        game.key(Emulator.SOFT_RIGHT);
        game.stop();
        game.start().toMainMenu();
        int[] loaded = (int[]) game.field("settings");
        assertEquals(after[0], loaded[0]);
        assertEquals(after[1], loaded[1]);
        assertEquals(after[4], loaded[4]);
    }

    @Test
    public void resetScoresAsksThenClearsTheTables() throws Exception {
        game.start();
        // The record is written before the main menu is reached, and score(0, 0) shows the game
        // read it.
        seedScore(0, 0, 50000, "ACE");
        game.toMainMenu();
        assertEquals(50000, score(0, 0));
        game.choose(4, Emulator.RIGHT);
        game.choose(36, Emulator.DOWN);
        Object dialog = game.field("dialog");
        assertTrue(((Boolean) game.emu.field(dialog, "dirty")).booleanValue());
        assertEquals(game.string(116), game.emu.field(dialog, "title"));
        // The right soft key declines the reset, closing the dialog and keeping the score; DOWN
        // then FIRE confirms and clears it.
        game.key(Emulator.SOFT_RIGHT);
        assertFalse(((Boolean) game.emu.field(dialog, "dirty")).booleanValue());
        assertEquals(50000, score(0, 0));
        game.choose(36, Emulator.DOWN);
        game.key(Emulator.DOWN);
        game.key(Emulator.FIRE);
        assertEquals(0, score(0, 0));
    }

    @Test
    public void highScoreTablesShowTheRecords() throws Exception {
        game.start();
        seedScore(1, 0, 123456, "ZED");
        game.toMainMenu();
        game.choose(5, Emulator.RIGHT);
        // The score screen opens on table item 60; RIGHT moves to 61, which holds the record
        // seeded in table 1.
        assertEquals(60, game.selectedItem());
        BufferedImage empty = screen();
        game.key(Emulator.RIGHT);
        assertEquals(61, game.selectedItem());
        BufferedImage filled = screen();
        // Rows 75 to 89 carry the first record and must differ, while rows 160 to 199 hold empty
        // entries in both tables.
        assertFalse("the first row shows the record", sameRows(empty, filled, 75, 90));
        assertTrue("the empty rows stay the same", sameRows(empty, filled, 160, 200));
    }

    @Test
    public void helpPagesTopicsAndAboutShowsTheVersion() {
        game.start().toMainMenu();
        game.choose(-9, Emulator.RIGHT);
        // Help pages are strings 56, 57 and on, trimmed; RIGHT turns the page.
        assertEquals(game.string(56).trim(), game.emu.field(game.field("infoPanel"), "text"));
        game.key(Emulator.RIGHT);
        assertEquals(game.string(57).trim(), game.emu.field(game.field("infoPanel"), "text"));
        game.key(Emulator.SOFT_RIGHT);
        game.choose(7, Emulator.RIGHT);
        String about = (String) game.emu.field(game.field("infoPanel"), "text");
        // The about text must have the version filled in with no %s left.
        assertTrue(about, about.indexOf("1.0.0") > 0 && about.indexOf("%s") < 0);
    }

    @Test
    public void exitAsksThenTheExitScreenQuits() {
        game.start().toMainMenu();
        game.choose(8, Emulator.RIGHT);
        // FIRE on the first answer of the exit question leads to state 3; DOWN then FIRE reaches
        // the exit screen, state 100.
        game.key(Emulator.FIRE);
        assertEquals(3, game.state());
        game.choose(8, Emulator.RIGHT);
        game.key(Emulator.DOWN);
        game.key(Emulator.FIRE);
        game.waitState(100);
        // On the exit screen the right soft key quits without calling platformRequest.
        game.prompt(Emulator.SOFT_RIGHT);
        waitDestroyed();
        assertNull(game.emu.lastPlatformRequest());
    }

    @Test
    public void moreGamesOpensTheGamesChannel() {
        game.start().waitState(0);
        // Sound off, then the right soft key on the start screen goes to the exit screen, where
        // FIRE quits and opens the games channel.
        game.prompt(Emulator.SOFT_RIGHT);
        game.waitState(101);
        game.prompt(Emulator.SOFT_RIGHT);
        game.waitState(100);
        game.prompt(Emulator.FIRE);
        waitDestroyed();
        assertEquals("http://wap.games.example", game.emu.lastPlatformRequest());
        game.stop();
        game.start().toMainMenu();
        // Main menu item 6 opens the same channel and also ends the midlet.
        game.choose(6, Emulator.RIGHT);
        waitDestroyed();
        assertEquals("http://wap.games.example", game.emu.lastPlatformRequest());
    }

    @Test
    public void errorAlertDismissDestroysTheMidlet() {
        game.start().toMainMenu();
        game.emu.invoke(game.emu.midlet(), "showError", Integer.valueOf(1));
        game.waitFor("error alert", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(game.emu.current() instanceof Alert);
            }
        });
        // Both soft keys are pressed so the alert's command is reached whichever key carries it.
        game.key(Emulator.SOFT_LEFT);
        game.key(Emulator.SOFT_RIGHT);
        waitDestroyed();
    }

    @Test
    public void runtimeErrorAlertContinuesToTheGameCanvas() {
        game.start().toMainMenu();
        game.choose(-9, Emulator.RIGHT);
        // Clearing infoPanel while a help page is open makes the game fail at runtime, which shows
        // the runtime error alert.
        game.emu.setField(game.controller(), "infoPanel", null);
        game.waitFor("runtime error alert", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(game.emu.current() instanceof Alert);
            }
        });
        assertNotNull(game.emu.get("cynolia.MainCanvas", "alert"));
        game.key(Emulator.SOFT_LEFT);
        game.key(Emulator.SOFT_RIGHT);
        game.waitFor("game canvas", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(game.emu.current() == game.emu.get("cynolia.MainCanvas", "instance"));
            }
        });
        // Its Continue command clears MainCanvas.alert and puts the game canvas back.
        assertNull(game.emu.get("cynolia.MainCanvas", "alert"));
    }

    @Test
    public void hidingPausesAndShowingResumes() {
        game.start().toMainMenu();
        // While paused, RIGHT must not move the selection; after startApp it must.
        game.emu.invoke(game.emu.midlet(), "pauseApp");
        game.waitFor("paused", paused(true));
        int selected = game.selectedItem();
        game.key(Emulator.RIGHT);
        assertEquals(selected, game.selectedItem());
        game.emu.invoke(game.emu.midlet(), "startApp");
        game.waitFor("resumed", paused(false));
        game.key(Emulator.RIGHT);
        assertTrue(selected != game.selectedItem());
    }

    @Test
    public void painterKeepsColoursMirrorsAndTheWholeArea() throws Exception {
        game.start().toMainMenu();
        Image image = Image.createImage(40, 20);
        Object painter = game.create("cynolia.Painter", image.getGraphics(), 40, 20);
        // A null rectangle fills the whole 40 by 20 area; the corner pixel checks a fill after
        // text keeps its own colour.
        game.emu.invoke(painter, "fillRect", null, 0x0000FF);
        game.emu.invoke(painter, "drawText", "x", 0, 0, 0xFF0000);
        game.emu.invoke(painter, "fillRect", null, 0x0000FF);
        assertEquals("a fill after text keeps its own colour", 0x0000FF, rgb(image, 39, 19));
        game.emu.invoke(painter, "fillRect", null, 0);
        // One letter centred on x = 20 with its shadow must leave columns 0 to 11 and 30 to 39
        // black.
        game.emu.invoke(painter, "drawStyledText", "MMMMMMMM", 0, 1, 20, 0, 1);
        assertTrue("the shadow of one letter stays near it", dark(image, 0, 12) && dark(image, 30, 10));
        Image halves = Image.createImage(8, 1);
        Graphics left = halves.getGraphics();
        left.setColor(0xFF0000);
        left.fillRect(0, 0, 4, 1);
        // The 8 by 1 image is drawn at x = -4 with its red left half mirrored to the right,
        // landing on columns 0 to 3, so pixel 0 is red.
        game.emu.invoke(painter, "drawImageFlipped", halves, -4, 0, Integer.MIN_VALUE);
        assertEquals("mirrored, the left half is on the right, in view", 0xFF0000, rgb(image, 0, 0));
        game.emu.invoke(painter, "translate", 5, 5);
        // After translate(5, 5), a null outline still follows the whole area's edge, so (39, 19)
        // turns red.
        game.emu.invoke(painter, "outlineRect", null, 0xFF0000, -1);
        assertEquals("the whole area, not moved", 0xFF0000, rgb(image, 39, 19));
        assertEquals(0xFFFFFF, rgb(image, 1, 1));
    }

    @Test
    public void menusAndPagedTextKeepTheirLayout() throws Exception {
        game.start().toMainMenu();
        Object font = game.field("fontBody");
        int line = game.intField(font, "lineHeight");
        Object menu = game.create("cynolia.MenuLayout");
        game.emu.invoke(menu, "allocateItems", 11);
        game.emu.invoke(menu, "setRenderers", font, font);
        game.emu.invoke(menu, "setMode", 0);
        for (int i = 0; i < 6; i++) {
            game.emu.invoke(menu, "addItem", 2, i, 13 + i, 0, 0, 0);
        }
        // Height for three lines plus 5 pixels makes six items scroll; adding a seventh and laying
        // out again must keep the content height.
        game.emu.invoke(menu, "setSize", 200, 3 * line + 5);
        game.emu.invoke(menu, "layout");
        int height = game.intCall(menu, "getContentHeight");
        game.emu.invoke(menu, "addItem", 2, 6, 19, 0, 0, 0);
        game.emu.invoke(menu, "layout");
        assertEquals("laid out again, a scrolling menu keeps its rows", height, game.intCall(menu, "getContentHeight"));
        String words = new String(new char[60]).replace("\0", "word|");
        // 60 "word|" pieces in a box 100 wide and two lines high need several pages; moveNext up
        // to 99 times must reach the end.
        Object text = game.create("cynolia.WrappedText", font, words, game.create("cynolia.Rect", 0, 0, 100, 2 * line), 16);
        for (int i = 0; i < 99 && !((Boolean) game.emu.invoke(text, "isAtEnd")).booleanValue(); i++) {
            game.emu.invoke(text, "moveNext");
        }
        assertTrue("revealed page by page, the text comes to its end", ((Boolean) game.emu.invoke(text, "isAtEnd")).booleanValue());
    }

    /** The text the publisher's prompt (ScreenManager's menuScreen or gameScreen) draws. */
    private String prompt(final String screen) {
        // Waits until ScreenManager has created the screen, then calls its draw with a Graphics
        // that only records the strings passed to drawString, on a 240 by 320 area.
        game.waitFor(screen, () -> game.emu.get("unnamed.ScreenManager", screen) != null);
        final StringBuffer text = new StringBuffer();
        game.emu.invoke(game.emu.get("unnamed.ScreenManager", screen), "draw", new Graphics() {
            public void drawString(String str, int x, int y, int anchor) {
                text.append(str);
            }
        }, Integer.valueOf(240), Integer.valueOf(320));
        return text.toString();
    }

    private Callable<Boolean> paused(final boolean paused) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Polled by waitFor until MainCanvas.paused matches the wanted value.
                return Boolean.valueOf(((Boolean) game.emu.get("cynolia.MainCanvas", "paused")).booleanValue() == paused);
            }
        };
    }

    private void waitDestroyed() {
        game.waitFor("destroyed", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(game.emu.isDestroyed());
            }
        });
    }

    private int score(int table, int row) {
        // Score at a row of a high score table, read through the game's getRecordScore.
        return ((Integer) game.call("getRecordScore", Integer.valueOf(table), Integer.valueOf(row))).intValue();
    }

    private BufferedImage screen() {
        // The half-second wait lets the new screen be painted before the screenshot.
        Game.sleep(500);
        return game.emu.screenshot();
    }

    private static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        // Reads one pixel and drops alpha, so results compare to plain RGB values.
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    /** Whether the columns from x on are all black. */
    private static boolean dark(Image image, int x, int width) {
        int[] pixels = new int[width * image.getHeight()];
        // Reads width columns over the full height, with scan length width, and fails on any
        // non-black pixel.
        image.getRGB(pixels, 0, width, x, 0, width, image.getHeight());
        for (int pixel : pixels) {
            if ((pixel & 0xFFFFFF) != 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameRows(BufferedImage a, BufferedImage b, int from, int to) {
        // Compares rows from to to - 1 over the full width of a, so b must be at least as wide.
        for (int y = from; y < to; y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Writes settings.dat as the game saves it, with one high score. */
    private static void seedScore(int table, int row, int score, String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: header int, 6, eight settings ints, 320 bytes of scores, then one byte.
        out.writeInt(21074);
        out.writeInt(6);
        int[] settings = {3, 1, 2, 2, 1, 1, 0, 0};
        for (int i = 0; i < 8; i++) {
            out.writeInt(settings[i]);
        }
        // 320 bytes are four tables of 80, each ten rows of 8 bytes: the score in 4 bytes low byte
        // first, then 3 ASCII name bytes; table 1 row 0 starts at 80.
        byte[] records = new byte[320];
        int at = table * 80 + row * 8;
        for (int i = 0; i < 4; i++) {
            records[at + i] = (byte) (score >>> (8 * i));
        }
        System.arraycopy(name.getBytes("US-ASCII"), 0, records, at + 4, 3);
        out.write(records);
        out.writeByte(0);
        RecordStore store = RecordStore.openRecordStore("settings.dat", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    private static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        // Record 1 is the first record added to a new store.
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    private static int readInt(byte[] data, int at) {
        // Big-endian, matching DataOutputStream.writeInt; bytes are masked to 255 so sign
        // extension does not spread.
        return (data[at] & 255) << 24 | (data[at + 1] & 255) << 16 | (data[at + 2] & 255) << 8 | data[at + 3] & 255;
    }
}
