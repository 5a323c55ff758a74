package cynolia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.Emulator;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Traffic cars follow their lanes, stop for the taxi and bump into it and each other. */
public class TrafficTest {
    private final Game game = new Game();

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void lightTrafficDrivesAvoidsAndBumps() {
        game.start().toMainMenu();
        game.choose(4, Emulator.RIGHT);
        game.key(Emulator.DOWN);
        assertEquals("traffic option", 31, game.selectedItem());
        game.key(Emulator.LEFT);
        assertEquals("light", 0, ((int[]) game.field("settings"))[1]);
        game.key(Emulator.SOFT_RIGHT);
        game.choose(1, Emulator.LEFT);
        game.key(Emulator.FIRE);
        game.waitState(7);
        Object map = game.emu.invoke(game.field("world"), "getMap");
        // The taxi is moved off the lane it starts on, to the sidewalk south of it, so that no car waits behind it.
        short[] cells = (short[]) game.emu.field(map, "cellFlags");
        // Positions are 16.16 fixed point. A cell index is the first coordinate's whole part plus
        // the second's times 128, e.g. 10.5 and 3.5 give 10 + 3 * 128 = 394.
        int cell = (game.intCall(game.taxi(), "getPosZ") >> 16) + (game.intCall(game.taxi(), "getPosX") >> 16 << 7);
        // Adding 128 moves one row on in the same column, until the low seven flag bits read 3.
        while ((cells[cell] & 127) != 3) {
            cell += 128;
        }
        // The index is split back into its two whole parts. 0x8000 adds half a cell, so the taxi
        // stands in the middle of the cell.
        game.emu.invoke(game.taxi(), "setPosition", Integer.valueOf((cell & 127) << 16 | 0x8000), Integer.valueOf(cell >> 7 << 16 | 0x8000));
        List<Object> cars = traffic();
        assertEquals("five cars in light traffic", 5, cars.size());
        int[] start = new int[cars.size()];
        for (int i = 0; i < start.length; i++) {
            // Both coordinates are folded into one value, so that a change in either shows as a
            // change here.
            start[i] = game.intCall(cars.get(i), "getX") ^ game.intCall(cars.get(i), "getY") << 1;
        }
        Game.sleep(1500);
        for (int i = 0; i < start.length; i++) {
            Object car = cars.get(i);
            cell = (game.intCall(car, "getX") >> 16) + (game.intCall(car, "getY") >> 16 << 7);
            assertTrue("on a lane", ((Boolean) game.emu.invoke(map, "isRoadCell", Integer.valueOf(cell))).booleanValue());
            // Every car must be on a road cell and must have moved during the 1.5 s.
            assertTrue("moving", start[i] != (game.intCall(car, "getX") ^ game.intCall(car, "getY") << 1));
        }

        // Cars are put in place (Taxi.setPosition, as the game places respawned cars) instead of
        // waiting for chance meetings. A car put just in front of another: they bump and are pushed apart.
        final Object first = straightAhead();
        // traffic() builds a fresh list of the same car objects, so the identity test picks a car
        // other than first.
        final Object other = traffic().get(first == cars.get(0) ? 1 : 0);
        // A fifth of the direction vector ahead of first, which puts other close enough to overlap
        // it.
        int aheadX = game.intCall(first, "getX") + game.intCall(first, "getDirX") / 5;
        int aheadY = game.intCall(first, "getY") + game.intCall(first, "getDirY") / 5;
        game.emu.invoke(other, "setPosition", Integer.valueOf(aheadX), Integer.valueOf(aheadY));
        // Flag bit 1 is read as the bump mark and must be set on both cars.
        game.waitFor("a bump", () -> flag(first, 1) && flag(other, 1));

        // A car on a straight lane finds the taxi standing a cell and a half ahead of it.
        final Object car = straightAhead();
        int dx = game.intCall(car, "getDirX");
        int dy = game.intCall(car, "getDirY");
        // The taxi goes one and a half direction vectors ahead of the car.
        game.emu.invoke(game.taxi(), "setPosition", Integer.valueOf(game.intCall(car, "getX") + dx * 3 / 2), Integer.valueOf(game.intCall(car, "getY") + dy * 3 / 2));
        game.waitFor("the car stops for the taxi", () -> game.intCall(car, "getSpeed") == 0);
        assertFalse("without touching it", flag(car, 1));
        // The taxi drives into it: the car is pushed, the taxi bounces off.
        game.emu.invoke(game.taxi(), "setHeading", Integer.valueOf((int) Math.round(Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360 << 16));
        // The heading set above is the car's direction in degrees, in 16.16. For example dx 0 and
        // dy negative give -90 + 360 = 270, which becomes 270 << 16. The added 360 and the % 360
        // keep it within 0..359.
        game.emu.press(Emulator.UP);
        game.waitFor("the car is pushed", () -> flag(car, 1));
        game.emu.release(Emulator.UP);
        // Either bounce field counts as a bounce.
        assertTrue("the taxi bounces", game.intField(game.taxi(), "bounceSpeed") > 0 || game.intField(game.taxi(), "bounceCount") > 0);

        // A parked car whose route starts on a lane far from the taxi finds the lane on its first update.
        Object parked = null;
        // This takes the first type 4 car that is not active. It stops at the first match and has
        // no upper bound.
        for (int i = 0; parked == null; i++) {
            parked = game.intCall(game.car(i), "getType") == 4 && !(Boolean) game.emu.field(game.car(i), "active") ? game.car(i) : null;
        }
        int lane = 128 * 8;
        // The search starts at row 8 and looks for a cell of type 2 whose column is at least 12
        // cells from the taxi's.
        while ((cells[lane] & 127) != 2 || Math.abs((lane & 127) - (game.intCall(game.taxi(), "getPosZ") >> 16)) < 12) {
            lane++;
        }
        Object route = game.emu.invoke(parked, "getRoute");
        // The route's x gets the column and its y the row, each centred in the cell.
        game.emu.setField(route, "x", Integer.valueOf((lane & 127) << 16 | 0x8000));
        game.emu.setField(route, "y", Integer.valueOf(lane >> 7 << 16 | 0x8000));
        game.emu.invoke(parked, "initFromRoute");
        // update is called once, directly, so the car has exactly one update to find its lane.
        game.emu.invoke(parked, "update", map);
        assertEquals("on its lane", lane, (game.intCall(parked, "getX") >> 16) + (game.intCall(parked, "getY") >> 16 << 7));
        // 2400 is the same speed that straightAhead takes as driving.
        assertEquals("driving", 2400, game.intCall(parked, "getSpeed"));

        // A curve tile of type 80 takes two steps of the lane cursor (a corner cell is made one for a moment).
        short corner = cells[0];
        // Cell 0 is made type 80 for the two steps only, then restored so the map stays as the
        // game built it.
        cells[0] = 80;
        int[] cursor = {0, -1};
        game.emu.invoke(map, "advance", cursor, Integer.valueOf(0));
        game.emu.invoke(map, "advance", cursor, Integer.valueOf(0));
        cells[0] = corner;
        assertArrayEquals("second step in the same cell", new int[] {0, 1}, cursor);
    }

    /**
     * Walks the world's car chain from getActiveCar through nextCar and keeps only type 4 cars.
     */
    private List<Object> traffic() {
        List<Object> cars = new ArrayList<Object>();
        Object world = game.field("world");
        for (Object car = game.emu.invoke(world, "getActiveCar"); car != null; car = game.emu.invoke(world, "nextCar", car)) {
            if (game.intCall(car, "getType") == 4) {
                cars.add(car);
            }
        }
        return cars;
    }

    private Object straightAhead() {
        // Retries for about 5 s: 100 rounds of 50 ms each.
        for (int i = 0; i < 100; i++) {
            for (Object car : traffic()) {
                // A heading that is a whole multiple of 90 degrees (16.16) points along an axis. A
                // car that is driving and not bumped is taken as driving straight.
                if (game.intCall(car, "getSpeed") == 2400 && game.intCall(car, "getHeading") % (90 << 16) == 0 && !flag(car, 1)) {
                    return car;
                }
            }
            Game.sleep(50);
        }
        throw new AssertionError("no car on a straight lane");
    }

    private boolean flag(Object car, int bit) {
        return ((Boolean) game.emu.invoke(car, "hasFlag", Integer.valueOf(bit))).booleanValue();
    }
}
