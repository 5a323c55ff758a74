/*
 * Builds and draws the 3D street view of a driving game with the M3G API. initScene fills the
 * model tables, the per-type tile pools and the passenger animations a little at a time. Each
 * render call casts rays over the tile grid to find visible cells, swaps pooled tile nodes into
 * the World to match, and places the car and passenger nodes. It then aims a guide arrow, draws
 * the sky, renders the 3D view and paints the HUD over it. Grid positions are 16.16 fixed point
 * with one unit per cell and cell index x + (y << 7) on a 128-wide map. World space uses 8 units
 * per cell, with grid x on world Z and grid y on world X. setCamera supplies the view position and
 * heading that render reads, and advance moves the animation clock and the floating messages
 * between frames.
 */
package cynolia;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

/**
 * Holds all scene-graph state for one game view. Most tables are filled once by initScene and
 * afterwards only read, while the tile rows and entity nodes change every frame.
 */
public final class GameScene {

    /**
     * View state written by setCamera and read by render. viewPosX and viewPosZ are the camera's
     * grid position in 16.16 cells, and heading is in 16.16 radians. viewAngle is the cone width
     * chosen in initScene, and zoomLevel is the ray length in cells that render sets.
     */
    private int zoomLevel, viewPosX, viewPosZ, heading, viewAngle;
    /**
     * Whether the passenger timer was running on the previous render, so fare marker visibility is
     * recomputed only on the frame it switches.
     */
    private boolean timerWasActive;
    /**
     * Two TileRow buffers that render swaps each frame: one receives this frame's visible cells
     * and tile nodes, the other keeps last frame's, so cells that stay visible keep their nodes.
     */
    private TileRow[] spanBuffers;
    private TileRow currentSpan, previousSpan;
    /**
     * One scene node per map entry, indexed by the entry's slot. It is null until buildEntityNode
     * has produced it, and it is detached from sceneRoot while its car is inactive.
     */
    private Node[] objectNodes;

    /**
     * Five floating text messages: slots 0 to 2 are shared drifting messages, and slots 3 and 4
     * are the fixed lines for kinds 1 and 2 of showMessage. messagePos holds four 16.16 values per
     * slot (x, y, x velocity and y velocity per millisecond), and messageTimers holds the
     * milliseconds left.
     */
    private String[] messages = new String[5];
    private int[] messagePos = new int[20];
    private int[] messageTimers = new int[5];

    private TaxiWorld gameState;
    private GameController gameController;
    private Graphics3D graphics3D;
    private World sceneRoot;
    /**
     * Nodes created in initScene: the player's taxi with its shadow and brake lights (replaced by
     * loadTaxiModel), the guide arrow, and the animated passenger model shown while a fare is on
     * board.
     */
    private Node taxiBody, shadow, brakeLights, arrow, passengerNode;
    /**
     * Two extra animated passenger models that assignSlot lends to cars. slotPassengerIds holds
     * the car index using each slot, or -1 when the slot is free, and each slot has a single run
     * controller.
     */
    private int[] slotPassengerIds = new int[2];
    private Node[] slotNodes = new Node[2];
    private AnimationController[][] slotControllers = new AnimationController[2][1];
    /**
     * Controllers and durations of the seven passenger clips, loaded in initScene in the order
     * run, ride, jumpIn, jumpIn_L, getOut_good, getOut_bad, getOut_badStart. Each duration is that
     * of the first track's keyframe sequence.
     */
    private AnimationController[] animControllers = new AnimationController[7];
    private int[] animDurations = new int[7];
    /**
     * animTime is the world time passed to sceneRoot.animate and restarts at 0 on every
     * setAnimState. animState is the index of the clip with weight 1. yawSmoothed is last frame's
     * arrow yaw in 16.16 degrees.
     */
    private int animTime, animState, yawSmoothed;
    private Camera camera;
    private Font2 font, bigFont, digitFont;
    private RideController game;

    /**
     * 2D HUD images, loaded one per initScene call. The height of topBar offsets both the sky band
     * and the 3D viewport.
     */
    private Image scorePanel, meterIcon, skyImage, moneyDigits, fareDigits, topBar;
    private AnimatedSprite arrowIndicator;

    private boolean loaded = false;
    /**
     * Template worlds indexed by tile type (the low 7 bits of a map entry) and by entity type. An
     * entry stays null when its path is the "null" placeholder, and nothing is built for that
     * type.
     */
    private World[] roadModels = new World[80];
    private World[] propModels = new World[43];
    /**
     * Stays true until the first render has set the viewport and projection from the screen size
     * and topBar; after that they are not recomputed.
     */
    private boolean cameraNeedsInit = true;
    private Rect viewportRect = new Rect();
    private float[] cameraTemp = new float[4];
    private float aspect;
    private int originX = 0, originY = 0;

    /**
     * Width of the view cone in 16.16 radians: 81920 is 1.25 and 114688 is 1.75. render casts rays
     * over three quarters of it.
     */
    private static final int VIEW_ANGLE_NARROW = 81920;
    private static final int VIEW_ANGLE_WIDE = 114688;
    /**
     * Number of angular steps across the cone; render casts RAY_STEPS + 1 rays.
     */
    private static final int RAY_STEPS = 100;
    /**
     * Lifetime of a message in milliseconds, counted down by advance.
     */
    private static final int MSG_TTL = 1500;
    /**
     * Indices into animControllers of the one-shot clips that advance switches back to the ride
     * clip (index 1) when they end.
     */
    private static final int ANIM_JUMP_IN = 2;
    private static final int ANIM_JUMP_IN_LEFT = 3;
    private static final int ANIM_GET_OUT_GOOD = 4;
    private static final int ANIM_GET_OUT_BAD = 5;
    /**
     * Number of slot models available to assignSlot; it bounds every slot check on packed[0].
     */
    private static final int MAX_PASSENGERS_DISPLAYED = 2;
    /**
     * Model files per taxi, indexed by the camera mode in loadTaxiModel. The three arrays must
     * keep the same length and order.
     */
    private static final String[] taxiModelPaths = {"/Taxi01.m3g", "/TaxiBDJoe.m3g", "/TaxiGena.m3g", "/TaxiGus.m3g"};
    private static final String[] brakeLightPaths = {"/Taxi01BrakeLights.m3g", "/TaxiBDJoeBrakeLights.m3g", "/TaxiGenaBrakeLights.m3g", "/TaxiGusBrakeLights.m3g"};
    private static final String[] shadowPaths = {"/Taxi01Shadow.m3g", "/TaxiBDJoeShadow.m3g", "/TaxiGenaShadow.m3g", "/TaxiGusShadow.m3g"};
    /**
     * Lower bound on |cos| and |sin| in 16.16 before render divides by them in the ray walk, so
     * the per-cell step stays finite for rays almost parallel to a grid axis.
     */
    private static final int MIN_COS = 50;
    /**
     * 16.16 constants for the arrow: ARROW_TURN_RATE is 500.0, handed to interpolateAngle;
     * ARROW_ANGLE_MAX is 10.0 degrees; RAD_TO_DEG is about 57.2958; FULL_CIRCLE is 360.0.
     */
    private static final int ARROW_TURN_RATE = 32768000;
    private static final int ARROW_ANGLE_MAX = 655360;
    private static final int RAD_TO_DEG = 3754936;
    private static final int FULL_CIRCLE = 23592960;
    /**
     * Per-tile-type pools of detached tile nodes, each used as a stack. stashCount[t] is the
     * number of entries below the top: acquireTile pops and releaseTile pushes. stashPeak records
     * the deepest use seen.
     */
    private Node[][] tileStash = new Node[80][25];
    private int[] stashCount = new int[80];
    private int[] stashPeak = new int[80];

    static {
        // Number of nodes initScene pre-builds for each tile type, placed in the top of the
        // 25-entry pool. Types left at 0 get no pre-built nodes, and acquireTile builds theirs on
        // demand.
        int[] sizes = new int[80];
        sizes[0] = 25;
        sizes[1] = 25;
        sizes[2] = 20;
        sizes[3] = 13;
        sizes[4] = 4;
        sizes[5] = 6;
        sizes[6] = 6;
        sizes[10] = 4;
        sizes[11] = 4;
        sizes[12] = 8;
        sizes[13] = 7;
        sizes[14] = 9;
        sizes[15] = 7;
        sizes[18] = 12;
        sizes[19] = 5;
        sizes[20] = 7;
        sizes[21] = 6;
        sizes[22] = 10;
        sizes[23] = 1;
        sizes[24] = 15;
        sizes[25] = 3;
        sizes[26] = 10;
        sizes[28] = 20;
        sizes[29] = 7;
        sizes[30] = 1;
        sizes[31] = 1;
        sizes[32] = 9;
        sizes[33] = 6;
        sizes[34] = 21;
        sizes[35] = 9;
        sizes[36] = 2;
        sizes[37] = 1;
        sizes[38] = 4;
        sizes[39] = 4;
        sizes[40] = 4;
        sizes[41] = 3;
        sizes[42] = 6;
        sizes[43] = 2;
        sizes[44] = 2;
        sizes[45] = 6;
        sizes[46] = 2;
        sizes[47] = 7;
        sizes[49] = 3;
        sizes[50] = 5;
        sizes[52] = 4;
        sizes[53] = 5;
        sizes[55] = 3;
        sizes[56] = 4;
        sizes[57] = 1;
        sizes[58] = 2;
        sizes[59] = 6;
        sizes[60] = 1;
        sizes[61] = 4;
        sizes[62] = 4;
        sizes[64] = 4;
        sizes[65] = 5;
        sizes[67] = 2;
        sizes[68] = 1;
        sizes[70] = 3;
        sizes[71] = 3;
        sizes[73] = 10;
        sizes[74] = 3;
        sizes[75] = 2;
        sizes[76] = 2;
        sizes[77] = 8;
        sizes[78] = 9;
        sizes[79] = 5;
        tileStashSizes = sizes;
    }
    private static final int[] tileStashSizes;
    /**
     * Counts of tile nodes acquireTile had to build because the pool entry it popped was empty.
     */
    private int createdCount = 0, createdTotal = 0;
    /**
     * Entity types handled specially in buildEntityNode: type 4 may be swapped for the next model,
     * and type 1 is a scaled passenger with fare markers.
     */
    private static final int PROP_TRAFFIC_CAR = 4;
    private static final int PROP_PASSENGER = 1;

