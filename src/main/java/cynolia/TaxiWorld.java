/*
 * Keeps a fixed pool of cars, one per map entry, and decides which of them take part in the
 * simulation. Each car sits in either an active or an inactive list, and both lists are threaded
 * through the cars' own next and prev indices. advanceCars walks the pool round robin. It
 * activates cars near the camera, deactivates distant ones, and respawns drifting traffic cars on
 * a road cell near the player. update runs the camera and the active cars in fixed 20-tick steps,
 * then resolves car-to-car collisions and avoidance. init must run first, since the map, camera
 * and car array stay null until then.
 */
package cynolia;

final class TaxiWorld {

	private GameController game;
	private RoadGrid map;
	private CarPhysics camera;
	private RideController ride;
	/**
	 * Indexed by map entry; a car's slot equals its index here. Its active flag says which of the
	 * two lists holds it.
	 */
	private Taxi[] cars;
	/**
	 * Net count of activations minus deactivations.
	 */
	private int changedCount;
	/**
	 * Activations since the last takeEventCount call.
	 */
	private int changedTotal;
	/**
	 * Deactivations since the last takeReleaseCount call.
	 */
	private int changedReleased;
	/**
	 * Last index visited by advanceCars; calls resume from the next index.
	 */
	private int advanceCursor;
	private int count;    
	/**
	 * Index of the car whose next is -1. Walking from it follows prev links, so the most recently
	 * activated car comes first.
	 */
	private int activeHead;   
	private int inactiveHead;
	/**
	 * Set on any list change and cleared by consumeDirty.
	 */
	private boolean resultCheckFlag;
	/**
	 * Ticks not yet consumed by a 20-tick step; carried between update calls.
	 */
	private int updateAccumulator;
	/**
	 * Car updates and pair checks run only when this is true, so once per two steps. It starts
	 * true, so the very first step includes them.
	 */
	private boolean pairParity = true; 
	/**
	 * Per-instance working vectors; each use overwrites the previous contents.
	 */
	private Vec3 scratch = new Vec3();
	private Vec3 scratch2 = new Vec3();
	private Vec3 scratch3 = new Vec3();

	public TaxiWorld() {
		this.game = null;
		this.map = null;
		this.camera = null;
		this.ride = null;
		this.changedCount = 0;
		// Starting at -1 makes the first advanceCars visit index 0.
		this.advanceCursor = -1;
		this.activeHead = -1;
		this.count = 0;
		this.changedReleased = 0;
		this.changedTotal = 0;
	}

    public final void init(GameController game, RideController ride) {
        this.game = game;
        this.map = new RoadGrid();
        this.ride = ride;
        this.camera = new CarPhysics(this.game, this);
        this.map.load(GameResources.readResource("/testmap.dat"));
        // The pool size is fixed here; the array is never resized afterwards.
        this.count = this.map.getEntryCount();
        this.cars = new Taxi[this.count];
        for(int idx = 0; idx < this.count; ++idx) {
            this.cars[idx] = new Taxi();
            this.cars[idx].setGame(this.game);
            // The slot is what activate and advanceCars compare against the ride's destination id.
            this.map.getEntry(idx).slot = idx;
            this.cars[idx].setRoute(this.map.getEntry(idx));
            this.cars[idx].setHeight(this.map.heightAt(this.cars[idx].getX(), this.cars[idx].getY()));
            // All cars start out chained in the inactive list
            this.cars[idx].next = idx - 1;
            // With 3 entries: car0 has next -1 and prev 1, car1 has 0 and 2, car2 has 1 and -1.
            // Car 0 is the head, and walking prev visits 0, 1, 2.
            this.cars[idx].prev = idx == this.map.getEntryCount() - 1 ? -1 : idx + 1;
            this.cars[idx].active = false;
            // Only types 12, 1, 2 and 4 are kept. Nothing is active yet, so removeCar only reaches
            // the car's own deactivate(-1).
            if(this.cars[idx].getType() != 12 && this.cars[idx].getType() != 1 && this.cars[idx].getType() != 2 && this.cars[idx].getType() != 4) {
                this.removeCar(idx);
            }
        }
        // The head is set after the loop; an empty map leaves both lists empty.
        this.inactiveHead = this.map.getEntryCount() > 0 ? 0 : -1;
        this.activeHead = -1;
        // One full pass, so cars already near the camera start out active.
        this.advanceCars(-1);
    }

