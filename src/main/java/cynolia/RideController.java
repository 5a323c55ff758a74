/*
 * Runs a taxi round: a countdown clock, picking up a customer, timing the ride to its destination,
 * and paying fare, time bonus and chained bonuses, plus a scripted chain of checkpoints in school
 * mode. update is called each tick with elapsed milliseconds and switches state through setState,
 * which runs each state's entry actions. stepState is called separately to leave the boarding,
 * arrival, timeout and game-over states. Shown fare and money count toward their true values at
 * rates from countRate. bind and setPhysics must come before reset, update or setState.
 */
package cynolia;

public final class RideController {

    private static final int STAGE_COUNT = 6;
    /**
     * 0.125 in 16.16 fixed point; the smallest magnitude countRate returns.
     */
    private static final int DEAD_ZONE = 8192;
    private static final int FIXED_ONE = 65536;
    private static final int DEG_TO_RAD = 1144;
    /**
     * Milliseconds over which a shown counter is meant to reach its new target.
     */
    private static final int RATE_FLASH = 2000;
    private static final int TIER_IDLE = 0;
    private static final int TIER_SMALL = 1;
    private static final int TIER_MEDIUM = 2;
    private static final int TIER_LARGE = 3;
    private static final int MODE_NORMAL = 0;
    private static final int MODE_SCHOOL = 2;
    private static final int STATE_PAUSED = 1;
    private static final int STATE_DRIVING = 2;
    private static final int STATE_TO_BOARD = 3;
    private static final int STATE_PICKUP_WAIT = 4;
    private static final int STATE_ARRIVED = 5;
    private static final int STATE_TIMEOUT = 6;
    private static final int STATE_GAME_OVER = 7;
    private static final int VEH_CUSTOMER = 1;
    private static final int VEH_CHECKPOINT = 12;
    private TaxiWorld track;
    private GameController screen;
    private CarPhysics physics;
    private GameScene hud;
    /**
     * Index of the customer being boarded. stepState sets it to -1 once boarding ends, and
     * isCarrying relies on that.
     */
    private int boardIndex;
    private int destIndex;
    private int pickupCarId;
    private int destId;
    /**
     * Fixed-point units per millisecond for shownFare; moneyRate does the same for shownMoney.
     */
    private int fareDisplayRate;
    public int tipTier;
    private int bonusAmount;
    private int timeLimit;
    /**
     * Round clock in milliseconds. Dropping below zero ends the game, except in school mode where
     * it does not run.
     */
    private int remainingTime;
    private int baseTime;
    private int mode;
    private int fareValue;
    private int shownFare;
    private int bonusCount;
    /**
     * Ride countdown in milliseconds: -1 with no ride, 1 as a placeholder while boarding, then the
     * real limit set by stepState.
     */
    private int timeLeft;
    private int rideTime;
    private int rideCount;
    private int completedCount;
    private int money;
    private int shownMoney;
    private int moneyRate;
    public int messageTimer;
    /**
     * One of the STATE_ values, or 0 before the first setState.
     */
    private int curState;
    private int stageIndex;
    private int stageProgress;
    private int stageGoal;
    private static final int[] stageTargets;
    public String message;
    private static final int[] moneyThresholds;
    /**
     * Scratch rectangle shared by every obbOverlap call.
     */
    private static Rect clipBox;
    private boolean paused;

    public RideController() {
        track = null;
        physics = null;
        pickupCarId = -1;
        destId = -1;
        fareValue = 0;
        shownFare = 0;
        timeLeft = -1;
        rideTime = -1;
        remainingTime = 0;
        rideCount = 0;
        completedCount = 0;
        money = 0;
        shownMoney = 0;
        mode = MODE_NORMAL;
        timeLimit = 0;
        baseTime = 55000;
        curState = 0;
        paused = false;
        stageIndex = -1;
        stageProgress = 0;
        stageGoal = 0;
    }

    public final void bind(MainCanvas canvas, GameController controller, TaxiWorld world, GameScene hud) {
        screen = controller;
        track = world;
        this.hud = hud;
    }

    public final void setPhysics(CarPhysics physics) {
        this.physics = physics;
    }

