/*
 * Simulates one car's driving in 16.16 fixed point. steer and setState record player input. update
 * turns that input into a turned heading, a new speed and a predicted position; it sweeps terrain
 * probes through slopeNormal so the car slides along walls or bounces off them. updateCollisions
 * then tests that prediction against the other cars and either commits it or discards it for a
 * bounce, so update must run before it each tick. Speed, bounce and height velocities, peakSpeed
 * and the millisecond timers carry over between ticks, and tilt is recomputed from the terrain
 * after each commit.
 */
package cynolia;

/**
 * Driving model of the taxi: steering, throttle, drag, jumps and the
 * response to walls and other cars, advanced once per tick.
 */
public final class CarPhysics {

    // Rotation basis of the predicted heading.
    private Vec3 axes[];
    // Predicted and current body centres, raised by 2490, stored as (z, y, x).
    private Vec3 nextCentre;
    private Vec3 centre;

    // Contact normal produced by the last wall/ground sweep.
    private Vec3 contactNormal;
    /**
     * Per-probe normals written by slopeNormal. The sweeps point activeProbes at these when a
     * combined normal is wanted, or set them to null so slopeNormal only tests.
     */
    private Vec3 probeNormals[];
    private Vec3 activeProbes[];

    private int wheelHeights[];   // per-wheel ground samples for the ground height

    private GameController game;
    private TaxiWorld world;
    /**
     * Variant chosen by setMode; it selects the speed, force, turning and grip constants.
     */
    private int mode;

    private Vec3 position;
    private Vec3 forward;

    /**
     * pitch and roll include the brake, boost and lean offsets added in updateTilt; groundPitch
     * and groundRoll hold only the terrain slope.
     */
    private int baseAngle, pitch, roll,
                groundPitch, groundRoll;

    /**
     * Where this tick's move would end. update fills it, and updateCollisions either copies it
     * into position or resets it to position.
     */
    private Vec3 predicted;
    private Vec3 targetDirection;
    /**
     * Heading after this tick's steering, with targetDirection as its unit vector. It becomes
     * baseAngle only when updateCollisions commits the move.
     */
    private int steerAngle;

    private int steerDirection;        // steering input: ±1 turn, ±2 turn with jump, 0 none
    private int angularSpeed;          // current turn rate
    private int angularAccel;
    private int maxAngularSpeed;
    private int defaultAngularSpeed;
    private int peakSpeed;             // speed to return to after a slowdown
    /**
     * turnFactor limits the turn rate for double steering inputs and lateralFactor for single
     * ones, through the limit computed in update.
     */
    private int turnFactor;
    private int lateralFactor;

    private int state;                 // drive state (-1..6)
    private int pendingState;          // queued state applied once stopped

    private int engineForce;
    private int brakeForce;
    private int dragDivisor;           // speed loses speed / dragDivisor per tick
    /**
     * maxReverseSpeed is the bit pattern of -2000, the floor applied while reversing.
     */
    private int maxSpeed, maxReverseSpeed;
    /**
     * Each tick moves the car by targetDirection times -speed, so a positive speed carries it
     * against the forward vector.
     */
    private int speed;
    /**
     * Milliseconds spent at rest in state 5; at 500 the queued pendingState takes over.
     */
    private int stateTimer;
    private int boostForce;
    private int speedCap;
    /**
     * Milliseconds of boost left. While it is positive and the car is not braking, update drives
     * with boostForce until speedCap is reached.
     */
    private int boostTimer;
    /**
     * Set when the wall sweep made the car slide. The next update reads it for its drive choice
     * and stronger drag, then clears it for the new sweep.
     */
    private boolean hitWall;

    private boolean jumping;
    /**
     * Milliseconds after a jump starts during which update drives back toward peakSpeed with drive
     * ±2.
     */
    private int jumpTimer;
    /**
     * Countdown in milliseconds from a double steering input to the jump. It only runs while
     * steering input is held.
     */
    private int jumpDelay;
    private Vec3 jumpDirection;

    /**
     * Direction of the secondary motion, which moves the car by bounceVector times -bounceSpeed. A
     * jump sets it to the heading when the jump was requested; wall and car hits set it to the
     * contact normal.
     */
    private Vec3 bounceVector;
    private int bounceSpeed;
    /**
     * Each tick predicted.y is position.y minus this value, so positive values fall and negative
     * values rise.
     */
    private int heightVelocity;

    private Vec3 halfExtents;
    private int flatRadius, boundRadius;
    /**
     * Consecutive ticks that ended in a car bounce. It weakens repeated bounces and is reset when
     * a move commits.
     */
    private int bounceCount;
    /**
     * Bounce multiplier, with 0x10000 as one; it scales the share of the impact speed that returns
     * as bounce.
     */
    private int grip;

    private boolean inAir;

    /**
     * Sets default tuning, then setMode(0) replaces the speed and turning constants, and places
     * the car at its start spot. setPosition only samples terrain heights, so it can run before
     * the probe and axis vectors are allocated.
     */
    public CarPhysics(GameController parent, TaxiWorld world) {
        state = 0;
        forward = new Vec3();
        baseAngle = 0;
        position = new Vec3();
        predicted = new Vec3();
        targetDirection = new Vec3();
        pitch = 0;
        roll = 0;
        groundPitch = 0;
        groundRoll = 0;
        steerDirection = 0;
        jumpDirection = new Vec3();
        hitWall = false;
        jumping = false;
        jumpTimer = 0;
        boostForce = 0;
        speedCap = 0;
        boostTimer = 0;
        bounceVector = new Vec3();
        bounceSpeed = 0;
        heightVelocity = 0;
        bounceCount = 0;
        nextCentre = new Vec3();
        centre = new Vec3();
        axes = new Vec3[3];
        halfExtents = new Vec3();
        contactNormal = new Vec3();
        inAir = false;
        probeNormals = new Vec3[13];
        activeProbes = new Vec3[13];
        wheelHeights = new int[4];
        grip = 0x10000;
        game = parent;
        this.world = world;
        mode = 0;
        maxSpeed = 0x12c0;
        maxReverseSpeed = 0xfffff830;
        engineForce = 24;
        brakeForce = 80;
        dragDivisor = 200;
        boostForce = 72;
        speedCap = maxSpeed;
        speed = 0;
        angularAccel = 0x1900;
        maxAngularSpeed = 0x240000;
        defaultAngularSpeed = 0x4000;
        angularSpeed = defaultAngularSpeed;
        peakSpeed = 0;
        turnFactor = 100;
        lateralFactor = 25;
        setHeading(0xe10000);
        setMode(0);
        bounceVector.x = 0;
        bounceVector.y = 0;
        bounceVector.z = 0;
        bounceSpeed = 0;
        heightVelocity = 0;
        position.x = 0;
        position.y = 0;
        position.z = 0;
        setPosition(0x60000, 0x60000);
        for (int i = 0; i < 13; i++)
            probeNormals[i] = new Vec3();
        for (int i = 0; i < 3; i++)
            axes[i] = new Vec3();
    }