    final void resetCars() {
        for(int idx = 0; idx < this.count; ++idx) {
            this.cars[idx].returnToStart();
            this.cars[idx].initFromRoute();
            if(this.cars[idx].getType() != 12 && this.cars[idx].getType() != 1 && this.cars[idx].getType() != 2 && this.cars[idx].getType() != 4) {
                this.removeCar(idx);
            }
        }
        // After this loop the active list is empty.
        for(int idx = 0; idx < this.count; ++idx) {
            this.deactivate(idx);
        }
        for(int idx = 0; idx < this.map.getEntryCount(); ++idx) {
            Taxi car = this.getCar(idx);
            if(car.getType() == 1 && car.getRoute().link == 29) {
                this.removeCar(idx);
            }
        }
    }

    public final void activate(int idx) {
        if(this.cars[idx].active == true) {
        	// Already active
            return;
        }

        // A type 2 car may join only when its slot is the ride's current destination id.
        if(this.cars[idx].getType() == 2 && this.cars[idx].getSlot() != this.ride.getDestId()) {
            return;
        }

        // A car with next -1 is the inactive head, so the head moves to its prev neighbour.
        // Otherwise the neighbours are spliced around it.
        if(this.cars[idx].next == -1) {
            this.inactiveHead = this.cars[idx].prev;
            if(this.inactiveHead != -1) {
                this.cars[this.inactiveHead].next = -1;
            }
        }
        else {
            this.cars[this.cars[idx].next].prev = this.cars[idx].prev;
            if(this.cars[idx].prev != -1) {
                this.cars[this.cars[idx].prev].next = this.cars[idx].next;
            }
        }

        this.cars[idx].active = true;
        // Pushes the car as the new head. The old head's next now points at it, so a prev walk
        // reaches the old head second.
        this.cars[idx].prev = this.activeHead;
        this.cars[idx].next = -1;
        if(this.activeHead != -1) {
            this.cars[this.activeHead].next = idx;
        }

        this.activeHead = idx;
        this.resultCheckFlag = true;
        ++this.changedTotal;
        ++this.changedCount;
    }

	public final void deactivate(int idx) {
		if(this.cars[idx].active == false) {
			// Already inactive
			return;
		}

		// Mirror of activate: unlink from the active list, then push onto the inactive one.
		if(this.cars[idx].next == -1) {
			activeHead = this.cars[idx].prev;
			if(activeHead != -1) {
				this.cars[activeHead].next = -1;
			}

		}
		else {
			this.cars[this.cars[idx].next].prev = this.cars[idx].prev;
			if(this.cars[idx].prev != -1) {
				this.cars[this.cars[idx].prev].next = this.cars[idx].next;
			}

		}

		this.cars[idx].active = false;
		this.cars[idx].prev = inactiveHead;
		this.cars[idx].next = -1;
		if(inactiveHead != -1) {
			this.cars[inactiveHead].next = idx;
		}

		inactiveHead = idx;
		this.resultCheckFlag = true;
		++this.changedReleased;
		--this.changedCount;
	}

    public final void removeCar(int idx) {
        // The list removal comes first so the car is never left linked in the active list.
        if(this.cars[idx].active == true) {
            this.deactivate(idx);
        }

        this.cars[idx].deactivate(-1);
    }

