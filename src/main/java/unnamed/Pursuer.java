/*
 * A map actor that wanders around a home tile, chases the hero along paths found by
 * TileMapPathfinder, and sends a notification when it shares a tile with the hero. update is the
 * per-tick driver. It first steers any followed Route targets, then checks for contact with the
 * hero. In phase 0 it either walks its current waypoints, searches for a path to the hero, or
 * picks a random walkable tile near home. In phase 1 it heads for its first followed target.
 * follow moves it into phase 1, reset returns it home in phase 0, phase 2 stops movement and phase
 * 3 stops everything.
 */
package unnamed;

import java.util.Vector;

public final class Pursuer extends MapActor {

    public final boolean isSolid() {
        return true;
    }

    /**
     * Like sightRange, this is a radius in tiles measured from homeX/homeY, not from the current
     * tile.
     */
    public int chaseRange;
    public short homeY;
    public int role;
    public int sightRange;
    public Vector targets;
    public short homeX;
    public TileMapPathfinder board;
    public short[] baseStats;
    public Hero hero;
    public boolean chasing;
    public int index;
    /**
     * Minimum gap, in the units of BaseCanvas.currentTime, between picking wander destinations.
     */
    public long moveDelay = 300;
    public long lastMoveTime;
    /**
     * Filled by board.findPath and consumed from the end: the last element is always the next tile
     * to reach.
     */
    public Vector pathPoints = new Vector();
    /**
     * After a failed chase search, no new search starts until currentTime passes this value.
     */
    public long retryTime;

    public Pursuer(int index, int startX, int startY, EventCommand entry,
            TileMapPathfinder board, Hero hero, short[] baseStats) throws BattleException {
        super(entry.baseIndex, 0, entry.level);
        placeAt(startX, startY);
        sightRange = entry.sightRange;
        chaseRange = entry.chaseRange;
        role = entry.role;

        // Home is the tile reached by placeAt, so wandering and every range check are centred on
        // the spawn tile.
        homeX = tilePos.tileX;
        homeY = tilePos.tileY;

        this.board = board;
        this.hero = hero;
        this.baseStats = baseStats;
        this.index = index;
        typeId = entry.typeId;
        // Runs one tick immediately, so contact with the hero and chase state are evaluated on
        // creation.
        update();
    }

    /**
     * Acts only when this actor stands on tile (x, y). update passes the hero's tile, so contact
     * means sharing a tile. On contact it sets hero.opponent and sends a type-4 DataRecord
     * carrying this actor's tile and index.
     */
    public final void tryAttack(short x, short y) throws BattleException {
        if (hero.phase == 3 || phase == 3) {
            return;
        }
        if (hero.stats[2] < -100) {
            return;
        }
        if (tilePos.tileX == x && tilePos.tileY == y) {
            pushApart(this, hero);
            hero.opponent = this;
            DataRecord notify = new DataRecord((byte) 4);
            notify.tileX = tilePos.tileX;
            notify.tileY = tilePos.tileY;
            notify.intValue = index;
            // variant 1 means the hero's target tile equals its current tile, so the hero is not
            // moving toward another tile.
            if (hero.targetTile.tileX == hero.tilePos.tileX
                    && hero.targetTile.tileY == hero.tilePos.tileY) {
                notify.variant = 1;
            } else {
                notify.variant = 0;
            }
            ConnectionOpener.send(notify);
        }
    }

