/**
 * Anything that stands or moves in a level or a duel: the player, enemies, drops, the aiming
 * marker, trap, companion, hooks, duelists, decorations and props. Units that are drawn with the
 * level are kept in one doubly linked list starting at head.
 */
public final class Unit {

    public static Unit head;
    /**
     * Animation file of each unit type: 0 the player, 1-5 the enemy kinds, 6 a drop, 7 the aiming
     * marker, 8 the companion, 9 the trap, 10 a prop, 21 and 22 the duel's player and enemy, 27-39
     * the decorations of levels 1-13. The hook, 20, is drawn as a line and has no file.
     */
    public static String[] animFiles = {"/player.anm2", "/enemy1.anm2", "/enemy2.anm2", "/enemy3.anm2",
            "/enemy4.anm2", "/enemy5.anm2", "/drop.anm2", "/marker.anm2", "/companion.anm2", "/trap.anm2",
            "/prop.anm2", null, null, null, null, null, null, null, null, null, null, "/duel_player.anm2",
            "/duel_enemy.anm2", null, null, null, null, "/decor1.anm2", "/decor2.anm2", "/decor3.anm2",
            "/decor4.anm2", "/decor5.anm2", "/decor6.anm2", "/decor7.anm2", "/decor8.anm2", "/decor9.anm2",
            "/decor10.anm2", "/decor11.anm2", "/decor12.anm2", "/decor13.anm2"};

    public int x;
    public int y;
    public int startX;
    public int startY;
    public int targetX;
    public int targetY;
    public int speed;
    public int halfWidth;
    public int halfHeight;
    // 1 down, 2 up, 3 left, 4 right
    public byte direction = 1;
    public byte type;
    public byte mode;
    public int animation;
    public long animStart;
    public boolean animDone;
    public boolean looping;
    public int[] info;
    public int[] data;
    public int[][] path;
    public int pathIndex;
    public Unit next;
    public Unit prev;
    public boolean alert;
    public boolean steering;
    public boolean hitDone;
    public long stateTime;
    public long createTime;
    public int delay;
    public int health;
    public int maxHealth;
    public int damage;
    public int power;
    // when the unit last moved on; its move goes on from there
    private long moveTime;

    public Unit(byte type, long time) {
        this.type = type;
        // All four clocks start at creation, so the first update counts its step from here.
        createTime = stateTime = animStart = moveTime = time;
    }

    public static void clearAll() {
        // Only the head is dropped; the units keep their own links.
        head = null;
    }

    /**
     * Gives a unit its full health and the damage of its blow. The player's 200 is what the HUD
     * heart shows as full; enemies grow stronger with their kind, info[1].
     */
    public static void register(Unit unit) {
        // Type 20 is the hook, taken down by any blow. Every other type needs info, since its kind
        // is read from info[1]: kind 2 gives 80 health and a 20 damage blow.
        if (unit.type == 0) {
            unit.maxHealth = 200;
            unit.damage = 40;
        } else if (unit.type == 20) {
            unit.maxHealth = 1;
            unit.damage = 30;
        } else {
            unit.maxHealth = 40 + 20 * unit.info[1];
            unit.damage = 10 + 5 * unit.info[1];
        }
        unit.health = unit.maxHealth;
    }

    /**
     * Places the unit where it stands still: its move starts and ends there.
     */
    public void setPosition(int x, int y, byte direction) {
        this.x = startX = targetX = x;
        this.y = startY = targetY = y;
        this.direction = direction;
    }

    /**
     * Takes the full size; reach and overlap checks use the halves.
     */
    public void setSize(int width, int height) {
        // Odd sizes round down: a width of 25 gives a halfWidth of 12.
        halfWidth = width / 2;
        halfHeight = height / 2;
    }

    /**
     * Starts a straight move from where the unit stands. The state and creation times restart.
     */
    public void moveTo(long time, int x, int y) {
        startX = this.x;
        startY = this.y;
        targetX = x;
        targetY = y;
        // moveTime restarts too, so time spent before the move does not count toward its first
        // step.
        stateTime = createTime = moveTime = time;
    }