    private void advanceCars(int cnt) {
        // A negative or too-large count means one full pass; -1 visits every car once.
        if(cnt > this.count || cnt < 0) {
            cnt = this.count;
        }

        // Camera Z is paired with the car's first coordinate and camera X with its second, here
        // and in the cell arithmetic below.
        int playerPosZ = this.camera.getPosZ();
        int playerPosX = this.camera.getPosX();
        int relocated = 0;
        for(int step = 0; step < cnt; ++step) {
            ++this.advanceCursor;
            if(this.advanceCursor >= this.count) {
                this.advanceCursor = 0;
            }

            // Cars with type -1 take no part in activation.
            if(this.cars[this.advanceCursor].getType() == -1) {
                continue;
            }

            // 655360 is 10 << 16, ten whole units in the scale that >> 16 turns into cell indices.
            boolean outside = this.cars[this.advanceCursor].isOutsideBox(playerPosZ, playerPosX, 655360);
            // Type 2 and 12 cars that are not the ride's destination count as outside, so an
            // active one is deactivated.
            if((this.cars[this.advanceCursor].getType() == 2 || this.cars[this.advanceCursor].getType() == 12) && this.cars[this.advanceCursor].getSlot() != this.ride.getDestId()) {
                outside = true;
            }
            if(outside && this.cars[this.advanceCursor].getType() == 4 && this.cars[this.advanceCursor].active) {
                // Traffic cars that drifted away are respawned somewhere near the player
                outside = false;
                // This counts failed placements in this call only. After two failures, further
                // cars are parked without an attempt. They stay active, because outside is now
                // false.
                if(relocated >= 2) {
                    this.cars[this.advanceCursor].setPosition(-262144, -262144);
                    continue;
                }

                int cellX = this.camera.getPosZ() >> 16;
                int cellY = this.camera.getPosX() >> 16;
                int nextX = 0;
                int nextY = 0;
                // Random walk of four steps over neighbouring road cells
                for(int moves = 0; moves < 4; ++moves) {
                    // The direction is incremented before its first use, so the first neighbour
                    // tried is random + 1 mod 8. The eight cases cover all eight neighbours.
                    int dir = GameResources.randomInt(8);
                    for(int tries = 1; true; ++tries) {
                        switch(dir = dir + 1 & 7) {
                            case 0:
                                nextX = cellX;
                                nextY = cellY + 1;
                                break;
                            case 1:
                                nextX = cellX - 1;
                                nextY = cellY + 1;
                                break;
                            case 2:
                                nextX = cellX - 1;
                                nextY = cellY;
                                break;
                            case 3:
                                nextX = cellX - 1;
                                nextY = cellY - 1;
                                break;
                            case 4:
                                nextX = cellX;
                                nextY = cellY - 1;
                                break;
                            case 5:
                                nextX = cellX + 1;
                                nextY = cellY - 1;
                                break;
                            case 6:
                                nextX = cellX + 1;
                                nextY = cellY;
                                break;
                            default:
                                nextX = cellX + 1;
                                nextY = cellY + 1;
                                break;
                        }
                        // A cell index is (y << 7) + x on a grid 128 cells wide; x 5, y 5 gives
                        // 645. After eight tries every direction has been tested, and the ninth
                        // accepts even a non-road cell.
                        if(this.map.isRoadCell((nextY << 7) + nextX) || tries > 8) {
                            break;
                        }
                    }
                    cellX = nextX;
                    cellY = nextY;
                }

                // Six to nine hops along map.neighbor; each result is split back into x (low 7
                // bits) and y (the rest).
                int hops = 6 + GameResources.randomInt(4);
                for(int hop = 0; hop < hops; ++hop) {
                    int cell = this.map.neighbor(cellX | cellY << 7);
                    cellX = cell & 0x7F;
                    cellY = cell >> 7;
                }

                // Two or three more random steps, using the same neighbour search as above.
                int wanders = 2 + GameResources.randomInt(2);
                for(int moves = 0; moves < wanders; ++moves) {
                    int dir = GameResources.randomInt(8);
                    for(int tries = 1; true; ++tries) {
                        switch(dir = dir + 1 & 7) {
                            case 0:
                                nextX = cellX;
                                nextY = cellY + 1;
                                break;
                            case 1:
                                nextX = cellX - 1;
                                nextY = cellY + 1;
                                break;
                            case 2:
                                nextX = cellX - 1;
                                nextY = cellY;
                                break;
                            case 3:
                                nextX = cellX - 1;
                                nextY = cellY - 1;
                                break;
                            case 4:
                                nextX = cellX;
                                nextY = cellY - 1;
                                break;
                            case 5:
                                nextX = cellX + 1;
                                nextY = cellY - 1;
                                break;
                            case 6:
                                nextX = cellX + 1;
                                nextY = cellY;
                                break;
                            default:
                                nextX = cellX + 1;
                                nextY = cellY + 1;
                                break;
                        }
                        if(this.map.isRoadCell((nextY << 7) + nextX) || tries > 8) {
                            break;
                        }
                    }
                    cellX = nextX;
                    cellY = nextY;
                }

                // After the last step nextX and nextY equal cellX and cellY. The spawn cell is -1
                // when that cell is not road.
                int spawnCell = this.map.isRoadCell(nextX + (nextY << 7)) ? nextX + (nextY << 7) : -1;
                // Places the car at the cell centre: cell 645 gives 5 << 16 | 0x8000 = 360448 for
                // both coordinates. A cell of -1 yields meaningless coordinates, but the check
                // below parks that car.
                this.cars[this.advanceCursor].setPosition(0x8000 | (spawnCell & 0x7F) << 16, spawnCell >> 7 << 16 | 0x8000);

                // Is the new spot too close to another car?
                Taxi spawned = this.cars[this.advanceCursor];
                boolean blocked;
                if(spawned != null) {
                    // The clearance is four times the new car's radius plus the other car's
                    // radius.
                    int reach = spawned.boundRadius << 2;
                    Taxi other = this.getActiveCar();
                    while(true) {
                        if(other == null) {
                            blocked = false;
                            break;
                        }

                        if(spawned != other && other.getDriveMode() == 2) {
                            this.scratch2.setDifference(spawned.nextCentre, other.nextCentre);
                            int radius = reach + other.boundRadius;
                            // fixedMul squares the radius in the same fixed-point scale as
                            // lengthSquared.
                            if(this.scratch2.lengthSquared() < GameResources.fixedMul(radius, radius)) {
                                blocked = true;
                                break;
                            }
                        }

                        other = this.nextCar(other);
                    }
                }
                else {
                    blocked = false;
                }

                // Rejects a blocked spot, a non-road cell, or one inside the 393216 (6 << 16) box
                // around the camera. The car is parked and the failure counted.
                if(blocked || spawnCell == -1 || !this.cars[this.advanceCursor].isOutsideBox(this.camera.getPosZ(), this.camera.getPosX(), 393216)) {
                    this.cars[this.advanceCursor].setPosition(-262144, -262144);
                    ++relocated;
                    continue;
                }

                this.cars[this.advanceCursor].packed[0] = -1;
                this.cars[this.advanceCursor].update(this.map);
            }

            // An active car that ended up outside is dropped; a type 1 car is first sent back to
            // its start.
            if(this.cars[this.advanceCursor].active == true && outside) {
                if(this.cars[this.advanceCursor].getType() == 1) {
                    this.cars[this.advanceCursor].returnToStart();
                }

                this.deactivate(this.advanceCursor);
            }
            else if(this.cars[this.advanceCursor].active == false && !outside) {
                this.activate(this.advanceCursor);
            }
        }
    }