    /**
     * Needs physics set. In normal mode the limit restarts from baseTime; other modes keep the
     * limit set earlier, and a limit of zero or less becomes 60.
     */
    public final void reset() {
        pickupCarId = -1;
        destId = -1;
        shownFare = 0;
        fareValue = 0;
        timeLeft = -1;
        if (mode == MODE_NORMAL) {
            timeLimit = baseTime;
        }
        if (timeLimit <= 0) {
            timeLimit = 60;
        }
        remainingTime = timeLimit;
        rideCount = 0;
        completedCount = 0;
        shownMoney = 0;
        money = 0;
        stageIndex = -1;
        stageProgress = 0;
        stageGoal = 0;
        messageTimer = 0;
        clearMarks(false);
        physics.reset();
        message = null;
    }

    // Step rate for counting a displayed value toward its target, never below the dead zone in magnitude.
    private static int countRate(int current, int target) {
        // Example: a target 1000 above current gives 0.5 per ms, which is 32768 in fixed point. A
        // gap of 100 gives 3276, raised to 8192. An equal pair yields +8192, which moveToward then
        // ignores.
        int rate;
        if ((rate = GameResources.floatToFixed(((float) (target - current) / (float) RATE_FLASH))) >= 0 && rate < DEAD_ZONE) {
            rate = DEAD_ZONE;
        }
        if (rate < 0 && rate > -DEAD_ZONE) {
            rate = -DEAD_ZONE;
        }
        return rate;
    }

    /**
     * Steps by the integer part of accel, at least 1, and never past target. The sign of accel is
     * dropped because direction comes from comparing value with target.
     */
    private static int moveToward(int value, int target, int accel) {
        if (accel < 0) {
            accel = -accel;
        }
        if (accel < FIXED_ONE) {
            accel = FIXED_ONE;
        }
        int step = accel >> 16;
        if (value != target) {
            if (value < target) {
                if ((value = value + step) > target) {
                    value = target;
                }
            } else if ((value = value - step) < target) {
                value = target;
            }
        }
        return value;
    }

