/*
 * Drives Unit directly, without the running game, to pin the rules for moving, facing, animation,
 * blows and the unit list. level builds a Level with a one-row passability map by hand, and walker
 * gives a type-1 unit with speed 30. Each movement test calls moveTo with a start time and then
 * feeds update later and later times before reading the fields. The list test walks the static
 * head through next links and removes units during the walk.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The rules of Unit that movement, fighting and the unit list rest on.
 */
public class UnitTest {

    /**
     * Builds a Level one 8 px row tall and columns cells wide, so right is columns * 8 and bottom
     * is 8; bitDepthMode is set by reflection before the map is used.
     */
    private static Level level(byte[] cells, int columns) throws Exception {
        // A passability map as Engine.loadPackedImages leaves it: mode 1, one bit per 8 px cell.
        Field mode = Engine.class.getDeclaredField("bitDepthMode");
        mode.setAccessible(true);
        mode.setInt(null, 1);
        Level level = new Level();
        level.passMap = new Object[]{new Integer(columns), new Integer(1), new Integer(1), new Integer(8), cells};
        level.right = columns * 8;
        level.bottom = 8;
        return level;
    }

    private static Unit walker(int x, int y) {
        Unit unit = new Unit((byte) 1, 0L);
        unit.setPosition(x, y, (byte) 1);
        unit.speed = 30;
        return unit;
    }

    @Test
    public void movesAtItsSpeedAlongTheLineAsTheClockRunsAndArrives() throws Exception {
        Level level = level(new byte[]{0}, 8);
        Unit unit = walker(0, 0);
        unit.moveTo(100L, 30, 40);
        unit.update(150L, level, false, false);
        unit.update(150L, level, false, false);
        assertEquals(1, unit.x);
        assertEquals(2, unit.y);
        for (int i = 0; i < 30; i++) {
            unit.update(200L + i * 50, level, false, false);
        }
        assertEquals(30, unit.x);
        assertEquals(40, unit.y);
        // After arrival, stateTime still holds the 100 passed to moveTo.
        assertEquals(100L, unit.stateTime);
    }

    @Test
    public void thePlayerStandsOnceHisMoveEnds() throws Exception {
        Level level = level(new byte[]{0}, 8);
        Unit unit = walker(10, 4);
        // Animation 7 loops through both moves. Updates with the third argument false keep 7 even
        // on arrival. The update with true that arrives at 19 sets animation 0 and clears looping.
        unit.setAnimation(0L, 7, true);
        unit.moveTo(0L, 13, 4);
        unit.update(50L, level, false, false);
        assertEquals(13, unit.x);
        assertEquals(7, unit.animation);
        unit.moveTo(50L, 19, 4);
        unit.update(100L, level, true, false);
        assertEquals(16, unit.x);
        assertEquals(7, unit.animation);
        unit.update(150L, level, true, false);
        assertEquals(19, unit.x);
        assertEquals(0, unit.animation);
        assertFalse(unit.looping);
    }

    @Test
    public void blockedCellsAndTheLevelEdgeStopTheMove() throws Exception {
        // Cells 0-3 across; cell 2 (x 16 to 23) is blocked.
        Level level = level(new byte[]{(byte) 0x20}, 4);
        // The map byte 0x20 is 00100000, so reading from the top bit, cell 2 is the only blocked
        // cell. The unit stops at 14, short of x 16 where cell 2 begins, while targetX keeps 30.
        Unit unit = walker(2, 4);
        unit.moveTo(0L, 30, 4);
        for (int i = 0; i < 10; i++) {
            unit.update(i * 50, level, true, true);
        }
        assertEquals(14, unit.x);
        assertEquals(30, unit.targetX);
        // Walking back along a known path ignores the map.
        unit.moveTo(0L, 30, 4);
        for (int i = 0; i < 10; i++) {
            unit.update(i * 50, level, false, false);
        }
        assertEquals(30, unit.x);
        // The player stays inside the level's edges.
        unit.moveTo(0L, 31, -20);
        for (int i = 0; i < 10; i++) {
            unit.update(i * 50, level, true, false);
        }
        // y halts at 0, the level's top edge, while targetY keeps the -20 asked for.
        assertEquals(0, unit.y);
        assertEquals(-20, unit.targetY);
    }

