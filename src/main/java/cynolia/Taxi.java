package cynolia;

/**
 * A single taxi, vehicle or object instance in the 3D world.
 *
 * <p>A Taxi handles its own movement update, steering, collision
 * response and route following. It references the shared GameController
 * for world access (map, player car, target position) and slot
 * handling.</p>
 */
public final class Taxi {
    /** Movement strategy selector (0 to 4), chosen by the type. */
    private int driveMode;

    /** The route definition this taxi was created from. */
    private ItemInfo route;

    /** Squared distance threshold for the path-blocking check in drive mode 2. */
    private int blockRangeSq;
    /** Minimum facing dot product for the path-blocking check in drive mode 2. */
    private int blockMinFacing;

    /**
     * The game context providing access to world state and shared
     * resources.
     */
    private GameController game;

    /**
     * Route node state.
     *
     * <p>Index 0 holds the current map cell (-1 until the first lookup),
     * indices 2 and 3 hold the X and Y of the next node.</p>
     */
    public int[] packed;

    /** Movement and state flags (combinable bitfield). */
    private int flags;

    /** Taxi type, taken from the route definition (-1 when deactivated). */
    private int type;
    /** Current X position (fixed-point). */
    private int posX;
    /** Current Y position (fixed-point). */
    private int posY;
    /** Current height (fixed-point). */
    private int height;
    /** Footprint size along X (fixed-point). */
    private int sizeX;
    /** Footprint size along Y (fixed-point). */
    private int sizeY;
    /** Body height (fixed-point). */
    private int bodyHeight;
    /** Slot index, taken from the route definition. */
    private int slot;

    /** Current heading angle (23592960 = full circle). */
    private int heading;
    /** Displayed heading, eased toward {@link #heading}. */
    private int lastHeading;
    /** Ground slope angle along X, shown as the body's pitch. */
    private int pitch;
    /** Ground slope angle along Y, shown as the body's roll. */
    private int roll;
    /** Index of this object's node in the scene (-1 = none). */
    private int nodeIndex;
    /** Spin direction while airborne: +1, -1 or 0. */
    private int turnSign;

    /** Cooldown tick count before the next route step. */
    private int cooldown;

    /** Speed scale for this type. */
    private int pushScale;

    /**
     * Direction of travel, a unit vector in 16.16 where 65536 is 1.0.
     */
    private int dirX;
    private int dirY;
    /**
     * Distance per tick along the direction; a negative value moves backward.
     */
    private int speed;
    /** Vertical speed (positive = falling). */
    private int fallSpeed;

    /** Movement target X. */
    private int goalX;
    /** Movement target Y. */
    private int goalY;
    /** Target speed set by {@link #moveTo}. */
    private int goalSpeed;
    /** Target heading set by {@link #moveTo} and {@link #steerTo}. */
    private int goalHeading;
    /** Position for the next frame, committed by {@link #commitPosition()}. */
    private int nextX;
    private int nextY;
    /** Height for the next frame. */
    private int nextHeight;

    /** Tick counter for the type 1 stop at the detour point. */
    private int timer;

    /** Rotation axis vectors: X axis, Y axis (vertical), Z axis. */
    private Vec3[] axes;
    /** Half the body's size along each axis: {@code (sizeX/2, bodyHeight/2, sizeY/2)}. */
    public Vec3 halfExtents;
    /**
     * Body centre at the next-frame position:
     * {@code (nextX, nextHeight + bodyHeight/2, nextY)}.
     */
    public Vec3 nextCentre;
    /**
     * Body centre at the current position:
     * {@code (posX, height + bodyHeight/2, posY)}.
     */
    public Vec3 centre;
    /** Projected goal point for the path-blocking check. */
    private Vec3 goalVec;
    /** Offset to the goal, then the movement direction, for the path-blocking check. */
    public Vec3 offsetVec;
    /** Length of half the footprint. */
    public int flatRadius;
    /** Length of half the footprint and half the body height. */
    public int boundRadius;

    public int next;
    public int prev;
    public boolean active;
    /**
     * Shared temporaries, overwritten by tryDetour, tryAvoid and the wall check in update. Do not
     * keep values in them across calls.
     */
    private Vec3 scratchA;
    private Vec3 scratchB;

    /**
     * Creates a new Taxi with default values.
     */
    public Taxi() {
        packed = new int[4];
        route = null;
        flags = 0;
        dirX = 0;
        dirY = 0;
        speed = 0;
        fallSpeed = 0;
        pushScale = 128 << 10;
        cooldown = 0;
        goalX = -1;
        goalY = -1;
        axes = new Vec3[3];
        for (int i = 0; i < 3; i++) {
            axes[i] = new Vec3();
        }
        halfExtents = new Vec3();
        nextCentre = new Vec3();
        centre = new Vec3();
        goalVec = new Vec3();
        offsetVec = new Vec3();
        scratchA = new Vec3();
        scratchB = new Vec3();
    }

    /**
     * Sets the shared game context reference.
     * Must be called before any movement operations.
     *
     * @param gameContext the game context
     */
    public final void setGame(GameController gameContext) {
        this.game = gameContext;
    }