    /**
     * Clears all motion, input and timers, then places the car at the start heading and position
     * for the player's mode (2, 1, or any other value). The tilt is snapped at once instead of
     * eased.
     */
    public final void reset() {
        steerDirection = 0;
        state = 0;
        pendingState = 0;
        bounceCount = 0;
        speed = 0;
        peakSpeed = 0;
        stateTimer = 0;
        boostTimer = 0;
        bounceVector.x = 0;
        bounceVector.y = 0;
        bounceVector.z = 0;
        bounceSpeed = 0;
        heightVelocity = 0;
        inAir = false;
        hitWall = false;
        jumping = false;
        jumpTimer = 0;
        if (game.getPlayer().getMode() == 2) {
            setHeading(0xe10000);
            setPosition(0x380000, 0x290000);
        } else if (game.getPlayer().getMode() == 1) {
            setHeading(0xa0000);
            setPosition(0x110000, 0x38c000);
        } else {
            setHeading(0xbe0000);
            setPosition(0x2d0000, 0x4e6000);
        }
        updateTilt(true);
    }

    /**
     * -1 and 1 turn; -2 and 2 also request a jump. Each call resets the turn rate to
     * defaultAngularSpeed, so update ramps it up again by angularAccel per tick.
     */
    public final void steer(int input) {
        angularSpeed = defaultAngularSpeed;
        steerDirection = input;
        // At very low speed a double input falls back to a single one
        if (Math.abs(speed) <= 600) {
            if (steerDirection == -2)
                steerDirection = -1;
            else if (steerDirection == 2)
                steerDirection = 1;
        }
        // While a jump is running every turn is kept as a double input, so update turns with
        // turnFactor and keeps the stronger bounce drag.
        if (jumping && steerDirection == -1)
            steerDirection = -2;
        else if (jumping && steerDirection == 1)
            steerDirection = 2;

        // peakSpeed records the fastest speed, forward or reverse, reached while cruising in state
        // 0, so update can climb back to it after the turn. In any other state it is dropped.
        if (steerDirection != 0) {
            int current = speed;
            if (state == 0 && current != 0) {
                if (current > 0 && peakSpeed < current)
                    peakSpeed = current;
                else if (current < 0 && peakSpeed > current)
                    peakSpeed = current;
            } else {
                peakSpeed = 0;
            }
            if (peakSpeed > maxSpeed)
                peakSpeed = maxSpeed;

            // A fresh double input turns like a single one until the jump fires. It arms a 350 ms
            // delay and stores the current forward vector as the jump direction. update counts the
            // delay down by 20 per tick, so the jump fires on the 18th tick: 350 - 17*20 = 10,
            // then -10.
            if ((steerDirection == -2 || steerDirection == 2) && !jumping) {
                if (steerDirection == -2)
                    steerDirection = -1;
                else if (steerDirection == 2)
                    steerDirection = 1;

                jumpDelay = 350;
                jumpDirection.copyFrom(forward);
            }
        }
    }

    /**
     * The requested value is kept in pendingState. Asking for reverse (-1) while moving forward,
     * or forward (1) while reversing, becomes state 5. State 5 brakes to a stop, and after 500 ms
     * at rest update switches to the queued state.
     */
    public final void setState(int next) {
        pendingState = next;
        if (speed > 0 && next == -1)
            next = 5;
        else if (speed < 0 && next == 1)
            next = 5;
        else if (next == 3) {
            next = 1;
            if (speed <= 600 && speed >= 0 && boostTimer <= 0) {
                boostTimer = 2000;
                game.getPlayer().addBonus(1, 0);
            }
        } else if (next == 6 && speed != 0)
            game.getPlayer().addBonus(3, 0);

        state = next;
        stateTimer = 0;
        peakSpeed = 0;
        // Any braking state cancels a running boost and the post-jump acceleration window.
        if (isBraking()) {
            boostTimer = 0;
            jumpTimer = 0;
        }
    }

    /**
     * For these three states update applies brakeForce toward zero, doubled in state 6.
     */
    final boolean isBraking() {
        if (state == 4 || state == 5 || state == 6)
            return true;
        return false;
    }

    public final void clearInput() {
        steer(0);
        setState(0);
    }

    public final void setHeading(int angle) {
        // Heading is in fixed-point degrees; 1144 ≈ π/180 in 16.16 converts it to radians.
        baseAngle = angle;
        int scaled = GameResources.fixedMul(baseAngle, 1144);
        forward.x = GameResources.sin(scaled);
        forward.y = 0;
        forward.z = GameResources.cos(scaled);
        // Keeping targetDirection and steerAngle equal to the new heading means a tick without
        // steering keeps this heading.
        targetDirection.copyFrom(forward);
        steerAngle = baseAngle;
    }

    public final int getBaseAngle() {
        return baseAngle;
    }

    public final Vec3 getForward() {
        return forward;
    }

    public final int getPitch() {
        return pitch;
    }

    public final int getRoll() {
        return roll;
    }

    /**
     * Terrain slope only, without the brake, boost and lean offsets that pitch and roll carry.
     */
    public final int getShadowPitch() {
        return groundPitch;
    }

    public final int getShadowRoll() {
        return groundRoll;
    }

    public final Vec3 getPosition() {
        return position;
    }

    public final int getPosZ() {
        return position.z;
    }

    public final int getPosX() {
        return position.x;
    }

    public final int getPosY() {
        return position.y;
    }

    /**
     * Takes z first, then x. predicted is synced first because getGroundHeight samples around
     * predicted, so the height comes from the new spot.
     */
    public final void setPosition(int z, int x) {
        position.x = x;
        position.z = z;
        predicted.copyFrom(position);
        position.y = getGroundHeight();
    }

    /**
     * Cancels input and zeroes all three velocities; position and heading stay unchanged.
     */
    final void stopMotion() {
        clearInput();
        speed = 0;
        bounceSpeed = 0;
        heightVelocity = 0;
    }

    public final int getSpeed() {
        return speed;
    }

    public final int getBounceSpeed() {
        return bounceSpeed;
    }

    public final boolean isJumping() {
        return jumping;
    }

    /**
     * Adds bounce speed while jumping, then applies the same scaling as getMaxDisplaySpeed (times
     * 8 and 50, fixedMul by 146600, shift by 16), so the two values compare directly.
     */
    public final int getDisplaySpeed() {
        int total = Math.abs(speed);
        if (jumping)
            total += Math.abs(bounceSpeed);

        total <<= 3;
        return GameResources.fixedMul(total * 50, 146600) >> 16;
    }

    public final int getMaxDisplaySpeed() {
        int total = maxSpeed << 3;
        return GameResources.fixedMul(total * 50, 146600) >> 16;
    }

    public final boolean isMoving() {
        if (speed != 0 || bounceSpeed != 0 || heightVelocity != 0)
            return true;
        return false;
    }

    /**
     * Near means less than 4096 above the ground height at the predicted position. Tilt and the
     * landing-on-a-car test depend on it.
     */
    private boolean isNearGround() {
        int ground = getGroundHeight();
        if (position.y - ground < 4096)
            return true;
        return false;
    }

