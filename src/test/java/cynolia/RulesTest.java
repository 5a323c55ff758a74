/*
 * Checks the game's core rules by calling its methods directly in one emulator session, started
 * once for the class and parked at the main menu. The rules covered are fixed-point math and trig,
 * map loading compared with testmap.dat, route distances, the linked active and inactive car
 * lists, fare, time and tip, the high-score tables and the sound format. All tests share that one
 * game, and several reset or overwrite its world, ride or records, so each test sets up the state
 * it reads itself.
 */
package cynolia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game rests on, called in the running MIDlet (its classes need the host) while the
 * main menu shows, so that nothing else moves the city.
 */
public class RulesTest {
    /**
     * 1.0 in 16.16 fixed point.
     */
    private static final int ONE = 65536;
    private static Game game;

    @BeforeClass
    public static void start() {
        game = new Game();
        game.start().toMainMenu();
    }

    @AfterClass
    public static void stop() {
        game.stop();
    }

    @Test
    public void fixedPointAndTrigTables() {
        assertEquals(3 * ONE, math("fixedMul", ONE * 3 / 2, 2 * ONE));
        assertEquals(-3 * ONE, math("fixedMul", -ONE * 3 / 2, 2 * ONE));
        // 1/3 gives 65536/3 rounded down, which is 21845.
        assertEquals(21845, math("fixedDiv", ONE, 3 * ONE));
        assertEquals(-2 * ONE, math("fixedDiv", -ONE, ONE / 2));
        // sqrt(2) * 65536 is about 92682, and the tolerance of 2 allows for rounding.
        assertEquals(2 * ONE, math("fixedSqrt", 4 * ONE), 1);
        assertEquals(92682, math("fixedSqrt", 2 * ONE), 2);
        // angles in 16.16 radians
        int sixth = 34315;
        int quarter = 102944;
        assertEquals(0, math("sin", 0));
        assertEquals(ONE / 2, math("sin", sixth), 40);
        assertEquals(ONE, math("sin", quarter), 40);
        assertEquals(0, math("sin", 2 * quarter), 40);
        assertEquals(-ONE, math("sin", 3 * quarter), 40);
        assertEquals(-ONE, math("sin", -quarter), 40);
        // 411775 is about 2pi in 16.16, so the angle wraps round and gives the sine of a sixth.
        assertEquals(ONE / 2, math("sin", 411775 + sixth), 40);
        assertEquals(ONE, math("cos", 0), 40);
        assertEquals(ONE / 2, math("cos", 2 * sixth), 40);
        assertEquals(-ONE, math("cos", 2 * quarter), 40);
        assertEquals(0, math("fixedAcos", ONE));
        assertEquals(quarter, math("fixedAcos", 0));
        assertEquals(2 * sixth, math("fixedAcos", ONE / 2), 2);
        assertEquals(2 * quarter, math("fixedAcos", -ONE));
        // atan(y / x), plus pi for x < 0
        assertEquals(30384, math("fixedAtan", ONE / 2, ONE), 60);
        assertEquals(quarter - 30384, math("fixedAtan", 2 * ONE, ONE), 60);
        assertEquals(2 * quarter - 30384, math("fixedAtan", ONE / 2, -ONE), 60);
        assertEquals(2 * quarter + 30384, math("fixedAtan", -ONE / 2, -ONE), 60);
        // x = 0 with y > 0 gives exactly a quarter turn.
        assertEquals(quarter, math("fixedAtan", ONE, 0));
        // headings in 16.16 degrees, 0 along +x, 90 along +y; 26.565 degrees = atan(1/2)
        double[][] headings = { {1, 0, 0}, {2, 1, 26.565}, {0, 1, 90}, {-2, 1, 153.435}, {-1, 0, 180}, {-2, -1, 206.565}, {0, -1, 270}, {2, -1, 333.435} };
        for (double[] h : headings) {
            // The cast binds to h[0] before the multiply, so the table's whole numbers become
            // 16.16 values.
            int angle = ((Integer) game.emu.call("cynolia.GameController", "headingAngle", Integer.valueOf((int) h[0] * ONE), Integer.valueOf((int) h[1] * ONE))).intValue();
            assertEquals(h[2], angle / 65536.0, 0.05);
        }
    }

