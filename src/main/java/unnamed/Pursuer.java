package unnamed;

import java.util.Vector;

public final class Pursuer extends MapActor {

    public final boolean isSolid() {
        return true;
    }

    public int chaseRange;
    public short homeY;
    public int attackRange;
    public int sightRange;
    public Vector targets;
    public short homeX;
    public TileMapPathfinder board;
    public short[] steps;
    public Hero world;
    public boolean retreating;
    public int index;
    public long moveDelay = 300;
    public long lastMoveTime;
    public Vector pathPoints = new Vector();
    public long retryTime;

    public Pursuer(int index, int startX, int startY, EventCommand entry,
            TileMapPathfinder board, Hero world, short[] steps) throws BattleException {
        super(entry.baseIndex, 0, entry.level);
        setPosition2(startX, startY);
        sightRange = entry.sightRange;
        chaseRange = entry.chaseRange;
        attackRange = entry.role;

        homeX = tilePos.tileX;
        homeY = tilePos.tileY;

        this.board = board;
        this.world = world;
        this.steps = steps;
        this.index = index;
        parameter = entry.typeId;
        update();
    }

    /**
     * Touching the hero only counts when both are active and hero stat 2 is at least -100; the
     * sent record gives variant 1 when the hero is standing still.
     */
    public final void tryAttack(short x, short y) throws BattleException {
        if (world.phase == 3 || phase == 3) {
            return;
        }
        if (world.stats[2] < -100) {
            return;
        }
        if (tilePos.tileX == x && tilePos.tileY == y) {
            pushApart(this, world);
            world.owner = this;
            DataRecord notify = new DataRecord((byte) 4);
            notify.tileX = tilePos.tileX;
            notify.tileY = tilePos.tileY;
            notify.intValue = index;
            if (world.targetTile.tileX == world.tilePos.tileX
                    && world.targetTile.tileY == world.tilePos.tileY) {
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
        if (targets != null) {
            assignTargets();
        }
        tryAttack(world.tilePos.tileX, world.tilePos.tileY);
        if (phase == 2) {
            return;
        }
        if (phase == 0) {
            int dist = distanceSquared(world);
            // Once retreating is set, the wider chaseRange is used, so a pursuit that began inside
            // sightRange continues until the hero leaves chaseRange.
            int range = retreating ? chaseRange : sightRange;
            boolean chase = dist <= range * range;
            // A hero two or more label levels above this actor is never chased.
            if (world.labelOffset >= labelOffset + 2) {
                chase = false;
            }

            // Unless starting a fresh chase, keep walking the stored path; it is consumed from the
            // end, so the last element is the next waypoint.
            if (!(chase && !retreating) && pathPoints.size() > 0) {
                // update the next target point from the path
                Waypoint reached = (Waypoint) pathPoints.lastElement();
                if (reached.gridX == tilePos.tileX && reached.gridY == tilePos.tileY) {
                    // The current waypoint is reached, so drop it before reading the next one.
                    pathPoints.removeElementAt(pathPoints.size() - 1);
                }
                if (pathPoints.size() > 0) {
                    Waypoint wp = (Waypoint) pathPoints.lastElement();
                    targetTile.tileX = wp.gridX;
                    targetTile.tileY = wp.gridY;
                    // While more than one waypoint remains, skip the chase and wander logic; only
                    // the final step falls through.
                    if (pathPoints.size() > 1) {
                        return;
                    }
                }
            }

            long currentTime = BaseCanvas.currentTime;
            if (chase) {
                // After a failed search, path finding is not retried for 2000 ms, so an
                // unreachable hero does not cost a search every update.
                if (retryTime < currentTime) {
                    retreating = true;
                    pathPoints.removeAllElements();
                    // The search limit is twice the active range in steps; with sightRange 25 the
                    // limit is 50.
                    boolean success = board.findPath(tilePos.tileX, tilePos.tileY,
                            world.tilePos.tileX, world.tilePos.tileY,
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
            retreating = false;

            if (targetTile.tileX == tilePos.tileX && targetTile.tileY == tilePos.tileY) {
                if (lastMoveTime + moveDelay < currentTime) {
                    // Picks a tile in the square homeX ± sightRange and homeY ± sightRange; with
                    // sightRange 3 each offset is one of -3 to 3.
                    short nextX = (short) (homeX + GraphicsUtil.nextBounded(sightRange * 2 + 1) - sightRange);
                    short nextY = (short) (homeY + GraphicsUtil.nextBounded(sightRange * 2 + 1) - sightRange);

                    int awayDist = (homeX - nextX) * (homeX - nextX) + (homeY - nextY) * (homeY - nextY);
                    // Tiles outside the circle of radius sightRange are dropped, so no path is set
                    // and the next update tries again.
                    if (awayDist <= sightRange * sightRange) {
                        if (TileMapPathfinder.isWalkable(nextX, nextY)) {
                            board.findPath(tilePos.tileX, tilePos.tileY,
                                    nextX, nextY,
                                    chaseRange * 2, pathPoints);
                        }
                    }
                }
            } else {
                // While still walking toward a target tile, each update restarts the move delay,
                // so a new wander point is chosen only after moveDelay ms standing still.
                lastMoveTime = currentTime;
            }
            return;
        }

        if (phase == 1) {
            if (targets == null) {
                return;
            }
            Route target = (Route) targets.elementAt(0);
            targetTile.tileX = target.tilePos.tileX;
            targetTile.tileY = target.tilePos.tileY;
            if (targetTile.tileX == tilePos.tileX
                    && targetTile.tileY == tilePos.tileY) {
                pushApart(this, target);
            }
        }
    }

    private void assignTargets() throws BattleException {
        for (int i = 0; i < targets.size(); i++) {
            Route target = (Route) targets.elementAt(i);
            if (target.phase == 2 || target.phase == 3) {
                continue;
            }

            int dist = distanceSquared(target);
            // A target outside chaseRange of home is sent to the walkable tile inside that circle
            // that lies nearest to it, so it stops at the edge of this actor's area.
            if (dist > chaseRange * chaseRange) {
                // Candidates 10000 or more squared tiles away from the target are never chosen.
                int bestDist = 10000;
                // The loop variable y holds the x coordinate and x holds y; each is paired with
                // homeX and homeY in the same way throughout.
                for (int y = homeX - chaseRange; y <= homeX + chaseRange; y++) {
                    for (int x = homeY - chaseRange; x <= homeY + chaseRange; x++) {
                        int awayDist = (homeX - y) * (homeX - y) + (homeY - x) * (homeY - x);
                        if (awayDist > chaseRange * chaseRange) {
                            continue;
                        }
                        if (!TileMapPathfinder.isWalkable((short) y, (short) x)) {
                            continue;
                        }
                        int leftDist = (y - target.tilePos.tileX) * (y - target.tilePos.tileX) + (x - target.tilePos.tileY) * (x - target.tilePos.tileY);
                        if (leftDist < bestDist) {
                            bestDist = leftDist;
                            target.targetTile.tileX = (short) y;
                            target.targetTile.tileY = (short) x;
                        }
                    }
                }
                continue;
            }

            // Only the first target, facing a nonzero direction, while this actor is not in phase
            // 2, keeps its own tile; every other target is drawn to this actor's tile.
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
     * Measures from the home tile, not the current tile, so ranges are fixed around where the
     * actor started.
     */
    private int distanceSquared(MapActor target) {
        int dist = (homeX - target.tilePos.tileX) * (homeX - target.tilePos.tileX)
                + (homeY - target.tilePos.tileY) * (homeY - target.tilePos.tileY);
        return dist;
    }

    /**
     * Moves the home tile; later range checks and wander points use the new position.
     */
    public final void addPoint(short pointX, short pointY) {
        homeX = pointX;
        homeY = pointY;
    }

    /**
     * The first follow switches phase 0 to 1 and takes direction from bits 16 to 23 and frame from
     * bits 32 to 55 of nextTarget.
     */
    public final void follow(MapActor target, long nextTarget) throws BattleException {
        if (targets == null) {
            targets = new Vector();
        }
        if (phase == 0) {
            phase = 1;
            direction = (byte) (nextTarget >> 16 & 255);
            frame = (int) (nextTarget >> 32 & 0xffffff);
            targets.addElement(target);
        } else if (phase == 3) {
            return;
        } else if (phase == 1) {
            // A target already in the list is not added a second time.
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
                // A new target nearer in pixels than every current one takes its direction and
                // frame from EventCommand.lastPacked instead.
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

    /**
     * Drops all targets and puts the actor straight back on its home tile without path finding.
     */
    public final void reset() throws BattleException {
        phase = 0;
        frame = -1;
        targets = null;
        setAnimState((byte) 1);
        tilePos.tileX = homeX;
        tilePos.tileY = homeY;
    }
}
