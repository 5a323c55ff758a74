package cynolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Emulator;

import org.junit.After;
import org.junit.Test;

/** A customer boards, rides to the destination and pays; another one runs out of time. */
public class RideTest {
    private final Game game = new Game();

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void pickUpDropOffAndRunOutOfTime() throws Exception {
        game.start().toMainMenu();
        game.choose(1, Emulator.LEFT);
        game.key(Emulator.FIRE);
        game.waitState(7);
        final Object ride = game.ride();
        final Object taxi = game.taxi();
        Object map = game.emu.invoke(game.field("world"), "getMap");

        // Driving to the customer by keys takes a minute of steering: the taxi is put half a cell
        // west of the nearest one, heading south, so that the customer stands by its east door.
        int customer = game.nearest(1);
        // The customer's link is read now because boarding takes the customer off the street.
        int link = game.intField(game.emu.invoke(game.car(customer), "getRoute"), "link");
        // The customer's figure stands where the customer does (8 scene units a cell), and its
        // model may keep the mesh in a group of its own: the skin is taken from there on boarding.
        Object scene = game.field("scene");
        Object figure = game.emu.invoke(scene, "buildEntityNode", game.car(customer));
        float[] at = new float[3];
        game.emu.invoke(figure, "getTranslation", at);
        // The figure was built only for the check and is taken out of the scene again.
        game.emu.invoke(game.emu.field(scene, "sceneRoot"), "removeChild", figure);
        // Scene x follows the city's Y: cells of 8 units less 4, e.g. getY = 2.5 cells gives
        // (1310720 - 262144) / 65536 = 16.0.
        assertEquals(((game.intCall(game.car(customer), "getY") << 3) - 262144) / 65536f, at[0], 0.01f);
        assertEquals(((game.intCall(game.car(customer), "getX") << 3) - 262144) / 65536f, at[2], 0.01f);
        // The low two bits of the slot pick the model: 0 takes propModels[1], 1 to 3 take 23 to
        // 25.
        int kind = game.intCall(game.car(customer), "getSlot") & 3;
        Object model = ((Object[]) game.emu.field(scene, "propModels"))[kind == 0 ? 1 : 22 + kind];
        Object group = game.emu.type("javax.microedition.m3g.Group").getConstructor().newInstance();
        // The model's first child moves into a nested group, so boarding has to look past the top
        // level for the skin.
        game.emu.invoke(group, "addChild", game.emu.invoke(model, "getChild", Integer.valueOf(0)));
        game.emu.invoke(model, "addChild", group);
        // 270 in 16.16 degrees.
        game.emu.invoke(taxi, "setHeading", Integer.valueOf(270 << 16));
        // -32768 is half a cell in 16.16.
        game.placeTaxi(customer, -32768, 0);
        game.waitFor("the customer walks to the taxi", () -> game.intCall(ride, "getState") == 3);
        Object passenger = game.car(customer);
        int[] door = (int[]) game.emu.field(passenger, "packed");
        assertEquals("nearer door: east", 0, door[1]);
        // The customer's goal lies east of the taxi, at the east door.
        assertTrue(game.intField(passenger, "goalX") > game.intCall(taxi, "getPosZ"));
        game.waitFor("boarding", () -> game.intCall(ride, "getState") == 4);
        assertEquals("jumpIn, not jumpIn_L", 2, game.intField(game.field("scene"), "animState"));
        game.waitFor("riding", () -> game.intCall(ride, "getState") == 2);

        // The destination index is read while the ride runs, since it is -1 after the drop-off.
        int destination = game.intField(ride, "destIndex");
        Object goal = game.car(destination);
        assertEquals("destination", 2, game.intCall(goal, "getType"));
        assertEquals("the customer's destination", link, game.intField(game.emu.invoke(goal, "getRoute"), "link"));
        assertEquals(destination, game.intCall(ride, "getDestId"));
        assertEquals("customer gone from the street", -1, game.intCall(passenger, "getType"));
        assertEquals("route ends at the destination", 0, game.intCall(map, "getDistance", game.intCall(goal, "getX") >> 16, game.intCall(goal, "getY") >> 16));
        int cells = game.intCall(map, "getDistance", game.intCall(taxi, "getPosZ") >> 16, game.intCall(taxi, "getPosX") >> 16);
        // Bounds the distance before it is used for the expected fare.
        assertTrue(cells > 0 && cells < 100);
        int fare = game.intField(ride, "fareValue");
        // Fare = 531 cents a route cell: 10 cells make 5310.
        assertEquals("$5.31 a cell", 531 * cells, fare);
        assertTrue("fare time", game.intCall(ride, "getTimeLeft") > 12000);
        game.waitFor("the arrow shows the way", () -> (Boolean) game.emu.invoke(game.emu.field(game.field("scene"), "arrow"), "isRenderingEnabled"));
        game.waitFor("the meter counts up to the fare", () -> game.intCall(ride, "getShownFare") == fare);

        // Drop-off: the taxi is put on the destination and stops there.
        int money = game.intCall(ride, "getMoney");
        int time = game.intCall(ride, "getRemainingTime");
        game.placeTaxi(destination, 0, 0);
        game.waitFor("arrival", () -> game.intCall(ride, "getState") == 5);
        // Money gained above the fare is the tip.
        int tip = game.intCall(ride, "getMoney") - money - fare;
        assertTrue("fare plus a tip for the time left", tip > 0);
        assertTrue("a quick ride adds time", game.intCall(ride, "getRemainingTime") > time);
        assertEquals(1, game.intCall(ride, "getCompletedCount"));
        game.waitFor("driving on", () -> game.intCall(ride, "getState") == 2);
        assertEquals(-1, game.intCall(ride, "getDestId"));
        // Both read -1 while no ride is on.
        assertEquals(-1, game.intCall(ride, "getTimeLeft"));

        // The next customer is left to wait out the fare time: it is cut to a second here.
        game.placeTaxi(game.nearest(1), 0, 0);
        game.waitFor("riding again", () -> game.intCall(ride, "getState") == 2 && game.intCall(ride, "getTimeLeft") > 1);
        money = game.intCall(ride, "getMoney");
        // The fare time is in milliseconds: 1000 leaves one second.
        game.emu.setField(ride, "timeLeft", Integer.valueOf(1000));
        game.waitFor("out of time", () -> game.intCall(ride, "getState") == 6);
        assertEquals("no fare", 0, game.intField(ride, "fareValue"));
        assertEquals("getOut_bad", 5, game.intField(game.field("scene"), "animState"));
        game.waitFor("driving on", () -> game.intCall(ride, "getState") == 2);
        // A ride that runs out pays nothing but still counts in getRideCount.
        assertEquals(money, game.intCall(ride, "getMoney"));
        assertEquals(1, game.intCall(ride, "getCompletedCount"));
        assertEquals(2, game.intCall(ride, "getRideCount"));
    }
}