    public final void update() {
        // Starts the tick from the committed state. The prediction, turned direction and angle are
        // reset to the current position and heading, so nothing carries over from a discarded
        // move. Each call stands for 20 ms.
        predicted.copyFrom(position);
        targetDirection.copyFrom(forward);
        steerAngle = baseAngle;
        int tick = 20;
        if (steerDirection != 0) {
            if (jumpDelay > 0) {
                jumpDelay -= tick;
                // When the delay runs out, the drive speed is handed to bounceSpeed along the
                // stored jump direction and speed drops to 0. jumpTimer opens a 3000 ms window,
                // and a single turn becomes a double one.
                if (jumpDelay <= 0 && !jumping) {
                    jumping = true;
                    bounceVector.copyFrom(jumpDirection);
                    bounceSpeed = speed;
                    speed = 0;
                    jumpTimer = 3000;
                    game.getPlayer().addBonus(0, 25);
                    if (steerDirection == -1)
                        steerDirection = -2;
                    else if (steerDirection == 1)
                        steerDirection = 2;
                }
            }

            boolean increaseAngle =
                    steerDirection == 1 || steerDirection == 2;
            // While jumping, the bounce speed also counts toward the turn limit.
            int turnSpeed = speed;
            if (jumping)
                turnSpeed += bounceSpeed;

            angularSpeed += angularAccel;
            int limit;
            // Single turns are limited to lateralFactor*(6v - 5v*v/maxSpeed) and double turns to
            // turnFactor*v. In mode 0 at v = 2000: 25*(12000 - 4651) = 183725, against 200000 for
            // a double turn; both are below 0x240000. From 0x4000 the rate is 22784 after one
            // tick.
            if (steerDirection == 1 || steerDirection == -1)
                limit = (lateralFactor * (turnSpeed * 6 - (turnSpeed * 5 * turnSpeed) / maxSpeed));
            else
                limit = (turnFactor * (turnSpeed));

            // The limit is taken as a magnitude, so reversing turns as much. At speed 0 it is 0
            // and the car cannot turn in place.
            if (limit < 0)
                limit = -limit;
            if (limit > maxAngularSpeed)
                limit = maxAngularSpeed;
            if (angularSpeed > limit)
                angularSpeed = limit;
            steerAngle = baseAngle;
            // While reversing, the turn direction is swapped.
            if (turnSpeed < 0)
                increaseAngle = !increaseAngle;

            if (increaseAngle)
                steerAngle += angularSpeed;
            else
                steerAngle -= angularSpeed;

            // keep the angle within one full turn (360 << 16)
            while (steerAngle >= 0x1680000)
                steerAngle -= 0x1680000;
            while (steerAngle < 0)
                steerAngle += 0x1680000;

            int scaled = GameResources.fixedMul(steerAngle, 1144);
            targetDirection.x = GameResources.sin(scaled);
            targetDirection.y = 0;
            targetDirection.z = GameResources.cos(scaled);
            // If a corner would run into a rise by turning in place, the turn is cancelled. The
            // car is nudged by the contact normal times -1024; slopeNormal's normal points along
            // the move into the rise, so this moves the car back from it.
            if (turnBlocked(targetDirection.x, targetDirection.z, contactNormal)) {
                steerAngle = baseAngle;
                targetDirection.x = forward.x;
                targetDirection.y = 0;
                targetDirection.z = forward.z;
                position.x += GameResources.fixedMul(contactNormal.x, -1024);
                position.z += GameResources.fixedMul(contactNormal.z, -1024);
            }
        } else {
            steerAngle = baseAngle;
            targetDirection.x = forward.x;
            targetDirection.y = 0;
            targetDirection.z = forward.z;
        }

        // After stopping in state 5, both speeds must stay 0 for 500 ms before the queued state is
        // applied.
        if (state == 5 && speed == 0 && bounceSpeed == 0) {
            stateTimer += tick;
            if (stateTimer >= 500) {
                state = pendingState;
                stateTimer = 0;
            }
        }

        // When the boost expires in state 3, the car drops back to forward drive.
        if (boostTimer > 0) {
            boostTimer -= tick;
            if (boostTimer <= 0 && state == 3)
                state = 1;
        }

        // drive chooses how speed changes this tick. Without a boost, or while braking, it can be
        // overridden to regain peakSpeed: ±2 inside the post-jump window; ±1 when cruising in
        // state 0 with no steering or after a wall slide; ±2 for a held double turn. In state 3,
        // or with a boost running, and not braking, drive is 3.
        int drive = state;
        jumpTimer -= tick;
        if (state != 3 && boostTimer <= 0 || isBraking()) {
            if (jumpTimer > 0) {
                if (speed >= 0 && peakSpeed > speed)
                    drive = 2;
                else if (speed <= 0 && peakSpeed < speed)
                    drive = -2;
            } else if (steerDirection == 0 && state == 0 || state == 0 && hitWall) {
                if (speed >= 0 && peakSpeed > speed)
                    drive = 1;
                else if (speed <= 0 && peakSpeed < speed)
                    drive = -1;
            } else if (steerDirection == -2 || steerDirection == 2) {
                if (speed >= 0 && peakSpeed > speed)
                    drive = 2;
                else if (speed <= 0 && peakSpeed < speed)
                    drive = -2;
            }
        } else {
            drive = 3;
        }

        // previous holds the speed before this tick's change. The caps below only clamp while the
        // change moves further past the limit.
        int previous = speed;
        // Drag removes speed/dragDivisor, truncated toward zero: 4300/200 gives -21. After a wall
        // slide it becomes (-21*3)>>1 = -32.
        int drag = -speed / dragDivisor;
        if (hitWall)
            drag = (drag * 3) >> 1;

        int accel = 0;
        switch (drive) {
        case -2:
            accel = -((engineForce * 3) >> 1);
            break;

        case -1:
            accel = -engineForce;
            break;

        // Coasting: against a wall only drag applies. With no steering and not over maxSpeed,
        // speed is held with no drag; turning or overspeed keeps the drag.
        case 0:
            if (hitWall)
                break;

            if (steerDirection == 0 && !hitWall && speed <= maxSpeed) {
                drag = 0;
                break;
            }

            if (speed > maxSpeed && drag == 0)
                drag = 1;
            break;

        // Forward drive adds engineForce (half again in drive 2) only while not above maxSpeed, so
        // drag alone pulls an overspeed car back.
        case 1:
            if (speed <= maxSpeed)
                accel = engineForce;
            break;

        case 2:
            if (speed <= maxSpeed)
                accel = (engineForce * 3) >> 1;
            break;

        case 3:
            accel = boostForce;
            break;

        // Braking pushes speed toward zero; the crossing of zero is caught below.
        case 4:
        case 5:
            if (speed > 0)
                accel = -brakeForce;
            else
                accel = brakeForce;
            break;

        case 6:
            if (speed > 0)
                accel = -(brakeForce << 1);
            else
                accel = brakeForce << 1;
            break;
        }
        accel += drag;

        int before = speed;
        speed += accel;
        // Braking and coasting stop at zero instead of reversing direction. Reverse drive floors
        // at maxReverseSpeed, and forward drive caps at maxSpeed. Boost caps at speedCap and ends
        // the boost there.
        switch (drive) {
        default:
            break;

        case 4:
        case 5:
        case 6:
        case 0:
            if ((before >= 0 && speed < 0) || (before <= 0 && speed > 0))
                speed = 0;
            break;

        case -2:
        case -1:
            if (speed < maxReverseSpeed && previous >= speed)
                speed = maxReverseSpeed;
            break;

        case 1:
        case 2:
            if (speed > maxSpeed && previous <= speed)
                speed = maxSpeed;
            break;

        case 3:
            if (speed >= speedCap) {
                speed = speedCap;
                boostTimer = 0;
            }
            break;
        }

        // When drive was overridden to regain a remembered speed, reaching or passing peakSpeed
        // snaps speed to it and clears it, which ends the recovery.
        if (drive != state && drive != 3) {
            if (speed > 0 && peakSpeed < speed && previous <= speed) {
                speed = peakSpeed;
                peakSpeed = 0;
            } else if (speed < 0 && peakSpeed > speed && previous >= speed) {
                speed = peakSpeed;
                peakSpeed = 0;
            }
        }

        // While jumping or holding a double turn, the bounce drag is doubled and 16 more is
        // removed in mode 0 ((24<<1)/3). For bounce 3000 that is -30 - 16 = -46. At least 10 is
        // removed from any nonzero bounce, and crossing zero stops it, which ends the jump.
        int bounceDrag = -bounceSpeed / dragDivisor;
        if (steerDirection == -2 || steerDirection == 2 || jumping) {
            bounceDrag <<= 1;
            if (bounceSpeed > 0)
                bounceDrag -= ((engineForce << 1) / 3);
            else if (bounceSpeed < 0)
                bounceDrag += ((engineForce << 1) / 3);
        }
        if (bounceSpeed > 0 && bounceDrag > -10)
            bounceDrag = -10;
        else if (bounceSpeed < 0 && bounceDrag < 10)
            bounceDrag = 10;

        int previousBounce = bounceSpeed;
        bounceSpeed += bounceDrag;
        if ((previousBounce >= 0 && bounceSpeed < 0) || (previousBounce <= 0 && bounceSpeed > 0))
            bounceSpeed = 0;
        if (bounceSpeed == 0 && jumping)
            jumping = false;

        hitWall = false;
        if (speed == 0 && bounceSpeed == 0) {
            predicted.x = position.x;
            predicted.z = position.z;
        } else {
            // The step is -speed along targetDirection plus -bounceSpeed along bounceVector. With
            // no bounce, only the four leading probes are swept.
            int forwardStep = -speed;
            int bounceStep = -bounceSpeed;
            predicted.x = position.x + GameResources.fixedMul(targetDirection.x, forwardStep) + GameResources.fixedMul(bounceVector.x, bounceStep);
            predicted.z = position.z + GameResources.fixedMul(targetDirection.z, forwardStep) + GameResources.fixedMul(bounceVector.z, bounceStep);
            boolean blocked = false;
            boolean deflected = false;
            // keepClear: true when there is no bounce speed
            boolean keepClear = bounceStep == 0;
            boolean hitsWall =
                    wallNormal(predicted.x, predicted.z, contactNormal, keepClear);
            if (hitsWall) {
                // facing is the dot of the wall normal with the direction of travel; it is negated
                // for positive speed, which moves against targetDirection. Up to 56756 the car may
                // slide: first keeping the new x with the old z, then the new z with the old x.
                // Otherwise, or if neither slide is clear, the move is blocked.
                int facing = Vec3.dot(contactNormal, targetDirection);
                if (speed > 0)
                    facing = -facing;
                if (facing <= 56756) {
                    boolean blockedX =
                            wallNormal(predicted.x, position.z, null, keepClear);
                    if (!blockedX) {
                        predicted.z = position.z;
                        hitWall = true;
                        // The current speed is remembered so the coasting logic can regain it
                        // after the slide.
                        if (speed > 0 && peakSpeed < speed)
                            peakSpeed = speed;
                        else if (speed < 0 && peakSpeed > speed)
                            peakSpeed = speed;
                    } else {
                        boolean blockedZ =
                                wallNormal(position.x, predicted.z, null, keepClear);
                        if (!blockedZ) {
                            predicted.x = position.x;
                            hitWall = true;
                            if (speed > 0 && peakSpeed < speed)
                                peakSpeed = speed;
                            else if (speed < 0 && peakSpeed > speed)
                                peakSpeed = speed;
                        } else {
                            blocked = true;
                        }
                    }
                } else {
                    blocked = true;
                }
                // A clear slide can still restart the bounce when its direction lines up with the
                // wall normal beyond 56756 in either sign.
                if (!blocked && bounceSpeed != 0) {
                    int bounceFacing = Vec3.dot(contactNormal, bounceVector);
                    if (bounceFacing < 0)
                        bounceFacing = -bounceFacing;
                    if (bounceFacing > 56756)
                        deflected = true;
                }
            }
            // A blocked move is cancelled. One eighth of the larger of the drive and bounce
            // speeds, scaled by grip, becomes a bounce along the wall normal; the -bounceSpeed
            // motion carries it away from the wall. There is also an upward hop of twice that
            // value, and drive, jump and boost state end. Speed 4000 at grip 0x10000 gives bounce
            // 500 and heightVelocity -1000.
            if (blocked) {
                int impact = speed;
                if (Math.abs(speed) <= Math.abs(bounceSpeed))
                    impact = bounceSpeed;
                impact = Math.abs(impact) / 8;
                bounceSpeed = GameResources.fixedMul(impact, grip);
                bounceVector.copyFrom(contactNormal);
                heightVelocity = -(bounceSpeed << 1);
                speed = 0;
                peakSpeed = 0;
                jumping = false;
                jumpTimer = 0;
                boostTimer = 0;
                predicted.x = position.x;
                predicted.y = position.y;
                predicted.z = position.z;
                inAir = true;
                game.getPlayer().clearMarks(true);
                vibrateOnHit();
            } else if (deflected) {
                int impact = Math.abs(bounceSpeed) / 8;
                bounceSpeed = GameResources.fixedMul(impact, grip);
                bounceVector.copyFrom(contactNormal);
                heightVelocity = -(bounceSpeed << 1);
                jumping = false;
            }
        }

        predicted.y = position.y;
        int ground = getGroundHeight();
        int clearance = ground - position.y;
        int previousVelocity = heightVelocity;
        // At or below ground and not rising, the car snaps to the ground. Otherwise gravity adds
        // 80 per tick, capped at 52428. A landing that would pass below ground snaps back up and
        // keeps a downward velocity.
        if (clearance >= 0 && heightVelocity >= 0) {
            inAir = false;
            heightVelocity = 0;
            predicted.y = ground;
        } else {
            heightVelocity += 80;
            if (heightVelocity > 52428)
                heightVelocity = 52428;
            predicted.y = position.y - heightVelocity;
            if (predicted.y < ground) {
                inAir = false;
                predicted.y = ground;
                if (previousVelocity > 0)
                    heightVelocity = previousVelocity;
                else
                    heightVelocity = 0;
            }
        }

        // Below ground, the upward velocity is raised to the depth, limited to 2000 and to half
        // the drive speed. For example, a car 3000 deep at speed 1000 rises at 500. Above ground
        // the clearance is negative and nothing changes.
        if (clearance > 2000)
            clearance = 2000;
        int maxRise = Math.abs(speed >> 1);
        if (clearance > maxRise)
            clearance = maxRise;
        if (clearance > 0 && heightVelocity > -clearance)
            heightVelocity = -clearance;

        // Leaving the ground fast (speed over 2400 and more than 6000 up) pays the airtime bonus
        // once; inAir stays set until a landing.
        if (!inAir && speed > 2400 && position.y - ground > 6000) {
            inAir = true;
            game.getPlayer().addBonus(4, 25);
        }
    }