    /**
     * Builds a new tile node for a grid cell from the first top-level Mesh of its type's template,
     * and attaches it to sceneRoot. It returns null for an empty cell, a type of 80 or more, or a
     * template with no top-level Mesh. In an entry, bits 0-6 give the type, bits 7-8 a
     * quarter-turn count and bits 9-14 the height in steps of 2 world units.
     */
    private Node buildTileNode(int cell) {
        int entry;
        if ((entry = gameState.getMap().getCell(cell)) != 0 && (entry & 0x7f) < 80) {
            Group group = roadModels[(entry & 0x7f)];
            Mesh mesh = null;
            for (int childIndex = 0; childIndex < group.getChildCount(); childIndex++) {
                if (group.getChild(childIndex) instanceof Mesh) {
                    Mesh child = (Mesh) group.getChild(childIndex);
                    // The copy reuses the template's vertex buffer, index buffer 0 and appearance
                    // 0 instead of loading geometry per tile.
                    mesh = new Mesh(child.getVertexBuffer(), child.getIndexBuffer(0), child.getAppearance(0));
                    if (gameState.getMap().isRoadCell(cell)) {
                        mesh.getAppearance(0).getPolygonMode().setPerspectiveCorrectionEnable(true);
                    } else {
                        mesh.getAppearance(0).getPolygonMode().setPerspectiveCorrectionEnable(false);
                    }
                    // World X comes from the row (cell >> 7) and world Z from the column, 8 units
                    // per cell. For example, cell 1290 (row 10, column 10) with height bits 3 is
                    // placed at (80, 6, 80).
                    Node node;
                    (node = attachNode(mesh, sceneRoot)).setTranslation(8 * (cell >> 7), 2 * (entry >> 9 & 0x3f), 8 * (cell & 127));
                    node.setScale(1.01f, 1.01f, 1.01f);
                    int angle;
                    // Quarter turns r = 0, 1, 2, 3 give 270, 360, 90 and 180 degrees about Y: 270
                    // + 90r, less 360 once it passes 360.
                    if ((angle = 270 + 90 * (entry >> 7 & 3)) > 360) {
                        angle -= 360;
                    }
                    if (angle != 0) {
                        node.setOrientation(angle, 0.0f, 1.0f, 0.0f);
                    }
                    return node;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Builds the ground mesh that goes under a border feature, always reading map cell 0, which
     * initScene sets to the feature type beforehand. Types 18, 19 and 22 to 25 use template 0 and
     * type 76 uses template 2. Other types return null, which initScene reads as "no base needed".
     */
    private Node buildBorderNode(int index) {
        int entry;
        if ((entry = gameState.getMap().getCell(0)) != 0 && (entry & 0x7f) < 80) {
            Group group;
            switch (entry & 0x7f) {
                case 18:
                case 19:
                case 22:
                case 23:
                case 24:
                case 25:
                    group = roadModels[0];
                    break;
                case 76:
                    group = roadModels[2];
                    break;
                default:
                    return null;
            }
            Mesh mesh = null;
            for (int childIndex = 0; childIndex < group.getChildCount(); childIndex++) {
                if (group.getChild(childIndex) instanceof Mesh) {
                    Mesh child = (Mesh) group.getChild(childIndex);
                    mesh = new Mesh(child.getVertexBuffer(), child.getIndexBuffer(0), child.getAppearance(0));
                    if (gameState.getMap().isRoadCell(0)) {
                        mesh.getAppearance(0).getPolygonMode().setPerspectiveCorrectionEnable(true);
                    } else {
                        mesh.getAppearance(0).getPolygonMode().setPerspectiveCorrectionEnable(false);
                    }
                    // Placed at the horizontal origin because initScene lowers, turns and groups
                    // the result itself; only the height bits set Y here.
                    Node node;
                    (node = attachNode(mesh, sceneRoot)).setTranslation(0.0f, 2 * (entry >> 9 & 0x3f), 0.0f);
                    node.setScale(1.01f, 1.01f, 1.01f);
                    int angle = 270 + 90 * (entry >> 7 & 3);
                    // Type 76 gets its base turned an extra half turn; for example, r = 0 gives
                    // 270 - 180 = 90 degrees.
                    if ((entry & 0x7f) == 76) {
                        angle -= 180;
                    }
                    if (angle > 360) {
                        angle -= 360;
                    }
                    if (angle != 0) {
                        node.setOrientation(angle, 0.0f, 1.0f, 0.0f);
                    }
                    return node;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Copies the first Mesh found under source into target and stops after that one copy. The
     * search restarts the child index inside each Group it enters, so at every level the first
     * child that is a Mesh or a Group decides the path, and later siblings are not searched. A
     * scale other than 1 is applied uniformly, and perspective correction is switched off on the
     * copied mesh's appearance.
     */
    private void addFirstMesh(World source, World target, boolean flag, float scale) {
        Group group = source;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChild(i) instanceof Mesh) {
                Mesh child = (Mesh) group.getChild(i);
                Mesh mesh;
                Transformable transformable = attachNode(mesh = new Mesh(child.getVertexBuffer(), child.getIndexBuffer(0), child.getAppearance(0)), target);
                if (scale != 1.0f) {
                    transformable.setScale(scale, scale, scale);
                }
                mesh.getAppearance(0).getPolygonMode().setPerspectiveCorrectionEnable(false);
                return;
            }
            if (group.getChild(i) instanceof Group) {
                group = (Group) group.getChild(i);
                i = -1;
            }
        }
    }

    /**
     * Builds the node for a map entity from its type's prop model, attaches it to sceneRoot and
     * places it at the entity's position. It returns null for a null entity, a type without a
     * loaded model, or an index outside propModels (caught as an exception). Children are added in
     * the order updateObjects and render rely on: the body, then for a passenger not on board the
     * ring (only with no RideController or an expired timer), then the dollar marker.
     */
    private Node buildEntityNode(Taxi taxi) {
        if (taxi == null) {
            return null;
        }
        World model;
        try {
            model = propModels[taxi.getType()];
        } catch (Exception e) {
            return null;
        }
        float scale = 1.0f;
        if (taxi.getType() == PROP_TRAFFIC_CAR) {
            // A traffic car uses the next model (index 5) when randomInt(2) returns 1.
            if (GameResources.randomInt(2) == 1) {
                model = propModels[taxi.getType() + 1];
            }
        } else if (taxi.getType() == PROP_PASSENGER) {
            // The low two bits of the slot choose the passenger's look: 0 keeps model 1, and 1 to
            // 3 select models 23 to 25.
            if ((taxi.getSlot() & 3) != 0) {
                model = propModels[23 + (taxi.getSlot() & 3) - 1];
            }
            scale = 0.42f;
        }
        if (model == null) {
            return null;
        }
        World node = new World();
        addFirstMesh(model, node, false, scale);
        if (taxi.getType() == PROP_PASSENGER && (game == null || taxi.getSlot() != game.getBoardIndex())) {
            // Marker colour c uses ring 26 + c and dollar 31 + c. With five of each loaded, only c
            // from 0 to 4 reaches a marker model.
            int markerColor = taxi.getRoute().markerColor;
            if (game == null || game.getTimeLeft() <= 0) {
                addFirstMesh(propModels[markerColor + 26], node, false, 1.0f);
            }
            addFirstMesh(propModels[markerColor + 31], node, false, 1.0f);
        } else if (taxi.getType() == 12) {
            addFirstMesh(propModels[26], node, false, 1.0f);
        }
        // Grid y maps to world X and grid x to world Z, each times 8 minus 4. An entity at cell
        // centre 10.5 therefore lands at 80, the same spot as that cell's tile. The height is the
        // ground height at the entity's position.
        Node node3;
        (node3 = attachNode(node, sceneRoot)).setTranslation(GameResources.fixedToFloat((taxi.getY() << 3) - 262144), GameResources.fixedToFloat(gameState.getMap().heightAt(taxi.getX(), taxi.getY()) << 3), GameResources.fixedToFloat((taxi.getX() << 3) - 262144));
        return node3;
    }

    /**
     * Applies pending entity changes once per dirty flag from the TaxiWorld. It detaches the nodes
     * of up to releaseCount cars from the inactive list, then attaches nodes for up to eventCount
     * cars from the active list that have none.
     */
    private void updateObjects() {
        if (!gameState.consumeDirty()) {
            return;
        }
        // Each walk below stops after its count or at the end of its list, whichever comes first.
        int eventCount = gameState.takeEventCount();
        int releaseCount = gameState.takeReleaseCount();
        for (Taxi taxi = gameState.getInactiveCar(); taxi != null && releaseCount > 0; taxi = gameState.nextCar(taxi), releaseCount--) {
            int objIndex;
            if ((objIndex = taxi.getNodeIndex()) >= 0) {
                sceneRoot.removeChild(objectNodes[objIndex]);
            }
            // -1 marks the car as having no node in the scene; render's car loop and the attach
            // loop below test for it.
            taxi.setNodeIndex(-1);
        }
        for (Taxi taxi = gameState.getActiveCar(); taxi != null && eventCount > 0; taxi = gameState.nextCar(taxi), eventCount--) {
            if (taxi.getNodeIndex() < 0) {
                int slot = taxi.getSlot();
                // The node index is the car's slot, so objectNodes is indexed by slot and sized to
                // the map's entry count in initScene.
                taxi.setNodeIndex(slot);
                if (objectNodes[slot] == null) {
                    objectNodes[slot] = buildEntityNode(taxi);
                } else {
                    // A cached node is re-attached rather than rebuilt; it was detached on
                    // release, so it has no parent when added again.
                    attachNode(objectNodes[slot], sceneRoot);
                    // Children 0, 1 and 2 are the body, the ring and the dollar marker. The body
                    // is always shown, and the dollar is hidden for the boarded passenger. The
                    // ring shows only once the timer is out, and never for the boarded passenger.
                    if (taxi.getType() == PROP_PASSENGER) {
                        ((Group) objectNodes[slot]).getChild(0).setRenderingEnable(true);
                        ((Group) objectNodes[slot]).getChild(2).setRenderingEnable(taxi.getSlot() != game.getBoardIndex());
                        ((Group) objectNodes[slot]).getChild(1).setRenderingEnable(game.getTimeLeft() <= 0 && taxi.getSlot() != game.getBoardIndex());
                    }
                }
            }
        }
    }

    /**
     * Starts a text message that lasts MSG_TTL ms. Kind 0 reuses whichever of slots 0 to 2 has the
     * least time left, and starts centred with random sideways drift and an upward velocity. Kinds
     * 1 and 2 always use slots 3 and 4 and stay still near the bottom.
     */
    final void showMessage(String text, int ignored, int kind) {
        int minTimer = 0;
        int slot = -1;
        if (kind == 0) {
            // Keeps the first slot with the smallest remaining timer; the slot == -1 test makes
            // slot 0 the starting candidate.
            for (int i = 0; i < 3; i++) {
                if (messageTimers[i] < minTimer || slot == -1) {
                    slot = i;
                    minTimer = messageTimers[i];
                }
            }
        } else {
            slot = kind + 2;
        }
        if (slot == -1) {
            return;
        }
        messageTimers[slot] = MSG_TTL;
        messages[slot] = text;
        int base = slot << 2;
        if (kind == 0) {
            // Centring in 16.16: (W << 15) - (w << 15) is (W - w) / 2 with 16 fractional bits; for
            // example, W = 176 and w = 40 give 68.0.
            messagePos[base] = (getViewWidth() << 15) - (font.stringWidth(text) << 15);
            messagePos[base + 1] = (getViewHeight() << 15) - (font.height << 15);
            // Velocities are 16.16 pixels per millisecond. A y velocity of -7000 rises about 160
            // pixels over the 1500 ms lifetime (7000 * 1500 / 65536), and the sideways drift is
            // spread around zero by up to about 4000.
            messagePos[base + 2] = -GameResources.randomInt(8000) + 4000;
            messagePos[base + 3] = -7000;
        } else {
            messagePos[base] = (getViewWidth() << 15) - (font.stringWidth(text) << 15);
            if (kind == 1) {
                // Shift binds looser than minus, so this is (H - 2h) << 16. After the half-line
                // adjustment below, kind 1 sits at H - 2.5h and kind 2 at H - 1.5h.
                messagePos[base + 1] = getViewHeight() - (font.height << 1) << 16;

            } else {
                messagePos[base + 1] = getViewHeight() - font.height << 16;
            }
            messagePos[base + 1] -= font.height << 15;
            messagePos[base + 2] = 0;
            messagePos[base + 3] = 0;
        }
    }

    /**
     * Draws each live message in yellow at the integer part of its position; movement and expiry
     * are handled in advance.
     */
    private void drawMessages(Painter painter) {
        for (int i = 0; i < 5; i++) {
            if (messageTimers[i] > 0 && messages[i] != null) {
                Font2.drawString(painter, messages[i], messagePos[i << 2] >> 16, messagePos[(i << 2) + 1] >> 16, 0xFFFF00);
            }
        }
    }

    /**
     * Adds a node to a group, unpacking a World first. The World's children, except cameras and
     * lights, move into a new Group that keeps the World's user ID, and that Group is returned,
     * leaving the World empty. Since an M3G node has one parent, a node passed here must not
     * already be attached elsewhere.
     */
    private static Node attachNode(Node node, Group group) {
        if (node instanceof World) {
            World world = (World) node;
            Group group1;
            (group1 = new Group()).setUserID(world.getUserID());
            // Always takes child 0, because removing a child shifts the rest down.
            while (world.getChildCount() > 0) {
                Node child = world.getChild(0);
                world.removeChild(child);
                if (!(child instanceof Camera) && !(child instanceof Light)) {
                    group1.addChild(child);
                }
            }
            group.addChild(group1);
            return group1;
        } else {
            group.addChild(node);
            return node;
        }
    }

    /**
     * Loads a file with the M3G Loader and returns the first World in it. It returns null when the
     * file holds no World or the path is the "null" placeholder. A failed load prints a warning
     * and is rethrown unchecked.
     */
    private World loadWorld(String path) {
        World world = null;
        // Identity comparison matches the placeholder because the path tables use the same
        // interned literal.
        if (path == "null") {
            return null;
        }
        try {
            // Requests a collection before each load to free heap for the new objects.
            System.gc();
            Object3D[] objects = Loader.load(path);
            for (int i = 0; i < objects.length; i++) {
                if (objects[i] instanceof World) {
                    world = (World) (objects[i]);
                    break;
                }
            }
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("WARNING:  Load of ").append(path).append(" failed!").toString());
            throw sneakyThrow(e);
        }
        return world;
    }

    /**
     * Falls back to 100 pixels when no GameController has been set; the height below does the
     * same.
     */
    private int getViewWidth() {
        if (gameController != null) {
            return GameController.getScreenWidthStatic();
        }
        return 100;
    }

    private int getViewHeight() {
        if (gameController != null) {
            return GameController.getScreenHeightStatic();
        }
        return 100;
    }

    /**
     * Draws one frame. It finds the visible grid cells by ray casting and swaps tile nodes to
     * match, then updates entity nodes and aims the arrow. Next it draws the scrolling sky and a
     * grey fill, renders the 3D world below the top bar, and paints the HUD on top. It needs
     * initScene to have finished, setCamera to have set the view, and setPlayer and setGame to
     * have supplied the controllers.
     */
    final void render(Painter painter) {
        GameScene self = this;
        // Swaps the buffers: previousSpan now holds last frame's cells and nodes, and currentSpan
        // is overwritten below.
        TileRow spare = currentSpan;
        currentSpan = previousSpan;
        previousSpan = spare;
        // Rays are 6.0 cells long.
        zoomLevel = 393216;
        RoadGrid grid = gameState.getMap();
        // Adding half a cell makes >> 16 round to the nearest cell instead of truncating.
        int viewX = viewPosX + 32768;
        int viewZ = viewPosZ + 32768;
        int headingValue = heading;
        // The cone covers three quarters of viewAngle; for example, 81920 gives 61440, about 0.94
        // radians.
        int range = viewAngle - (viewAngle >> 2);
        int zoom = zoomLevel;
        TileRow current = currentSpan;
        int zoomValue = zoom;
        int rangeValue = range;
        int headingCopy = headingValue;
        int viewZValue = viewZ;
        int viewXValue = viewX;
        // rowMask covers a 32 by 32 window of cells around the camera; it is cleared before
        // marking starts.
        for (int i = 0; i < 32; i++) {
            grid.rowMask[i] = 0;
        }
        int rayZ;
        int rayX;
        int rayCellX;
        int rayCellY;
        int xEdgeZ = 0, xEdgeX = 0, zEdgeZ = 0, zEdgeX = 0, xStep = 0, zStep = 0, xDirZ = 0, xDirX = 0, zDirZ = 0, zDirX = 0, cellFlags, angle, sine, cosine, xDist, zDist, stepIndex, cellX, cellY, cellValue, cellIndex = 0, dirType;
        // Angle between rays is range / 100; for the narrow cone, 61440 / 100 gives 614.
        int step = GameResources.fixedDiv(rangeValue, RAY_STEPS << 16);
        angle = headingCopy - (rangeValue >> 1);
        // Offsets that put the camera's cell at window position 16. A cell (x, y) is marked at
        // window column x + rayCellX and row y + rayCellY.
        rayCellX = -(viewXValue >> 16) + 16;
        rayCellY = -(viewZValue >> 16) + 16;
        // The 2x2 block of cells nearest the camera point is marked whatever the rays hit. For
        // example, a camera at x = 10.7 rounds to cell 11, so columns 10 and 11 are marked.
        grid.markCurve(15 - rayCellX + (15 - rayCellY << 7), rayCellX, rayCellY);
        grid.markCurve(16 - rayCellX + (15 - rayCellY << 7), rayCellX, rayCellY);
        grid.markCurve(15 - rayCellX + (16 - rayCellY << 7), rayCellX, rayCellY);
        grid.markCurve(16 - rayCellX + (16 - rayCellY << 7), rayCellX, rayCellY);
        int rayX0 = viewXValue;
        int rayZ0 = viewZValue;
        xEdgeX = 0;
        xEdgeZ = 0;
        zEdgeX = 0;
        zEdgeZ = 0;
        int distLow = 0, distHigh = 0;
        stepIndex = 0;
        // Cast rays across the view cone and mark every grid cell they cross as visible.
        do {
            // The angle advances before the first ray. The 101 rays therefore run from heading -
            // range/2 + step to heading + range/2 + step.
            cosine = GameResources.cos(angle += step);
            sine = GameResources.sin(angle);
            // End point 6 cells away; only its direction and the distance limit matter below.
            rayX = rayX0 + GameResources.fixedMul(zoomValue, cosine);
            rayZ = rayZ0 + GameResources.fixedMul(zoomValue, sine);
            xDist = 0;
            zDist = 0;
            // dirType encodes motion along x: 1 for -x, 4 for +x, 2 for none. cellFlags adds
            // motion along z: 8 for +z, 32 for -z, 16 for none.
            if (rayX == rayX0) {
                dirType = 2;
            } else {
                if (rayX > rayX0) {
                    dirType = 4;
                } else {
                    dirType = 1;
                }
                // xInvStep is 1/dx. The first line of constant x is the next integer x in the
                // direction of travel, or the start itself when it lies on a line; its z comes
                // from similar triangles.
                int xInvStep = GameResources.fixedDiv(65536, rayX - rayX0);
                if ((rayX0 & 65535) != 0) {
                    xEdgeX = rayX0 + (rayX > rayX0 ? 65536 : 0) & ~65535;
                    xEdgeZ = rayZ0 + GameResources.fixedMul(GameResources.fixedMul(xEdgeX - rayX0, rayZ - rayZ0), xInvStep);
                } else {
                    xEdgeX = rayX0;
                    xEdgeZ = rayZ0;
                }
                // xDirX and xDirZ move the crossing point from one line of constant x to the next.
                if (rayX > rayX0) {
                    xDirX = 65536;
                    xDirZ = GameResources.fixedMul(rayZ - rayZ0, xInvStep);
                } else {
                    xDirX = -65536;
                    xDirZ = GameResources.fixedMul(rayZ - rayZ0, -xInvStep);
                }
                if (cosine < 0) {
                    cosine = -cosine;
                }
                if (cosine < MIN_COS) {
                    cosine = MIN_COS;
                }
                // xStep is the ray length between lines of constant x, 1/|cos|; xDist is the
                // length to the first one. For example, a start at x = 3.25 going +x with cos 0.5
                // gives 0.75 * 2 = 1.5.
                xStep = GameResources.fixedDiv(65536, cosine);
                if (rayX > rayX0) {
                    xDist = GameResources.fixedMul(65536 - (rayX0 & 65535), xStep);
                } else {
                    xDist = GameResources.fixedMul(rayX0 & 65535, xStep);
                }
            }
            if (rayZ == rayZ0) {
                cellFlags = (byte) (dirType | 16);
            } else {
                if (rayZ > rayZ0) {
                    cellFlags = (byte) (dirType | 8);
                } else {
                    cellFlags = (byte) (dirType | 32);
                }
                // The same set-up for lines of constant z, using sine.
                int zInvStep = GameResources.fixedDiv(65536, rayZ - rayZ0);
                if ((rayZ0 & 65535) != 0) {
                    zEdgeZ = rayZ0 + (rayZ > rayZ0 ? 65536 : 0) & ~65535;
                    zEdgeX = rayX0 + GameResources.fixedMul(GameResources.fixedMul(zEdgeZ - rayZ0, rayX - rayX0), zInvStep);
                } else {
                    zEdgeX = rayX0;
                    zEdgeZ = rayZ0;
                }
                if (rayZ > rayZ0) {
                    zDirZ = 65536;
                    zDirX = GameResources.fixedMul(rayX - rayX0, zInvStep);
                } else {
                    zDirZ = -65536;
                    zDirX = GameResources.fixedMul(rayX - rayX0, -zInvStep);
                }
                if (sine < 0) {
                    sine = -sine;
                }
                if (sine < MIN_COS) {
                    sine = MIN_COS;
                }
                zStep = GameResources.fixedDiv(65536, sine);
                if (rayZ > rayZ0) {
                    zDist = GameResources.fixedMul(65536 - (rayZ0 & 65535), zStep);
                } else {
                    zDist = GameResources.fixedMul(rayZ0 & 65535, zStep);
                }
            }
            // Set when the ray meets a blocking cell or passes its length; leaving the map ends
            // the ray through break instead.
            boolean crossed = false;
            do {
                // Steps across whichever grid line is nearer along the ray. A ray with no x motion
                // only crosses z lines, and one with no z motion only crosses x lines.
                if (((xDist > zDist) && (cellFlags & 0x10) == 0) || (cellFlags & 2) != 0) {
                    if (!crossed) {
                        if ((cellFlags & 8) != 0) {
                            // Only crossings strictly inside the 128.0 by 128.0 map are tested;
                            // leaving the map ends this ray.
                            if (zEdgeZ < 8388608 && zEdgeX > 0 && zEdgeX < 8388608) {
                                // The crossing lies on an integer z, so adding 0.5 before
                                // truncating picks the row being entered; masking with 16256 keeps
                                // row << 7. For -z travel, 0.5 is subtracted instead.
                                cellIndex = (zEdgeX >> 16 & 127) + (zEdgeZ + 32768 >> 9 & 16256);
                                // Ground heights 1/16 cell (4096) before and after the crossing.
                                distLow = grid.heightAt(zEdgeX, zEdgeZ - 4096);
                                distHigh = grid.heightAt(zEdgeX, zEdgeZ + 4096);
                            } else {
                                break;
                            }
                        } else {
                            if ((cellFlags & 0x20) != 0) {
                                if (zEdgeZ > 0 && zEdgeX > 0 && zEdgeX < 8388608) {
                                    cellIndex = (zEdgeX >> 16 & 127) + (zEdgeZ - 32768 >> 9 & 16256);
                                    distLow = grid.heightAt(zEdgeX, zEdgeZ + 4096);
                                    distHigh = grid.heightAt(zEdgeX, zEdgeZ - 4096);
                                } else {
                                    break;
                                }
                            }
                        }
                        cellValue = grid.getCell(cellIndex);
                        // The entered cell blocks the ray when the ground rises more than 0.5
                        // across the edge and bit 15 of its entry is clear, or when the cell is
                        // empty. It is still marked, so the blocking face itself is drawn.
                        if (((distHigh - distLow > 32768) && (cellValue & 0x8000) == 0) || cellValue == 0) {
                            crossed = true;
                        }
                        grid.markCurve(cellIndex, rayCellX, rayCellY);
                        zEdgeX += zDirX;
                        zEdgeZ += zDirZ;
                        zDist += zStep;
                    }
                } else {
                    // Same handling for lines of constant x: half a cell is added or subtracted on
                    // x to pick the column entered, and heights are sampled either side along x.
                    if ((cellFlags & 4) != 0) {
                        if (xEdgeX < 8388608 && xEdgeZ > 0 && xEdgeZ < 8388608) {
                            cellIndex = (xEdgeX + 32768 >> 16 & 127) + (xEdgeZ >> 9 & 16256);
                            distLow = grid.heightAt(xEdgeX - 4096, xEdgeZ);
                            distHigh = grid.heightAt(xEdgeX + 4096, xEdgeZ);
                        } else {
                            break;
                        }
                    } else {
                        if ((cellFlags & 1) != 0) {
                            if (xEdgeX > 0 && xEdgeZ > 0 && xEdgeZ < 8388608) {
                                cellIndex = (xEdgeX - 32768 >> 16 & 127) + (xEdgeZ >> 9 & 16256);
                                distLow = grid.heightAt(xEdgeX + 4096, xEdgeZ);
                                distHigh = grid.heightAt(xEdgeX - 4096, xEdgeZ);
                            } else {
                                break;
                            }
                        }
                    }
                    cellValue = grid.getCell(cellIndex);
                    if (((distHigh - distLow > 32768) && (cellValue & 0x8000) == 0) || cellValue == 0) {
                        crossed = true;
                    }
                    grid.markCurve(cellIndex, rayCellX, rayCellY);
                    xEdgeX += xDirX;
                    xEdgeZ += xDirZ;
                    xDist += xStep;
                }
                // Ends the ray once either running distance passes the 6-cell length.
                if (xDist > zoomValue || zDist > zoomValue) {
                    crossed = true;
                }
            } while (!crossed);
        } while (++stepIndex <= RAY_STEPS);
        // Collects marked cells in descending index order, scanning rows and columns from 31 down
        // and skipping window positions that fall below grid 0. The merge and the car lookup below
        // both depend on this order.
        int count = 0;
        int minRow = 0;
        int minCol = 0;
        if (rayCellX > 0) {
            minCol = rayCellX;
        }
        if (rayCellY > 0) {
            minRow = rayCellY;
        }
        for (int row = 31; row >= minRow; row--) {
            if (grid.rowMask[row] != 0) {
                for (int col = 31; col >= minCol; col--) {
                    if ((grid.rowMask[row] & (1 << col)) != 0) {
                        // Converts a window position back to a cell index: column - rayCellX is
                        // grid x and row - rayCellY is grid y.
                        current.cells[count++] = (col - rayCellX | (row - rayCellY << 7));
                    }
                }
            }
        }
        current.count = count;
        TileRow currentCopy = currentSpan;
        TileRow previousRow = previousSpan;
        TileRow curRow = currentCopy;
        int ci = 0;
        int pi = 0;
        // Merges the two descending lists. A larger current cell is new and gets a tile; a larger
        // previous cell has left the view and returns its tile; equal cells carry their node over.
        // For example, current [300, 200, 130] against previous [300, 250, 130] keeps 300,
        // releases 250, acquires 200 and keeps 130.
        while (ci < curRow.count && pi < previousRow.count) {
            if (curRow.cells[ci] > previousRow.cells[pi]) {
                curRow.nodes[ci] = self.acquireTile(curRow.cells[ci]);
                ci++;
            } else if (curRow.cells[ci] < previousRow.cells[pi]) {
                if (previousRow.nodes[pi] != null) {
                    self.releaseTile(previousRow.nodes[pi], previousRow.cells[pi]);
                }
                pi++;
            } else {
                curRow.nodes[ci] = previousRow.nodes[pi];
                ci++;
                pi++;
            }
        }
        while (ci < curRow.count) {
            curRow.nodes[ci] = self.acquireTile(curRow.cells[ci]);
            ci++;
        }
        while (pi < previousRow.count) {
            if (previousRow.nodes[pi] != null) {
                self.releaseTile(previousRow.nodes[pi], previousRow.cells[pi]);
            }
            pi++;
        }
        boolean hasTime;
        // On the frame the timer switches between running and out, marker visibility is refreshed
        // for every passenger node, by the same rules as updateObjects.
        if ((hasTime = self.game.getTimeLeft() > 0) != self.timerWasActive) {
            for (Taxi taxi = self.gameState.getActiveCar(); taxi != null; taxi = self.gameState.nextCar(taxi)) {
                int objIndex;
                if (taxi.getType() == PROP_PASSENGER && (objIndex = taxi.getNodeIndex()) >= 0) {
                    ((Group) self.objectNodes[objIndex]).getChild(0).setRenderingEnable(true);
                    ((Group) self.objectNodes[objIndex]).getChild(2).setRenderingEnable(taxi.getSlot() != self.game.getBoardIndex());
                    ((Group) self.objectNodes[objIndex]).getChild(1).setRenderingEnable(self.game.getTimeLeft() <= 0 && taxi.getSlot() != self.game.getBoardIndex());
                }
            }
        }
        self.timerWasActive = hasTime;
        self.updateObjects();
        // Hidden at the start of each frame; shown again below when the boarded passenger is
        // swapped in or a fare is carried.
        self.passengerNode.setRenderingEnable(false);
        // Walks the active cars, stopping at the first one that has no node.
        for (Taxi taxi = self.gameState.getActiveCar(); (taxi != null) && taxi.getNodeIndex() >= 0; taxi = self.gameState.nextCar(taxi)) {
            Node node = self.objectNodes[taxi.getNodeIndex()];
            // The car's cell index, x in the low 7 bits and y above, looked up in the visible
            // list.
            cellValue = (taxi.getX() >> 16) + ((taxi.getY() >> 16) << 7);
            int lo = 0;
            boolean visible;
            outer:
            {
                int hi;
                // With fewer than two visible cells no search is made and the car is hidden.
                if ((hi = self.currentSpan.count - 1) >= 1) {
                    // visible cells are stored in descending order
                    while (lo != hi) {
                        // Binary search on the descending list: a value below cells[mid] lies to
                        // the right, so lo moves up; otherwise hi moves down. When the bound to
                        // move already equals mid, it steps by one instead, which ends the loop.
                        int mid = lo + hi >> 1;
                        if (self.currentSpan.cells[mid] == cellValue) {
                            visible = true;
                            break outer;
                        }
                        if (cellValue < self.currentSpan.cells[mid]) {
                            if (lo == mid) {
                                lo++;
                                continue;
                            }
                            lo = mid;
                            continue;
                        }
                        if (hi == mid) {
                            hi--;
                            continue;
                        }
                        hi = mid;
                    }
                    if (self.currentSpan.cells[lo] == cellValue) {
                        visible = true;
                    } else {
                        visible = false;
                    }
                } else {
                    visible = false;
                }
            }
            node.setRenderingEnable(visible);
            boolean swapped = false;
            int slotIdx;
            // While the boarded passenger's ride is in state 3, its map node is hidden and the
            // animated passengerNode stands in; swapped adds an extra half turn below.
            if (taxi.getSlot() == self.game.getBoardIndex() && self.game.getState() == 3) {
                node.setRenderingEnable(false);
                (node = self.passengerNode).setRenderingEnable(true);
                swapped = true;
            } else {
                // A passenger lent a slot by assignSlot is drawn with that slot's animated model,
                // but only while the slot still records this car.
                if (taxi.getType() == PROP_PASSENGER && taxi.packed[0] != -1 && (slotIdx = taxi.packed[0]) >= 0 && slotIdx < self.slotPassengerIds.length && self.slotPassengerIds[slotIdx] == taxi.getSlot()) {
                    node.setRenderingEnable(false);
                    node = self.slotNodes[slotIdx];
                    swapped = true;
                }
            }
            // Only visible cars with flag 256 are moved here; others keep the placement they were
            // built with.
            if (node.isRenderingEnabled() && taxi.hasFlag(256)) {
                // Same grid-to-world mapping as buildEntityNode, but using the car's own height
                // rather than the ground's.
                node.setTranslation(GameResources.fixedToFloat((taxi.getY() << 3) - 262144), GameResources.fixedToFloat(taxi.getHeight() << 3), GameResources.fixedToFloat((taxi.getX() << 3) - 262144));
                // 11796480 is 180.0 in 16.16 degrees: the heading gets a half turn, and swapped
                // models get a second one.
                int turn = taxi.getHeading() + 11796480;
                if (swapped) {
                    turn += 11796480;
                }
                node.setOrientation(GameResources.fixedToFloat(turn), 0.0f, 1.0f, 0.0f);
                // Pitch about X and negated roll about Z are combined with the yaw orientation set
                // above.
                node.preRotate(GameResources.fixedToFloat(taxi.getPitch()), 1.0f, 0.0f, 0.0f);
                node.preRotate(-GameResources.fixedToFloat(taxi.getRoll()), 0.0f, 0.0f, 1.0f);
            }
        }
        if (self.game.isCarrying()) {
            self.passengerNode.setRenderingEnable(true);
        }
        // Arrow aiming starts at the camera cell, walks the map's distance field downhill for up
        // to 4.0 cells or 10 steps, and points from the camera toward where the walk ends.
        int camX = self.viewPosX + 32768;
        int camZ = self.viewPosZ + 32768;
        int probeX = camX;
        int probeZ = camZ;
        int travel = 0;
        int cellNow = (camX >> 16) + ((camZ >> 16) << 7);
        int maxTravel = 262144;
        boolean arrowWasEnabled = self.arrow.isRenderingEnabled();
        // The arrow shows only when the camera cell's distance is not 32767 and the ride is in
        // state 2.
        if (grid.getDistance(cellNow & 127, cellNow >> 7) != 32767 && self.game.getState() == 2) {
            self.arrow.setRenderingEnable(true);
        } else {
            self.arrow.setRenderingEnable(false);
        }
        int offZ = 0;
        int offX = 0;
        int steps;
        int curCell = 0;
        steps = 0;
        // Follow the descending distance field from the camera cell to aim the arrow.
        do {
            int prevCell = cellNow;
            curCell = cellNow;
            cellX = curCell & 127;
            cellY = curCell >> 7;
            short here = grid.getDistance(cellX, cellY);
            boolean[] passable;
            (passable = new boolean[9])[0] = grid.canPass(cellX - 1, cellY - 1, cellX, cellY);
            passable[1] = grid.canPass(cellX, cellY - 1, cellX, cellY);
            passable[2] = grid.canPass(cellX + 1, cellY - 1, cellX, cellY);
            passable[3] = grid.canPass(cellX - 1, cellY, cellX, cellY);
            passable[4] = grid.canPass(cellX, cellY, cellX, cellY);
            passable[5] = grid.canPass(cellX + 1, cellY, cellX, cellY);
            passable[6] = grid.canPass(cellX - 1, cellY + 1, cellX, cellY);
            passable[7] = grid.canPass(cellX, cellY + 1, cellX, cellY);
            passable[8] = grid.canPass(cellX + 1, cellY + 1, cellX, cellY);
            // Takes the first neighbour with a lower distance, trying the diagonals first, then
            // left, right, up and down. A diagonal also needs both orthogonal cells it cuts past
            // to be passable. If no neighbour is lower, the walk stays in place.
            cellNow = ((grid.getDistance(cellX - 1, cellY - 1) < here) && passable[0] && passable[1] && passable[3]) ? (cellX - 1 + ((cellY - 1) << 7)) :
                    ((grid.getDistance(cellX + 1, cellY - 1) < here) && passable[2] && passable[1] && passable[5]) ? (cellX + 1 + ((cellY - 1) << 7)) :
                    ((grid.getDistance(cellX - 1, cellY + 1) < here) && passable[6] && passable[3] && passable[7]) ? (cellX - 1 + ((cellY + 1) << 7)) :
                    ((grid.getDistance(cellX + 1, cellY + 1) < here) && passable[8] && passable[5] && passable[7]) ? (cellX + 1 + ((cellY + 1) << 7)) :
                    (grid.getDistance(cellX - 1, cellY) < here && passable[3]) ? (cellX - 1 + (cellY << 7)) :
                    (grid.getDistance(cellX + 1, cellY) < here && passable[5]) ? (cellX + 1 + (cellY << 7)) :
                    (grid.getDistance(cellX, cellY - 1) < here && passable[1]) ? (cellX + ((cellY - 1) << 7)) :
                    (grid.getDistance(cellX, cellY + 1) < here && passable[7]) ? (cellX + ((cellY + 1) << 7)) :
                    curCell;
            steps++;
            int stepLen;
            // The first step is measured from the camera to the chosen cell's centre, which also
            // sets offX and offZ. Later steps count 1.0 for an orthogonal move and 92682 (about
            // sqrt 2) otherwise.
            if (steps == 1) {
                offZ = camZ - ((cellNow >> 7) << 16) - 32768;
                stepLen = GameResources.fixedSqrt(GameResources.fixedMul(offX = camX - ((cellNow & 127) << 16) - 32768, offX) + GameResources.fixedMul(offZ, offZ));
            } else if (cellNow == prevCell - 1 || cellNow == prevCell + 1 || cellNow == prevCell + 128 || cellNow == prevCell - 128) {
                stepLen = 65536;
            } else {
                stepLen = 92682;
            }
            // When the next step would pass 4.0 cells, the aim point is placed on that step at the
            // remaining length; for example, travel 3.5 plus an orthogonal step lands halfway to
            // the next centre. If the walk ends without this, the offsets from the first step stay
            // in use.
            if (travel + stepLen > maxTravel) {
                int zGap = ((cellNow >> 7) << 16) + 32768 - probeZ;
                int remaining;
                int hitX = GameResources.fixedDiv(GameResources.fixedMul(remaining = maxTravel - travel, ((cellNow & 127) << 16) + 32768 - probeX), stepLen) + probeX;
                int hitZ = GameResources.fixedDiv(GameResources.fixedMul(remaining, zGap), stepLen) + probeZ;
                offX = camX - hitX;
                offZ = camZ - hitZ;
                break;
            }
            travel += stepLen;
            probeX = ((cellNow & 127) << 16) + 32768;
            probeZ = ((cellNow >> 7) << 16) + 32768;
        } while (travel < maxTravel && steps < 10);
        // A visible type 2 entity (built from the Goal model) overrides the path aim. When
        // isOutsideBox returns true for the camera position with margin 4096, the offsets point at
        // the entity, and its height is kept for tilting the arrow.
        int hasTarget = 0;
        int targetHeight = 0;
        Taxi candidate = self.gameState.getActiveCar();
        while (candidate != null) {
            if (candidate.getType() != 2 || candidate.getNodeIndex() < 0 || !self.objectNodes[candidate.getNodeIndex()].isRenderingEnabled()) {
                candidate = self.gameState.nextCar(candidate);
                continue;
            }
            if (candidate.isOutsideBox(self.gameState.getCamera().getPosZ(), self.gameState.getCamera().getPosX(), 4096)) {
                offX = self.gameState.getCamera().getPosZ() - candidate.getX();
                offZ = self.gameState.getCamera().getPosX() - candidate.getY();
            }
            targetHeight = candidate.getHeight();
            hasTarget = 1;
            break;
        }
        // Arrow yaw in 16.16 degrees, from fixedAtan of the offsets. It eases toward the new value
        // only if the arrow was already showing, so a newly shown arrow snaps straight to its aim.
        int yaw = GameResources.fixedMul(GameResources.fixedAtan(offZ, offX), RAD_TO_DEG);
        if (arrowWasEnabled) {
            yaw = self.gameController.interpolateAngle(self.yawSmoothed, yaw, ARROW_TURN_RATE, false);
        }
        self.yawSmoothed = yaw;
        self.arrow.setOrientation(GameResources.fixedToFloat(yaw), 0.0f, 1.0f, 0.0f);
        // Tilt ceiling: the camera pitch less 10 degrees.
        int pitchLimit = self.gameController.getCameraPitch() - ARROW_ANGLE_MAX;
        // With a target and both offsets below 2.0, the arrow tilts by 360 minus the angle from
        // fixedAtan of the height gap and the horizontal distance, if that lies between 0 and the
        // ceiling. Otherwise it falls back to the default tilt.
        if (hasTarget != 0 && offZ < 131072 && offX < 131072) {
            float[] fs = new float[3];
            self.arrow.getTranslation(fs);
            int lift;
            if ((lift = FULL_CIRCLE - GameResources.fixedMul(GameResources.fixedAtan(Math.abs(targetHeight - (GameResources.floatToFixed(fs[1]) >> 3)), GameResources.fixedSqrt(GameResources.fixedMul(offX, offX) + GameResources.fixedMul(offZ, offZ))), RAD_TO_DEG)) < pitchLimit && lift > 0) {
                self.arrow.postRotate(GameResources.fixedToFloat(lift), 1.0f, 0.0f, 0.0f);
            } else {
                hasTarget = 0;
            }
        } else {
            hasTarget = 0;
        }
        // Default tilt: a rotation by the ceiling angle about view × up, the horizontal axis
        // perpendicular to the view direction.
        if (hasTarget == 0) {
            Vec3 u = new Vec3(0, 65536, 0);
            Vec3 n = new Vec3();
            Vec3 v = self.gameController.getViewDir();
            n.x = GameResources.fixedMul(v.y, u.z) - GameResources.fixedMul(v.z, u.y);
            n.y = GameResources.fixedMul(v.z, u.x) - GameResources.fixedMul(v.x, u.z);
            n.z = GameResources.fixedMul(v.x, u.y) - GameResources.fixedMul(v.y, u.x);
            n.normalize();
            self.arrow.preRotate(GameResources.fixedToFloat(pitchLimit), GameResources.fixedToFloat(n.x), GameResources.fixedToFloat(n.y), GameResources.fixedToFloat(n.z));
        }
        // The sky scrolls with heading: one full turn (411775, about 2π in 16.16) moves it one
        // image width. Copies drawn to the left and right cover the gaps.
        int skyX = GameResources.fixedDiv(GameResources.fixedMul(self.skyImage.getWidth() << 16, self.heading), 411775) >> 16;
        painter.drawImage(self.skyImage, skyX, self.topBar.getHeight());
        painter.drawImage(self.skyImage, skyX - self.skyImage.getWidth(), self.topBar.getHeight());
        painter.drawImage(self.skyImage, skyX + self.skyImage.getWidth(), self.topBar.getHeight());
        Rect clip;
        (clip = new Rect()).set(0, self.skyImage.getHeight() + self.topBar.getHeight(), self.getViewWidth(), self.getViewHeight());
        // Grey fill (0xCCCCCC) below the sky band; the 3D view is drawn over it because colour
        // clearing is off.
        painter.fillRect(clip, 13421772);
        // Projection: 55 degree field of view, the viewport's aspect, near plane 0.25 and far
        // plane 64 world units, which is 8 cells.
        if (self.cameraNeedsInit) {
            self.viewportRect.set(0, self.topBar.getHeight(), self.getViewWidth(), self.getViewHeight());
            self.aspect = (float) self.viewportRect.width / self.viewportRect.height;
            Camera activeCamera;
            (activeCamera = self.sceneRoot.getActiveCamera()).getProjection(self.cameraTemp);
            self.cameraTemp[0] = 55.0f;
            activeCamera.setPerspective(self.cameraTemp[0], self.aspect, 0.25f, 64.0f);
            self.cameraNeedsInit = false;
        }
        // The 3D world is drawn over the 2D background between bindTarget and releaseTarget, with
        // the depth buffer enabled.
        self.graphics3D.bindTarget(painter.graphics, true, 0);
        self.graphics3D.setViewport(self.viewportRect.x, self.viewportRect.y, self.viewportRect.width, self.viewportRect.height);
        self.graphics3D.render(self.sceneRoot);
        self.graphics3D.releaseTarget();
        if (self.topBar != null) {
            for (int i = 0; i < self.getViewWidth(); i += self.topBar.getWidth()) {
                painter.drawImage(self.topBar, i, 0);
            }
        }
        painter.drawImage(self.scorePanel, self.getViewWidth() - self.scorePanel.getWidth(), 0);
        int scaleFactor = 1245184;
        painter.drawImage(self.meterIcon, self.getViewWidth() - self.meterIcon.getWidth(), self.getViewHeight() - self.meterIcon.getHeight());
        int needleAngle;
        // Speed needle: the angle starts at 205887 (about π) at zero speed and drops by up to
        // 102944 (about π/2) at full speed, so the needle turns from pointing left to pointing up.
        // It is 19 pixels long from a pivot 4 pixels in from the bottom-right corner.
        int needleX = (GameResources.fixedMul(GameResources.cos(needleAngle = 205887 - GameResources.fixedMul(GameResources.fixedDiv(self.gameState.getCamera().getDisplaySpeed(), self.gameState.getCamera().getMaxDisplaySpeed()), 102944)), scaleFactor) >> 16) + self.getViewWidth() - 4;
        // Screen y grows downward, so the sine is subtracted.
        int needleY = self.getViewHeight() - (GameResources.fixedMul(GameResources.sin(needleAngle), scaleFactor) >> 16) - 4;
        // Drawn three times, one pixel apart, in opaque red for a thicker line.
        painter.drawLine(self.getViewWidth() - 4, self.getViewHeight() - 4, needleX, needleY, -65536);
        painter.drawLine(self.getViewWidth() - 4 - 1, self.getViewHeight() - 4, needleX, needleY, -65536);
        painter.drawLine(self.getViewWidth() - 4, self.getViewHeight() - 4 - 1, needleX, needleY, -65536);
        if (self.game.getMode() != 2) {
            int secs;
            // Clock text: 75500 ms gives 75 s, then "1:" and "15", for "1:15"; 5000 ms gives "05".
            // Under 10 s it turns red and is drawn only in the first half of each second, so it
            // blinks.
            if ((secs = self.game.getRemainingTime() / 1000) < 0) {
                secs = 0;
            }
            String text = "";
            if (secs >= 60) {
                text = new StringBuffer(String.valueOf(text)).append(secs / 60).append(":").toString();
                secs %= 60;
            }
            if (secs < 10) {
                text = new StringBuffer(String.valueOf(text)).append("0").toString();
            }
            String timeText = new StringBuffer(String.valueOf(text)).append(secs).toString();
            if (self.game.getRemainingTime() >= 10000) {
                Font2.drawString(painter, timeText, 0, 0, 0xFFFF00);
            } else {
                if (self.game.getRemainingTime() % 1000 < 500) {
                    Font2.drawString(painter, timeText, 0, 0, 0xFF0000);
                }
            }
        }
        // Passenger countdown in whole seconds at bottom left: yellow from 5 s up, blinking red
        // below. The ride's message is drawn just under the top bar.
        if (self.game.getTimeLeft() > 1) {
            if (self.game.getTimeLeft() >= 5000) {
                Font2.drawString(painter, Integer.toString(self.game.getTimeLeft() / 1000), 2, self.getViewHeight() - self.bigFont.height, 0xFFFF00);
            } else {
                if (self.game.getTimeLeft() % 1000 < 500) {
                    Font2.drawString(painter, Integer.toString(self.game.getTimeLeft() / 1000), 2, self.getViewHeight() - self.bigFont.height, 0xFF0000);
                }
            }
            if (self.game.message != null) {
                Font2.drawString(painter, self.game.message, 0, self.topBar.getHeight(), 0xFFFF00);
            }
        } else if (self.game.getMode() == 2 && self.game.message != null) {
            Font2.drawString(painter, self.game.message, 0, self.topBar.getHeight(), 0xFFFF00);
        }
        // Money and fare counters, right-aligned inside the score panel area.
        self.drawScoreDigits(painter, self.moneyDigits, self.getViewWidth() - 34, 4, self.game.getShownMoney());
        self.drawScoreDigits(painter, self.fareDigits, self.getViewWidth() - 39, 34, self.game.getShownFare());
        // While the ride's message timer runs, the indicator frame for the current tip tier is
        // drawn centred near the bottom.
        if (self.game.messageTimer > 0) {
            self.arrowIndicator.setAnimation((byte) self.game.tipTier);
            self.arrowIndicator.paint(painter, self.getViewWidth() - self.arrowIndicator.getWidth() >> 1, self.getViewHeight() - (self.arrowIndicator.getHeight() << 1));
        }
        // State 7 shows a centred hint string.
        if (self.game.getState() == 7) {
            String hint = GameResources.getString(150);
            Font2.drawString(painter, hint, self.getViewWidth() - self.font.stringWidth(hint) >> 1, self.getViewHeight() >> 1, 0xFFFF00);
        }
        self.drawMessages(painter);
    }

    /**
     * Applies pending entity changes without drawing a frame.
     */
    final void refresh() {
        updateObjects();
    }

    /**
     * Switches the passenger clip by giving the chosen controller weight 1 and every other 0, and
     * restarts world time so the new clip plays from its start.
     */
    final void setAnimState(int state) {
        animTime = 0;
        animState = state;
        for (int i = 0; i < animControllers.length; i++) {
            if (i == state) {
                animControllers[i].setWeight(1.0f);
            } else {
                animControllers[i].setWeight(0.0f);
            }
        }
    }

    /**
     * Lends a free animated passenger model to a car. The first slot holding -1 takes the car
     * index, the slot goes into the car's packed[0], the texture comes from the car's passenger
     * look, and the model is shown. With both slots taken, packed[0] becomes -1.
     */
    public final void assignSlot(int carIndex) {
        Taxi taxi = gameState.getCar(carIndex);
        for (int slot = 0; slot < MAX_PASSENGERS_DISPLAYED; slot++) {
            if (slotPassengerIds[slot] == -1) {
                slotPassengerIds[slot] = carIndex;
                taxi.packed[0] = slot;
                applyAppearance(carIndex, slotNodes[slot]);
                slotNodes[slot].setRenderingEnable(true);
                return;
            }
        }
        taxi.packed[0] = -1;
    }

    /**
     * Gives the slot's run clip weight 1 for anim 0 and weight 0 for any other value. Does nothing
     * unless packed[0] is a valid slot that still records this car.
     */
    public final void setSlotAnim(int carIndex, int anim) {
        int slot;
        if ((slot = gameState.getCar(carIndex).packed[0]) < 0 || slot >= MAX_PASSENGERS_DISPLAYED) {
            return;
        }
        if (slotPassengerIds[slot] != carIndex) {
            return;
        }
        int j = 0;
        while (j < slotControllers[slot].length) {
            if (0 == anim) {
                slotControllers[slot][0].setWeight(1.0f);
            } else {
                slotControllers[slot][0].setWeight(0.0f);
            }
            j++;
        }
    }

    /**
     * Frees the car's slot and hides its model if the car owns one; packed[0] is reset to -1 in
     * every case.
     */
    public final void releaseSlot(int carIndex) {
        Taxi taxi;
        int slot;
        if ((slot = (taxi = gameState.getCar(carIndex)).packed[0]) >= 0 && slot < MAX_PASSENGERS_DISPLAYED && slotPassengerIds[slot] == carIndex) {
            setSlotAnim(carIndex, -1);
            slotPassengerIds[slot] = -1;
            slotNodes[slot].setRenderingEnable(false);
        }
        taxi.packed[0] = -1;
    }

    /**
     * Gives the first top-level Mesh of template dstIndex the appearance of the first top-level
     * Mesh of template srcIndex. Nothing happens if either template is missing or the source has
     * no such Mesh.
     */
    private void copyAppearance(int dstIndex, int srcIndex) {
        Group srcGroup = roadModels[srcIndex];
        Group dstGroup = roadModels[dstIndex];
        Appearance appearance = null;
        if (srcGroup != null && dstGroup != null) {
            for (int i = 0; i < srcGroup.getChildCount(); i++) {
                if (srcGroup.getChild(i) instanceof Mesh) {
                    appearance = ((Mesh) srcGroup.getChild(i)).getAppearance(0);
                    break;
                }
            }
            if (appearance == null) {
                return;
            }
            for (int i = 0; i < dstGroup.getChildCount(); i++) {
                if (dstGroup.getChild(i) instanceof Mesh) {
                    ((Mesh) dstGroup.getChild(i)).setAppearance(0, appearance);
                    return;
                }
            }
        }
    }

    final void bindPassengerModel(int carIndex) {
        applyAppearance(carIndex, passengerNode);
    }

    /**
     * Copies texture 0 of the car's passenger look (chosen from the slot's low two bits, as in
     * buildEntityNode) onto the first SkinnedMesh under node. Both searches step into groups the
     * way addFirstMesh does.
     */
    private void applyAppearance(int carIndex, Node node) {
        Appearance appearance = null;
        Taxi taxi;
        Group group;
        if (((taxi = gameState.getCar(carIndex)).getSlot() & 3) != 0) {
            group = propModels[23 + (taxi.getSlot() & 3) - 1];
        } else {
            group = propModels[1];
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChild(i) instanceof Mesh) {
                appearance = ((Mesh) group.getChild(i)).getAppearance(0);
                break;
            } else {
                if (group.getChild(i) instanceof Group) {
                    group = (Group) group.getChild(i);
                    i = -1;
                }
            }
        }
        Group group1 = (Group) node;
        for (int i = 0; i < group1.getChildCount(); i++) {
            if (group1.getChild(i) instanceof SkinnedMesh) {
                ((SkinnedMesh) group1.getChild(i)).getAppearance(0).setTexture(0, appearance.getTexture(0));
                return;
            } else {
                if (group1.getChild(i) instanceof Group) {
                    group1 = ((Group) group1.getChild(i));
                    i = -1;
                }
            }
        }
    }

    final void setGame(GameController newController) {
        gameController = newController;
    }

    final void setFont(Font2 newFont) {
        font = newFont;
    }

    final void setPlayer(RideController newGame) {
        game = newGame;
    }

    /**
     * Prepares the scene in small pieces and must be called until it returns true; each false
     * return means one more item was created or loaded. The first call makes the world, camera,
     * taxi, brake lights, shadow and arrow. Later calls go through the HUD images, road templates,
     * prop templates, entity nodes, one tile pool per type, the passenger and its seven clips, the
     * two slot models, and finally the fonts.
     */
    final boolean initScene(TaxiWorld taxiWorld) {
        gameState = taxiWorld;
        // Screens up to 300 pixels wide get the narrow cone.
        if (getViewWidth() <= 300) {
            viewAngle = VIEW_ANGLE_NARROW;
        } else {
            viewAngle = VIEW_ANGLE_WIDE;
        }
        yawSmoothed = 0;
        if (sceneRoot == null) {
            sceneRoot = new World();
            Background background;
            (background = new Background()).setColorClearEnable(false);
            // Only depth is cleared, because render paints the sky and ground fill before the 3D
            // pass.
            background.setDepthClearEnable(true);
            sceneRoot.setBackground(background);
            camera = new Camera();
            sceneRoot.addChild(camera);
            sceneRoot.setActiveCamera(camera);
            World world = loadWorld(taxiModelPaths[0]);
            camera.setTranslation(16, 0, 16);
            camera.setScale(1, 1, 1);
            camera.setOrientation(18, 0, 1, 0);
            taxiBody = attachNode(world, sceneRoot);
            taxiBody.setTranslation(0.0f, 0.0f, 0.0f);
            taxiBody.setOrientation(90.0f, 0.0f, 1.0f, 0.0f);
            brakeLights = attachNode(loadWorld(brakeLightPaths[0]), sceneRoot);
            shadow = attachNode(loadWorld(shadowPaths[0]), sceneRoot);
            arrow = attachNode(loadWorld("/arrow.m3g"), sceneRoot);
            // Returns right after creating the world, so the remaining stages start on the next
            // call.
            return false;
        }
        boolean allLoaded = false;
        // Loads exactly one missing HUD image per call; allLoaded is set once all seven exist.
        if (scorePanel == null) {
            scorePanel = GameResources.loadImage(518, false);
        } else if (meterIcon == null) {
            meterIcon = GameResources.loadImage(519, false);
        } else if (skyImage == null) {
            skyImage = GameResources.loadImage(517, false);
        } else if (moneyDigits == null) {
            moneyDigits = GameResources.loadImage(514, false);
        } else if (fareDigits == null) {
            fareDigits = GameResources.loadImage(515, false);
        } else if (arrowIndicator == null) {
            arrowIndicator = GameResources.loadFrameSet(512, -1, 513, true);
        } else if (topBar == null) {
            topBar = GameResources.loadImage(516, false);
        } else {
            allLoaded = true;
        }
        if (!allLoaded) {
            return false;
        }
        // Tile templates indexed by type; "null" entries have no model, and loadWorld returns null
        // for them.
        String[] roadPaths;
        (roadPaths = new String[80])[0] = "/Grass.m3g";
        roadPaths[1] = "/RoadPlain.m3g";
        roadPaths[2] = "/RoadStraight.m3g";
        roadPaths[3] = "/Sidewalk_Wide.m3g";
        roadPaths[4] = "/Sidewalk_Wide_90.m3g";
        roadPaths[5] = "/Sidewalk_Wide_2m.m3g";
        roadPaths[6] = "/RoadCorner.m3g";
        roadPaths[7] = "null";
        roadPaths[8] = "null";
        roadPaths[9] = "null";
        roadPaths[10] = "/RoadHill_2m.m3g";
        roadPaths[11] = "/RoadHill_2m_Mirror.m3g";
        roadPaths[12] = "/RoadRamp_2m.m3g";
        roadPaths[13] = "/RoadRamp_2m_Mirror.m3g";
        roadPaths[14] = "/RoadHill_4m.m3g";
        roadPaths[15] = "/RoadHill_4m_Mirror.m3g";
        roadPaths[16] = "/RoadRamp_4m.m3g";
        roadPaths[17] = "/RoadRamp_4m_Mirror.m3g";
        roadPaths[18] = "/GuardRail.m3g";
        roadPaths[19] = "/GuardRailCorner.m3g";
        roadPaths[20] = "/GuardRail_2m.m3g";
        roadPaths[21] = "/GuardRail_2m_Mirror.m3g";
        roadPaths[22] = "/Wall_Brick.m3g";
        roadPaths[23] = "/Wall_BrickCorner.m3g";
        roadPaths[24] = "/Fence.m3g";
        roadPaths[25] = "/FenceCorner.m3g";
        roadPaths[26] = "/Hill.m3g";
        roadPaths[27] = "null";
        roadPaths[28] = "/Path.m3g";
        roadPaths[29] = "/Cliff.m3g";
        roadPaths[30] = "/CliffStart.m3g";
        roadPaths[31] = "/CliffEnd.m3g";
        roadPaths[32] = "/Beach_Sand.m3g";
        roadPaths[33] = "/Beach_Transition.m3g";
        roadPaths[34] = "/Beach_Water.m3g";
        roadPaths[35] = "/stairs_2m.m3g";
        roadPaths[36] = "/Building06.m3g";
        roadPaths[37] = "/Building07.m3g";
        roadPaths[38] = "/Building08.m3g";
        roadPaths[39] = "/Building04.m3g";
        roadPaths[40] = "/Building10.m3g";
        roadPaths[41] = "/Building03.m3g";
        roadPaths[42] = "/Building01.m3g";
        roadPaths[43] = "/Building09.m3g";
        roadPaths[44] = "/Building05.m3g";
        roadPaths[45] = "/Building02.m3g";
        roadPaths[46] = "/Building06Corner.m3g";
        roadPaths[47] = "/Building06Side.m3g";
        roadPaths[48] = "/Building06Roof.m3g";
        roadPaths[49] = "/Building07Corner.m3g";
        roadPaths[50] = "/Building07Side.m3g";
        roadPaths[51] = "/Building07Roof.m3g";
        roadPaths[52] = "/Building08Corner.m3g";
        roadPaths[53] = "/Building08Side.m3g";
        roadPaths[54] = "/Building08Roof.m3g";
        roadPaths[55] = "/Building04Corner.m3g";
        roadPaths[56] = "/Building04Side.m3g";
        roadPaths[57] = "/Building04Roof.m3g";
        roadPaths[58] = "/Building10Corner.m3g";
        roadPaths[59] = "/Building10Side.m3g";
        roadPaths[60] = "/Building10Roof.m3g";
        roadPaths[61] = "/Building03Corner.m3g";
        roadPaths[62] = "/Building03Side.m3g";
        roadPaths[63] = "/Building03Roof.m3g";
        roadPaths[64] = "/Building01Corner.m3g";
        roadPaths[65] = "/Building01Side.m3g";
        roadPaths[66] = "/Building01Roof.m3g";
        roadPaths[67] = "/Building09Corner.m3g";
        roadPaths[68] = "/Building09Side.m3g";
        roadPaths[69] = "/Building09Roof.m3g";
        roadPaths[70] = "/Building05Corner.m3g";
        roadPaths[71] = "/Building05Side.m3g";
        roadPaths[72] = "/Building05Roof.m3g";
        roadPaths[73] = "/Building02Corner.m3g";
        roadPaths[74] = "/Building02Side.m3g";
        roadPaths[75] = "/Building02Roof.m3g";
        roadPaths[76] = "/RampTruckLow.m3g";
        roadPaths[77] = "/trolleyTracksStraight.m3g";
        roadPaths[78] = "/trolleyTracks_4m.m3g";
        roadPaths[79] = "/Road90.m3g";
        // Loads the first missing template and returns. "null" paths stay null and are passed over
        // again on every call.
        for (int i = 0; i < 80; i++) {
            if (roadModels[i] == null) {
                roadModels[i] = loadWorld(roadPaths[i]);
                if (roadModels[i] != null) {
                    return false;
                }
            }
        }
        // Once all templates exist, variant tiles take a base tile's appearance: hills, ramps and
        // type 79 from type 2, and each building's corner, side and roof from the building. These
        // assignments run again on each later call with the same result.
        copyAppearance(10, 2);
        copyAppearance(11, 2);
        copyAppearance(12, 2);
        copyAppearance(13, 2);
        copyAppearance(14, 2);
        copyAppearance(15, 2);
        copyAppearance(16, 2);
        copyAppearance(17, 2);
        copyAppearance(79, 2);
        copyAppearance(46, 36);
        copyAppearance(47, 36);
        copyAppearance(48, 36);
        copyAppearance(49, 37);
        copyAppearance(50, 37);
        copyAppearance(51, 37);
        copyAppearance(52, 38);
        copyAppearance(53, 38);
        copyAppearance(54, 38);
        copyAppearance(55, 39);
        copyAppearance(56, 39);
        copyAppearance(57, 39);
        copyAppearance(58, 40);
        copyAppearance(59, 40);
        copyAppearance(60, 40);
        copyAppearance(61, 41);
        copyAppearance(62, 41);
        copyAppearance(63, 41);
        copyAppearance(64, 42);
        copyAppearance(65, 42);
        copyAppearance(66, 42);
        copyAppearance(67, 43);
        copyAppearance(68, 43);
        copyAppearance(69, 43);
        copyAppearance(70, 44);
        copyAppearance(71, 44);
        copyAppearance(72, 44);
        copyAppearance(73, 45);
        copyAppearance(74, 45);
        copyAppearance(75, 45);
        copyAppearance(19, 18);
        copyAppearance(21, 20);
        copyAppearance(23, 22);
        copyAppearance(25, 24);
        copyAppearance(26, 0);
        copyAppearance(30, 29);
        copyAppearance(31, 29);
        copyAppearance(33, 32);
        copyAppearance(34, 32);
        copyAppearance(4, 3);
        copyAppearance(5, 3);
        copyAppearance(78, 77);
        // Prop templates indexed by entity type, plus passenger looks at 23 to 25, rings at 26 to
        // 30 and dollar markers at 31 to 35.
        String[] propPaths;
        (propPaths = new String[43])[0] = "null";
        propPaths[1] = "/pasngr_01_static.m3g";
        propPaths[2] = "/Goal.m3g";
        propPaths[3] = "null";
        propPaths[4] = "/Car01.m3g";
        propPaths[5] = "/Car_Van.m3g";
        propPaths[6] = "null";
        propPaths[7] = "null";
        propPaths[8] = "null";
        propPaths[9] = "null";
        propPaths[10] = "null";
        propPaths[11] = "null";
        propPaths[12] = "/Goal_Flag.m3g";
        propPaths[13] = "null";
        propPaths[14] = "null";
        propPaths[15] = "null";
        propPaths[16] = "null";
        propPaths[17] = "null";
        propPaths[18] = "null";
        propPaths[19] = "null";
        propPaths[20] = "null";
        propPaths[21] = "null";
        propPaths[22] = "null";
        propPaths[23] = "/pasngr_02_static.m3g";
        propPaths[24] = "/pasngr_03_static.m3g";
        propPaths[25] = "/pasngr_04_static.m3g";
        propPaths[26] = "/FareMarkerRing_Red.m3g";
        propPaths[27] = "/FareMarkerRing_Orange.m3g";
        propPaths[28] = "/FareMarkerRing_Yellow.m3g";
        propPaths[29] = "/FareMarkerRing_GreenYellow.m3g";
        propPaths[30] = "/FareMarkerRing_Green.m3g";
        propPaths[31] = "/FareMarkerDollar_Red.m3g";
        propPaths[32] = "/FareMarkerDollar_Orange.m3g";
        propPaths[33] = "/FareMarkerDollar_Yellow.m3g";
        propPaths[34] = "/FareMarkerDollar_GreenLight.m3g";
        propPaths[35] = "/FareMarkerDollar_Green.m3g";
        propPaths[36] = "null";
        propPaths[37] = "null";
        propPaths[38] = "null";
        propPaths[39] = "null";
        propPaths[40] = "null";
        propPaths[41] = "null";
        propPaths[42] = "null";
        boolean propLoaded = false;
        // One prop template per call, as with the road templates.
        for (int i = 0; i < 43; i++) {
            if (propModels[i] == null) {
                propModels[i] = loadWorld(propPaths[i]);
                if (propModels[i] != null) {
                    propLoaded = true;
                }
                if (propLoaded) {
                    return false;
                }
            }
        }
        // One node per map entry, built now so updateObjects only has to attach it when its car
        // becomes active.
        if (objectNodes == null) {
            objectNodes = new Node[gameState.getMap().getEntryCount()];
        }
        for (int i = 0; i < gameState.getMap().getEntryCount(); i++) {
            if (objectNodes[i] == null) {
                // buildEntityNode attaches what it builds, so the node is removed from sceneRoot
                // at once. A null result is retried on later calls.
                objectNodes[i] = buildEntityNode(gameState.getCar(i));
                if (objectNodes[i] != null) {
                    sceneRoot.removeChild(objectNodes[i]);
                    return false;
                }
            }
        }
        // Fills the tile pool of one type per call. Map cell 0 is set to that type with height
        // step 1 (0x200) so buildTileNode and buildBorderNode can build from it, then restored.
        for (int i = 0; i < 80; i++) {
            if (stashCount[i] != 25) {
                stashCount[i] = 25;
                stashPeak[i] = 0;
                int savedBase = gameState.getMap().getCell(0);
                gameState.getMap().setBaseCell(0, 0x200 | i);
                // Pre-built nodes fill the top entries 24, 23 and downward, so acquireTile uses
                // them before it reaches empty entries.
                for (int j = 0; j < tileStashSizes[i]; j++) {
                    tileStash[i][24 - j] = buildTileNode(0);
                    if (tileStash[i][24 - j] != null) {
                        sceneRoot.removeChild(tileStash[i][24 - j]);
                        Node node;
                        // For border types, the base and the feature are grouped into one pooled
                        // node. Both are lowered by 2 to cancel the height step of 0x200 and reset
                        // to a fixed turn (180 degrees for the base of type 76), because
                        // acquireTile sets position and rotation on the group.
                        if ((node = buildBorderNode(0)) != null) {
                            Group group = new Group();
                            sceneRoot.removeChild(node);
                            node.translate(0.0f, -2.0f, 0.0f);
                            tileStash[i][24 - j].translate(0.0f, -2.0f, 0.0f);
                            float angle = 0.0f;
                            if (i == 76) {
                                angle = 180.0f;
                            }
                            node.setOrientation(angle, 0.0f, 1.0f, 0.0f);
                            tileStash[i][24 - j].setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
                            group.addChild(node);
                            group.addChild(tileStash[i][24 - j]);
                            tileStash[i][24 - j] = group;
                        }
                    }
                }
                gameState.getMap().setBaseCell(0, savedBase);
                return false;
            }
        }
        if (passengerNode == null) {
            passengerNode = attachNode(loadWorld("/passenger.m3g"), sceneRoot);
            passengerNode.setScale(0.42f, 0.42f, 0.42f);
        }
        // Clips are bound to the passenger in two calls. The second ends with setAnimState(4)
        // after setAnimState(0), leaving getOut_good active at world time 0.
        if (animControllers[0] == null) {
            animControllers[0] = new AnimationController();
            animDurations[0] = loadAnimation("/run.m3g", (Group) passengerNode, animControllers[0]);
            animControllers[1] = new AnimationController();
            animDurations[1] = loadAnimation("/ride.m3g", (Group) passengerNode, animControllers[1]);
            animControllers[2] = new AnimationController();
            animDurations[2] = loadAnimation("/jumpIn.m3g", (Group) passengerNode, animControllers[2]);
            return false;
        } else if (animControllers[3] == null) {
            animControllers[3] = new AnimationController();
            animDurations[3] = loadAnimation("/jumpIn_L.m3g", (Group) passengerNode, animControllers[3]);
            animControllers[4] = new AnimationController();
            animDurations[4] = loadAnimation("/getOut_good.m3g", (Group) passengerNode, animControllers[4]);
            animControllers[5] = new AnimationController();
            animDurations[5] = loadAnimation("/getOut_bad.m3g", (Group) passengerNode, animControllers[5]);
            animControllers[6] = new AnimationController();
            animDurations[6] = loadAnimation("/getOut_badStart.m3g", (Group) passengerNode, animControllers[6]);
            setAnimState(0);
            setAnimState(4);
            return false;
        } else {
            // Builds one slot model per call with its own run controller, hidden and muted until
            // assignSlot uses it.
            for (int i = 0; i < 2; i++) {
                if (slotNodes[i] == null) {
                    slotNodes[i] = attachNode(loadWorld("/passenger.m3g"), sceneRoot);
                    slotNodes[i].setScale(0.42f, 0.42f, 0.42f);
                    slotNodes[i].setRenderingEnable(false);
                    slotControllers[i][0] = new AnimationController();
                    loadAnimation("/run.m3g", (Group) slotNodes[i], slotControllers[i][0]);
                    slotControllers[i][0].setWeight(0.0f);
                    slotPassengerIds[i] = -1;
                    return false;
                }
            }
            // Fonts are loaded last, and the method reports completion.
            bigFont = GameResources.loadFont(260, -1, 262, true);
            digitFont = GameResources.loadFont(261, -1, 262, true);
            return true;
        }
    }

    /**
     * Takes a pooled node for a cell, or returns null for an empty cell, an unknown type or a
     * used-up pool (more than 25 visible cells of one type). A pooled node is attached and placed
     * here. If the popped entry is empty, buildTileNode builds and attaches a node instead, which
     * is also written into the entry just popped.
     */
    private Node acquireTile(int cell) {
        int entry;
        int slot = (entry = gameState.getMap().getCell(cell)) & 0x7f;
        if (entry == 0 || slot >= 80) {
            return null;
        }
        if (stashCount[slot] <= 0) {
            return null;
        }
        Node node = tileStash[slot][--stashCount[slot]];
        // stashPeak keeps the largest number of this type's nodes in use at once.
        if (stashPeak[slot] < 25 - stashCount[slot]) {
            stashPeak[slot] = 25 - stashCount[slot];
        }
        if (node == null) {
            Node node1;
            if ((node1 = buildTileNode(cell)) != null) {
                tileStash[slot][stashCount[slot]] = node1;
            }
            createdCount++;
            createdTotal++;
            return node1;
        } else {
            // Same placement as buildTileNode. The orientation is set every time, because a reused
            // node may still carry the turn of its previous cell.
            Node node1;
            (node1 = attachNode(node, sceneRoot)).setTranslation(8 * (cell >> 7), 2 * (entry >> 9 & 0x3f), 8 * (cell & 127));
            int angle;
            if ((angle = 270 + 90 * (entry >> 7 & 3)) > 360) {
                angle -= 360;
            }
            node1.setOrientation(angle, 0.0f, 1.0f, 0.0f);
            return node1;
        }
    }

    /**
     * Detaches a tile node and pushes it back on its type's pool. The type is read from the cell's
     * current map entry, so the entry must not have changed since acquireTile.
     */
    private void releaseTile(Node node, int cell) {
        if (node == null) {
            return;
        }
        int slot = gameState.getMap().getCell(cell) & 0x7f;
        sceneRoot.removeChild(node);
        tileStash[slot][stashCount[slot]++] = node;
    }

    /**
     * Replaces the player's taxi, brake lights and shadow with the models for the camera's current
     * mode, then gives the brake light meshes the appearance of the body's first mesh.
     */
    public final void loadTaxiModel() {
        if (taxiBody != null) {
            sceneRoot.removeChild(taxiBody);
            taxiBody = null;
        }
        if (brakeLights != null) {
            sceneRoot.removeChild(brakeLights);
            brakeLights = null;
        }
        if (shadow != null) {
            sceneRoot.removeChild(shadow);
            shadow = null;
        }
        // Indexes the three path arrays, so the mode has to be 0 to 3.
        int modelIndex = gameState.getCamera().getMode();
        taxiBody = attachNode(loadWorld(taxiModelPaths[modelIndex]), sceneRoot);
        taxiBody.setTranslation(0.0f, 0.0f, 0.0f);
        taxiBody.setOrientation(90.0f, 0.0f, 1.0f, 0.0f);
        brakeLights = attachNode(loadWorld(brakeLightPaths[modelIndex]), sceneRoot);
        Group bodyGroup = (Group) taxiBody;
        Group brakeCursor = (Group) brakeLights;
        Appearance appearance = null;
        for (int i = 0; i < bodyGroup.getChildCount(); i++) {
            if (bodyGroup.getChild(i) instanceof Mesh) {
                appearance = ((Mesh) bodyGroup.getChild(i)).getAppearance(0);
                break;
            } else {
                if (bodyGroup.getChild(i) instanceof Group) {
                    bodyGroup = (Group) bodyGroup.getChild(i);
                    i = -1;
                }
            }
        }
        if (appearance != null) {
            for (int i = 0; i < brakeCursor.getChildCount(); i++) {
                if (brakeCursor.getChild(i) instanceof Mesh) {
                    ((Mesh) brakeCursor.getChild(i)).getAppearance(0);
                    ((Mesh) brakeCursor.getChild(i)).setAppearance(0, appearance);
                } else {
                    if (brakeCursor.getChild(i) instanceof SkinnedMesh) {
                        ((SkinnedMesh) brakeCursor.getChild(i)).getAppearance(0);
                        ((SkinnedMesh) brakeCursor.getChild(i)).setAppearance(0, appearance);
                        break;
                    } else {
                        if (brakeCursor.getChild(i) instanceof Group) {
                            brakeCursor = (Group) brakeCursor.getChild(i);
                            i = -1;
                        }
                    }
                }
            }
        }
        shadow = attachNode(loadWorld(shadowPaths[modelIndex]), sceneRoot);
    }

    /**
     * Loads an animation file and binds every AnimationTrack in it to controller. Each track is
     * added to the node in group whose user ID is stored in the track's user object. Returns the
     * duration of the first object's keyframe sequence, so the file's first object must be a
     * track.
     */
    private int loadAnimation(String path, Group group, AnimationController controller) {
        System.gc();
        Object3D[] objects;
        try {
            objects = Loader.load(path);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        if (objects == null) {
            System.out.println(new StringBuffer().append("ERROR:  Load of ").append(path).append(" FAILED -------------------").toString());
            return 0;
        }
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof AnimationTrack) {
                AnimationTrack track;
                (track = ((AnimationTrack) objects[i])).setController(controller);
                byte[] idBytes;
                int b0;
                // The target ID is four bytes, least significant first, each made unsigned: bytes
                // 5, 0, 0, 0 give ID 5, and a byte of -1 counts as 255.
                if ((b0 = (idBytes = (byte[]) ((Hashtable) track.getUserObject()).get(new Integer(134217727)))[0]) < 0) {
                    b0 += 256;
                }
                int b1;
                if ((b1 = idBytes[1]) < 0) {
                    b1 += 256;
                }
                int b2;
                if ((b2 = idBytes[2]) < 0) {
                    b2 += 256;
                }
                int b3;
                if ((b3 = idBytes[3]) < 0) {
                    b3 += 256;
                }
                // find returns the node under group that has that user ID; the track animates that
                // node.
                group.find(b0 | b1 << 8 | b2 << 16 | b3 << 24).addAnimationTrack(track);
            }
        }
        return ((AnimationTrack) objects[0]).getKeyframeSequence().getDuration();
    }

    public final Node getPassengerNode() {
        return passengerNode;
    }

    public final Node getTaxiNode() {
        return taxiBody;
    }

    public final Node getShadowNode() {
        return shadow;
    }

    public final Node getBrakeLightsNode() {
        return brakeLights;
    }

    public final Camera getCamera() {
        return sceneRoot.getActiveCamera();
    }

    /**
     * Moves the clocks forward by delta ms. Message positions move by velocity times delta and
     * their timers count down. A one-shot passenger clip past its duration returns to the ride
     * clip and tells the ride controller to step. The scene is then animated at the new time.
     */
    final void advance(int delta) {
        animTime += delta;
        for (int i = 0; i < 5; i++) {
            if (messageTimers[i] > 0) {
                int base = i << 2;
                messagePos[base] += messagePos[base + 2] * delta;
                messagePos[base + 1] += messagePos[base + 3] * delta;
                messageTimers[i] -= delta;
            }
        }

        switch (animState) {
            case ANIM_JUMP_IN:
            case ANIM_JUMP_IN_LEFT:
            case ANIM_GET_OUT_GOOD:
            case ANIM_GET_OUT_BAD:
                // animTime restarts at 0 in setAnimState, so each clip is timed from its own start
                // against its own duration.
                if (animTime >= animDurations[animState]) {
                    setAnimState(1);
                    game.stepState();
                }
                break;
        }
        sceneRoot.animate(animTime);
    }

    /**
     * Starts with no scene; initScene creates it. Only the two TileRow buffers and the Graphics3D
     * singleton are set up here.
     */
    GameScene() {
        viewAngle = VIEW_ANGLE_NARROW;
        spanBuffers = new TileRow[2];
        for (int i = 0; i < 2; i++) {
            spanBuffers[i] = new TileRow();
        }
        currentSpan = spanBuffers[0];
        previousSpan = spanBuffers[1];
        graphics3D = Graphics3D.getInstance();
        sceneRoot = null;
        font = null;
        digitFont = null;
        bigFont = null;
        topBar = null;
        arrowIndicator = null;
        scorePanel = null;
        meterIcon = null;
        skyImage = null;
        moneyDigits = null;
        fareDigits = null;
        brakeLights = null;
        shadow = null;
        taxiBody = null;
        for (int i = 0; i < 80; i++) {
            roadModels[i] = null;
        }
        for (int i = 0; i < 43; i++) {
            propModels[i] = null;
        }
    }

    /**
     * Moves the scene camera to target's position and orientation and derives the view state
     * render uses: grid x from world Z and grid y from world X, each divided by 8. angle in
     * degrees gets a half turn, is wrapped to at most 360 and becomes 16.16 radians (1144 is about
     * π/180); for example, 270 becomes 90 and a heading of 102960. The arrow is placed 4 units
     * along the view direction and 1 unit up, at fixed scale.
     */
    final void setCamera(Camera target, int angle) {
        float[] fs = new float[4];
        camera.getTranslation(fs);
        target.getTranslation(fs);
        camera.setTranslation(fs[0], fs[1], fs[2]);
        viewPosX = GameResources.floatToFixed(fs[2]) >> 3;
        viewPosZ = GameResources.floatToFixed(fs[0]) >> 3;
        target.getOrientation(fs);
        camera.setOrientation(fs[0], fs[1], fs[2], fs[3]);
        angle += 180;
        while (angle > 360) {
            angle -= 360;
        }
        heading = GameResources.fixedMul(angle << 16, 1144);
        target.getTranslation(fs);
        fs[0] += GameResources.fixedToFloat(gameController.getViewDir().x << 2);
        fs[1] += GameResources.fixedToFloat((gameController.getViewDir().y << 2) + 65536);
        fs[2] += GameResources.fixedToFloat(gameController.getViewDir().z << 2);
        arrow.setTranslation(fs[0], fs[1], fs[2]);
        arrow.setOrientation(18.0f, 1.0f, 0.0f, 0.0f);
        arrow.setScale(0.35f, 0.35f, 0.35f);
    }

    /**
     * Draws one glyph from a strip image. It clips to a w by 14 box at (x, y) and draws the image
     * shifted left by srcX, so the glyph at srcX falls inside the box; the previous clip is
     * restored afterwards.
     */
    private static void drawClippedImage(Painter painter, Image image, int srcX, int srcY, int x, int y, int w, int h) {
        Rect clip = new Rect(x, y, w, 14);
        painter.pushClip();
        painter.setClip(clip);
        painter.drawImage(image, x - srcX, y);
        painter.popClip();
    }

    /**
     * Draws a right-aligned number with 12-pixel digits from the strip (digit d at d * 12) and
     * 9-pixel glyphs at 120 and 129. Ones and tens go right of the 129 glyph at x, and hundreds to
     * its left. The lowest three digits are always drawn; higher digits only while the quotient is
     * non-zero, up to five more. For example, 12345 draws 5 at x+21, 4 at x+9, 3 at x-12, 2 at
     * x-24 and 1 at x-36.
     */
    private void drawScoreDigits(Painter painter, Image image, int x, int y, int value) {
        int xPos;
        drawClippedImage(painter, image, 129, 0, x, y, 9, 14);
        // The 120 glyph goes at x-45, in the gap left before the hundred-thousands digit, and only
        // for values above 100000.
        if (value > 100000) {
            drawClippedImage(painter, image, 120, 0, x - 9 - 36, y, 9, 14);
        }
        xPos = x + 9 + 12;
        drawClippedImage(painter, image, value % 10 * 12, 0, xPos, y, 12, 14);
        int rest;
        int rest2 = rest = value / 10;
        xPos -= 12;
        drawClippedImage(painter, image, rest % 10 * 12, 0, xPos, y, 12, 14);
        int rest3 = rest2 = rest2 / 10;
        xPos -= 21;
        drawClippedImage(painter, image, rest2 % 10 * 12, 0, xPos, y, 12, 14);
        int d = 0;
        while (d < 5) {
            xPos -= 12;
            // Leaves a 9-pixel gap before the third extra digit for the 120 glyph.
            if (d == 2) {
                xPos -= 9;
            }
            if ((rest3 = rest3 / 10) == 0) {
                break;
            }
            drawClippedImage(painter, image, rest3 % 10 * 12, 0, xPos, y, 12, 14);
            d++;
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