    public final void update(int millis) {
        // fixedMul of a rate and millis in fixed point gives the units for this tick: 0.5 per ms
        // over 40 ms steps by 20. These counters and messageTimer use the raw millis, before the
        // 120 ms cap on the game clocks.
        shownFare = moveToward(shownFare, fareValue, GameResources.fixedMul(fareDisplayRate, millis << 16));
        shownMoney = moveToward(shownMoney, money, GameResources.fixedMul(moneyRate, millis << 16));
        if (messageTimer > 0) messageTimer -= millis;
        if (curState == STATE_GAME_OVER) {
            return;
        }
        // Caps one tick at 120 ms, so a long frame costs the clocks at most that much.
        if (millis > 120) {
            millis = 120;
        }
        if (!paused && mode != MODE_SCHOOL) {
            remainingTime -= millis;
            if (remainingTime < 0) {
                setState(STATE_GAME_OVER);
                return;
            }
        }
        // A positive timeLeft means a passenger is boarding or aboard. Arrival needs flag 65536 on
        // the destination car, which is cleared at boarding, and a car at rest. Repeated calls are
        // harmless because setState ignores the current state.
        if (timeLeft > 0) {
            if (track.getCar(destIndex).hasFlag(65536) && !physics.isMoving()) {
                setState(STATE_ARRIVED);
                return;
            }
            if (!paused) {
                timeLeft -= millis;
                if (timeLeft <= 0) {
                    setState(STATE_TIMEOUT);
                }
                // Fires only on the tick that crosses 15000 ms: 15050 minus 100 gives 14950, and
                // 14950 + 100 is above 15000.
                if (timeLeft <= 15000 && timeLeft + millis > 15000) {
                    screen.showSchoolMessage(3);
                    return;
                }
            }
        } else {
            if (mode == MODE_SCHOOL) {
                int index = track.getActiveIndex();
                // index advances with TaxiWorld.nextIndex alongside nextCar, so it tracks the car
                // being tested and can be passed to removeCar.
                for (Taxi taxi = track.getActiveCar(); taxi != null; taxi = track.nextCar(taxi)) {
                    // Only the first checkpoint within one unit of the car is handled per tick;
                    // the loop breaks after it.
                    if (taxi.getType() == VEH_CHECKPOINT && !taxi.isOutsideBox(physics.getPosZ(), physics.getPosX(), FIXED_ONE)) {
                        track.removeCar(index);
                        if (taxi.getRoute().link == 4) track.getMap().setThreshold(65536);
                        // The next checkpoint is the next link number, with 3 skipped. Link 4
                        // raises the map threshold for the distance pass that selectCar runs, and
                        // resetThreshold restores it afterwards.
                        int next = taxi.getRoute().link + 1;
                        if (next == 3) {
                            next++;
                        }
                        selectCar(track.findCarIndex(next));
                        track.getMap().resetThreshold();
                        switch (taxi.getRoute().link) {
                            case 0:
                                screen.showSchoolMessage(8);
                                break;
                            case 1:
                                screen.showSchoolMessage(9);
                                break;
                            case 2:
                                screen.showSchoolMessage(11);
                                break;
                            case 4:
                                screen.showSchoolMessage(12);
                                break;
                            case 5:
                                if (screen.isStageDone()) {
                                    screen.showSchoolMessage(13);
                                } else {
                                    screen.showSchoolMessage(22);
                                }
                                break;
                            case 6:
                                screen.showSchoolMessage(14);
                                track.spawnTaxis(10);
                                break;
                            case 7:
                                screen.showSchoolMessage(15);
                                break;
                            case 8:
                                if (screen.isStageDone()) {
                                    screen.showSchoolMessage(17);
                                } else {
                                    screen.showSchoolMessage(16);
                                }
                                break;
                            case 9:
                                screen.showSchoolMessage(18);
                                break;
                            case 10:
                                if (screen.isStageDone()) {
                                    screen.showSchoolMessage(20);
                                } else {
                                    screen.showSchoolMessage(19);
                                }
                                // Re-targets every car whose route has type 1 and link 29 and
                                // reinitialises it from its route; the last such car stays
                                // selected.
                                for (int row = 0; row < track.getMap().getEntryCount(); row++) {
                                    if (track.getCar(row).getRoute().type == 1 && track.getCar(row).getRoute().link == 29) {
                                        selectCar(row);
                                        track.getCar(row).initFromRoute();
                                    }
                                }
                                break;
                            case 11:
                                screen.showSchoolMessage(21);
                                break;
                        }
                        break;
                    }
                    index = TaxiWorld.nextIndex(taxi);
                }
            }
            // Boarding starts only in the driving state with the car at rest, within 49152 (0.75
            // in fixed point) of a customer car.
            if (!physics.isMoving() && curState == STATE_DRIVING) {
                int index = track.getActiveIndex();
                for (Taxi taxi = track.getActiveCar(); taxi != null; taxi = track.nextCar(taxi)) {
                    if (taxi.getType() == VEH_CUSTOMER && !taxi.isOutsideBox(physics.getPosZ(), physics.getPosX(), 49152)) {
                        boardIndex = index;
                        setState(STATE_TO_BOARD);
                        return;
                    }
                    index = TaxiWorld.nextIndex(taxi);
                }
                return;
            }
        }
    }

    /**
     * A missing car clears the map distances and leaves destId unchanged. Otherwise the node is
     * the whole X cell plus the low 7 bits of the whole Y cell times 128: X 5.0 and Y 3.0 give 5 +
     * 384 = 389.
     */
    public final void selectCar(int index) {
        destIndex = index;
        Taxi taxi;
        if ((taxi = track.getCar(index)) == null) {
            track.getMap().reset();
            return;
        }
        destId = taxi.getRoute().slot;
        track.getMap().computeDistances((taxi.getX() >> 16) + (taxi.getY() >> 9 & 0x3f80), -1);
    }

    public final int getState() {
        return curState;
    }