    @Test
    public void mapLoadsCellsEntriesAndHeights() throws Exception {
        // The file is little-endian. Bytes 16 to 32783 hold 16384 cell shorts, so the record count
        // follows at 32784 and 76-byte records (19 ints) follow at 32788.
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(Paths.get("src/main/resources/testmap.dat"))).order(ByteOrder.LITTLE_ENDIAN);
        Object map = map();
        List<int[]> records = new ArrayList<int[]>();
        for (int r = 0; r < file.getInt(32784); r++) {
            int[] record = new int[19];
            for (int i = 0; i < 19; i++) {
                record[i] = file.getInt(32788 + 76 * r + 4 * i);
            }
            // Records of type 4 are not loaded as entries; the map's own 15 traffic cars take the
            // first slots.
            if (record[3] != 4) {
                records.add(record);
            }
        }
        int count = game.intCall(map, "getEntryCount");
        assertEquals("15 traffic cars, the records, 4 spares", 15 + records.size() + 4, count);
        for (int i = 0; i < count; i++) {
            Object entry = game.emu.invoke(map, "getEntry", Integer.valueOf(i));
            assertEquals(i, game.intField(entry, "slot"));
            if (i < 15) {
                assertEquals(4, game.intField(entry, "type"));
                // Traffic cars start at x = -4 cells, off the map.
                assertEquals(-4 * ONE, game.intField(entry, "x"));
            } else if (i >= count - 4) {
                assertEquals(-1, game.intField(entry, "type"));
            }
        }
        int destinations = 0;
        for (int k = 0; k < records.size(); k++) {
            int[] record = records.get(k);
            Object entry = game.emu.invoke(map, "getEntry", Integer.valueOf(15 + k));
            // The record's ints 0, 1, 3, 6 and 15 become the entry's x, y, type, link and marker
            // colour.
            assertArrayEquals("x, y, type, link, colour of record " + k, new int[] {record[0], record[1], record[3], record[6], record[15]},
                    new int[] {game.intField(entry, "x"), game.intField(entry, "y"), game.intField(entry, "type"), game.intField(entry, "link"), game.intField(entry, "markerColor")});
            if (record[3] == 2) {
                // Destination labels are strings 197 onward, in the order the type-2 records
                // appear.
                assertEquals("destination name", game.string(197 + destinations++), game.emu.field(entry, "label"));
            }
        }
        int lane0 = -1;
        int lane2 = -1;
        int sidewalk = -1;
        int building = -1;
        int raised = -1;
        int empty = -1;
        short[] cells = (short[]) game.emu.field(map, "cellFlags");
        for (int i = 0; i < 16384; i++) {
            // The low 7 bits are the cell type, bits 7 to 8 the lane direction and bits 9 to 14
            // the level.
            int raw = file.getShort(16 + 2 * i) & 0xFFFF;
            int type = raw & 127;
            // Types 18 to 25 and 29 to 31 gain bit 15, and type 27 is stored as 26 with its other
            // bits kept. For example, raw 27 becomes 26.
            int expected = type >= 18 && type <= 25 || type >= 29 && type <= 31 ? raw | 0x8000 : type == 27 ? raw - 1 : raw;
            assertEquals("cell " + i, (short) expected, cells[i]);
            int level = raw >> 9 & 63;
            if (type == 2 && level == 0) {
                // Keeps the first ground-level lane cell of direction 0 and of direction 2.
                lane0 = (raw >> 7 & 3) == 0 && lane0 < 0 ? i : lane0;
                lane2 = (raw >> 7 & 3) == 2 && lane2 < 0 ? i : lane2;
            }
            sidewalk = type == 3 && level == 0 && sidewalk < 0 ? i : sidewalk;
            building = type == 42 && level == 0 && building < 0 ? i : building;
            raised = type == 1 && level == 1 && raised < 0 ? i : raised;
            // The first all-zero cell after the first 8 rows.
            empty = raw == 0 && empty < 0 && i > 128 * 8 ? i : empty;
        }
        // 16.16 heights; a cell is two units, and the curb takes the left quarter of a lane
        assertEquals("lane", 0, height(lane0, ONE / 2, ONE / 2));
        // A direction-0 lane has its curb at the left tenth of the cell; a direction-2 lane has it
        // at the right.
        assertEquals("curb", 900, height(lane0, ONE / 10, ONE / 2));
        assertEquals("right side", 0, height(lane0, ONE * 9 / 10, ONE / 2));
        assertEquals("turned lane's curb", 900, height(lane2, ONE * 9 / 10, ONE / 2));
        assertEquals(0, height(lane2, ONE / 10, ONE / 2));
        assertEquals("sidewalk", 900, height(sidewalk, ONE / 2, ONE / 2));
        // A building is 0.75 and one level up is 0.25 in 16.16 (49152 and 16384).
        assertEquals("building", 49152, height(building, ONE / 2, ONE / 2));
        assertEquals("one level up", 16384, height(raised, ONE / 2, ONE / 2));
        assertEquals("empty cell: a wall", 0x20000000, height(empty, ONE / 2, ONE / 2));
        assertEquals("off the map", 0x20000000, game.intCall(map, "heightAt", Integer.valueOf(-ONE), Integer.valueOf(5 * ONE)));
    }

    @Test
    public void routeDistancesFollowTheRoads() throws Exception {
        Object map = map();
        short[] cells = (short[]) game.emu.field(map, "cellFlags");
        // a lane cell in the middle of a block of buildings, and the next lane west behind them
        int target = -1;
        int across = -1;
        // Looks for a lane cell with lanes 3 rows (384 cells) above and below it. It then walks
        // west across non-lane cells whose type is below 36 until it meets a cell of type 36 or
        // more, and from there walks on to the next lane.
        for (int i = 128 * 8; i < 128 * 120 && across < 0; i++) {
            if (lane(cells, i - 384) && lane(cells, i) && lane(cells, i + 384)) {
                int x = (i & 127) - 1;
                while (x > 0 && !lane(cells, x + (i & ~127)) && (cells[x + (i & ~127)] & 127) < 36) {
                    x--;
                }
                if (x > 0 && (cells[x + (i & ~127)] & 127) >= 36) {
                    while (x > 0 && !lane(cells, x + (i & ~127))) {
                        x--;
                    }
                    target = i;
                    across = x > 0 ? x + (i & ~127) : -1;
                }
            }
        }
        // Passing -1 as the second argument and then seeing isPending false means the distances
        // are complete before the checks read them.
        game.emu.invoke(map, "computeDistances", Integer.valueOf(target), Integer.valueOf(-1));
        assertFalse(((Boolean) game.emu.invoke(map, "isPending")).booleanValue());
        short[] distances = (short[]) game.emu.field(map, "distances");
        for (int k = 0; k < 4; k++) {
            // Along the straight road, the distance equals the number of rows from the target.
            assertEquals("cells along the road", k, distances[target + 128 * k]);
            assertEquals(k, distances[target - 128 * k]);
        }
        // The route must be longer than the straight gap plus 4 cells, so it does not pass through
        // the cells between.
        assertTrue("no way through the buildings", distances[across] > (target - across) + 4);
        assertTrue("but round the block", distances[across] < 100);
        // relax gives true when a shorter way into a cell exists, so false for every cell means
        // the distances are already final.
        for (int cell = 0; cell < 128 * 128; cell++) {
            assertFalse("no shorter way into cell " + cell, (Boolean) game.emu.invoke(map, "relax", Integer.valueOf(cell & 127), Integer.valueOf(cell >> 7)));
        }
        assertEquals("outside the map", 0x7FFF, game.intCall(map, "getDistance", Integer.valueOf(-1), Integer.valueOf(0)));
        // a route to every customer at once, on a new map and on one just reset
        Object fresh = game.create("cynolia.RoadGrid");
        game.emu.invoke(fresh, "load", game.emu.call("cynolia.GameResources", "readResource", "/testmap.dat"));
        game.emu.invoke(map, "reset");
        for (Object routes : new Object[] {fresh, map}) {
            // A target of -1 makes every customer cell a start at distance 0.
            game.emu.invoke(routes, "computeDistances", Integer.valueOf(-1), Integer.valueOf(-1));
            distances = (short[]) game.emu.field(routes, "distances");
            java.util.Set<Integer> customers = new java.util.HashSet<Integer>();
            for (int i = 0; i < game.intCall(map, "getEntryCount"); i++) {
                Object entry = game.emu.invoke(map, "getEntry", Integer.valueOf(i));
                if (game.intField(entry, "type") == 1) {
                    // Entry x and y are 16.16 cells, and the cell index is column + row * 128.
                    int cell = (game.intField(entry, "x") >> 16) + (game.intField(entry, "y") >> 16) * 128;
                    customers.add(cell);
                    assertEquals("customer " + i, 0, distances[cell]);
                }
            }
            int zeros = 0;
            for (short d : distances) {
                zeros += d == 0 ? 1 : 0;
            }
            // The set removes customers sharing a cell, so this is the number of distinct customer
            // cells.
            assertEquals("no other cell at 0", customers.size(), zeros);
            assertTrue("the lane leads to a customer", distances[across] < 100);
        }
    }

    @Test
    public void activeAndInactiveCarLists() {
        Object world = game.field("world");
        // The ride and the cars are reset so that no entry is active before the lists are checked.
        game.emu.invoke(game.ride(), "reset");
        game.emu.invoke(world, "resetCars");
        assertEquals("all parked", -1, game.intCall(world, "getActiveIndex"));
        int[] customers = customers(3);
        for (int c : customers) {
            game.emu.invoke(world, "activate", Integer.valueOf(c));
        }
        // activate puts a slot at the head of the active list, which is walked through prev, so
        // the last one activated comes first.
        assertEquals("newest first", Arrays.asList(customers[2], customers[1], customers[0]), active());
        int total = game.intCall(map(), "getEntryCount");
        List<Integer> inactive = inactive();
        assertEquals(total - 3, inactive.size());
        assertEquals(total - 3, new java.util.HashSet<Integer>(inactive).size());
        for (int c : customers) {
            assertFalse(inactive.contains(c));
        }
        // deactivate takes the slot out of the active list and puts it first in the inactive list.
        game.emu.invoke(world, "deactivate", Integer.valueOf(customers[1]));
        assertEquals(Arrays.asList(customers[2], customers[0]), active());
        assertEquals(customers[1], inactive().get(0).intValue());
        // removeCar also sets the type to -1, which is how a picked-up customer shows.
        game.emu.invoke(world, "removeCar", Integer.valueOf(customers[2]));
        assertEquals(Arrays.asList(customers[0]), active());
        assertEquals("picked up", -1, game.intCall(game.car(customers[2]), "getType"));
        // a destination shows only while it is the ride's
        int destination = game.intCall(world, "findCarIndex", Integer.valueOf(game.intField(game.emu.invoke(game.car(customers[0]), "getRoute"), "link")));
        // A destination that the ride has not selected stays out of the active list.
        game.emu.invoke(world, "activate", Integer.valueOf(destination));
        assertEquals(Arrays.asList(customers[0]), active());
        game.emu.invoke(game.ride(), "selectCar", Integer.valueOf(destination));
        game.emu.invoke(world, "activate", Integer.valueOf(destination));
        assertEquals(Arrays.asList(destination, customers[0]), active());
        assertEquals(total - 2, inactive().size());
    }

    @Test
    public void fareTimeAndTip() throws Exception {
        Object world = game.field("world");
        Object ride = game.ride();
        Object map = map();
        game.emu.invoke(world, "resetCars");
        // Mode 0 is the arcade game.
        game.emu.invoke(ride, "setMode", Integer.valueOf(0));
        int customer = customers(1)[0];
        int destination = game.intCall(world, "findCarIndex", Integer.valueOf(game.intField(game.emu.invoke(game.car(customer), "getRoute"), "link")));
        game.emu.invoke(ride, "selectCar", Integer.valueOf(destination));
        // The loop below finds cells by their value in this array, so it must hold distances to
        // the destination that selectCar chose.
        short[] distances = (short[]) game.emu.field(map, "distances");
        // boarding ends (stepState after the jump-in) with the taxi this many cells from the destination
        int[][] rides = { {10, 19500}, {30, 31500}, {60, 45750} };
        for (int[] r : rides) {
            int cell = 0;
            while (distances[cell] != r[0]) {
                cell++;
            }
            // Puts the taxi in the centre of the cell, half a cell (0x8000) in from each edge.
            game.emu.invoke(game.taxi(), "setPosition", Integer.valueOf((cell & 127) << 16 | 0x8000), Integer.valueOf((cell >> 7) << 16 | 0x8000));
            // Forces boarding (state 3) for that customer, so that stepState runs the step that
            // starts the ride.
            game.emu.setField(ride, "curState", Integer.valueOf(3));
            game.emu.setField(ride, "boardIndex", Integer.valueOf(customer));
            int time = game.intCall(ride, "getRemainingTime");
            game.emu.invoke(ride, "stepState");
            assertEquals("riding", 4, game.intCall(ride, "getState"));
            assertEquals("fare for " + r[0] + " cells", 531 * r[0], game.intField(ride, "fareValue"));
            assertEquals("time for " + r[0] + " cells", r[1], game.intCall(ride, "getTimeLeft"));
            // For example, with 10000 ms left on the clock, a 10-cell ride gives max(10000 + 9750,
            // 19500) = 19750.
            assertEquals("half of it on the clock", Math.max(time + r[1] / 2, r[1]), game.intCall(ride, "getRemainingTime"));
            assertEquals(-1, game.intCall(game.car(customer), "getType"));
        }
        // drop-off: the fare, 0.6 cents a millisecond left, and extra time for a quick ride
        int[][] arrivals = { {20000, 3, 5000}, {10000, 2, 2000}, {3000, 1, 0} };
        for (int[] a : arrivals) {
            game.emu.setField(ride, "curState", Integer.valueOf(2));
            game.emu.setField(ride, "fareValue", Integer.valueOf(10620));
            game.emu.setField(ride, "timeLeft", Integer.valueOf(a[0]));
            int money = game.intCall(ride, "getMoney");
            int time = game.intCall(ride, "getRemainingTime");
            int done = game.intCall(ride, "getCompletedCount");
            game.emu.invoke(ride, "setState", Integer.valueOf(5));
            // For example, 20000 ms left gives 20000 * 6 / 10 = 12000 cents on top of the fare.
            assertEquals(money + 10620 + a[0] * 6 / 10, game.intCall(ride, "getMoney"));
            assertEquals("tip", a[1], game.intField(ride, "tipTier"));
            assertEquals(time + a[2], game.intCall(ride, "getRemainingTime"));
            assertEquals(done + 1, game.intCall(ride, "getCompletedCount"));
            assertEquals(0, game.intField(ride, "fareValue"));
        }
    }

    @Test
    public void highScoresRankAndInsert() throws Exception {
        // The game's own table is overwritten with ten rows, from 10000 for R00 down to 1000 for
        // R09.
        byte[] records = (byte[]) game.field("records");
        Arrays.fill(records, (byte) 0);
        for (int row = 0; row < 10; row++) {
            put(records, row, 10000 - 1000 * row, "R0" + row);
        }
        Object ride = game.ride();
        game.emu.invoke(ride, "setMode", Integer.valueOf(0));
        // A score equal to the last row's (1000) gets no rank (-1); 5500 goes between 6000 and
        // 5000.
        int[][] ranks = { {10001, 0}, {5500, 5}, {1001, 9}, {1000, -1}, {0, -1} };
        for (int[] r : ranks) {
            assertEquals("rank of " + r[0], r[1], ((Integer) game.call("getRank", Integer.valueOf(r[0]))).intValue());
        }
        // The rows from 5 down move one place lower, and the 1000 row is dropped.
        enter(5500, "XYZ");
        int[] scores = {10000, 9000, 8000, 7000, 6000, 5500, 5000, 4000, 3000, 2000};
        for (int row = 0; row < 10; row++) {
            assertEquals(scores[row], score(records, 0, row));
        }
        assertEquals("XYZ", new String(records, 5 * 8 + 4, 3, "US-ASCII"));
        assertEquals("R05", new String(records, 6 * 8 + 4, 3, "US-ASCII"));
        // a five-minute game goes to the third table
        game.emu.invoke(ride, "setMode", Integer.valueOf(1));
        game.emu.invoke(ride, "setTimeLimit", Integer.valueOf(300000));
        enter(700, "TTT");
        assertEquals(700, score(records, 2, 0));
        assertEquals("TTT", new String(records, 160 + 4, 3, "US-ASCII"));
        assertEquals(0, score(records, 1, 0));
        assertEquals(10000, score(records, 0, 0));
    }

    @Test
    public void soundsKeepTheFormatTheyAreLoadedWith() {
        // Loading sound 769 into slot 31 with format 1 must record 1 in soundMime[31]; the slot is
        // unloaded afterwards.
        assertTrue((Boolean) game.emu.call("cynolia.GameResources", "loadSound", 769, 31, 1));
        assertEquals("audio/x-wav", 1, ((int[]) game.emu.get("cynolia.GameResources", "soundMime"))[31]);
        game.emu.call("cynolia.GameResources", "unloadSound", 31);
    }

    /**
     * Sets the score as money, opens screen 10 and writes the name directly. The checks after each
     * call show that onCommand with these arguments stores the entry.
     */
    private void enter(int score, String name) {
        game.emu.invoke(game.ride(), "setMoney", Integer.valueOf(score));
        game.call("setScreen", Integer.valueOf(10));
        game.emu.setField(game.field("nameEntry"), "name", name);
        game.call("onCommand", Integer.valueOf(0), Integer.valueOf(1000), Integer.valueOf(-1));
    }

    /**
     * Writes the score little-endian and the name's first three bytes, matching the layout that
     * score reads.
     */
    private static void put(byte[] records, int row, int score, String name) {
        for (int i = 0; i < 4; i++) {
            records[row * 8 + i] = (byte) (score >>> 8 * i);
        }
        System.arraycopy(name.getBytes(), 0, records, row * 8 + 4, 3);
    }

    /**
     * Each table is 10 rows of 8 bytes, so table t starts at t * 80.
     */
    private static int score(byte[] records, int table, int row) {
        int at = table * 80 + row * 8;
        return records[at] & 255 | (records[at + 1] & 255) << 8 | (records[at + 2] & 255) << 16 | records[at + 3] << 24;
    }

    /**
     * The first n customer slots in index order.
     */
    private int[] customers(int n) {
        int[] found = new int[n];
        for (int i = 0, k = 0; k < n; i++) {
            if (game.intCall(game.car(i), "getType") == 1) {
                found[k++] = i;
            }
        }
        return found;
    }

    private List<Integer> active() {
        List<Integer> list = new ArrayList<Integer>();
        Object world = game.field("world");
        // Walks from the head of the active list through prev until -1, checking that each entry
        // is flagged active.
        for (int i = game.intCall(world, "getActiveIndex"); i != -1; i = game.intField(game.car(i), "prev")) {
            list.add(Integer.valueOf(i));
            assertTrue(((Boolean) game.emu.field(game.car(i), "active")).booleanValue());
        }
        return list;
    }

    private List<Integer> inactive() {
        List<Integer> list = new ArrayList<Integer>();
        Object world = game.field("world");
        // Walks the inactive list from getInactiveCar through nextCar until null.
        for (Object car = game.emu.invoke(world, "getInactiveCar"); car != null; car = game.emu.invoke(world, "nextCar", car)) {
            list.add(Integer.valueOf(game.intCall(car, "getSlot")));
            assertFalse(((Boolean) game.emu.field(car, "active")).booleanValue());
        }
        return list;
    }

    private static Object map() {
        return game.emu.invoke(game.field("world"), "getMap");
    }

    private static int math(String method, int... args) {
        Object[] boxed = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            boxed[i] = Integer.valueOf(args[i]);
        }
        return ((Integer) game.emu.call("cynolia.GameResources", method, boxed)).intValue();
    }

    /**
     * Turns a cell index into 16.16 x (column) and y (row), plus offsets within the cell.
     */
    private static int height(int cell, int dx, int dy) {
        return game.intCall(map(), "heightAt", Integer.valueOf(((cell & 127) << 16) + dx), Integer.valueOf(((cell >> 7) << 16) + dy));
    }

    private static boolean lane(short[] cells, int cell) {
        return (cells[cell] & 127) == 2;
    }
}