    /**
     * Assigns a route definition to this taxi and initializes it
     * from the route stats.
     *
     * @param routeItem the route definition
     */
    public final void setRoute(ItemInfo routeItem) {
        this.route = routeItem;
        initFromRoute();
        // Set after initFromRoute, so a taxi given a route has no scene node.
        nodeIndex = -1;
    }

    /**
     * Initializes the movement state from the assigned route definition.
     * Sets position, direction, speed, per-type parameters, and resets
     * the rotation axes.
     */
    public final void initFromRoute() {
        if (route == null) {
            return;
        }

        type = route.type;
        posX = route.x;
        posY = route.y;
        slot = route.slot;

        heading = 0;
        lastHeading = 0;
        pitch = 0;
        roll = 0;
        height = 0;
        // Flag 256 is set so that the first updateSlope samples the ground.
        flags = 0x100;
        dirX = 0;
        dirY = 0;
        speed = 0;
        fallSpeed = 0;

        nextX = posX;
        nextY = posY;
        turnSign = 0;

        // Per-type parameters
        switch (type) {
            case 0:
                sizeX = 2458;
                sizeY = 2458;
                bodyHeight = 4096;
                driveMode = 1;
                pushScale = 98304;
                break;
            case 1:
                sizeX = 2458;
                sizeY = 2458;
                bodyHeight = 8192;
                driveMode = 0;
                pushScale = 0;
                setFlag(128);
                setFlag(2048);
                break;
            case 2:
                sizeX = 65536;
                sizeY = 65536;
                bodyHeight = 32768;
                driveMode = 4;
                pushScale = 0;
                break;
            case 4:
                sizeX = 17588;
                sizeY = 7160;
                bodyHeight = 6000;
                driveMode = 2;
                pushScale = 58982;
                // -1 makes the first type 4 update look up its node.
                packed[0] = -1;
                break;
            case 6:
                sizeX = 2458;
                sizeY = 2458;
                bodyHeight = 62783;
                driveMode = 3;
                break;
            case 8:
                sizeX = 4096;
                sizeY = 4096;
                bodyHeight = 4096;
                driveMode = 1;
                pushScale = 98304;
                break;
            case 9:
                sizeX = 5579;
                sizeY = 7700;
                bodyHeight = 7537;
                driveMode = 1;
                pushScale = 81920;
                break;
            case 10:
                sizeX = 5579;
                sizeY = 7700;
                bodyHeight = 7537;
                driveMode = 1;
                pushScale = 81920;
                break;
            case 12:
                bodyHeight = 2458;
                sizeX = sizeY = 2458;
                driveMode = 0;
                pushScale = 65536;
                setFlag(512);
                packed[0] = 0;
                break;
            default:
                bodyHeight = 2458;
                sizeX = sizeY = 2458;
                driveMode = 0;
                pushScale = 65536;
                break;
        }

        nextCentre.set(nextX, nextHeight + (bodyHeight >> 1), nextY);
        centre.set(posX, height + (bodyHeight >> 1), posY);

        halfExtents.set(sizeX >> 1, 0, sizeY >> 1);
        // For types 0, 1 and 6 this is the length of (1229, 0, 1229), about 1738.
        flatRadius = halfExtents.length();
        halfExtents.set(sizeX >> 1, bodyHeight >> 1, sizeY >> 1);
        boundRadius = halfExtents.length();

        // Initialize rotation matrix columns (identity rotation)
        axes[0].set(65536, 0, 0);
        axes[1].set(0, 65536, 0);
        axes[2].set(0, 0, 65536);
    }

    /**
     * Places the taxi at position (x, y) on the ground.
     * Clears the movement flags and the cooldown.
     *
     * @param x initial X position (fixed-point)
     * @param y initial Y position (fixed-point)
     */
    public final void setPosition(int x, int y) {
        posX = x;
        nextX = x;
        posY = y;
        nextY = y;

        // Needs setGame to have been called first.
        RoadGrid map = game.getWorld().getMap();
        height = map.heightAt(posX, posY);
        nextHeight = height;

        nextCentre.set(nextX, nextHeight + (bodyHeight >> 1), nextY);
        centre.set(posX, height + (bodyHeight >> 1), posY);

        setFlag(256);

        clearFlag(1);
        clearFlag(2);
        clearFlag(4);
        clearFlag(8);
        clearFlag(16);
        cooldown = 0;
    }

    /**
     * Sets the taxi height directly and marks the taxi as changed.
     *
     * @param height the height value to set (fixed-point)
     */
    public final void setHeight(int height) {
        this.height = height;
        nextHeight = height;

        nextCentre.set(nextX, nextHeight + (bodyHeight >> 1), nextY);
        centre.set(posX, height + (bodyHeight >> 1), posY);

        setFlag(256);
    }

    /**
     * Deactivates this taxi by clearing its type.
     *
     * @param score ignored
     */
    public final void deactivate(int score) {
        type = -1;
    }

    // === Accessors ===

    /**
     * Returns the route definition that originated this taxi.
     *
     * @return the {@link ItemInfo} route, or null
     */
    public final ItemInfo getRoute() {
        return route;
    }