    /**
     * Checks the four corners of the car against the terrain for the turned
     * heading; fills the averaged contact normal when one is given.
     */
    private boolean turnBlocked(int dirX, int dirZ, Vec3 normal) {
        // Corners sit 10993 ahead or behind and 4063 to either side, for both the current and the
        // turned heading. Each corner is tested as a move from its old spot to its new one, at the
        // same centre.
        int frontX = GameResources.fixedMul(forward.x, 10993);
        int frontZ = GameResources.fixedMul(forward.z, 10993);
        int sideX = GameResources.fixedMul(-forward.z, 4063);
        int sideZ = GameResources.fixedMul(forward.x, 4063);
        int newFrontX = GameResources.fixedMul(dirX, 10993);
        int newFrontZ = GameResources.fixedMul(dirZ, 10993);
        int newSideX = GameResources.fixedMul(-dirZ, 4063);
        int newSideZ = GameResources.fixedMul(dirX, 4063);
        RoadGrid terrain = world.getMap();
        // Height above the terrain at the centre is added to each start height, so a raised car
        // clears rises below it.
        int climb = position.y - world.getMap().heightAt(position.z, position.x);
        if (climb < 0)
            climb = 0;
        for (int i = 0; i < 4; i++)
            if (normal != null)
                activeProbes[i] = probeNormals[i];
            else
                activeProbes[i] = null;

        boolean hit = slopeNormal(position.x + frontX + sideX, position.z + frontZ + sideZ, climb,
                position.x + newFrontX + newSideX, position.z + newFrontZ + newSideZ, terrain, activeProbes[0]);
        hit = slopeNormal(position.x + frontX - sideX, position.z + frontZ - sideZ, climb,
                position.x + newFrontX - newSideX, position.z + newFrontZ - newSideZ, terrain, activeProbes[1]) || hit;
        hit = slopeNormal(position.x - frontX + sideX, position.z - frontZ + sideZ, climb,
                position.x - newFrontX + newSideX, position.z - newFrontZ + newSideZ, terrain, activeProbes[2]) || hit;
        hit = slopeNormal(position.x - frontX - sideX, position.z - frontZ - sideZ, climb,
                position.x - newFrontX - newSideX, position.z - newFrontZ - newSideZ, terrain, activeProbes[3]) || hit;
        // The combined normal is the normalized sum of the four probe normals; probes that did not
        // hit were zeroed and add nothing.
        if (hit) {
            if (normal != null) {
                normal.set(0, 0, 0);
                for (int i = 0; i < 4; i++)
                    normal.add(probeNormals[i]);
                normal.normalize();
            }
            return true;
        }
        return false;
    }

