/*
 * Plays the opening as a player would, from a clean start through the title and story to the intro
 * scene, checking each dialogue line against its speaker, then checks scene skipping, script
 * commands, walking, the mini map and the pause menu. The last tests call Stage directly on stage
 * 0, whose lattice points (u, v) cell() turns into map {col, row}, to check neighbours, blocking
 * and the text each loaded unit gets. Tests start through Phone.continueAt or newGame and step
 * frames until GameScreen's static gameState and phase settle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

// New game, scene scripts, play, mini map and pause, run as a player runs them;
// then the map and unit loading rules they rest on (Stage.getNeighbor, isBlocked, readUnits).
public class StageTest {
    /**
     * useStandardKeys is static and walk sets it false, so it is put back before the next test.
     */
    @After
    public void stopPhone() throws Exception {
        GameScreen.useStandardKeys = true;
        Phone.stop();
    }

    @Test
    public void newGameGoesThroughStoryAndIntroSceneToPlay() throws Exception {
        newGame();
        String[][] lines = new DialogueScript("a00").introDialogue;
        String last = null;
        for (int i = 0; i < lines.length - 1; i++) {
            final String before = last;
            // tipText is compared by reference, so any new String object counts as the next line.
            Phone.until("line " + i, 1500, new Phone.Condition() {
                public boolean holds() {
                    return GameScreen.phase == 3 && Phone.screen.tipText != before;
                }
            });
            // Each entry reads "id:text": the text must be on screen and the selected unit must be
            // the speaker, of type PLAYER for id 25, 25 for id 21 and 15 for any other.
            String entry = lines[i][0];
            int id = Integer.parseInt(entry.substring(0, entry.indexOf(':')));
            Unit speaker = Phone.screen.selectedUnit;
            assertEquals("line " + i, entry.substring(entry.indexOf(':') + 1), Phone.screen.tipText);
            assertEquals("speaker of line " + i, id, speaker.id);
            assertEquals("type of line " + i, id == 25 ? Unit.PLAYER : id == 21 ? 25 : 15, speaker.type);
            last = Phone.screen.tipText;
            // At most five FIRE presses, stopping once the line changes or phase 3 ends.
            for (int n = 0; n < 5 && GameScreen.phase == 3 && Phone.screen.tipText == last; n++) {
                Phone.press(Phone.FIRE);
            }
        }
        // The last line is not spoken; it waits as pendingMessage in phase 4 with stateCode -106
        // until FIRE.
        Phone.until("objective message", 600, new Phone.Condition() {
            public boolean holds() {
                return GameScreen.phase == 4 && code() == -106;
            }
        });
        assertEquals(lines[lines.length - 1][0], Phone.field(Phone.screen, "pendingMessage"));
        Phone.press(Phone.FIRE);
        Phone.untilPhase(2, 600);
        assertEquals(Unit.PLAYER, Phone.screen.selectedUnit.type);
        assertTrue(Phone.screen.selectedUnit.active);
        // drawStatus is private, so it is called by reflection on the frame's graphics to see that
        // it draws in play without throwing.
        Method status = GameScreen.class.getDeclaredMethod("drawStatus", Graphics.class);
        status.setAccessible(true);
        status.invoke(Phone.screen, Phone.frame.getGraphics());
    }

    @Test
    public void rightSoftSkipsTheScene() throws Exception {
        newGame();
        Phone.untilPhase(3, 1500);
        // The right soft key ends the script at once, and play starts with the player at lattice
        // (2,3).
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(GameScreen.scriptRunning);
        Phone.untilPhase(2, 600);
        assertEquals(Unit.PLAYER, Phone.screen.selectedUnit.type);
        assertCell(Phone.screen.selectedUnit, 2, 3);
    }

    // A pan within one column between rows of either parity, and a command with no behaviour of
    // its own (file index 5, op 8) holding a record, both let the scene go on.
    @Test
    public void sceneGoesOnAfterAColumnPanAndAnUnwrittenCommand() throws Exception {
        newGame();
        Phone.untilPhase(3, 1500);
        // The four entries go in at the front in reverse, so the script reads "-105", {4,8,4,5},
        // "8", {{25,0}}; with size taken first, the script holds size + 4 entries and the wait
        // ends only after both added commands and one of the scene's own are used.
        final Vector script = (Vector) Phone.field(Phone.screen, "script");
        final int size = script.size();
        script.insertElementAt(new byte[][]{{25, 0}}, 0);
        script.insertElementAt("8", 0);
        script.insertElementAt(new byte[][]{{4, 8, 4, 5}}, 0);
        script.insertElementAt("-105", 0);
        for (int n = 0; n < 50 && GameScreen.phase == 3; n++) {
            Phone.press(Phone.FIRE);
        }
        Phone.until("the scene's next command", 300, new Phone.Condition() {
            public boolean holds() {
                return script.size() < size;
            }
        });
    }

    @Test
    public void playerMovesAndWallsStop() throws Exception {
        Phone.continueAt(0, 3, 3, 0);
        Unit player = Phone.screen.selectedUnit;
        assertCell(player, 2, 3);
        // Standard keys: DOWN is u + 1, LEFT v + 1, UP u - 1, RIGHT v - 1; from (2,3) they reach
        // (5,4), where a second DOWN is blocked.
        int[] keys1 = {Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.DOWN, Phone.DOWN, Phone.UP, Phone.RIGHT};
        int[][] at1 = {{3, 3}, {4, 3}, {4, 4}, {5, 4}, {5, 4}, {4, 4}, {4, 3}};
        walk(player, true, keys1, at1);
        // The other key set turns the directions: DOWN is v + 1, RIGHT u + 1, LEFT u - 1, UP v -
        // 1, and RIGHT at (5,4) is blocked.
        int[] keys2 = {Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.LEFT, Phone.UP};
        int[][] at2 = {{4, 4}, {5, 4}, {5, 4}, {4, 4}, {4, 3}};
        walk(player, false, keys2, at2);
    }

    @Test
    public void miniMapShowsOnZeroAndLeavesOnRelease() throws Exception {
        Phone.continueAt(0, 3, 3, 0);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Canvas.KEY_NUM0);
        Phone.frames(3);
        assertEquals(6, GameScreen.phase);
        assertEquals("B6", Phone.screen.selectedUnit.name);
        assertEquals(objectives()[3][0], Phone.screen.selectedUnit.description);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Canvas.KEY_NUM0);
        Phone.frames(2);
        assertEquals(2, GameScreen.phase);
    }

    @Test
    public void pauseMenuItemsLeadWhereTheyShould() throws Exception {
        Phone.continueAt(0, 3, 3, 0);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(GameScreen.menuOpen);
        // FIRE on the first item closes the menu; the next three items each give gameState 8 with
        // menuKind 1, 2 and 3, and the right soft key returns with the cursor kept, so each DOWN
        // reaches the next item.
        Phone.press(Phone.FIRE);
        assertFalse(GameScreen.menuOpen);
        Phone.press(Phone.LEFT_SOFT);
        for (int kind = 1; kind <= 3; kind++) {
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            assertEquals(8, GameScreen.gameState);
            assertEquals(kind, ((Byte) Phone.field(Phone.screen, "menuKind")).intValue());
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals(2, GameScreen.gameState);
        }
        // Two more DOWNs reach the last item, which gives state 7 and is dismissed; UP to the item
        // before it gives 7 too, and FIRE confirms, reaching state 3.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(7, GameScreen.gameState);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, GameScreen.gameState);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(7, GameScreen.gameState);
        Phone.press(Phone.FIRE);
        Phone.untilState(3, 600);

        // In a freshly opened menu one UP reaches the last item, and confirming it destroys the
        // MIDlet.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.skipToPlay();
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(7, GameScreen.gameState);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.FIRE);
        Phone.until("MIDlet destroyed", 50, new Phone.Condition() {
            public boolean holds() {
                return Phone.destroyed();
            }
        });
    }

    @Test
    public void neighboursAndBlocksAtEdgesAndWalls() throws Exception {
        Phone.continueAt(0, 3, 3, 0);
        Stage map = Phone.screen.gameMap;
        // getNeighbor returns {col, row, kind}, or null past an edge; the door check shows
        // direction 3 steps u + 1.
        int[] corner = cell(0, 0);
        assertNull(map.getNeighbor(corner[0], corner[1], (byte) 0, false));
        assertNull(map.getNeighbor(corner[0], corner[1], (byte) 2, false));
        int[] left = cell(0, 8);
        assertNull(map.getNeighbor(left[0], left[1], (byte) 1, false));
        assertNull(map.getNeighbor(left[0], left[1], (byte) 2, false));
        int[] bottom = cell(13, 8);
        assertNull(map.getNeighbor(bottom[0], bottom[1], (byte) 3, false));
        int[] floor = cell(5, 4);
        // Kind 0 is floor and a kind of 2 or more is a wall that isBlocked refuses; the cell at
        // (5,3) is open unless the last argument is true.
        assertEquals(0, map.getNeighbor(floor[0], floor[1], (byte) 2, false)[2]);
        byte[] wall = map.getNeighbor(floor[0], floor[1], (byte) 3, false);
        assertTrue(wall[2] >= 2);
        assertTrue(map.isBlocked(wall[0], wall[1], false));
        assertFalse(map.isBlocked(floor[0], floor[1], false));
        int[] mechanism = cell(5, 3);
        assertFalse(map.isBlocked(mechanism[0], mechanism[1], false));
        assertTrue(map.isBlocked(mechanism[0], mechanism[1], true));
        // Column -1, row 22 and column mapWidth all lie off the map and count as blocked.
        assertTrue(map.isBlocked(-1, 0, false));
        assertTrue(map.isBlocked(0, 22, false));
        assertTrue(map.isBlocked(map.mapWidth, 0, false));
        int[] beforeDoor = cell(12, 4);
        byte[] door = map.getNeighbor(beforeDoor[0], beforeDoor[1], (byte) 3, false);
        int[] exit = cell(13, 4);
        assertEquals(exit[0], door[0]);
        assertEquals(exit[1], door[1]);
        assertEquals(1, door[2]);
        assertFalse(map.isBlocked(door[0], door[1], false));
    }

    @Test
    public void loadStateGivesEachUnitItsLineAndSelectsThePlayer() throws Exception {
        Phone.continueAt(0, 3, 3, 0);
        GameScreen screen = Phone.screen;
        // The phone is stopped and selectedUnit cleared before Stage is called directly, so the
        // asserts show loadState picks the player itself.
        Phone.stop();
        Stage map = screen.gameMap;
        screen.selectedUnit = null;
        map.loadState("/res/0.rdd", false);
        String[][] lines = objectives();
        Unit player = screen.selectedUnit;
        assertSame(player, map.getUnitByType(Unit.PLAYER));
        assertEquals(lines[3][0], player.description);
        assertEquals(lines[4][0], player.name);
        assertEquals(lines[5][0], player.dialog);
        assertEquals(lines[0][0], map.getUnit((byte) 0).dialog);
        assertEquals(lines[1][0], unitAt(map, 5, 3).dialog);
        assertEquals(lines[2][0], unitAt(map, 1, 6).dialog);
        Unit weapon = unitAt(map, 3, 5);
        assertEquals(DialogueScript.itemHintsA[weapon.id], weapon.dialog);
        assertNull(unitAt(map, 10, 2).dialog);

        // Reading the intro scene's units moves the selection to unit 25, of type PLAYER, with no
        // dialog.
        DataInputStream scene = new DataInputStream(StageTest.class.getResourceAsStream("/res/a00.bin"));
        map.readUnits(scene, false, false);
        scene.close();
        assertSame(map.getUnit((byte) 25), screen.selectedUnit);
        assertEquals(Unit.PLAYER, screen.selectedUnit.type);
        assertNull(screen.selectedUnit.dialog);
    }

    private static void newGame() throws Exception {
        Phone.startClean();
        Phone.toTitle(false);
        Phone.press(Phone.FIRE);
        Phone.untilState(4, 600);
        // FIRE is pressed until state 4 ends, at most 600 times; play then begins in phase 14.
        for (int i = 0; i < 600 && GameScreen.gameState == 4; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(2, GameScreen.gameState);
        assertEquals(14, GameScreen.phase);
    }

    private static void walk(Unit player, boolean standard, int[] keys, int[][] at) throws Exception {
        GameScreen.useStandardKeys = standard;
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
            // After eight frames per key, the player must stand in phase 2 on the expected cell.
            Phone.frames(8);
            assertEquals(2, GameScreen.phase);
            assertFalse(player.walking);
            assertCell(player, at[i][0], at[i][1]);
        }
    }

    private static int code() {
        try {
            // Wrapped so that holds() can call code() without a throws clause.
            return ((Byte) Phone.field(Phone.screen, "stateCode")).intValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String[][] objectives() {
        return new DialogueScript((byte) 0).objectivesOne;
    }

    // Lattice (u, v) of stage 0 to its map cell {col, row}.
    private static int[] cell(int u, int v) {
        // Rows run along u + v, and each column spans two lattice steps offset by row parity:
        // (2,3) gives row 5 and column (8 + 2 - 3 - 1) / 2 = 3, and (0,0) gives {4, 0}.
        int row = u + v;
        return new int[]{(8 + u - v - (row & 1)) / 2, row};
    }

    private static void assertCell(Unit unit, int u, int v) {
        int[] c = cell(u, v);
        assertEquals("col at (" + u + "," + v + ")", c[0], unit.col);
        assertEquals("row at (" + u + "," + v + ")", c[1], unit.row);
    }

    private static Unit unitAt(Stage map, int u, int v) {
        int[] c = cell(u, v);
        Unit unit = map.unitAt(c[0], c[1]);
        // Fails the test when no unit stands on the cell.
        assertNotNull(unit);
        return unit;
    }
}