    /**
     * Returns the taxi type.
     *
     * @return the type
     */
    public final int getType() {
        return type;
    }

    /**
     * Returns the slot index of this taxi.
     *
     * @return the slot index
     */
    public final int getSlot() {
        return slot;
    }

    /**
     * Returns the current X position (fixed-point world coordinate).
     *
     * @return X position
     */
    public final int getX() {
        return posX;
    }

    /**
     * Returns the current Y position (fixed-point world coordinate).
     *
     * @return Y position
     */
    public final int getY() {
        return posY;
    }

    /**
     * Returns the current height.
     *
     * @return height (fixed-point)
     */
    public final int getHeight() {
        return height;
    }

    /**
     * Returns the push scale for this taxi's type.
     *
     * @return push scale
     */
    public final int getPushScale() {
        return pushScale;
    }

    /**
     * Returns the movement direction X component (unit vector).
     *
     * @return direction X
     */
    public final int getDirX() {
        return dirX;
    }

    /**
     * Returns the movement direction Y component (unit vector).
     *
     * @return direction Y
     */
    public final int getDirY() {
        return dirY;
    }

    /**
     * Returns the current movement speed.
     *
     * @return speed (fixed-point)
     */
    public final int getSpeed() {
        return speed;
    }

    /**
     * Returns the current heading angle.
     *
     * @return heading (0 to 23592960)
     */
    public final int getHeading() {
        return heading;
    }

    /**
     * Returns the ground slope angle along X.
     *
     * @return pitch
     */
    public final int getPitch() {
        return pitch;
    }

    /**
     * Returns the ground slope angle along Y.
     *
     * @return roll
     */
    public final int getRoll() {
        return roll;
    }

    /**
     * Returns the index of this object's node in the scene (-1 if none).
     *
     * @return node index
     */
    public final int getNodeIndex() {
        return nodeIndex;
    }

    /**
     * Sets the index of this object's node in the scene.
     *
     * @param nodeIndex the node index (-1 for none)
     */
    public final void setNodeIndex(int nodeIndex) {
        this.nodeIndex = nodeIndex;
    }

    /**
     * Returns the current drive mode.
     *
     * @return the drive mode
     */
    final int getDriveMode() {
        return driveMode;
    }

    /**
     * Returns the body height.
     *
     * @return body height (fixed-point)
     */
    final int getBodyHeight() {
        return bodyHeight;
    }

    /**
     * This is a square test, not a round one. A point exactly range away on both axes counts as
     * inside.
     */
    final boolean isOutsideBox(int x, int y, int range) {
        int dx = x - posX;
        if (dx > range || dx < -range) {
            return true;
        }
        int dy = y - posY;
        return dy > range || dy < -range;
    }

    // === Flag queries ===

    /**
     * Tests whether the given flag is set.
     *
     * @param physflag the flag to test
     * @return true if the flag is set
     */
    final boolean hasFlag(int physflag) {
        return (flags & physflag) != 0;
    }

    /**
     * Sets a flag on this taxi.
     *
     * @param physflag the flag to set
     */
    final void setFlag(int physflag) {
        flags |= physflag;
    }

    /**
     * Clears a flag on this taxi.
     *
     * @param physflag the flag to clear
     */
    final void clearFlag(int physflag) {
        flags &= ~physflag;
    }

    // === Movement ===

    /**
     * If flag 1 is not set, sets flag 4 and extends the cooldown
     * via {@link #setCooldown(boolean)}.
     */
    private void handleBlocked() {
        // While airborne (flag 1) a blocked path is ignored.
        if (!hasFlag(1)) {
            setFlag(4);
            setCooldown(false);
        }
    }

    /**
     * Resets speed, target speed and spin to zero and clears flag 64.
     */
    private void resetSpeed() {
        speed = 0;
        goalSpeed = 0;
        turnSign = 0;
        clearFlag(64);
    }

    /**
     * Sets the direction unit vector, heading and speed from a raw
     * (dx, dy) delta, and rebuilds the rotation axes when the heading
     * changes.
     *
     * @param dx       delta X toward target
     * @param dy       delta Y toward target
     * @param newSpeed speed to set (0 = stop)
     */
    private void steerTo(int dx, int dy, int newSpeed) {
        int len = GameResources.fixedMul(dx, dx) + GameResources.fixedMul(dy, dy);
        int dist = GameResources.fixedSqrt(len);
        dirX = GameResources.fixedDiv(dx, dist);
        dirY = GameResources.fixedDiv(dy, dist);
        speed = newSpeed;
        goalSpeed = newSpeed;
        int angle = GameController.headingAngle(dx, dy);
        if (heading != angle) {
            heading = angle;
            goalHeading = angle;
            axes[0].set(65536, 0, 0);
            axes[2].set(0, 0, 65536);
            // 23592960 - heading is 360 degrees minus the heading. The axes rotate the body about
            // the vertical axis by that angle.
            int rad = GameResources.fixedMul(23592960 - heading, 1144);
            int sinA = GameResources.sin(rad);
            int cosA = GameResources.cos(rad);
            axes[0].set(cosA, 0, -sinA);
            axes[2].set(sinA, 0, cosA);
        }
        lastHeading = heading;
    }

