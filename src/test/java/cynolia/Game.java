package cynolia;

import harness.Emulator;

import java.lang.reflect.Constructor;
import java.util.concurrent.Callable;

/** Runs cynolia.CTMIDlet in the emulator and reads the game's state back by name. */
final class Game {
    final Emulator emu = new Emulator();

    /**
     * Properties come in pairs, key then value; an odd count fails on the last key. MIDlet-Version
     * is set before the caller's pairs.
     */
    Game start(String... properties) {
        emu.property("MIDlet-Version", "1.0.0");
        for (int i = 0; i < properties.length; i += 2) {
            emu.property(properties[i], properties[i + 1]);
        }
        emu.start("cynolia.CTMIDlet");
        return this;
    }

    void stop() {
        emu.stop();
    }

    Object controller() {
        return emu.get("cynolia.MainCanvas", "scene");
    }

    int state() {
        return ((Integer) emu.call("cynolia.GameController", "getState")).intValue();
    }

    Object field(String name) {
        return emu.field(controller(), name);
    }

    int intField(String name) {
        return ((Integer) field(name)).intValue();
    }

    Object call(String method, Object... args) {
        return emu.invoke(controller(), method, args);
    }

    int subState() {
        return intField("subState");
    }

    int selectedItem() {
        return ((Integer) emu.invoke(field("menu"), "getSelectedId")).intValue();
    }

    /** A new object of a MIDlet class, by the number of its constructor's arguments. */
    Object create(String type, Object... args) throws Exception {
        // Takes the first declared constructor with that many parameters and does not check the
        // argument types, so two constructors of the same arity leave the choice to reflection
        // order.
        for (Constructor<?> c : emu.type(type).getDeclaredConstructors()) {
            if (c.getParameterCount() == args.length) {
                c.setAccessible(true);
                return c.newInstance(args);
            }
        }
        throw new AssertionError("no constructor of " + type);
    }

    /** Moves through the current menu with the given key until the item is selected, then selects it. */
    void choose(int id, int moveKey) {
        // At most 12 presses, so a longer menu, or a key that stops at the end instead of
        // wrapping, ends in the AssertionError below.
        for (int i = 0; i < 12 && selectedItem() != id; i++) {
            key(moveKey);
        }
        if (selectedItem() != id) {
            throw new AssertionError("menu item " + id + " not found");
        }
        key(Emulator.FIRE);
    }

    /** Taps a key; after a state change waitState leaves the 250 ms in which the game ignores keys. */
    void key(int code) {
        sleep(100);
        emu.hold(code, 100);
    }

    /** Holds a key on the publisher's screens, which poll the key every 100 ms. */
    void prompt(int code) {
        // The 500 ms hold spans several of the screens' 100 ms polls, so at least one poll sees
        // the key down.
        sleep(300);
        emu.hold(code, 500);
    }

    void waitFor(String what, Callable<Boolean> condition) {
        // One minute for any condition; the emulator's log goes into the failure message.
        if (!Emulator.waitFor(condition, 60000)) {
            throw new AssertionError("timed out waiting for " + what + "; log: " + emu.log());
        }
    }

    void waitState(final int state) {
        waitFor("state " + state, new Callable<Boolean>() {
            public Boolean call() {
                return state() == state;
            }
        });
        // The extra 300 ms covers the 250 ms in which keys are ignored after the state change.
        sleep(300);
    }

    String string(int index) {
        return (String) emu.call("cynolia.GameResources", "getString", Integer.valueOf(index));
    }

    /** Sound prompt (sound off), start screen, splash and loading, up to the main menu. */
    Game toMainMenu() {
        waitState(0);
        prompt(Emulator.SOFT_RIGHT);
        waitState(101);
        prompt(Emulator.FIRE);
        prompt(Emulator.FIRE);
        return toMainMenuFromLoading();
    }

    Game toMainMenuFromLoading() {
        waitFor("loading", new Callable<Boolean>() {
            public Boolean call() {
                // FIRE is sent only once both intro counters have reached these values in state 2.
                return state() == 2 && intField("introFrame") > 10 && intField("stateTimer") <= 0;
            }
        });
        key(Emulator.FIRE);
        waitState(3);
        return this;
    }

    /** The taxi's driving model (CarPhysics). */
    Object taxi() {
        return emu.invoke(field("world"), "getCamera");
    }

    /** The ride: customers, fares and time (RideController). */
    Object ride() {
        return field("player");
    }

    /** Object of the city (TaxiWorld.getCar): customer, destination, checkpoint or traffic car. */
    Object car(int index) {
        return emu.invoke(field("world"), "getCar", Integer.valueOf(index));
    }

    /** Calls a method of a MIDlet object that returns an int or a short. */
    int intCall(Object target, String method, Object... args) {
        return ((Number) emu.invoke(target, method, args)).intValue();
    }

    int intField(Object target, String name) {
        return ((Integer) emu.field(target, name)).intValue();
    }

    /** Index of the city object of that type nearest to the taxi, or -1. */
    int nearest(int type) {
        // The taxi's getPosZ pairs with an object's getX, and getPosX with getY: the two models
        // name their axes the other way round.
        Object taxi = taxi();
        // Squares are taken in long: a 16.16 difference across 128 cells is up to 2^23, and its
        // square, 2^46, would overflow an int.
        long best = Long.MAX_VALUE;
        int found = -1;
        int count = intCall(emu.invoke(field("world"), "getMap"), "getEntryCount");
        for (int i = 0; i < count; i++) {
            if (intCall(car(i), "getType") == type) {
                long dx = intCall(car(i), "getX") - intCall(taxi, "getPosZ");
                long dy = intCall(car(i), "getY") - intCall(taxi, "getPosX");
                // Strict comparison, so on a tie the lower index is kept; -1 stays when no object
                // has that type.
                if (dx * dx + dy * dy < best) {
                    best = dx * dx + dy * dy;
                    found = i;
                }
            }
        }
        return found;
    }

    /** Puts the taxi (CarPhysics.setPosition) on a city object's spot, moved by (dx, dy) 16.16 cells. */
    void placeTaxi(int index, int dx, int dy) {
        // setPosition takes the object's x first, then its y; dx = -32768 is half a cell.
        emu.invoke(taxi(), "setPosition", Integer.valueOf(intCall(car(index), "getX") + dx), Integer.valueOf(intCall(car(index), "getY") + dy));
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