    /**
     * Read-and-clear: returns true at most once per batch of list changes.
     */
    public final boolean consumeDirty() {
        if(this.resultCheckFlag == true) {
            this.resultCheckFlag = false;
            return true;
        }

        return false;
    }

    public final int takeEventCount() {
        int total = this.changedTotal;
        this.changedTotal = 0;
        return total;
    }

    public final int takeReleaseCount() {
        int released = this.changedReleased;
        this.changedReleased = 0;
        return released;
    }

    public final Taxi getActiveCar() {
        // An empty list (head -1) yields null.
        if(this.activeHead < 0 || this.activeHead >= this.count) {
            return null;
        }

        return this.cars[this.activeHead];
    }

    public final int getActiveIndex() {
        return this.activeHead;
    }

    public final Taxi getInactiveCar() {
        if(this.inactiveHead < 0 || this.inactiveHead >= this.count) {
            return null;
        }

        return this.cars[this.inactiveHead];
    }

    public final Taxi getCar(int idx) {
        if(idx < 0 || idx >= this.count) {
            return null;
        }

        return this.cars[idx];
    }

    /**
     * Follows prev, toward cars activated earlier. The -1 at the list end maps to null through
     * getCar's range check.
     */
    public final Taxi nextCar(Taxi car) {
        if(car == null) {
            return null;
        }

        return this.getCar(car.prev);
    }