    /**
     * Moves toward (x, y) at the given speed.
     *
     * <p>Type 4 only records the goal heading and speed; other types
     * steer directly via {@link #steerTo(int, int, int)}. The goal is
     * latched so {@link #update(RoadGrid)} can snap to it when crossed.</p>
     *
     * @param x     target X
     * @param y     target Y
     * @param moveSpeed speed to travel
     */
    final void moveTo(int x, int y, int moveSpeed) {
        int dx = x - posX;
        int dy = y - posY;
        if (type == 4) {
            this.goalHeading = GameController.headingAngle(dx, dy);
            this.goalSpeed = moveSpeed;
        } else {
            steerTo(dx, dy, moveSpeed);
        }
        goalX = x;
        goalY = y;
        setFlag(64);
    }


    /**
     * Pushes this taxi along a direction after a collision with another one.
     *
     * @param other      the other taxi, or null
     * @param offset     push direction
     * @param pushSpeed  push speed, scaled by the push scale
     * @param fallSpeed  vertical speed, scaled by the push scale
     * @param longerWait whether to extend the cooldown further
     */
    final void knockBack(Taxi other, Vec3 offset, int pushSpeed, int fallSpeed, boolean longerWait) {
        // Mode 3 ignores pushes. Mode 4 only records the hit in flag 65536, which the next update
        // clears.
        if (driveMode == 3)
            return;
        if (driveMode == 4) {
            setFlag(65536);
            return;
        }
        // A body in drive mode 1 pushes others, but they never push it unless it is also in mode
        // 1.
        if (driveMode != 1 && other != null && other.driveMode == 1)
            return;

        nextX = posX;
        nextY = posY;
        nextHeight = height;

        // When the other body is above this one and moving down, the vertical part of the push is
        // dropped.
        if (other != null && other.nextCentre.y > nextCentre.y) {
            if (other.centre.y > other.nextCentre.y) {
                fallSpeed = 0;
            }
        }

        int spinSign = 0;

        // Spin direction from the push direction relative to the body axes.
        int dotX = Vec3.dot(offset, axes[0]);
        int dotZ = Vec3.dot(offset, axes[2]);
        if (((dotX > 0 && dotZ > 0) || (dotX < 0 && dotZ < 0)))
            spinSign = -1;
        else
            spinSign = 1;

        // Types 1 and 2 have a push scale of 0, so a push gives them no speed.
        pushSpeed = GameResources.fixedMul(pushSpeed, pushScale);
        fallSpeed = GameResources.fixedMul(fallSpeed, pushScale);
        // Negative means upward, so lower ground ahead reduces the upward push by the height lost.
        if (fallSpeed < 0) {
            // Add the ground drop in the push direction to the vertical speed.
            int ground = game.getWorld().getMap().heightAt(posX, posY);
            int aheadX = posX + GameResources.fixedMul(offset.x, pushSpeed);
            int aheadY = posY + GameResources.fixedMul(offset.z, pushSpeed);
            int drop = ground - game.getWorld().getMap().heightAt(aheadX, aheadY);
            if (drop > 0)
                fallSpeed += drop;
        }

        dirX = offset.x;
        dirY = offset.z;
        speed = pushSpeed;
        this.fallSpeed = fallSpeed;
        turnSign = spinSign;
        setFlag(1);
        setCooldown(longerWait);
    }

    /** Puts a type 1 taxi back at its route start and releases its slot. */
    public final void returnToStart() {
        if (type != 1)
            return;
        clearFlag(131072);
        clearFlag(262144);
        clearFlag(64);
        clearFlag(512);
        setFlag(2048);
        setPosition(route.x, route.y);
        speed = 0;
        game.scene.releaseSlot(slot);
    }

    /**
     * Steps aside when the player's car is moving, close and heading
     * toward this taxi. Picks the side with the smaller height change.
     *
     * @return true if a detour was started
     */
    public final boolean tryDetour() {
        CarPhysics car = game.getWorld().getCamera();
        if (car.getSpeed() == 0)
            return false;
        if (hasFlag(131072) || hasFlag(262144))
            return false;

        // The car's Z goes into X and its X into Z, to match this class, which keeps world X in x
        // and world Y in z.
        scratchB.set(car.getPosZ(), car.getPosY(), car.getPosX());
        scratchA.setDifference(nextCentre, scratchB);
        // Squared distance from car to taxi, compared without a square root.
        if (scratchA.lengthSquared() > 16595)
            return false;

        scratchA.normalize();
        int tmp = scratchA.x;
        scratchA.x = scratchA.z;
        scratchA.z = tmp;
        int facing = Vec3.dot(scratchA, car.getForward());
        // Negated only while the car moves forward, so one threshold covers both directions of
        // travel.
        if (car.getSpeed() > 0)
            facing = -facing;
        // Unit vectors in 16.16, so 59395 is about 0.906 of full alignment.
        if (facing < 59395)
            return false;

        int ground = game.getWorld().getMap().heightAt(posX, posY);
        // The two candidate points lie 12189 to either side across the car's forward direction. A
        // tie keeps the first one.
        int detourX = posX + GameResources.fixedMul(-car.getForward().x, 12189);
        int detourY = posY + GameResources.fixedMul(car.getForward().z, 12189);

        int groundLeft = game.getWorld().getMap().heightAt(detourX, detourY);
        int otherX = posX + GameResources.fixedMul(car.getForward().x, 12189);
        int otherY = posY + GameResources.fixedMul(-car.getForward().z, 12189);
        int groundRight = game.getWorld().getMap().heightAt(otherX, otherY);
        if (Math.abs(ground - groundLeft) > Math.abs(ground - groundRight)) {
            detourX = otherX;
            detourY = otherY;
        }

        moveTo(detourX, detourY, 2000);
        setFlag(131072);
        clearFlag(2048);
        // Counted down by 40 per tick at the detour point, which gives a 25-tick stop.
        timer = 1000;
        game.scene.assignSlot(slot);
        game.scene.setSlotAnim(slot, 0);
        return true;
    }