    public final void update() throws BattleException {
        if (phase == 3) {
            return;
        }
        // Followed routes are steered before any phase check, so this runs even in phase 2.
        if (targets != null) {
            assignTargets();
        }
        tryAttack(hero.tilePos.tileX, hero.tilePos.tileY);
        // In phase 2 the contact check above still runs, but there is no movement.
        if (phase == 2) {
            return;
        }
        if (phase == 0) {
            int dist = distanceSquared(hero);
            // Once chasing is set, the wider chaseRange is used, so a pursuit that began inside
            // sightRange continues until the hero leaves chaseRange.
            int range = chasing ? chaseRange : sightRange;
            boolean chase = dist <= range * range;
            // A hero two or more levels above this actor is never chased.
            if (hero.level >= level + 2) {
                chase = false;
            }

            // Waypoints are consumed unless a chase is starting this tick, in which case the old
            // path is dropped below. The method returns while more than one waypoint remains, so
            // chase and wander decisions are made only on the final waypoint or with no path left.
            // A running chase therefore searches again once it is down to its last waypoint.
            if (!(chase && !chasing) && pathPoints.size() > 0) {
                // update the next target point from the path
                Waypoint reached = (Waypoint) pathPoints.lastElement();
                if (reached.gridX == tilePos.tileX && reached.gridY == tilePos.tileY) {
                    pathPoints.removeElementAt(pathPoints.size() - 1);
                }
                if (pathPoints.size() > 0) {
                    Waypoint wp = (Waypoint) pathPoints.lastElement();
                    targetTile.tileX = wp.gridX;
                    targetTile.tileY = wp.gridY;
                    if (pathPoints.size() > 1) {
                        return;
                    }
                }
            }

            long currentTime = BaseCanvas.currentTime;
            if (chase) {
                // While retryTime has not passed, a chase does nothing and returns.
                if (retryTime < currentTime) {
                    chasing = true;
                    pathPoints.removeAllElements();
                    // The search limit is twice the active range in steps; with sightRange 25 the
                    // limit is 50.
                    boolean success = board.findPath(tilePos.tileX, tilePos.tileY,
                            hero.tilePos.tileX, hero.tilePos.tileY,
                            range * 2, pathPoints);
                    if (!success) {
                        retryTime = currentTime + 2000;
                    }
                }
                return;
            }

            if (lastMoveTime + moveDelay > currentTime) {
                return;
            }
            // Reached only out of range with the delay elapsed, so the next sighting is judged by
            // sightRange again.
            chasing = false;

            // A new wander tile is chosen only after the previous target is reached. While the
            // actor is still moving, lastMoveTime is refreshed, so the delay counts from arrival.
            if (targetTile.tileX == tilePos.tileX && targetTile.tileY == tilePos.tileY) {
                if (lastMoveTime + moveDelay < currentTime) {
                    // With sightRange 3 each offset is nextBounded(7) - 3. The candidate is kept
                    // only if it lies inside the circle of radius sightRange around home and is
                    // walkable; otherwise the actor retries on a later tick.
                    short nextX = (short) (homeX + GraphicsUtil.nextBounded(sightRange * 2 + 1) - sightRange);
                    short nextY = (short) (homeY + GraphicsUtil.nextBounded(sightRange * 2 + 1) - sightRange);

                    int awayDist = (homeX - nextX) * (homeX - nextX) + (homeY - nextY) * (homeY - nextY);
                    if (awayDist <= sightRange * sightRange) {
                        if (TileMapPathfinder.isWalkable(nextX, nextY)) {
                            board.findPath(tilePos.tileX, tilePos.tileY,
                                    nextX, nextY,
                                    chaseRange * 2, pathPoints);
                        }
                    }
                }
            } else {
                lastMoveTime = currentTime;
            }
            return;
        }

        if (phase == 1) {
            if (targets == null) {
                return;
            }
            // Phase 1 always heads for the first followed target and separates the two when they
            // overlap.
            Route target = (Route) targets.elementAt(0);
            targetTile.tileX = target.tilePos.tileX;
            targetTile.tileY = target.tilePos.tileY;
            if (targetTile.tileX == tilePos.tileX
                    && targetTile.tileY == tilePos.tileY) {
                pushApart(this, target);
            }
        }
    }