    /**
     * Re-entering the current state does nothing, so the entry actions below run once per change.
     */
    public final void setState(int state) {
        if (curState == state) {
            return;
        }
        curState = state;
        switch (curState) {
            case STATE_PAUSED:
                paused = true;
                break;
            case STATE_DRIVING:
                paused = false;
                screen.setCameraMode(0);
                screen.getScene().setAnimState(1);
                break;
            // Records the passenger and points destIndex and destId at the car its route links to.
            // timeLeft is set to 1 so update treats the ride as started; stepState sets the real
            // limit.
            case STATE_TO_BOARD: {
                screen.onPickup(boardIndex);
                physics.stopMotion();
                Taxi passenger = track.getCar(boardIndex);
                pickupCarId = passenger.getRoute().slot;
                passenger.clearFlag(2048);
                passenger.clearFlag(512);
                passenger.clearFlag(131072);
                passenger.clearFlag(262144);
                screen.markers.remove(pickupCarId);
                destIndex = track.findCarIndex(passenger.getRoute().link);
                Taxi destination = track.getCar(destIndex);
                destination.clearFlag(65536);
                destId = destination.getRoute().slot;
                message = destination.getRoute().label;
                track.getMap().computeDistances(track.getDestinationNode(passenger.getRoute().link), 1);
                rideCount++;
                timeLeft = 1;
                screen.getScene().setAnimState(0);
            }
            // falls through
            case 8:
                // Boarding shares this pause, so update runs neither clock and the placeholder
                // timeLeft of 1 cannot expire.
                paused = true;
                break;
            case STATE_PICKUP_WAIT:
                // Reads the boarding car, so that car must still be in the world; stepState enters
                // this state before removing it.
                if (track.getCar(boardIndex).packed[1] == 0) {
                    screen.getScene().setAnimState(2);
                    break;
                } else {
                    screen.getScene().setAnimState(3);
                    break;
                }
            case STATE_ARRIVED:
                paused = true;
                physics.stopMotion();
                screen.startGetOutGood();
                // The time bonus is 0.6 per millisecond left: 10000 ms left adds 6000 on top of
                // the fare.
                money += timeLeft * 60 * 10 / 1000;
                money += fareValue;
                moneyRate = countRate(shownMoney, money);
                messageTimer = 3000;
                // More than 15 s left is the large tier, more than 5 s the medium tier, anything
                // else small. Only normal mode adds 5000 or 2000 ms to both clocks, for the two
                // higher tiers.
                if (timeLeft > 15000) {
                    tipTier = TIER_LARGE;
                } else if (timeLeft > 5000) {
                    tipTier = TIER_MEDIUM;
                } else {
                    tipTier = TIER_SMALL;
                }
                track.getMap().reset();
                track.deactivate(destId);
                if (mode == MODE_NORMAL) {
                    if (tipTier == TIER_LARGE) {
                        remainingTime += 5000;
                        timeLimit += 5000;
                    } else if (tipTier == TIER_MEDIUM) {
                        remainingTime += 2000;
                        timeLimit += 2000;
                    }
                }
                completedCount++;
                if (mode != MODE_SCHOOL) {
                    screen.saveGame(destId);
                }
                // Zeroing fareValue lets shownFare count down to 0 at the new rate.
                fareValue = 0;
                fareDisplayRate = countRate(shownFare, fareValue);
                clearMarks(false);
                screen.showSchoolMessage(5);
                break;
            // Unlike arrival, this does not pause. In school mode it selects pickupCarId again and
            // reinitialises that car from its route.
            case STATE_TIMEOUT:
                screen.startGetOutBad();
                track.getMap().reset();
                track.deactivate(destId);
                if (mode == MODE_SCHOOL) {
                    int pickup = pickupCarId;
                    selectCar(pickup);
                    track.getCar(pickup).initFromRoute();
                }
                fareValue = 0;
                fareDisplayRate = countRate(shownFare, fareValue);
                messageTimer = 3000;
                tipTier = TIER_IDLE;
                clearMarks(false);
                screen.showSchoolMessage(4);
                break;
            case STATE_GAME_OVER:
                paused = true;
                physics.stopMotion();
                physics.setState(4);
                screen.resetCamera();
                break;
            default:
                break;
        }
    }

    public final boolean isOnTrip() {
        return curState == STATE_DRIVING || curState == STATE_TIMEOUT;
    }

    /**
     * Clears mark flag 16 on each active car, but walks the cars only while a bonus chain is
     * running. With flag true, each marked car also gets flag 32. The chain count and amount are
     * reset in every case.
     */
    public final void clearMarks(boolean flag) {
        if (bonusCount > 0) {
            for (Taxi taxi = track.getActiveCar(); taxi != null; taxi = track.nextCar(taxi)) {
                if (flag && taxi.hasFlag(16)) {
                    taxi.setFlag(32);
                }
                taxi.clearFlag(16);
            }
        }
        bonusCount = 0;
        bonusAmount = 0;
    }