    /**
     * For drive mode 2, checks whether the given point blocks the path
     * ahead and, if so, reacts via {@link #handleBlocked()}.
     *
     * @param targetVec the point to test
     * @return true if the path is blocked
     */
    public final boolean tryAvoid(Vec3 targetVec) {
        if (speed == 0 || driveMode != 2)
            return false;
        // The check is skipped while airborne or already marked blocked.
        if (hasFlag(1) || hasFlag(4))
            return false;

        scratchA.setDifference(goalVec, targetVec);
        scratchA.y = 0;
        // Tests whether the point is within blockRangeSq of the pushed-out goal, and whether the
        // direction of travel points at it (61583 is about 0.94).
        if (scratchA.lengthSquared() < blockRangeSq) {
            scratchA.normalize();
            if (Vec3.dot(scratchA, offsetVec) > blockMinFacing) {
                handleBlocked();
                return true;
            }
        }

        // Secondary check against the current body position.
        scratchA.setDifference(targetVec, this.nextCentre);
        scratchA.y = 0;
        if (scratchA.lengthSquared() < 0) {
            scratchA.normalize();
            if (Vec3.dot(scratchA, offsetVec) > 56755) {
                handleBlocked();
                return true;
            }
        }

        return false;
    }

    /**
     * Checks whether the taxi stands exactly on its movement target.
     *
     * @return true if the taxi is at the goal
     */
    public final boolean atTarget() {
        return goalX == posX && goalY == posY;
    }

    /**
     * Shifts the next node by one unit on each axis when the current
     * cell is of kind 82, in the direction stored in its bits 7-8.
     */
    private void shiftNodeForCell(RoadGrid map) {
        if ((map.getCell(packed[0]) & 0x7f) != 82) {
            return;
        }
        int direction = (map.getCell(packed[0]) >> 7) & 3;
        switch (direction) {
            case 0:
                packed[2] -= 65536;
                packed[3] -= 65536;
                break;
            case 1:
                packed[2] += 65536;
                packed[3] -= 65536;
                break;
            case 2:
                packed[2] += 65536;
                packed[3] += 65536;
                break;
            case 3:
                packed[2] -= 65536;
                packed[3] += 65536;
                break;
        }
    }