    /**
     * For each followed Route not in phase 2 or 3: if the route is beyond chaseRange of home, it
     * is sent to the walkable tile within chaseRange of home that lies closest to it. Otherwise it
     * is steered onto this actor's tile, or kept on its own tile when it is the first target, has
     * a nonzero direction and this actor is not in phase 2.
     */
    private void assignTargets() throws BattleException {
        for (int i = 0; i < targets.size(); i++) {
            Route target = (Route) targets.elementAt(i);
            if (target.phase == 2 || target.phase == 3) {
                continue;
            }

            int dist = distanceSquared(target);
            if (dist > chaseRange * chaseRange) {
                // The starting value of 10000 means tiles whose squared distance from the route is
                // 10000 or more are never picked, and the route's target is then left unchanged.
                int bestDist = 10000;
                // Scans a square of side 2 * chaseRange + 1 around home and skips the corners
                // outside the circle.
                for (int x = homeX - chaseRange; x <= homeX + chaseRange; x++) {
                    for (int y = homeY - chaseRange; y <= homeY + chaseRange; y++) {
                        int awayDist = (homeX - x) * (homeX - x) + (homeY - y) * (homeY - y);
                        if (awayDist > chaseRange * chaseRange) {
                            continue;
                        }
                        if (!TileMapPathfinder.isWalkable((short) x, (short) y)) {
                            continue;
                        }
                        int targetDist = (x - target.tilePos.tileX) * (x - target.tilePos.tileX) + (y - target.tilePos.tileY) * (y - target.tilePos.tileY);
                        if (targetDist < bestDist) {
                            bestDist = targetDist;
                            target.targetTile.tileX = (short) x;
                            target.targetTile.tileY = (short) y;
                        }
                    }
                }
                continue;
            }

            if (target.direction == 0 || phase == 2 || i > 0) {
                target.targetTile.tileX = tilePos.tileX;
                target.targetTile.tileY = tilePos.tileY;
            } else {
                target.targetTile.tileX = target.tilePos.tileX;
                target.targetTile.tileY = target.tilePos.tileY;
            }

            if (target.tilePos.tileX == tilePos.tileX && target.tilePos.tileY == tilePos.tileY) {
                pushApart(this, target);
            }
        }
    }

    /**
     * Measured from home, not from the current tile. With home (10,10) and the target at (13,14)
     * it returns 9 + 16 = 25, which is within range 5.
     */
    private int distanceSquared(MapActor target) {
        return (homeX - target.tilePos.tileX) * (homeX - target.tilePos.tileX)
                + (homeY - target.tilePos.tileY) * (homeY - target.tilePos.tileY);
    }

    public final void addPoint(short pointX, short pointY) {
        // Moves only home; the current tile, path and targets are left as they are.
        homeX = pointX;
        homeY = pointY;
    }

    /**
     * The first follow switches phase 0 to 1 and takes direction from bits 16 to 23 and frame from
     * bits 32 to 55 of packed.
     */
    public final void follow(MapActor target, long packed) throws BattleException {
        if (targets == null) {
            targets = new Vector();
        }
        if (phase == 0) {
            phase = 1;
            direction = (byte) (packed >> 16 & 255);
            frame = (int) (packed >> 32 & 0xffffff);
            targets.addElement(target);
        } else if (phase == 3) {
            return;
        } else if (phase == 1) {
            // For a new target, finds the smallest squared pixel distance to any existing target,
            // capped at 10000. If the newcomer is closer, direction and frame are taken from
            // EventCommand.lastPacked rather than from packed.
            if (!targets.contains(target)) {
                int bestDist = 10000;
                for (int i = 0; i < targets.size(); i++) {
                    MapActor mapActor = (MapActor) targets.elementAt(i);
                    int awayDist = (mapActor.pixelX - pixelX) * (mapActor.pixelX - pixelX)
                            + (mapActor.pixelY - pixelY) * (mapActor.pixelY - pixelY);
                    if (awayDist < bestDist) {
                        bestDist = awayDist;
                    }
                }
                int dist = (target.pixelX - pixelX) * (target.pixelX - pixelX)
                        + (target.pixelY - pixelY) * (target.pixelY - pixelY);
                if (dist < bestDist) {
                    direction = (byte) (EventCommand.lastPacked >> 16 & 255);
                    frame = (int) (EventCommand.lastPacked >> 32 & 0xffffff);
                }
                targets.addElement(target);
            }
        }
        if (tilePos.tileX == target.tilePos.tileX && tilePos.tileY == target.tilePos.tileY) {
            pushApart(this, target);
        }
    }

    public final void reset() throws BattleException {
        // Drops every followed target and places the actor back on its home tile in phase 0 with
        // frame -1.
        phase = 0;
        frame = -1;
        targets = null;
        setAnimState((byte) 1);
        tilePos.tileX = homeX;
        tilePos.tileY = homeY;
    }
}