    /**
     * The same step as nextCar, but as a raw index, so -1 marks the end.
     */
    public static int nextIndex(Taxi car) {
        if(car == null) {
            return -1;
        }

        return car.prev;
    }

    /**
     * The first pass matches type 12 routes in ride mode 2 and type 2 routes otherwise, with link
     * equal to item. Mode 2 then falls back to type 2. Returns the lowest matching index, or -1.
     */
    public final int findCarIndex(int item) {
        for(int idx = 0; idx < this.count; ++idx) {
            ItemInfo route = this.cars[idx].getRoute();
            if(route != null && (this.ride.getMode() != 2 && route.type == 2 || this.ride.getMode() == 2 && route.type == 12) && route.link == item) {
                return idx;
            }
        }

        if(this.ride.getMode() == 2) {
            for(int idx = 0; idx < this.count; ++idx) {
                ItemInfo route = this.cars[idx].getRoute();
                if(route != null && route.type == 2 && route.link == item) {
                    return idx;
                }
            }

            return -1;
        }

        return -1;
    }

    /**
     * The same search as findCarIndex, but it returns the route's cell index. For example, x
     * 0x38000 and y 0x58000 give 3 + (5 << 7) = 643.
     */
    public final int getDestinationNode(int item) {
        for(int idx = 0; idx < this.count; ++idx) {
            ItemInfo route = this.cars[idx].getRoute();
            if(route != null
                    && (this.ride.getMode() != 2 && route.type == 2 && route.link == item || route.type == 12 && route.link == item && this.ride.getMode() == 2)) {
                return (route.x >> 16) + ((route.y >> 16) << 7);
            }
        }

        if(this.ride.getMode() == 2) {
            for(int idx = 0; idx < this.count; ++idx) {
                ItemInfo route = this.cars[idx].getRoute();
                if(route != null && route.type == 2 && route.link == item) {
                    return (route.x >> 16) + ((route.y >> 16) << 7);
                }
            }

            return -1;
        }

        return -1;
    }

    /**
     * The first cnt type 4 cars in index order are activated; the rest are parked and deactivated.
     * A cnt of zero or less deactivates them all.
     */
    public final void spawnTaxis(int cnt) {
        for(int idx = 0; idx < this.count; ++idx) {
            if(this.cars[idx].getType() == 4) {
                if(cnt-- > 0) {
                    this.activate(idx);
                }
                else {
                    this.cars[idx].setPosition(-262144, -262144);
                    this.deactivate(idx);
                }
            }
        }

        // The failure count resets on each call, so the second full pass can attempt placements
        // the first one skipped.
        this.advanceCars(-1);
        this.advanceCars(-1);
    }