    /**
     * Main movement update, called once per frame.
     *
     * <p>Computes the next-frame position with speed decay, goal snapping
     * and wall sliding, applies spin and facing rules, gravity and
     * bouncing, the per-type behaviour, and refreshes the body vectors,
     * rotation axes and path-blocking data.</p>
     *
     * @param map terrain map for height queries
     */
    public final void update(RoadGrid map) {
        boolean far = false;
        boolean heightstuff = false;

        if (driveMode == 4)
            clearFlag(65536);

        if (speed == 0) {
            nextX = posX;
            nextY = posY;
        } else {
            nextX = posX + GameResources.fixedMul(dirX, speed);
            nextY = posY + GameResources.fixedMul(dirY, speed);

            if (hasFlag(1)) {
                // Brakes by 1/20 of the speed each tick, but by at least 80. For example, 1000
                // drops to 920 and 4000 drops to 3800.
                int speedRate = -(speed / 20);
                if (speed > 0 && speedRate > -80) {
                    speedRate = -80;
                } else if (speed < 0 && speedRate < 80) {
                    speedRate = 80;
                }
                int newSpeed = speed + speedRate;
                // Stops at zero rather than letting the braking flip the direction.
                if (speed >= 0 && newSpeed < 0 || speed <= 0 && newSpeed > 0) {
                    newSpeed = 0;
                }
                speed = newSpeed;
            }

            // Do not overshoot the movement target
            if (hasFlag(64)) {
                // Only non-type-4 taxis snap to the goal. Type 4 follows its heading and fetches
                // the next node by distance instead.
                if ((posX <= goalX && nextX > goalX) || (posX >= goalX && nextX < goalX)) {
                    if (type != 4) {
                        nextX = goalX;
                    }
                }
                if ((posY <= goalY && nextY > goalY) || (posY >= goalY && nextY < goalY)) {
                    if (type != 4) {
                        nextY = goalY;
                    }
                }
            }

            if (!hasFlag(128)) {
                // Stop at walls and reflect the direction off the wall normal.
                int heightAbove = height - map.heightAt(posX, posY);
                if (CarPhysics.slopeNormal(posY, posX, heightAbove, nextY, nextX, map, scratchA)) {
                    nextX = posX;
                    nextY = posY;
                    speed = speed * 3 >> 2;
                    int normalX = -scratchA.z;
                    int normalZ = -scratchA.x;
                    // These lines mirror the direction off the wall normal: d - 2(n·d)n. The step
                    // is cancelled and the speed drops to 3/4, for example 2000 to 1500.
                    int dot = GameResources.fixedMul(normalX, dirX) + GameResources.fixedMul(normalZ, dirY);
                    dot <<= 1;
                    dirX += GameResources.fixedMul(normalX, -dot);
                    dirY += GameResources.fixedMul(normalZ, -dot);
                }
            }

            if (nextX != posX || nextY != posY) {
                heightstuff = true;
            }
        }

        // Spin while airborne
        if (hasFlag(1) && turnSign != 0) {
            // Spin grows with speed. For example, speed 2000 turns 100000 per tick, about 1.5
            // degrees.
            int turnRate = speed * 50 * turnSign;
            heading += turnRate;
            // These loops assume the heading is only a few turns out of range.
            while (heading >= 23592960) {
                heading -= 23592960;
            }
            while (heading < 0) {
                heading += 23592960;
            }
            lastHeading = heading;
            far = true;
        }

        // Face the camera, sideways or away from it
        if (hasFlag(512 | 1024 | 2048)) {
            Vec3 camPos = game.getEyePos();
            // The eye position uses swapped axes: its z is compared with X and its x with Y.
            int newHeading = GameController.headingAngle(camPos.z - posX, camPos.x - posY);
            if (hasFlag(1024)) {
                // Angles are degrees in 16.16, so 90 << 16 is a quarter turn.
                newHeading += 90 << 16;
            } else if (hasFlag(2048)) {
                newHeading -= 180 << 16;
            }
            while (newHeading >= 23592960)
                newHeading -= 23592960;
            while (newHeading < 0)
                newHeading += 23592960;
            if (heading != newHeading) {
                far = true;
            }
            heading = newHeading;
            lastHeading = newHeading;
        } else if (hasFlag(4096)) {
            // Rotate continuously
            int newHeading = heading + (2 << 16);
            while (newHeading >= 23592960)
                newHeading -= 23592960;
            while (newHeading < 0)
                newHeading += 23592960;
            if (heading != newHeading) {
                far = true;
            }
            heading = newHeading;
            lastHeading = newHeading;
        }

        // Gravity and bouncing
        int newHeight = map.heightAt(nextX, nextY);
        if (hasFlag(1)) {
            int rise = newHeight - height;
            int oldFallSpeed = fallSpeed;
            if (rise < 0 || fallSpeed < 0) {
                fallSpeed += 160;
                // Falling speed is capped at 52428 (0.8 units per tick).
                if (fallSpeed > 52428) {
                    fallSpeed = 52428;
                }
                // Rising ground with no upward speed skips this branch and snaps to the ground.
                nextHeight = height - fallSpeed;
                if (nextHeight < newHeight) { // Bounce off the ground
                    nextHeight = newHeight;
                    // The rebound is 3/4 of the speed before this tick's gravity, turned upward
                    // (negative). If that is stronger than 2800 it is halved instead and then
                    // capped. For example, 3000 gives -2250, while 8000 gives -6000, then -4000,
                    // then -2800.
                    fallSpeed = -((oldFallSpeed * 3) >> 2);
                    if (fallSpeed < -2800) {
                        fallSpeed = -(oldFallSpeed >> 1);
                        if (fallSpeed < -2800)
                            fallSpeed = -2800;
                    }
                }
            } else {
                fallSpeed = 0;
                nextHeight = newHeight;
            }
            if (rise > 2000)
                rise = 2000;
            // The climb is capped at 2000 per tick and at half the absolute speed, so a stopped
            // body never climbs. For example, speed 3000 and rise 5000 force fallSpeed to at most
            // -1500.
            int limit = Math.abs(speed >> 1);
            int climb = rise > limit ? limit : rise;
            if (climb > 0 && fallSpeed > -climb)
                fallSpeed = -climb;
        } else {
            fallSpeed = 0;
            nextHeight = newHeight;
        }

        // Landed and stopped
        if (hasFlag(1) && fallSpeed == 0 && speed == 0) {
            clearFlag(1);
            setFlag(2);
        }

        switch (type) {
            case 1:
                if (hasFlag(131072) && atTarget()) {
                    // Stops and faces the camera only on the first tick at the detour point, while
                    // the timer still holds 1000.
                    if (timer == 1000) {
                        setFlag(512);
                        resetSpeed();
                    }
                    timer -= 40;
                    if (timer <= 0) {
                        // Returns more slowly (700) than it left (2000). Flag 262144 marks the way
                        // back.
                        moveTo(route.x, route.y, 700);
                        clearFlag(131072);
                        clearFlag(2048);
                        clearFlag(512);
                        setFlag(262144);
                        game.scene.setSlotAnim(slot, 0);
                    }
                } else if (hasFlag(262144) && atTarget()) {
                    clearFlag(262144);
                    clearFlag(512);
                    setFlag(2048);
                    resetSpeed();
                    game.scene.releaseSlot(slot);
                }
                break;
            case 4:
                // packed[0] is -1 until the first node has been looked up.
                if (packed[0] == -1) {
                    // Cell index from the position: the integer part of X plus the integer part of
                    // Y, masked to 7 bits, times 128. For example, X = 5.5 (0x58000) and Y = 3.25
                    // (0x34000) give 5 + 3*128 = 389.
                    packed[0] = (posX >> 16) + ((posY >> 9) & 0x3f80);
                    packed[1] = -1;

                    // The first advance gives the node the taxi is placed on, and the second gives
                    // the node it heads for. Only the lowest bit of slot is passed.
                    int node = map.advance(packed, slot & 1);
                    // The node's X is the cell column from packed[0] bits 0-6 as the integer part,
                    // plus the low 16 bits of node as the fraction. The node's Y takes packed[0]
                    // from bit 7 up and the high 16 bits of node.
                    packed[2] = ((packed[0] & 0x7f) << 16) + (node & 0xffff);
                    packed[3] = ((packed[0] >> 7) << 16) + (node >>> 16);
                    shiftNodeForCell(map);

                    // Snaps onto the first node at ground height. This also clears flags 1, 2, 4,
                    // 8 and 16 and the cooldown.
                    setPosition(packed[2], packed[3]);
                    node = map.advance(packed, slot & 1);
                    packed[2] = ((packed[0] & 0x7f) << 16) + (node & 0xffff);
                    packed[3] = ((packed[0] >> 7) << 16) + (node >>> 16);
                    shiftNodeForCell(map);
                    steerTo(packed[2] - posX, packed[3] - posY, 2400);
                    setFlag(256);
                }

                if (cooldown > 0) {
                    cooldown--;
                    // During the cooldown driving is skipped. The exception is a taxi still
                    // braking (flag 8) with speed left, which keeps running so it can stop.
                    if (!hasFlag(8) || speed == 0) {
                        break;
                    }
                }

                if (!hasFlag(1)) {
                    final int NODE_REACHED_DIST = 6000;
                    int dx = goalX - posX;
                    int dy = goalY - posY;
                    // The node counts as reached within 6000 (about 0.09 units), compared squared
                    // to avoid a square root.
                    boolean isClose = GameResources.fixedMul(dx, dx) + GameResources.fixedMul(dy, dy) <= GameResources.fixedMul(NODE_REACHED_DIST, NODE_REACHED_DIST);
                    if (isClose) {
                        // Close to the current node: fetch the next one
                        int node = map.advance(packed, slot & 1);
                        packed[2] = ((packed[0] & 0x7f) << 16) + (node & 0xffff);
                        packed[3] = ((packed[0] >> 7) << 16) + (node >>> 16);
                        shiftNodeForCell(map);
                    }
                    // For type 4, moveTo only sets the goal heading, goal speed and goal point.
                    // The turn below turns these into motion.
                    moveTo(packed[2], packed[3], 2400);

                    // Turn toward the goal heading, in small steps while flag 2 is set
                    int wantedHeading = goalHeading;
                    int newHeading = wantedHeading;
                    boolean turned = false;
                    // This also runs with equal headings while flag 2 is set, so the check below
                    // can clear flag 2.
                    if (newHeading != heading || hasFlag(2)) {
                        int delta = newHeading - heading;
                        // Brings delta into -180..180 degrees (11796480 is 180 << 16), so the turn
                        // takes the short way.
                        while (delta > 11796480)
                            delta -= 23592960;
                        while (delta < -11796480)
                            delta += 23592960;
                        // The turn per tick is capped at 137.5 degrees (9011200). After landing
                        // (flag 2) it is 3 degrees (196608).
                        int step = 9011200;
                        if (hasFlag(2))
                            step = 196608;
                        if (step > Math.abs(delta))
                            step = Math.abs(delta);
                        if (delta < 0)
                            step = -step;

                        newHeading = heading + step;
                        // Make sure the new heading still lies in the valid area
                        while (newHeading >= 23592960)
                            newHeading -= 23592960;
                        while (newHeading < 0)
                            newHeading += 23592960;

                        // The fixedMul by 1144 turns degrees into radians, since 1144/65536 is
                        // about π/180. Only here does type 4 take its direction from its heading.
                        dirX = GameResources.cos(GameResources.fixedMul(newHeading, 1144));
                        dirY = GameResources.sin(GameResources.fixedMul(newHeading, 1144));

                        if (newHeading == wantedHeading && hasFlag(2))
                            clearFlag(2);
                    }
                    if (heading != newHeading)
                        turned = true;
                    heading = newHeading;

                    // Ease the displayed heading by at most 10 degrees per tick
                    if (heading != lastHeading) {
                        // For example, heading 350 and lastHeading 10 give delta -20, a step of
                        // -10, and lastHeading 0 after wrapping.
                        int delta = heading - lastHeading;
                        while (delta > 11796480)
                            delta -= 23592960;
                        while (delta < -11796480)
                            delta += 23592960;
                        int step = 10 * 65536;
                        if (step > Math.abs(delta))
                            step = Math.abs(delta);
                        if (delta < 0)
                            step = -step;
                        lastHeading += step;
                        while (lastHeading >= 23592960)
                            lastHeading -= 23592960;
                        while (lastHeading < 0)
                            lastHeading += 23592960;
                    }

                    // Accelerate or brake toward the goal speed
                    int wantedSpeed = goalSpeed;
                    if (hasFlag(8))
                        wantedSpeed = 0;
                    if (!hasFlag(2)) {
                        if (speed != wantedSpeed) {
                            int diff = wantedSpeed - speed;
                            int step = 100;
                            // Braking is 320 per tick and accelerating 100, both capped at the
                            // remaining difference, so the target is hit exactly.
                            if (diff < 0)
                                step = 320;
                            if (step > Math.abs(diff))
                                step = Math.abs(diff);
                            if (diff < 0)
                                step = -step;
                            speed += step;
                        }
                        if (speed == 0 && hasFlag(8))
                            clearFlag(8);
                    }

                    if (turned)
                        far = true;
                }
                break;
            default:
                break;
        }

        // Flag 256 marks that the pose changed, which makes updateSlope resample.
        if (heightstuff || far) {
            setFlag(256);
        }
        // Drive mode 0 objects other than type 1 keep the centre vectors set by initFromRoute,
        // setPosition or setHeight.
        if (driveMode == 0 && type != 1) {
            return;
        }

        nextCentre.set(nextX, nextHeight + (bodyHeight >> 1), nextY);
        centre.set(posX, height + (bodyHeight >> 1), posY);

        if (far && driveMode != 0) {
            // Rebuild the rotation axes from the heading
            axes[0].set(65536, 0, 0);
            axes[2].set(0, 0, 65536);
            int rad = GameResources.fixedMul(23592960 - heading, 1144);
            int sinA = GameResources.sin(rad);
            int cosA = GameResources.cos(rad);
            axes[0].set(cosA, 0, -sinA);
            axes[2].set(sinA, 0, cosA);
        }

        // Blocking data is only refreshed for mode 2 taxis that are moving and on the ground.
        // tryAvoid makes the same check.
        if (speed == 0 || hasFlag(1) || driveMode != 2)
            return;

        // Path-blocking data for tryAvoid: goal point pushed
        // 1.5 times further out, and the movement direction.
        goalVec.set(goalX, 0, goalY);
        offsetVec.setDifference(goalVec, this.nextCentre);
        offsetVec.y = 0;
        // *3 >> 1 scales by 1.5. blockRangeSq is the squared length of this longer offset.
        offsetVec.x = (offsetVec.x * 3) >> 1;
        offsetVec.z = (offsetVec.z * 3) >> 1;
        goalVec.x = this.nextCentre.x + offsetVec.x;
        goalVec.z = this.nextCentre.z + offsetVec.z;
        blockRangeSq = offsetVec.lengthSquared();
        offsetVec.set(dirX, 0, dirY);
        blockMinFacing = 61583;
    }