    /**
     * Checks the predicted move against the other cars, pushes them away,
     * bounces off them and then commits or rejects the move.
     */
    public final void updateCollisions() {
        boolean bounced = false;
        Vec3 push = new Vec3();
        // Centres sit 2490 above the road and are stored as (z, y, x), matching how the other
        // cars' centres are read below.
        nextCentre.set(predicted.z, predicted.y + 2490, predicted.x);
        centre.set(position.z, position.y + 2490, position.x);
        axes[0].set(0x10000, 0, 0);
        axes[1].set(0, 0x10000, 0);
        axes[2].set(0, 0, 0x10000);
        int angle = GameResources.fixedMul(0x1680000 - steerAngle, 1144);
        axes[0].set(GameResources.cos(angle), 0, -GameResources.sin(angle));
        axes[2].set(GameResources.sin(angle), 0, GameResources.cos(angle));
        push.set(0, 0, 0);
        int hitKind = 0;
        Vec3 offset = new Vec3();
        for (Taxi taxi = world.getActiveCar(); taxi != null; taxi = world.nextCar(taxi))
            if (taxi.getDriveMode() != 0) {
                int dx = Math.abs(taxi.nextCentre.x - nextCentre.x);
                int dz = Math.abs(taxi.nextCentre.z - nextCentre.z);
                int boxRange = taxi.flatRadius + flatRadius;
                offset.setDifference(centre, taxi.centre);
                int currentDist = offset.lengthSquared();
                offset.setDifference(nextCentre, taxi.nextCentre);
                int predictedDist = offset.lengthSquared();
                int range = taxi.boundRadius + boundRadius;
                range = GameResources.fixedMul(range, range);
                // A hit needs three things: predicted centres within the summed bound radii
                // (compared squared); the gap either closing or no bounce streak running, so a car
                // bouncing away is not caught again; and both horizontal offsets within the summed
                // flat radii. Only then is the oriented-box test run.
                if (predictedDist <= range && (currentDist >= predictedDist || bounceCount <= 0)
                        && dx <= boxRange && dz <= boxRange) {
                    boolean overlap = RideController.obbOverlap(taxi.halfExtents, taxi.nextCentre, taxi.getHeading(), halfExtents, nextCentre, baseAngle);
                    if (overlap) {
                        // hitKind 2 makes a bounce off this car stop the drive instead of only
                        // slowing it, unless the bounce is just strengthened.
                        if (taxi.getDriveMode() == 3)
                            hitKind = 2;
                        else
                            hitKind = 1;
                        // Landing on top: the car was above the other car's top (half its body
                        // height plus 2490) and drops below it, or is above it and descending.
                        // Away from the ground this counts as vertical contact.
                        int currentGap = centre.y - taxi.centre.y;
                        int predictedGap = nextCentre.y - taxi.nextCentre.y;
                        int clearHeight = taxi.getBodyHeight() >> 1;
                        clearHeight += 2490;
                        if ((currentGap > clearHeight && predictedGap < clearHeight) || (nextCentre.y > taxi.nextCentre.y && centre.y > nextCentre.y)) {
                            if (!isNearGround())
                                offset.y = 0x10000;
                            else
                                offset.y = 0;
                        } else {
                            offset.y = 0;
                        }
                        // Drive modes 1 and 4 are pushed but add nothing to this car's bounce. For
                        // other modes, subtracting the normalized offset makes push point from
                        // this car toward the cars hit.
                        if (taxi.getDriveMode() != 1 && taxi.getDriveMode() != 4) {
                            offset.normalize();
                            push.x -= offset.x;
                            push.y -= offset.y;
                            push.z -= offset.z;
                        }
                        // The largest of twice the drive speed, twice the bounce speed, the other
                        // car's speed and 2000 is scaled by 0x18000 - grip/2. That factor is
                        // 0x10000 at grip 0x10000, 0xE000 at 0x14000 and 0x12000 at 0xc000.
                        int pushSpeed = GameResources.fixedMul(Math.max(Math.max(Math.max(Math.abs(speed << 1), Math.abs(bounceSpeed << 1)), Math.abs(taxi.getSpeed())), 2000), 0x18000 - (grip >> 1));
                        int sideDot = Math.abs(Vec3.dot(offset, forward));
                        // A contact lined up with the heading (dot beyond 50000), and with the
                        // bounce direction when one runs, halves the push.
                        if (sideDot > 50000 && (bounceSpeed == 0 || Math.abs(Vec3.dot(offset, bounceVector)) > 50000))
                            pushSpeed >>= 1;
                        // The lift is -(3/16) of the push; pushSpeed 8000 gives -1500. It is
                        // floored at -2800 and set to 0 for a landing on top, and a zero lift
                        // becomes -600.
                        int lift = -((pushSpeed * 3) >> 4);
                        if (taxi.getDriveMode() == 2)
                            lift = GameResources.fixedMul(lift, taxi.getPushScale());
                        if (lift < -2800)
                            lift = -2800;
                        if (offset.y != 0) {
                            lift = 0;
                            offset.y = 0;
                        } else if (lift == 0)
                            lift = -600;
                        // The flattened offset with x and z negated points from this car toward
                        // the other one, which is knocked along it at pushSpeed plus engineForce.
                        offset.normalize();
                        offset.x = -offset.x;
                        offset.z = -offset.z;
                        taxi.knockBack(null, offset, pushSpeed + engineForce, lift, false);
                    } else {
                        // Cars that are close but not overlapping go to the near-miss tracker.
                        checkNearMiss(taxi, predictedDist, boundRadius);
                    }
                } else {
                    checkNearMiss(taxi, predictedDist, boundRadius);
                }
            }

        push.normalize();
        // A bounce needs a hit and a push with a horizontal part.
        if (hitKind != 0 && (push.x != 0 || push.z != 0)) {
            bounced = true;
            // offsets were gathered in (z, y, x) order
            push.x ^= push.z;
            push.z ^= push.x;
            push.x ^= push.z;
            push.normalize();
        }
        // The move is discarded and the old heading kept; the car is marked airborne.
        if (bounced) {
            bounceCount++;
            game.getPlayer().clearMarks(true);
            inAir = true;
            int strongest = Math.max(Math.abs(speed), Math.abs(bounceSpeed));
            // Contact from above gives only an upward hop of half the vertical speed, held between
            // 1000 and 2000 upward.
            if (push.y != 0) {
                heightVelocity = -Math.abs(heightVelocity >> 1);
                if (heightVelocity > -1000)
                    heightVelocity = -1000;
                if (heightVelocity < -2000)
                    heightVelocity = -2000;
            } else {
                // Otherwise one eighth of the stronger speed, scaled by grip, becomes a bounce
                // along the flattened push. The -bounceSpeed motion moves the car away from the
                // cars hit, and it gets an upward hop of twice that.
                bounceSpeed = GameResources.fixedMul(Math.abs(strongest) / 8, grip);
                heightVelocity = -Math.abs(bounceSpeed << 1);
                push.y = 0;
                push.normalize();
                bounceVector.copyFrom(push);
                // When facing exceeds -53683 within two bounces, the bounce grows by half and
                // drive speed is kept. Otherwise speed is scaled by 1 - grip/2 for ordinary hits
                // within three bounces (0.5 at grip 0x10000), or stopped for hitKind 2 or a longer
                // streak.
                int facing = Vec3.dot(push, forward);
                if (speed < 0)
                    facing = -facing;
                if (facing > -53683 && bounceCount <= 2) {
                    bounceSpeed = (bounceSpeed * 3) >> 1;
                } else {
                    if (hitKind != 2 && bounceCount <= 3) {
                        if (peakSpeed < speed)
                            peakSpeed = speed;
                        speed = GameResources.fixedMul(speed, 0x10000 - (grip >> 1));
                    } else {
                        speed = 0;
                        peakSpeed = 0;
                    }
                    jumping = false;
                    jumpTimer = 0;
                    boostTimer = 0;
                    vibrateOnHit();
                }
            }

            steerAngle = baseAngle;
            targetDirection.x = forward.x;
            targetDirection.y = 0;
            targetDirection.z = forward.z;
            predicted.x = position.x;
            predicted.y = position.y;
            predicted.z = position.z;
        } else {
            // No bounce: the prediction becomes the new position and heading, and the bounce
            // streak ends.
            bounceCount = 0;
            baseAngle = steerAngle;
            forward.x = targetDirection.x;
            forward.y = 0;
            forward.z = targetDirection.z;
            position.x = predicted.x;
            position.y = predicted.y;
            position.z = predicted.z;
        }
        updateTilt(false);
    }