    /**
     * Stage numbers outside 0..5 get goal -1. Stage -1 also skips the progress message, which
     * reads string 138 plus the stage.
     */
    public final void startStage(int stage) {
        stageIndex = stage;
        stageProgress = 0;
        screen.clearStageDone();
        if (stage > -1 && stage < STAGE_COUNT) {
            stageGoal = stageTargets[stageIndex];
        } else {
            stageGoal = -1;
        }
        if (stage != -1) {
            message = GameResources.getString(stage + 138) + ": " + stageProgress + "/" + stageGoal;
        }
    }

    /**
     * Each bonus in an unbroken chain pays amount times the chain length (50, 100, 150) and is
     * paid only while carrying and not timed out. Stage progress counts separately, whenever stage
     * matches the current stage.
     */
    public final void addBonus(int stage, int amount) {
        if (amount != 0 && isCarrying() && curState != STATE_TIMEOUT) {
            bonusCount++;
            bonusAmount = amount * bonusCount;
            fareValue += bonusAmount;
            fareDisplayRate = countRate(shownFare, fareValue);
            // Formats cents as dollars with two decimals: 1205 becomes $12.05.
            String s = "$" + bonusAmount / 100 + ".";
            if (bonusAmount % 100 < 10) {
                s = s + "0";
            }
            s = s + (bonusAmount % 100);
            hud.showMessage(s, 1500, 0);
            hud.showMessage(GameResources.getString(stage + 138), 1500, 1);
            if (bonusCount > 1) {
                hud.showMessage(GameResources.getString(91) + bonusCount, 1500, 2);
            }
        }
        if (stage == stageIndex) {
            if (stageProgress < stageGoal) {
                if (mode == MODE_SCHOOL && !isCarrying()) {
                    hud.showMessage(GameResources.getString(138 + stage), 1500, 0);
                }
                stageProgress++;
                // Reaching the goal sets stageIndex to -1, so later bonuses no longer count toward
                // it.
                if (stageProgress == stageGoal) {
                    screen.setStageDone();
                    stageIndex = -1;
                } else if (stageProgress > stageGoal) {
                    stageProgress = stageGoal;
                }
                message = GameResources.getString(138 + stage) + ": " + stageProgress + "/" + stageGoal;
            }
        }
    }

    /**
     * True from the end of boarding until the ride is cleared: stepState sets boardIndex to -1
     * after boarding and clears pickupCarId on arrival or timeout.
     */
    public final boolean isCarrying() {
        return pickupCarId != -1 && boardIndex == -1;
    }

    public final int getDestId() {
        return destId;
    }

    public final int getShownFare() {
        return shownFare;
    }

    public final int getTimeLeft() {
        return timeLeft;
    }

    public final int getBoardIndex() {
        return boardIndex;
    }

    public final int getRideCount() {
        return rideCount;
    }

    public final void setRideCount(int i) {
        rideCount = i;
    }

    public final int getCompletedCount() {
        return completedCount;
    }

    public final void setCompletedCount(int i) {
        completedCount = i;
    }

    public final int getMoney() {
        return money;
    }

    public final void setMoney(int i) {
        money = i;
        moneyRate = countRate(shownMoney, money);
    }

    public final int getShownMoney() {
        return shownMoney;
    }

    public final int getTimeLimit() {
        return timeLimit;
    }

    public final int getRemainingTime() {
        return remainingTime;
    }

    public final void setTimeLimit(int time) {
        timeLimit = time;
        remainingTime = time;
    }

    public final void setRemainingTime(int time) {
        remainingTime = time;
    }

    /**
     * Returns the first index whose threshold is at least value, and 0 for values of zero or less:
     * 150000 gives 2, and anything over 999999 gives 7.
     */
    public static int tierFor(int value) {
        if (value <= 0) {
            return 0;
        }
        int i;
        for (i = 0; i < 7; i++) {
            if (value <= moneyThresholds[i]) {
                return i;
            }
        }
        return i;
    }

    public final void setBaseTime(int i) {
        baseTime = i;
    }

    public final int getMode() {
        return mode;
    }

    public final void setMode(int i) {
        mode = i;
    }