    /**
     * Consumes ticks in 20-tick steps, at most six per call. 50 ticks give two steps and carry 10
     * over.
     */
    public final void update(int elapsedTicks) {
        this.updateAccumulator += elapsedTicks;
        elapsedTicks = 0;
        while(this.updateAccumulator >= 20 && elapsedTicks < 6) {
            // Camera physics and its collisions run on every step, whatever the parity.
            this.camera.update();
            if(this.pairParity) {
                for(Taxi car = this.getActiveCar(); car != null; car = this.nextCar(car)) {
                    car.update(this.map);
                }
            }

            this.camera.updateCollisions();
            // Car-to-car interaction only runs on every other step
            if(this.pairParity) {
                for(Taxi car = this.getActiveCar(); car != null; car = this.nextCar(car)) {
                    // Cars in drive modes 0 and 4 only commit their position and skip all pair
                    // checks.
                    if(car.getDriveMode() == 0 || car.getDriveMode() == 4) {
                        car.commitPosition();
                        if(car.getType() == 1) {
                            car.tryDetour();
                        }

                        continue;
                    }

                    // The inner walk starts after the current car, so each pair is examined once.
                    // When a car commits below, every pair involving it has already been checked.
                    for(Taxi other = this.nextCar(car); other != null; other = this.nextCar(other)) {
                        if(other.getDriveMode() == 0 || other.getDriveMode() == 4 || (other.getDriveMode() == 3 && car.getDriveMode() == 3)) {
                            continue;
                        }

                        // A cheap per-axis test on the flat radii runs before the squared
                        // distances.
                        int dx = Math.abs(car.nextCentre.x - other.nextCentre.x);
                        int dz = Math.abs(car.nextCentre.z - other.nextCentre.z);
                        int reach = car.flatRadius + other.flatRadius;
                        if(dx <= reach && dz <= reach) {
                            this.scratch.setDifference(car.centre, other.centre);
                            int lastDist = this.scratch.lengthSquared();
                            this.scratch.setDifference(car.nextCentre, other.nextCentre);
                            int dist = this.scratch.lengthSquared();
                            int radius = car.boundRadius + other.boundRadius;
                            // Reacts only when the next positions are within the bound radii and
                            // the cars are not moving apart.
                            if(dist <= GameResources.fixedMul(radius, radius) && lastDist >= dist) {
                                if(RideController.obbOverlap(other.halfExtents, other.nextCentre, other.getHeading(), car.halfExtents, car.nextCentre, car.getHeading())) {
                                    // Speed has a floor of 500. The impulse is -(speed * 3 >> 4):
                                    // 8000 gives -1500, and 20000 gives -3750, clamped to -2800.
                                    int speed = Math.max(Math.max(Math.abs(car.getSpeed()), Math.abs(other.getSpeed())), 500);
                                    // Zeroing y keeps the push horizontal.
                                    this.scratch.y = 0;
                                    this.scratch.normalize();
                                    int impulse = -(speed * 3 >> 4);
                                    if(impulse < -2800) {
                                        impulse = -2800;
                                    }
                                    int otherDot = Vec3.dot(this.scratch, other.offsetVec);
                                    // The same vector is negated in place for the other car and
                                    // restored for this one. Each flag tells a car whether its own
                                    // dot product was the larger.
                                    this.scratch.x = -this.scratch.x;
                                    this.scratch.z = -this.scratch.z;
                                    int carDot = Vec3.dot(this.scratch, car.offsetVec);
                                    other.knockBack(car, this.scratch, speed, impulse, otherDot > carDot);
                                    this.scratch.x = -this.scratch.x;
                                    this.scratch.z = -this.scratch.z;
                                    car.knockBack(other, this.scratch, speed, impulse, carDot > otherDot);
                                }
                            }
                            else if(car.getDriveMode() == 2 && other.getDriveMode() == 2 && lastDist > dist) {
                                car.tryAvoid(other.nextCentre);
                                other.tryAvoid(car.nextCentre);
                            }
                        }
                        else if(car.getDriveMode() == 2 && other.getDriveMode() == 2) {
                            int lastDx = Math.abs(car.centre.x - other.centre.x);
                            int lastDz = Math.abs(car.centre.z - other.centre.z);
                            if(lastDx > dx || lastDz > dz) {
                                car.tryAvoid(other.nextCentre);
                                other.tryAvoid(car.nextCentre);
                            }
                        }
                    }

                    // Moving mode 2 cars without flags 1 and 4 also steer around the camera
                    // position. It is built as (Z, Y, X) to match the coordinate pairing.
                    if(car.getDriveMode() == 2 && car.getSpeed() != 0 && !car.hasFlag(1) && !car.hasFlag(4)) {
                        this.scratch3.set(this.camera.getPosZ(), this.camera.getPosY(), this.camera.getPosX());
                        car.tryAvoid(this.scratch3);
                    }

                    car.commitPosition();
                }
            }

            // Parity flips each step and carries across calls, so car updates keep alternating
            // steps even when a call runs only one.
            this.updateAccumulator -= 20;
            ++elapsedTicks;
            this.pairParity = !this.pairParity;
        }

        // After six steps the backlog is dropped: 150 ticks run six steps using 120, and the other
        // 30 are discarded.
        if(elapsedTicks >= 6 || this.updateAccumulator < 0) {
            this.updateAccumulator = 0;
        }

        // Slopes are refreshed once per call, however many steps ran.
        for(Taxi car = this.getActiveCar(); car != null; car = this.nextCar(car)) {
            car.updateSlope();
        }

        // Advances 30 cars per call, or the whole pool if it is smaller.
        this.advanceCars(30);
    }

    public final RoadGrid getMap() {
        return this.map;
    }

    public final CarPhysics getCamera() {
        return this.camera;
    }
}