    public final int getMode() {
        return mode;
    }

    /**
     * Loads the tuning for variants 0 to 3; any other value keeps the current constants. Mode 0
     * has maxSpeed 4300, and all four modes keep maxReverseSpeed at -2000. The extents are reset
     * after the switch for any value.
     */
    public final void setMode(int value) {
        mode = value;
        switch (mode) {
        case 0:
            maxSpeed = 0x10cc;
            maxReverseSpeed = 0xfffff830;
            engineForce = 24;
            brakeForce = 80;
            dragDivisor = 200;
            boostForce = 72;
            speedCap = maxSpeed;
            angularAccel = 0x1900;
            maxAngularSpeed = 0x240000;
            turnFactor = 100;
            lateralFactor = 25;
            grip = 0x10000;
            break;

        case 1:
            maxSpeed = 0x125c;
            maxReverseSpeed = 0xfffff830;
            engineForce = 26;
            brakeForce = 85;
            dragDivisor = 200;
            boostForce = 72;
            speedCap = maxSpeed;
            angularAccel = 5000;
            maxAngularSpeed = 0x1e0000;
            turnFactor = 90;
            lateralFactor = 23;
            grip = 0x14000;
            break;

        case 2:
            maxSpeed = 0xed8;
            maxReverseSpeed = 0xfffff830;
            engineForce = 23;
            brakeForce = 80;
            dragDivisor = 185;
            boostForce = 70;
            speedCap = maxSpeed;
            angularAccel = 7500;
            maxAngularSpeed = 0x280000;
            turnFactor = 110;
            lateralFactor = 28;
            grip = 0x14000;
            break;

        case 3:
            maxSpeed = 0xe74;
            maxReverseSpeed = 0xfffff830;
            engineForce = 22;
            brakeForce = 80;
            dragDivisor = 190;
            boostForce = 70;
            speedCap = maxSpeed;
            angularAccel = 5500;
            maxAngularSpeed = 0x1e0000;
            turnFactor = 90;
            lateralFactor = 23;
            grip = 0xc000;
            break;
        }
        // flatRadius is the length without height, and boundRadius the length with it.
        halfExtents.set(10993, 0, 4063);
        flatRadius = halfExtents.length();
        halfExtents.set(10993, 2490, 4063);
        boundRadius = halfExtents.length();
    }