    /**
     * Leaves a transient state. The idle, paused and driving states are left unchanged.
     */
    public final void stepState() {
        switch (curState) {
            case 0:
            default:
                break;
            case STATE_PAUSED:
            case STATE_DRIVING:
                break;

            case STATE_TO_BOARD:
                // Enters the wait state before removing the customer, because that state reads the
                // customer car.
                setState(STATE_PICKUP_WAIT);
                track.removeCar(boardIndex);
                if (track.getMap().isPending()) {
                    track.getMap().computeDistances(track.getMap().getTarget(), -1);
                }
                // Distance is read at the grid cell under the camera, after any pending distance
                // pass has been redone.
                short distance = track.getMap().getDistance(track.getCamera().getPosZ() >> 16, track.getCamera().getPosX() >> 16);
                fareValue = distance * 531;
                fareDisplayRate = countRate(shownFare, fareValue);
                // Ride time is 12000 ms plus 750 per cell up to 18, 500 per cell from 19 to 45,
                // and 450 per cell beyond that. For example, 50 cells give 12000 + 13500 + 13500 +
                // 2250 = 41250 ms, and school mode doubles this.
                timeLeft = 12000;
                timeLeft += 750 * (distance > 18 ? 18 : distance);
                if (distance > 18) {
                    timeLeft += 500 * (distance > 45 ? 27 : distance - 18);
                }
                if (distance > 45) {
                    timeLeft += 450 * (distance - 45);
                }
                if (mode == MODE_SCHOOL) {
                    timeLeft <<= 1;
                }
                rideTime = timeLeft;
                boardIndex = -1;
                if (mode == MODE_NORMAL) {
                    // << 2 >> 3 halves the ride time, so 41250 adds 20625 to both clocks. If the
                    // round clock is still shorter than the ride, it is raised to the ride time
                    // and the limit grows by the same amount.
                    remainingTime += rideTime << 2 >> 3;
                    timeLimit += rideTime << 2 >> 3;
                    if (remainingTime < rideTime) {
                        timeLimit += rideTime - remainingTime;
                        remainingTime = rideTime;
                    }
                }

                screen.showSchoolMessage(1);
                break;

            case STATE_PICKUP_WAIT:
                setState(STATE_DRIVING);
                screen.setCameraMode(0);
                break;

            case STATE_ARRIVED:
                pickupCarId = -1;
                destId = -1;
                timeLeft = -1;
                rideTime = -1;
                setState(STATE_DRIVING);
                screen.setCameraMode(0);
                break;

            case STATE_TIMEOUT:
                pickupCarId = -1;
                destId = -1;
                timeLeft = -1;
                rideTime = -1;
                fareValue = 0;
                fareDisplayRate = countRate(shownFare, fareValue);
                setState(STATE_DRIVING);
                break;

            case STATE_GAME_OVER:
                // Game over removes the save record before changing screens.
                GameResources.deleteRecordStore("cynolia_savegame.dat");
                screen.setState(3);
                screen.setScreen(7);
                break;
        }
    }
    private static final Vec3 tmpVec = new Vec3();
    private static final Vec3 originVec = new Vec3(65536, 0, 0);

    /**
     * Samples the height dz, dx ahead and behind, forms (span, rise, 0), normalises it, and takes
     * the acos of its dot with the unit X vector, scaled by 3754936 (about 57.3 in 16.16). The
     * result is capped at 2293760 (35.0) and made negative when the ground rises ahead. Uses the
     * shared static tmpVec, so calls must not overlap.
     */
    public static int slopeAngle(int z, int x, int dz, int dx, int span, 
            RoadGrid grid) {
        int angle = 0;
        int heightAhead = grid.heightAt(z + dz, x + dx);
        int heightBehind = grid.heightAt(z - dz, x - dx);
        tmpVec.x = span;
        tmpVec.z = 0;
        tmpVec.y = heightAhead - heightBehind;
        tmpVec.normalize();
        int dot;
        // Clamps rounding drift so the acos input stays within [-1, 1].
        if ((dot = Vec3.dot(tmpVec, originVec)) > FIXED_ONE) {
            dot = FIXED_ONE;
        }
        if (dot < -FIXED_ONE) {
            dot = -FIXED_ONE;
        }
        angle = GameResources.fixedMul(GameResources.fixedAcos(dot), 3754936);
        if (angle > 2293760) {
            angle = 2293760;
        }
        if (heightBehind < heightAhead) {
            angle = -angle;
        }
        return angle;
    }

