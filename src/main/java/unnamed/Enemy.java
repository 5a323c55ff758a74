/*
 * Runs a fixed pool of 15 enemies kept in Rect.enemies through a per-tick state machine and draws
 * them back to front. update() visits every slot. A state 0 slot may be placed off screen on a
 * nearby path. State 1 follows that path's waypoints with turning and momentum. Seeing the player
 * moves an enemy to state 4, where it slides to a point beside the player and then waits in state
 * 2, while state 3 and an expired off-screen patrol fall back to 0. render() sorts visible enemies
 * by y into the shared drawOrder array and interleaves the HUD at the player's depth. Positions
 * carry 8 fractional bits and are shifted right by 8 before map or camera use.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy implements SpriteData{
    /**
     * Fixed-point map position; position >> 8 is the map coordinate that the camera offset is
     * subtracted from.
     */
    public Point position = new Point();
    /**
     * Point the enemy heads for: the next path segment while patrolling, or the spot beside the
     * player chosen by spawnNear while in state 4.
     */
    private Point target = new Point();
    /**
     * Index of the route segment being approached, not the one last reached; it wraps to 0 after
     * the route's last segment.
     */
    private byte waypointIndex;
    private byte routeIndex;
    /**
     * 0 is free, 1 patrols, 4 approaches target, 2 waits after arriving and 3 is freed on its next
     * tick; isAnyActive counts 2, 3 and 4 as active.
     */
    private byte state = 0;
    /**
     * Sprite direction 0..7 from angleToSector; render takes 0..4 from the normal strip and 5..7
     * from the mirrored one.
     */
    private int frame;
    /**
     * Heading with 8 extra low bits; heading >> 8 is what sin, cos and angleToSector receive.
     */
    private int heading;
    /**
     * Ramps by 64 per patrol tick up to 768.
     */
    private int speed;
    /**
     * Last tick's displacement, damped and added again on the next tick so movement keeps some
     * momentum.
     */
    private int driftX;
    private int driftY;
    /**
     * Shared by all enemies; only its low bit is read, to alternate the side spawnNear picks.
     */
    private static byte tickCounter;
    /**
     * Set while a patrolling enemy is off screen; render skips hidden enemies.
     */
    private boolean hidden;
    /**
     * Rect.currentTime() value after which an off-screen patrol is freed; reset to now + 6000
     * while on screen.
     */
    private long expireTime;

    /**
     * Indices of enemies that are not hidden this frame, in ascending position.y, so enemies with
     * larger y draw later and over smaller-y ones; drawCount says how many entries are valid.
     */
    private static short[] drawOrder = new short[15];
    private static short drawCount;

    // ---------------- State helpers ----------------
    private static boolean isOffScreen(Enemy enemy){
        // Drops the fractional bits and subtracts the camera to get screen coordinates before
        // Rect's visibility test.
        return Rect.isOffScreen(
            (enemy.position.x >> 8) - TileMap.getCameraX(),
            (enemy.position.y >> 8) - TileMap.getCameraY()
        );
    }

    /**
     * Copies the route segment at waypointIndex into target; callers advance or wrap waypointIndex
     * before calling.
     */
    private static void loadWaypoint(Enemy enemy){
        enemy.target.x = Rect.paths[enemy.routeIndex].segments[enemy.waypointIndex].x;
        enemy.target.y = Rect.paths[enemy.routeIndex].segments[enemy.waypointIndex].y;
    }

    /**
     * Returns false in phases 1, 3, 4 and 5. Levels whose levelAngles entry is 0x5A00 or 0x10E00
     * need a trace distance under 800 plus an overlap of the player box (x-7, y-3, 14, 6) and the
     * enemy box (x-3, y-3, 6, 6). On every other level a trace distance under 144 is enough.
     */
    private static boolean hasLineOfSight(Enemy enemy, int playerX, int playerY){
        if(GameState.phase == 3 || GameState.phase == 1 || GameState.phase == 4 || GameState.phase == 5){
            return false;
        }

        int playerTileX = playerX >> 8;
        int playerTileY = playerY >> 8;
        int enemyTileX = enemy.position.x >> 8;
        int enemyTileY = enemy.position.y >> 8;

        boolean meleeOnly = false;
        if(SpriteData.levelAngles[GameState.levelIndex] == 0x5A00 || SpriteData.levelAngles[GameState.levelIndex] == 0x10E00){
            meleeOnly = true;
        }

        if(!meleeOnly){
            int dist = Rect.traceDistance(playerTileX, playerTileY, enemyTileX, enemyTileY, 0);
            return dist < 144;
        }

        int dist = Rect.traceDistance(playerTileX, playerTileY, enemyTileX, enemyTileY, 0);
        if(dist < 800 && Rect.overlaps(playerTileX - 7, playerTileY - 3, 14, 6, enemyTileX - 3, enemyTileY - 3, 6, 6)){
            return true;
        }
        return false;
    }

    /**
     * True when any slot is in state 2, 3 or 4; update uses it to block new spawns and to free
     * off-screen patrols while another enemy is engaging. All 15 slots must be non-null.
     */
    private static boolean isAnyActive(){
        for(int i = 0; i < 15; i++){
            Enemy enemy = Rect.enemies[i];
            if(enemy.state == 4 || enemy.state == 2 || enemy.state == 3){
                return true;
            }
        }
        return false;
    }

    /**
     * Target is the player position plus the vector (±3328, 0) rotated by the player's heading,
     * using x·cos − y·sin and x·sin + y·cos with y = 0. The counter is incremented first, so the
     * sign alternates per call; byte overflow from 127 to -128 still flips the low bit.
     */
    private static void spawnNear(Enemy enemy){
        int side = ++tickCounter;
        side &= 1;

        int r = GameState.playerHeading >> 8;
        int offX;
        int offY;
        if(side == 0){
            offX = Rect.mulFixed(-3328, Rect.cos(r)) - Rect.mulFixed(0, Rect.sin(r));
            offY = Rect.mulFixed(0, Rect.cos(r)) + Rect.mulFixed(-3328, Rect.sin(r));
        } else {
            offX = Rect.mulFixed(3328, Rect.cos(r)) - Rect.mulFixed(0, Rect.sin(r));
            offY = Rect.mulFixed(0, Rect.cos(r)) + Rect.mulFixed(3328, Rect.sin(r));
        }
        enemy.target.x = GameState.playerX + offX;
        enemy.target.y = GameState.playerY + offY;
    }

    /**
     * anyActive is sampled once before the loop, so a slot that becomes active mid-loop does not
     * block spawns for later slots until the next call.
     */
    public static void update(){
        int spawns = 0;
        boolean anyActive = isAnyActive();
        for(int i = 0; i < 15; i++){
            Enemy enemy = Rect.enemies[i];
            switch(enemy.state){
                case 0: {
                    // spawning/idle
                    if(anyActive || spawns >= 4) break;
                    // spawns counts attempts, not successes, so at most four idle slots try per
                    // tick.
                    spawns++;
                    if(enemy.state != 0) break;

                    // Takes the first path whose center is within trace distance 50*1024 of the
                    // player and for which Rect.pick(2) returns 0; if no path is taken the slot
                    // stays idle.
                    int routeIndex = -1;
                    for(int p = 0; p < Path.lastCount; p++){
                        int dist = Rect.traceDistance(GameState.playerX >> 8, GameState.playerY >> 8, Rect.paths[p].center.x, Rect.paths[p].center.y, 0);
                        if(dist < 50 * 1024){
                            if(Rect.pick(2) != 0){
                                continue;
                            }
                            routeIndex = p;
                            break;
                        }
                    }
                    if(routeIndex == -1) break;
                    enemy.routeIndex = (byte) routeIndex;

                    // Starting segment, rejected below if another non-idle enemy on the same route
                    // has waypointIndex equal to it or to the next index.
                    int wp = Rect.pick(Rect.paths[routeIndex].count - 1);
                    if(wp == -1) break;

                    boolean occupied = false;
                    for(int s = 0; s < 15; s++){
                        Enemy other = Rect.enemies[s];
                        if(other.state == 0){
                            continue;
                        }
                        if(other.routeIndex != enemy.routeIndex){
                            continue;
                        }
                        if(other.waypointIndex == (byte) wp || other.waypointIndex == (byte) wp + 1){
                            occupied = true;
                            break;
                        }
                    }
                    if(occupied) break;

                    // The enemy is placed at segment wp and heads for wp + 1.
                    enemy.waypointIndex = (byte) wp;
                    enemy.waypointIndex++;
                    enemy.position.x = Rect.paths[enemy.routeIndex].segments[wp].x;
                    enemy.position.y = Rect.paths[enemy.routeIndex].segments[wp].y;
                    // A placement that would be on screen is abandoned; the slot stays in state 0
                    // and tries again on a later tick.
                    if(!isOffScreen(enemy)) break;

                    enemy.expireTime = Rect.currentTime() + 6000;
                    loadWaypoint(enemy);
                    enemy.state = 1;
                    enemy.frame = 0;

                    int tx = Rect.paths[enemy.routeIndex].segments[enemy.waypointIndex].x;
                    int ty = Rect.paths[enemy.routeIndex].segments[enemy.waypointIndex].y;
                    // Starts out facing its first target so the turn logic begins with no
                    // difference; direction's result is shifted up to the heading's scale.
                    enemy.heading = Rect.direction(enemy.position.x >> 8, enemy.position.y >> 8, tx >> 8, ty >> 8) << 8;
                    enemy.speed = 0;
                    enemy.driftX = 0;
                    enemy.driftY = 0;
                    break;
                }
                case 1: {
                    // patrolling
                    if(!isOffScreen(enemy)){
                        // While visible the patrol stays alive and is drawn.
                        enemy.expireTime = Rect.currentTime() + 6000;
                        enemy.hidden = false;
                        // A sighting switches to the approach state with a target beside the
                        // player and starts the global alert.
                        if(enemy.hasLineOfSight(enemy, GameState.playerX, GameState.playerY)){
                            enemy.state = 4;
                            enemy.spawnNear(enemy);
                            GameState.startAlert(enemy);
                            GameState.updateAlert();
                            break;
                        } else {
                            // With no sighting, a locked target, the player within 392 and
                            // viewRange above 768, an alert deadline more than 450 ahead is pulled
                            // in to now + 450.
                            if(GameState.lockedTarget != -1){
                                int dist = Rect.traceDistance(GameState.playerX >> 8, GameState.playerY >> 8, enemy.position.x >> 8, enemy.position.y >> 8, 0);
                                if(dist < 49 * 8 && GameState.viewRange > 96 * 8){
                                    if(GameState.alertUntil - Rect.currentTime() >= 450){
                                        GameState.alertUntil = Rect.currentTime() + 450;
                                    }
                                }
                            }
                        }
                    } else {
                        enemy.hidden = true;
                        // Off screen, the slot is freed once expireTime passes or another enemy is
                        // engaging; a freed patrol skips movement this tick.
                        if(Rect.currentTime() > enemy.expireTime || isAnyActive()){
                            enemy.state = 0;
                            break;
                        }
                    }

                    // update movement
                    if(Rect.traceDistance(enemy.position.x >> 8, enemy.position.y >> 8, Rect.paths[enemy.routeIndex].segments[enemy.waypointIndex].x >> 8, Rect.paths[enemy.routeIndex].segments[enemy.waypointIndex].y >> 8, 0) < 16){
                        // Within trace distance 16 of the current target the next segment becomes
                        // the target, wrapping to 0 after the last.
                        enemy.waypointIndex++;
                        if(enemy.waypointIndex >= Rect.paths[enemy.routeIndex].count){
                            enemy.waypointIndex = 0;
                        }
                        enemy.loadWaypoint(enemy);
                    }

                    int tx = Rect.paths[enemy.routeIndex].segments[enemy.waypointIndex].x;
                    int ty = Rect.paths[enemy.routeIndex].segments[enemy.waypointIndex].y;
                    int ang;
                    // If direction throws, update returns at once and later slots are not
                    // processed this tick.
                    try {
                        ang = Rect.direction(enemy.position.x >> 8, enemy.position.y >> 8, tx >> 8, ty >> 8) << 8;
                    } catch (Exception ex) {
                        return;
                    }

                    // Example: heading 0 and ang 20000 differ by 20000, which lies between 8192
                    // and 83968, so the heading steps; heading < ang and 20000 <= 46080, so it
                    // gains 8192. A difference below 8192 or above 16*5248 = 83968 snaps straight
                    // to ang.
                    int diffAngle = GameState.wrapAngle(Math.abs(ang - enemy.heading));
                    if(diffAngle < 8192 || diffAngle > 16 * 5248){
                        enemy.heading = ang;
                    } else {
                        boolean turnRight = enemy.heading > ang ? enemy.heading - ang > 46080 : ang - enemy.heading <= 46080;
                        if(turnRight){
                            enemy.heading += 8192;
                        } else {
                            enemy.heading -= 8192;
                        }
                    }
                    enemy.heading = GameState.wrapAngle(enemy.heading);

                    // From 0 the speed reaches its cap of 768 after 12 ticks.
                    if(enemy.speed < 256 * 3){
                        enemy.speed += 64;
                        if(enemy.speed > 256 * 3){
                            enemy.speed = 256 * 3;
                        }
                    }

                    // Step along the heading with y negated, then divided by 1280.
                    int dirX = Rect.mulFixed(enemy.speed, Rect.sin(enemy.heading >> 8));
                    int dirY = -Rect.mulFixed(enemy.speed, Rect.cos(enemy.heading >> 8));
                    dirX = Rect.div(dirX, 1280);
                    dirY = Rect.div(dirY, 1280);
                    // The previous step is damped by mulFixed with 207 before it is added, and the
                    // combined step becomes the next drift, so momentum decays tick by tick.
                    enemy.driftX = Rect.mulFixed(enemy.driftX, 207);
                    enemy.driftY = Rect.mulFixed(enemy.driftY, 207);

                    int nx = enemy.position.x + dirX + enemy.driftX;
                    int ny = enemy.position.y + dirY + enemy.driftY;
                    enemy.driftX = nx - enemy.position.x;
                    enemy.driftY = ny - enemy.position.y;
                    enemy.position.x = nx;
                    enemy.position.y = ny;
                    enemy.frame = angleToSector(enemy.heading >> 8);
                    break;
                }
                // Waiting: a new sighting restarts the approach with a fresh target, and leaving
                // the screen frees the slot; if both happen in one tick the slot ends in state 0.
                case 2: {
                    // delayed state
                    if(enemy.hasLineOfSight(enemy, GameState.playerX, GameState.playerY)){
                        enemy.state = 4;
                        enemy.spawnNear(enemy);
                        GameState.startAlert(enemy);
                    }
                    if(isOffScreen(enemy)){
                        enemy.state = 0;
                    }
                    break;
                }
                case 3: {
                    // disabled
                    enemy.state = 0;
                    break;
                }
                // Refreshes the alert each tick and moves each axis toward target with step 896
                // via GameState.approach; only exact arrival on both axes switches to state 2.
                case 4: {
                    // cooldown toward target
                    GameState.updateAlert();
                    enemy.position.x = GameState.approach(enemy.position.x, enemy.target.x, 896);
                    enemy.position.y = GameState.approach(enemy.position.y, enemy.target.y, 896);
                    if(enemy.position.x == enemy.target.x && enemy.position.y == enemy.target.y){
                        enemy.state = 2;
                    }
                    // Spins the heading by 11520 per tick so the frame cycles while the enemy
                    // slides.
                    enemy.heading += 11520;
                    enemy.heading = GameState.wrapAngle(enemy.heading);
                    enemy.frame = angleToSector(enemy.heading >> 8);
                    break;
                }
            }
        }
    }

    /**
     * Picks the nearest of the 9 angleTable entries by Rect.angleDistance and keeps the first on
     * ties; index 8 folds to 0, so results are 0..7.
     */
    public static int angleToSector(int value){
        // Restores the scale the caller's >> 8 dropped, with zero low bits.
        value <<= 8;
        int best = 0x0FFFFFFF;
        int sector = 0;
        for(int i = 0; i < 9; i++){
            int dist = (Rect.angleDistance(SpriteData.angleTable[i] - value));
            if(dist < best){
                best = dist;
                sector = i;
            }
        }
        if(sector >= 8){
            sector = 0;
        }
        return sector;
    }

    // ---------------- Rendering ----------------
    public static void render(Graphics graphics){
        // drawn stops the HUD being slotted between enemies. At the end the HUD is drawn if it
        // never was or if alertTimer is nonzero, so a running timer draws it over every enemy.
        // With alertLevel 1 and a zero timer, render does not draw it.
        boolean drawn = false;
        if(GameState.alertLevel == 1 || GameState.alertTimer != 0){
            drawn = true;
        }

        drawCount = 0;
        // An exception ends sorting early and keeps the entries counted so far.
        try {
            for(short i = 0; i < 15; i++){
                Enemy enemy = Rect.enemies[i];
                if(enemy.hidden){
                    continue;
                }
                // keep drawOrder sorted by y: insert in place, or append when below the last entry
                if(drawCount > 0 && enemy.position.y < Rect.enemies[drawOrder[drawCount - 1]].position.y){
                    boolean inserted = false;
                    for(short d = 0; d < drawCount && !inserted; d++){
                        short old = drawOrder[d];
                        if(enemy.position.y < Rect.enemies[old].position.y){
                            // Each step writes i one slot left and moves the displaced entry
                            // right, so the loop ends with i at d.
                            for(short j = drawCount; j > d; j--){
                                short tmp = drawOrder[j - 1];
                                drawOrder[j - 1] = i;
                                drawOrder[j] = tmp;
                            }
                            inserted = true;
                        }
                    }
                } else {
                    drawOrder[drawCount] = i;
                }
                drawCount++;
            }
        } catch (Exception ex) {
        }

        int ox = TileMap.getCameraX();
        int oy = TileMap.getCameraY();
        Image bodyImg = Rect.enemyImages[0];
        Image mirrorImg = Rect.enemyMirrorImages[0];

        for(int o = 0; o < drawCount; o++){
            short i = drawOrder[o];
            Enemy enemy = Rect.enemies[i];
            if(enemy.hidden){
                continue;
            }
            switch(enemy.state){
                case 0: {
                    break;
                }
                default: {
                    // The HUD goes just before the first enemy whose y exceeds the player's, so
                    // enemies lower than the player cover it.
                    if(!drawn && GameState.playerY < enemy.position.y){
                        GameState.drawHud(graphics);
                        drawn = true;
                    }
                    // The 16×14 cell is centered on the position. Clipping to it lets a whole
                    // sprite strip be drawn shifted left so that only one frame shows.
                    int dx = (enemy.position.x >> 8) - ox - 8;
                    int dy = (enemy.position.y >> 8) - oy - 7;
                    int f = enemy.frame;
                    graphics.setClip(dx, dy, 16, 14);
                    // Frames 5 to 7 use the mirrored strip at column frameOffsets[f - 5]; frames 0
                    // to 4 use column f of the normal strip, with anchor 20 (TOP|LEFT).
                    if(f > 4){
                        f -= 5;
                        graphics.drawImage(mirrorImg, dx - SpriteData.frameOffsets[f] * 16, dy, 0);
                    } else {
                        graphics.drawImage(bodyImg, dx - f * 16, dy, 20);
                    }
                    break;
                }
            }
        }

        if(!drawn || GameState.alertTimer != 0){
            GameState.drawHud(graphics);
        }
    }
}