    /**
     * Samples the ground slope around the taxi into its pitch and roll
     * when flag 256 is set and the taxi is close to the ground
     * (not for type 2).
     */
    public final void updateSlope() {
        if (!hasFlag(256)) {
            return;
        }
        RoadGrid map = game.getWorld().getMap();
        int h = map.heightAt(posX, posY);
        // Objects 4096 or more above the ground keep their last pitch and roll.
        if (height - h < 4096 && type != 2) {
            // Binds as (sizeX + sizeY) >> 2, the mean half size. For type 4 this is (17588 + 7160)
            // >> 2 = 6187.
            int intval = sizeX + sizeY >> 2;
            pitch = RideController.slopeAngle(posX, posY, intval, 0, intval << 1, map);
            roll = RideController.slopeAngle(posX, posY, 0, intval, intval << 1, map);
        }
    }

    /**
     * Commits the next-frame position and height to the current ones.
     * Turns flag 4 into flag 8.
     */
    public final void commitPosition() {
        posX = nextX;
        posY = nextY;
        height = nextHeight;

        // handleBlocked sets flag 4, and the commit turns it into flag 8. Braking to zero
        // therefore starts on the next update, and flag 8 is cleared once speed reaches 0.
        if (hasFlag(4)) {
            clearFlag(4);
            setFlag(8);
        }
    }

    /**
     * Raises the cooldown to a random value of 25 to 49 ticks
     * (25 more when {@code longerWait} is set), never lowering it.
     *
     * @param longerWait whether to add another 25 ticks
     */
    private void setCooldown(boolean longerWait) {
        int t = 25 + GameResources.randomInt(25);
        if (longerWait) {
            t += 25;
        }
        if (t > cooldown) {
            cooldown = t;
        }
    }
}