    /**
     * Rejects early on vertical separation. It then rotates each corner of box B into A's frame
     * and tests it against A's half extents, then does the reverse. Overlap is reported only when
     * some corner of one box lies inside the other. Shares the static clipBox, so calls must not
     * overlap.
     */
    public static boolean obbOverlap(Vec3 halfA, Vec3 centerA, int angleA, Vec3 halfB, Vec3 centerB,
            int angleB) {
        if (Math.abs(centerA.y - centerB.y) > halfA.y + halfB.y) {
            return false;
        }
        int cosA = GameResources.cos(angleA = GameResources.fixedMul(angleA, DEG_TO_RAD));
        int sinA = GameResources.sin(angleA);
        int cosB = GameResources.cos(angleB = GameResources.fixedMul(angleB, DEG_TO_RAD));
        int sinB = GameResources.sin(angleB);
        clipBox.x = -halfA.x;
        clipBox.y = -halfA.z;
        clipBox.width = halfA.x << 1;
        clipBox.height = halfA.z << 1;
        int curX = GameResources.fixedMul(halfB.x, cosB);
        int curY = GameResources.fixedMul(halfB.x, sinB);
        int curZ = -GameResources.fixedMul(halfB.z, sinB);
        int curW = GameResources.fixedMul(halfB.z, cosB);
        int signB1 = 1;
        int sign1 = 1;
        // The sign pairs run (+,+), (-,+), (+,-), (-,-), covering all four corners.
        for (int i = 0; i < 4; i++) {
            int startZ = centerB.x - centerA.x + signB1 * curX + sign1 * curZ;
            int startX = centerB.z - centerA.z + signB1 * curY + sign1 * curW;
            int endZ = GameResources.fixedMul(startZ, cosA) - GameResources.fixedMul(startX, sinA);
            int endX = GameResources.fixedMul(startZ, sinA) + GameResources.fixedMul(startX, cosA);
            if (clipBox.contains(endZ, endX)) {
                return true;
            }
            signB1 = -signB1;
            if (i == 1) {
                sign1 = -1;
            }
        }
        clipBox.x = -halfB.x;
        clipBox.y = -halfB.z;
        clipBox.width = halfB.x << 1;
        clipBox.height = halfB.z << 1;
        int endZ2 = GameResources.fixedMul(halfA.x, cosA);
        int endX2 = GameResources.fixedMul(halfA.x, sinA);
        int curZ2 = -GameResources.fixedMul(halfA.z, sinA);
        int w2 = GameResources.fixedMul(halfA.z, cosA);
        int signA1 = 1;
        int sign2 = 1;
        for (int i = 0; i < 4; i++) {
            int startZ2 = centerA.x - centerB.x + signA1 * endZ2 + sign2 * curZ2;
            int startX2 = centerA.z - centerB.z + signA1 * endX2 + sign2 * w2;
            int endZ3 = GameResources.fixedMul(startZ2, cosB) - GameResources.fixedMul(startX2, sinB);
            int endX3 = GameResources.fixedMul(startZ2, sinB) + GameResources.fixedMul(startX2, cosB);
            if (clipBox.contains(endZ3, endX3)) {
                return true;
            }
            signA1 = -signA1;
            if (i == 1) {
                sign2 = -1;
            }
        }

        return false;
    }

    static {
        // Stage goals by stage number. Slot 4 is left at 0, so that stage's goal is 0 and
        // addBonus's progress check never passes for it.
        int[] targets = new int[6];
        targets[0] = 3;
        targets[1] = 1;
        targets[2] = 5;
        targets[3] = 2;
        targets[5] = 1;
        stageTargets = targets;
        // Money tier thresholds for tierFor; slot 0 stays 0.
        int[] thresholds = new int[7];
        thresholds[1] = 99999;
        thresholds[2] = 199999;
        thresholds[3] = 299999;
        thresholds[4] = 399999;
        thresholds[5] = 499999;
        thresholds[6] = 999999;
        moneyThresholds = thresholds;
        clipBox = new Rect();
    }
}