    @Test
    public void facesItsTargetAlongTheLongerAxis() {
        // From (50, 50), faceTarget picks the axis with the larger gap. To (40, 90), dy 40 beats
        // dx -10 and gives 1. To (10, 60), dx -40 gives 3. To (51, 10), dy -40 gives 2. To (90,
        // 60), dx 40 gives 4.
        Unit unit = walker(50, 50);
        unit.moveTo(0L, 40, 90);
        assertEquals(1, unit.faceTarget(false));
        assertEquals(1, unit.direction);
        unit.moveTo(0L, 10, 60);
        assertEquals(3, unit.faceTarget(true));
        assertEquals(3, unit.direction);
        unit.moveTo(0L, 51, 10);
        assertEquals(2, unit.faceTarget(true));
        unit.moveTo(0L, 90, 60);
        assertEquals(4, unit.faceTarget(true));
    }

    @Test
    public void anAnimationRestartsOnlyWhenItChanges() {
        // Repeating animation 4 keeps animStart 100 and animDone but still takes the new looping
        // value. Setting animation to -1 first makes the next call restart at 600 and clear
        // animDone.
        Unit unit = walker(0, 0);
        unit.setAnimation(100L, 4, true);
        unit.animDone = true;
        unit.setAnimation(500L, 4, false);
        assertEquals(100L, unit.animStart);
        assertTrue(unit.animDone);
        assertFalse(unit.looping);
        unit.animation = -1;
        unit.setAnimation(600L, 4, true);
        assertEquals(600L, unit.animStart);
        assertFalse(unit.animDone);
    }

    @Test
    public void aBlowLandsOnceAndKillsAtZero() {
        // With info {4, 1, 4, 0, 0} the enemy gets maxHealth 60. Two attacks in the swing started
        // at 1000 leave health at 20 and set animation 14. They also zero delay and end the move
        // by setting targetX to x. A fresh swing, after animation is reset to -1, brings health to
        // 0, mode 8 and a non-looping animation 16.
        Unit player = new Unit((byte) 0, 0L);
        Unit.register(player);
        Unit enemy = new Unit((byte) 1, 0L);
        enemy.info = new int[]{4, 1, 4, 0, 0};
        Unit.register(enemy);
        enemy.setPosition(10, 0, (byte) 3);
        enemy.moveTo(0L, 40, 0);
        enemy.delay = 700;
        assertEquals(200, player.health);
        assertEquals(60, enemy.maxHealth);

        player.setAnimation(1000L, 8, false);
        player.attack(enemy, 1300L);
        player.attack(enemy, 1350L);
        assertEquals(20, enemy.health);
        assertEquals(14, enemy.animation);
        assertEquals(0, enemy.delay);
        assertEquals(enemy.x, enemy.targetX);

        player.animation = -1;
        player.setAnimation(2000L, 8, false);
        player.attack(enemy, 2300L);
        assertEquals(0, enemy.health);
        assertEquals(8, enemy.mode);
        assertEquals(16, enemy.animation);
        assertFalse(enemy.looping);
    }

    @Test
    public void theListStaysWholeWhileUnitsAreRemovedDuringAWalk() {
        Unit.clearAll();
        Unit[] units = new Unit[5];
        for (int i = 0; i < units.length; i++) {
            units[i] = new Unit((byte) i, 0L);
            units[i].add();
        }
        int visited = 0;
        for (Unit unit = Unit.head; unit != null; unit = unit.next) {
            if (unit.type % 2 == 0) {
                unit.remove();
            }
            visited++;
        }
        assertEquals(5, visited);
        assertSame(units[1], Unit.head);
        assertNull(units[1].prev);
        assertSame(units[3], units[1].next);
        assertSame(units[1], units[3].prev);
        assertNull(units[3].next);
        units[0].add();
        assertSame(units[0], units[3].next);
        assertSame(units[3], units[0].prev);
    }
}