    public final int getMaxSpeed() {
        return maxSpeed;
    }

    public final int getMaxReverseSpeed() {
        return maxReverseSpeed;
    }

    /**
     * Vibrates only when enabled and the bounce exceeds 400, so light knocks stay silent.
     */
    private void vibrateOnHit() {
        if (MainCanvas.isVibrationEnabled()) {
            if (bounceSpeed > 400)
                MainCanvas.vibrate(500);
        }
    }

    /**
     * Tracks passing close to a type 4 car and awards a bonus once it has
     * been passed at speed.
     *
     * @return <code>true</code> when the bonus was awarded
     */
    private boolean checkNearMiss(Taxi taxi, int distance, int radius) {
        // A negative distance drops the close flag and awards nothing.
        if (distance < 0) {
            taxi.clearFlag(16);
            return false;
        }
        // Only type 4 cars are tracked. Flag 16 marks a pass within nearRange at more than 1200.
        // Leaving that range still fast pays bonus 25, or 50 when the direction dot is 56756 or
        // more. Flag 32 withholds the award until the cars are beyond farRange, and then both
        // flags clear.
        if (taxi.getType() == 4) {
            // nextCentre holds (z, y, x), so its x is compared with predicted.z.
            int dx = Math.abs(taxi.nextCentre.x - predicted.z);
            int dz = Math.abs(taxi.nextCentre.z - predicted.x);
            // For two radii of 12000, nearRange is 18000 + 12000 = 30000 and farRange is (12000 +
            // 12000) << 1 = 48000. The distance is compared with their squares.
            int nearRange = (taxi.boundRadius * 3 >> 1) + radius;
            if (distance < GameResources.fixedMul(nearRange, nearRange) && dx < nearRange && dz < nearRange) {
                if (Math.abs(speed) > 1200)
                    taxi.setFlag(16);
            } else if (taxi.hasFlag(32)) {
                int farRange = taxi.boundRadius + radius << 1;
                if (distance > GameResources.fixedMul(farRange, farRange)) {
                    taxi.clearFlag(32);
                    taxi.clearFlag(16);
                }
            } else if (taxi.hasFlag(16)) {
                taxi.clearFlag(16);
                if (Math.abs(speed) > 1200) {
                    Vec3 direction = new Vec3(taxi.getDirY(), 0, taxi.getDirX());
                    int facing = Vec3.dot(direction, forward);
                    if (facing < 56756)
                        game.getPlayer().addBonus(2, 25);
                    else
                        game.getPlayer().addBonus(2, 50);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Probes points of the body along the move against the terrain; with
     * leadingOnly only the four leading points are checked. Fills the
     * averaged contact normal when one is given.
     */
    private boolean wallNormal(int newX, int newZ, Vec3 nrm, boolean leadingOnly) {
        // With leadingOnly and a positive speed the car moves against forward, so the front probes
        // go 10993 behind the centre and the leading end is swept.
        int reach = 10993;
        if (speed > 0 && leadingOnly)
            reach = -10993;
        int frontX = GameResources.fixedMul(forward.x, reach);
        int frontZ = GameResources.fixedMul(forward.z, reach);
        int newFrontX = GameResources.fixedMul(targetDirection.x, reach);
        int newFrontZ = GameResources.fixedMul(targetDirection.z, reach);
        int aheadX = position.x + frontX;
        int aheadZ = position.z + frontZ;
        int newAheadX = newX + newFrontX;
        int newAheadZ = newZ + newFrontZ;
        // 4063 is half the car's width
        int sideX = GameResources.fixedMul(-forward.z, 4063);
        int sideZ = GameResources.fixedMul(forward.x, 4063);
        int newSideX = GameResources.fixedMul(-targetDirection.z, 4063);
        int newSideZ = GameResources.fixedMul(targetDirection.x, 4063);
        // Height above the terrain at the centre is added to each start height, so a raised car
        // clears lower rises.
        int groundY = world.getMap().heightAt(position.z, position.x);
        int climb = position.y - groundY;
        if (climb < 0)
            climb = 0;
        // All 13 slots point at the shared normals, or are null when only a yes/no answer is
        // needed, as in the slide tests in update.
        for (int i = 0; i < 13; i++)
            if (nrm != null)
                activeProbes[i] = probeNormals[i];
            else
                activeProbes[i] = null;

        RoadGrid terrain = world.getMap();
        // Probes 0 to 3 are the centre, the leading middle and the two leading corners, each swept
        // from its spot now to its spot after the move.
        boolean hit = slopeNormal(position.x, position.z, climb, newX, newZ, terrain, activeProbes[0]);
        hit = slopeNormal(aheadX, aheadZ, climb, newAheadX, newAheadZ, terrain, activeProbes[1]) || hit;
        hit = slopeNormal(aheadX + sideX, aheadZ + sideZ, climb, newAheadX + newSideX, newAheadZ + newSideZ, terrain, activeProbes[2]) || hit;
        hit = slopeNormal(aheadX - sideX, aheadZ - sideZ, climb, newAheadX - newSideX, newAheadZ - newSideZ, terrain, activeProbes[3]) || hit;
        // The full sweep adds the trailing middle and corners and three points along each side. At
        // the new spot, the side points use only half the front offset.
        if (!leadingOnly) {
            int behindX = position.x - frontX;
            int behindZ = position.z - frontZ;
            int newBehindX = newX - newFrontX;
            int newBehindZ = newZ - newFrontZ;
            hit = slopeNormal(behindX, behindZ, climb, newBehindX, newBehindZ, terrain, activeProbes[4]) || hit;
            hit = slopeNormal(behindX + sideX, behindZ + sideZ, climb, newBehindX + newSideX, newBehindZ + newSideZ, terrain, activeProbes[5]) || hit;
            hit = slopeNormal(behindX - sideX, behindZ - sideZ, climb, newBehindX - newSideX, newBehindZ - newSideZ, terrain, activeProbes[6]) || hit;
            int plusSideX = position.x + sideX;
            int plusSideZ = position.z + sideZ;
            int newPlusSideX = newX + newSideX;
            int newPlusSideZ = newZ + newSideZ;
            int halfFrontX = newFrontX >> 1;
            int halfFrontZ = newFrontZ >> 1;
            hit = slopeNormal(plusSideX, plusSideZ, climb, newPlusSideX, newPlusSideZ, terrain, activeProbes[7]) || hit;
            hit = slopeNormal(plusSideX + frontX, plusSideZ + frontZ, climb, newPlusSideX + halfFrontX, newPlusSideZ + halfFrontZ, terrain, activeProbes[8]) || hit;
            hit = slopeNormal(plusSideX - frontX, plusSideZ - frontZ, climb, newPlusSideX - halfFrontX, newPlusSideZ - halfFrontZ, terrain, activeProbes[9]) || hit;
            int minusSideX = position.x - sideX;
            int minusSideZ = position.z - sideZ;
            int newMinusSideX = newX - newSideX;
            int newMinusSideZ = newZ - newSideZ;
            hit = slopeNormal(minusSideX, minusSideZ, climb, newMinusSideX, newMinusSideZ, terrain, activeProbes[10]) || hit;
            hit = slopeNormal(minusSideX + frontX, minusSideZ + frontZ, climb, newMinusSideX + halfFrontX, newMinusSideZ + halfFrontZ, terrain, activeProbes[11]) || hit;
            hit = slopeNormal(minusSideX - frontX, minusSideZ - frontZ, climb, newMinusSideX - halfFrontX, newMinusSideZ - halfFrontZ, terrain, activeProbes[12]) || hit;
        }
        if (hit) {
            if (nrm != null) {
                nrm.set(0, 0, 0);
                // Only the probes that ran are summed; unhit ones hold zero, so the normal
                // combines the hit directions.
                int count = 13;
                if (leadingOnly)
                    count = 4;
                for (int i = 0; i < count; i++)
                    nrm.add(probeNormals[i]);

                nrm.normalize();
                return true;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * A point's move is blocked when the terrain at the new spot is more than 0x2000 above the old
     * height plus climb, so drops and small steps pass. When vec is given, it gets a unit normal
     * pointing along the move from the old whole-unit cell to the new one.
     */
    public static boolean slopeNormal(int oldX, int oldZ, int climb, int newX, int newZ, RoadGrid terrain, Vec3 vec) {
        int from = terrain.heightAt(oldZ, oldX) + climb;
        int to = terrain.heightAt(newZ, newX);
        // a rise of more than 0x2000 blocks the move
        if (to - from > 0x2000) {
            if (vec != null) {
                // Each component is the change in the integer part (value >> 16), shifted back up:
                // oldX 0x2F000 to newX 0x31000 gives 0x10000. Within one unit, the sign of the raw
                // change is used for both axes, and a zero change counts as negative.
                vec.x = -(((oldX >> 16) - (newX >> 16)) << 16);
                vec.y = 0;
                vec.z = -(((oldZ >> 16) - (newZ >> 16)) << 16);
                if (vec.x == 0 && vec.z == 0) {
                    if (oldX - newX < 0)
                        vec.x = 0x10000;
                    else
                        vec.x = -0x10000;
                    if (oldZ - newZ < 0)
                        vec.z = 0x10000;
                    else
                        vec.z = -0x10000;
                }
                // A diagonal normal is narrowed to one axis when only that axis's move is blocked,
                // so a straight wall gives a side normal. If both or neither axis blocks, it stays
                // diagonal.
                if (vec.x != 0 && vec.z != 0) {
                    boolean blockedX = slopeNormal(oldX, oldZ, climb, newX, oldZ, terrain, null);
                    boolean blockedZ = slopeNormal(oldX, oldZ, climb, oldX, newZ, terrain, null);
                    if (blockedX && !blockedZ)
                        vec.z = 0;
                    else if (!blockedX && blockedZ)
                        vec.x = 0;
                }
                vec.normalize();
            }
            return true;
        } else {
            // No block zeroes the normal, so summing probes ignores this one.
            if (vec != null) {
                vec.x = 0;
                vec.y = 0;
                vec.z = 0;
            }
            return false;
        }
    }

    private void updateTilt(boolean instant) {
        // slope along the car sampled at both sides, and across it at front and back
        int dx = GameResources.fixedMul(forward.x, 10973);
        int dz = GameResources.fixedMul(forward.z, 10973);
        int sideX = GameResources.fixedMul(-forward.z, 4053);
        int sideZ = GameResources.fixedMul(forward.x, 4053);
        int front = RideController.slopeAngle(position.z + sideZ, position.x + sideX, dz, dx, 21986, world.getMap());
        front = (front + RideController.slopeAngle(position.z - sideZ, position.x - sideX, dz, dx, 21986, world.getMap())) >> 1;
        // groundPitch keeps the averaged terrain slope. pitch subtracts 0x30000 when braking hard
        // forward (state 6), or adds it while boosting. It only changes near the ground, so in the
        // air it keeps its last value.
        groundPitch = front;
        if (isNearGround()) {
            if (state == 6 && speed > 0)
                front -= 0x30000;
            else if (boostTimer > 0)
                front += 0x30000;
            if (instant)
                pitch = front;
            else
                pitch = smoothTowards(pitch, front);
        }
        int side = RideController.slopeAngle(position.z + dz, position.x + dx, sideZ, sideX, 8126, world.getMap());
        side = (side + RideController.slopeAngle(position.z - dz, position.x - dx, sideZ, sideX, 8126, world.getMap())) >> 1;
        groundRoll = side;
        if (isNearGround()) {
            // Roll adds 65 per unit of speed, plus bounce speed with a double turn, with a sign
            // set by the turn. Speed 4000 with a negative input adds 260000.
            int rollSpeed = speed;
            if (steerDirection == -2 || steerDirection == 2)
                rollSpeed += bounceSpeed;
            if (steerDirection < 0)
                side += 65 * rollSpeed;
            else if (steerDirection > 0)
                side -= 65 * rollSpeed;
            if (instant)
                roll = side;
            else
                roll = smoothTowards(roll, side);
        }
    }

    /**
     * Starting at 100000 with target 0, the first call returns 47572 and the second 0.
     */
    private static int smoothTowards(int current, int target) {
        // the value may fall by at most 52428 per call; rises are taken at once
        if (target < current)
            if (current - 52428 > target)
                return current - 52428;
        return target;
    }

    /**
     * Ground height under the predicted position: the average of the four
     * wheel samples, where a sample far from the centre one counts as the centre.
     */
    private int getGroundHeight() {
        // The wheels sit 10973 ahead or behind and 4053 to either side along targetDirection at
        // the predicted centre, so the height follows the planned move.
        int center = world.getMap().heightAt(predicted.z, predicted.x);
        int dx = GameResources.fixedMul(targetDirection.x, 10973);
        int dz = GameResources.fixedMul(targetDirection.z, 10973);
        int sideX = GameResources.fixedMul(-targetDirection.z, 4053);
        int sideZ = GameResources.fixedMul(targetDirection.x, 4053);

        wheelHeights[0] = world.getMap().heightAt(predicted.z + dz + sideZ,
                predicted.x + dx + sideX);
        wheelHeights[1] = world.getMap().heightAt(predicted.z + dz - sideZ,
                predicted.x + dx - sideX);
        wheelHeights[2] = world.getMap().heightAt((predicted.z - dz) + sideZ,
                (predicted.x - dx) + sideX);
        wheelHeights[3] = world.getMap().heightAt((predicted.z - dz) - sideZ,
                (predicted.x - dx) - sideX);

        // A wheel 0x4000 or more from the centre height counts as the centre. Centre 0x10000 with
        // wheels 0x10000, 0x10000, 0x30000 and 0x10000 averages to 0x10000.
        int sum = 0;
        for (int idx = 0; idx < 4; idx++)
            if (Math.abs(wheelHeights[idx] - center) < 0x4000)
                sum += wheelHeights[idx];
            else
                sum += center;

        // The result never falls below the centre sample, so a wheel over a dip cannot sink the
        // car below the ground at its centre.
        return Math.max(sum / 4, center);
    }
}