    /**
     * Moves on toward the target along the straight line, speed / 10 pixels each 50 ms of the time
     * given (so nothing moves while the game clock stands still); with solid it stays where a cell
     * of the passability map above 0 is in the way. With stand (the player) the unit also keeps
     * inside the level's edges and stands in its standing animation once it has reached its
     * target.
     */
    public void update(long time, Level level, boolean stand, boolean solid) {
        // The step is speed * elapsed / 500, so speed 20 over 100 ms gives 4 pixels. moveTime
        // moves on only once a whole pixel is due, so short ticks add up instead of being lost.
        int step = (int) (speed * (time - moveTime) / 500);
        if (step > 0) {
            moveTime = time;
            int dx = targetX - x;
            int dy = targetY - y;
            int distance = Engine.sqrt(dx * dx + dy * dy);
            int newX = targetX;
            int newY = targetY;
            // Within one step of the target, or on it, the unit lands exactly there. This also
            // keeps a distance of 0 from being divided by.
            if (distance > step) {
                // Integer division: with dx 30 and dy 40 (distance 50), a step of 5 moves 3 across
                // and 4 down.
                newX = x + dx * step / distance;
                newY = y + dy * step / distance;
            }
            if (stand) {
                // Clamped before the passability check, so the check is made where the unit would
                // really stand.
                newX = Engine.clamp(newX, level.left, level.right);
                newY = Engine.clamp(newY, level.top, level.bottom);
            }
            // A blocked step is dropped, not saved, because moveTime has already moved on. The
            // target stays, so the next step tries again.
            if (!solid || Engine.cellValue(newX, newY, level.passMap) <= 0) {
                x = newX;
                y = newY;
            }
        }
        // Directions 1-4 give standing animations 0-3. Since setAnimation ignores the animation
        // already set, calling this on every update does not restart it.
        if (stand && x == targetX && y == targetY) {
            setAnimation(time, direction - 1, false);
        }
    }

    /**
     * Ends the move and stands in the direction's standing animation.
     */
    public void stop(long time) {
        // Moving to its own position makes the target equal the position, so later updates leave
        // the unit in place.
        moveTo(time, x, y);
        setAnimation(time, direction - 1, false);
    }

    /**
     * Returns the direction toward the target along the longer axis; set also turns the unit.
     */
    public byte faceTarget(boolean set) {
        byte facing;
        // Ties go to the horizontal axis, and a unit standing on its target faces left (3).
        if (Math.abs(targetX - x) >= Math.abs(targetY - y)) {
            facing = targetX > x ? (byte) 4 : (byte) 3;
        } else {
            facing = targetY > y ? (byte) 1 : (byte) 2;
        }
        if (set) {
            direction = facing;
        }
        return facing;
    }

    /**
     * Restarts only for another animation, so callers set animation to -1 to force a restart. A
     * restart lets the next blow land again.
     */
    public void setAnimation(long time, int animation, boolean looping) {
        if (this.animation != animation) {
            this.animation = animation;
            animStart = time;
            animDone = false;
            hitDone = false;
        }
        this.looping = looping;
    }

    public String animationName() {
        return "" + animation;
    }

    /**
     * The blow lands once per animation. The target stops; at 0 health it dies (mode 8, animation
     * 16), otherwise it plays its hit animation for its direction.
     */
    public void attack(Unit target, long time) {
        if (hitDone) {
            return;
        }
        hitDone = true;
        target.health -= damage;
        // The target's delay clears and its move ends where it stands.
        target.delay = 0;
        target.moveTo(time, target.x, target.y);
        if (target.health <= 0) {
            // Health never goes below 0, whatever the damage.
            target.health = 0;
            target.mode = 8;
            target.setAnimation(time, 16, false);
        } else {
            // Hit animations 12-15 follow directions 1-4.
            target.setAnimation(time, 12 + target.direction - 1, false);
        }
    }

    /**
     * Appends the unit at the end of the list.
     */
    public void add() {
        // Old links are cleared first, so a unit removed and added again brings no stale
        // neighbours. The walk makes each add linear in the list's length.
        next = null;
        prev = null;
        if (head == null) {
            head = this;
            return;
        }
        Unit last = head;
        while (last.next != null) {
            last = last.next;
        }
        last.next = this;
        prev = last;
    }

    /**
     * Unlinks the unit but keeps its own next, so a walk along the list can go on from it.
     */
    public void remove() {
        if (prev != null) {
            prev.next = next;
        } else {
            // A unit with no prev is taken to be the head.
            head = next;
        }
        if (next != null) {
            next.prev = prev;
        }
    }

    public void resetTime(long time) {
        // Restarting moveTime keeps the time that passed meanwhile from turning into one long jump
        // on the next update.
        createTime = stateTime = animStart = moveTime = time;
    }
}
