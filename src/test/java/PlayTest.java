/*
 * Plays stages 0 and 1 with the keys from a saved game that Phone.continueAt writes, and checks
 * positions in lattice coordinates (u, v) derived from each unit's row and column. The helpers
 * build on each other: step presses a key and settles, walkTo repeats steps along one axis while
 * dismissing item hints and winning duels, and round times FIRE in the duel by polling
 * Layout.cursorX on the event thread. settle treats play as still only after three calm frames in
 * a row, so a walk or enemy turn in progress is not taken for rest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

// Items, talk and use, exit, enemies and the duel, played with the keys on stages 0 and 1; then
// the rules they rest on: the hp cap, the goal count and the duel's hit window.
public class PlayTest {
    // Lattice origin X0 of stage 0; stages 1-4 use 10.
    private static final int X0 = 8;

    @After
    public void stopPhone() throws Exception {
        Phone.stop();
    }

    @Test
    public void itemPickedUpShowsItsLineAndApplies() throws Exception {
        // Loads stage 0 with hp 3, maxHp 3 and attack 0, with the player at (2, 3). Two LEFTs
        // reach (2, 5), then DOWN steps onto item 7 at (3, 5).
        Phone.continueAt(0, 3, 3, 0);
        step(Phone.LEFT);
        step(Phone.LEFT);
        assertEquals(2, GameScreen.gameState);
        step(Phone.DOWN);
        assertAt(X0, 3, 5);
        // The pickup raised attack from 0 to 1 and took unit 7 off the map, and its hint holds
        // play at gameState 15 until FIRE.
        assertEquals(15, GameScreen.gameState);
        assertEquals(DialogueScript.itemHintsA[7], Phone.screen.dialogText);
        assertEquals(1, player().attack);
        assertNull(map().getUnit((byte) 7));
        Phone.press(Phone.FIRE);
        assertEquals(2, GameScreen.gameState);
    }

    @Test
    public void fireAtTerminalShowsItsLineInABox() throws Exception {
        Phone.continueAt(0, 3, 3, 0);
        walkTo(X0, 2, 6);
        // UP from (2, 6) is toward terminal unit 2, which blocks the step. FIRE then opens phase
        // 16 with the terminal as target.
        step(Phone.UP);
        assertAt(X0, 2, 6);
        assertEquals(2, GameScreen.phase);
        Phone.press(Phone.FIRE);
        assertEquals(16, GameScreen.phase);
        assertSame(map().getUnit((byte) 2), Phone.screen.target);
        assertEquals(new DialogueScript((byte) 0).objectivesOne[2][0], Phone.screen.target.dialog);
        Phone.until("dialog shown", 20, () -> Phone.screen.dialogShown);
        Phone.press(Phone.UP);
        assertEquals(2, GameScreen.phase);
        assertAt(X0, 2, 6);
    }

    @Test
    public void crateIsPushedAndTransmitterCollected() throws Exception {
        // Loads stage 1 with attack 3; crate 5 starts at (6, 6), straight ahead of (6, 7) along v.
        Phone.continueAt(1, 3, 3, 3);
        walkTo(10, 6, 7);
        Unit crate = map().getUnit((byte) 5);
        // Each RIGHT lowers v by one and pushes the crate ahead: the player reaches (6, 6) with
        // the crate at (6, 5), then the crate moves to (6, 4).
        step(Phone.RIGHT);
        assertAt(10, 6, 6);
        assertCell(10, crate, 6, 5);
        step(Phone.RIGHT);
        assertCell(10, crate, 6, 4);
        // UP to (5, 5) collects nothing, and RIGHT then steps onto transmitter 9 at (5, 4), which
        // lands in collected.
        step(Phone.UP);
        assertEquals(0, map().collected.size());
        Unit transmitter = map().getUnit((byte) 9);
        step(Phone.RIGHT);
        assertAt(10, 5, 4);
        assertEquals(15, GameScreen.gameState);
        assertEquals(DialogueScript.itemHintsB[9], Phone.screen.dialogText);
        assertEquals(1, map().collected.size());
        assertSame(transmitter, map().collected.elementAt(0));
        assertEquals(player().goalCount, map().collected.size());
    }

    @Test
    public void exitRefusedWithoutTransmitterThenTaken() throws Exception {
        Phone.continueAt(1, 3, 3, 3);
        // Without the transmitter, the door at (13, 5) refuses: the player stays at (12, 5), and
        // phase 16 shows objectivesTwo[2][0] on the player.
        toExit();
        assertAt(10, 12, 5);
        assertEquals(16, GameScreen.phase);
        assertSame(player(), Phone.screen.target);
        assertEquals(new DialogueScript((byte) 1).objectivesTwo[2][0], player().dialog);
        Phone.until("dialog shown", 20, () -> Phone.screen.dialogShown);
        Phone.press(Phone.FIRE);
        assertEquals(2, GameScreen.phase);
        // Walks (u, v) pairs back along the toExit path to (6, 7), then to (6, 5) pushing the
        // crate twice, onto the transmitter at (5, 4), and back to (6, 7), where toExit starts.
        int[] back = {12, 6, 8, 6, 8, 7, 6, 7, 6, 5, 5, 5, 5, 4, 5, 5, 6, 5, 6, 7};
        for (int i = 0; i < back.length; i += 2) {
            walkTo(10, back[i], back[i + 1]);
        }
        assertEquals(1, map().collected.size());
        toExit();
        assertEquals(6, GameScreen.gameState);
    }

    @Test
    public void enemyTurnStepsTowardPlayerAndStartsDuel() throws Exception {
        Phone.continueAt(0, 3, 3, 0);
        Unit enemy = map().getUnit((byte) 4);
        // Two DOWNs reach (4, 3), and FIRE rides to (8, 3). settle then waits out the enemy turn,
        // which moves enemy 4 from (10, 2), where the restart test finds it, to (10, 3).
        step(Phone.DOWN);
        step(Phone.DOWN);
        Phone.press(Phone.FIRE);
        settle();
        assertAt(X0, 8, 3);
        assertEquals(2, GameScreen.phase);
        assertCell(X0, enemy, 10, 3);
        step(Phone.DOWN);
        assertAt(X0, 9, 3);
        assertEquals(15, GameScreen.phase);
        assertSame(enemy, Phone.screen.leftUnit);
        assertSame(player(), Phone.screen.rightUnit);
    }

    @Test
    public void duelWonRemovesEnemyAndPlayResumes() throws Exception {
        Phone.continueAt(0, 3, 3, 0);
        toDuel();
        Unit enemy = Phone.screen.leftUnit;
        // Enemy 4 has 2 hp, and 75 lies inside stage 0's window, so each round takes one: 2, 1, 0.
        round(75);
        assertEquals(1, enemy.hp);
        round(75);
        assertEquals(0, enemy.hp);
        // Phase 17 follows the win, then play resumes. The enemy is gone from the map and from
        // Stage.unitsById, and the player kept 3 hp.
        Phone.untilPhase(17, 100);
        Phone.untilPhase(2, 60);
        assertNull(map().getUnit((byte) 4));
        assertTrue(!Stage.unitsById.containsKey("4"));
        assertEquals(3, player().hp);
        step(Phone.UP);
        assertAt(X0, 8, 3);
    }

    @Test
    public void duelLostFailsMissionFireRestartsRightSoftLeaves() throws Exception {
        Phone.continueAt(0, 3, 3, 0);
        toDuel();
        // Rounds at 15 miss until the player's hp is 0 and gameState 5 fails the mission.
        lose();
        assertEquals(0, player().hp);
        Phone.frames(10);
        Phone.press(Phone.FIRE);
        // Loading (1) may already have reached the story (4) on a fast machine.
        assertTrue(GameScreen.gameState == 1 || GameScreen.gameState == 4);
        // FIRE restarts stage 0 with the start position, full hp and the enemy back at (10, 2).
        Phone.skipToPlay();
        assertEquals(0, GameScreen.stageIndex);
        assertAt(X0, 2, 3);
        assertEquals(3, player().hp);
        assertCell(X0, map().getUnit((byte) 4), 10, 2);
        toDuel();
        lose();
        Phone.frames(10);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.untilState(3, 300);
    }

    @Test
    public void healthBackNeverRaisesHpAboveMaxHp() throws Exception {
        Phone.continueAt(1, 2, 3, 3);
        // Loads stage 1 at hp 2 of 3; RIGHT from (3, 2) steps onto the item at (3, 1), which
        // raises hp to 3.
        walkTo(10, 3, 7);
        walkTo(10, 3, 2);
        step(Phone.RIGHT);
        assertAt(10, 3, 1);
        assertEquals(DialogueScript.itemHintsB[10], Phone.screen.dialogText);
        assertEquals(3, player().hp);
        Phone.press(Phone.FIRE);
        // Walks waypoints to (9, 8), where UP steps onto a second such item at (8, 8); hp is
        // already 3 and stays at maxHp.
        int[] way = {3, 7, 8, 7, 8, 6, 10, 6, 10, 8, 9, 8};
        for (int i = 0; i < way.length; i += 2) {
            walkTo(10, way[i], way[i + 1]);
        }
        step(Phone.UP);
        assertAt(10, 8, 8);
        assertEquals(DialogueScript.itemHintsB[11], Phone.screen.dialogText);
        assertEquals(3, player().hp);
        assertEquals(3, player().maxHp);
    }

    // Stage 0 has no goal: with its goal count raised to 1 the door refuses, at 0 it lets the player
    // out with nothing collected.
    @Test
    public void exitNeedsCollectedToReachGoalCount() throws Exception {
        Phone.continueAt(0, 3, 3, 0);
        toMechanismAndRide();
        walkTo(X0, 12, 3);
        walkTo(X0, 12, 4);
        assertEquals(0, map().collected.size());
        // goalCount is a public field, set here by hand; FIRE closes the refusal before the retry.
        player().goalCount = 1;
        step(Phone.DOWN);
        assertEquals(16, GameScreen.phase);
        assertSame(player(), Phone.screen.target);
        Phone.until("dialog shown", 20, () -> Phone.screen.dialogShown);
        Phone.press(Phone.FIRE);
        player().goalCount = 0;
        step(Phone.DOWN);
        assertEquals(6, GameScreen.gameState);
    }

    @Test
    public void fireInsideHitWindowStrikesEnemyOutsideLetsEnemyStrike() throws Exception {
        Phone.continueAt(0, 3, 3, 0);
        toDuel();
        Unit enemy = Phone.screen.leftUnit;
        // Window for stage 0: cursorX 70..80; the cursor rises 15, 19, ... 67, 71, ... 79, 83.
        int[] at = {67, 71, 83, 79};
        // A miss costs the player one hp, and a hit costs the enemy one: 67 misses, 71 hits, 83
        // misses, and 79 hits to bring the enemy to 0.
        int[] playerHp = {2, 2, 1, 1};
        int[] enemyHp = {2, 1, 1, 0};
        for (int i = 0; i < at.length; i++) {
            round(at[i]);
            assertEquals("player hp after fire at " + at[i], playerHp[i], player().hp);
            assertEquals("enemy hp after fire at " + at[i], enemyHp[i], enemy.hp);
        }
        Phone.untilPhase(2, 100);
    }

    // Stage 1, from the row v 7 around crate 3 to the exit door at (13, 5), walked into.
    private static void toExit() throws Exception {
        // Walks (u, v) waypoints to u 8 on v 7, then to v 6, along to u 12, then to v 5; DOWN from
        // (12, 5) walks into the door at (13, 5).
        int[] way = {8, 7, 8, 6, 12, 6, 12, 5};
        for (int i = 0; i < way.length; i += 2) {
            walkTo(10, way[i], way[i + 1]);
        }
        step(Phone.DOWN);
    }

    // From the start of stage 0: onto the mechanism, which carries the player to (8, 3).
    private static void toMechanismAndRide() throws Exception {
        step(Phone.DOWN);
        step(Phone.DOWN);
        step(Phone.FIRE);
        assertAt(X0, 8, 3);
    }

    // From the start of stage 0 to the duel with enemy 4, which steps beside the player.
    private static void toDuel() throws Exception {
        toMechanismAndRide();
        step(Phone.DOWN);
        assertEquals(15, GameScreen.phase);
    }

    // Waits for the duel's cursor, then presses FIRE on the event thread when it is at x.
    private static void fireAt(final int x) throws Exception {
        Phone.until("duel cursor", 300, () -> GameScreen.phase == 15 && Phone.screen.cursorActive);
        // check runs on the event thread through callSerially and queues itself again until
        // cursorX equals x. FIRE is therefore sent in the same run that read the position, so the
        // cursor cannot move in between. If phase leaves 15 first, it stops queuing and done stays
        // false, which fails the wait. x must be a position the cursor passes, such as 15 plus a
        // multiple of 4 on stage 0.
        final boolean[] done = {false};
        Runnable check = new Runnable() {
            public void run() {
                if (Phone.screen.cursorActive && Layout.cursorX == x) {
                    Phone.screen.keyPressed(Phone.FIRE);
                    done[0] = true;
                } else if (GameScreen.phase == 15) {
                    Phone.display.callSerially(this);
                }
            }
        };
        Phone.display.callSerially(check);
        Phone.until("fire at " + x, 200, () -> done[0]);
    }

    // A key, then frames until play is still.
    private static void step(int key) throws Exception {
        Phone.press(key);
        settle();
    }

    // One duel round: FIRE with the cursor at x, then frames until the strike is over.
    private static void round(int x) throws Exception {
        fireAt(x);
        // The round is over once the cursor is active again for the next swing, or once the duel
        // or play has ended.
        Phone.until("round over", 200,
                () -> Phone.screen.cursorActive || GameScreen.gameState != 2 || GameScreen.phase != 15);
    }

    private static void win() throws Exception {
        while (GameScreen.gameState == 2 && GameScreen.phase == 15) {
            round(75);
        }
        Phone.untilPhase(2, 100);
        settle();
    }

    private static void lose() throws Exception {
        // 15 is the cursor's first position, outside the window, so every round costs the player
        // hp until gameState 5.
        while (GameScreen.gameState == 2 && GameScreen.phase == 15) {
            round(15);
        }
        Phone.untilState(5, 100);
    }

    // Straight walk to lattice (u, v) along one axis; items on the way are dismissed and duels won.
    private static void walkTo(int x0, int u, int v) throws Exception {
        // Makes at most 30 presses, then asserts the target. Each press moves u first, then v:
        // DOWN raises u and UP lowers it, while LEFT raises v and RIGHT lowers it.
        for (int i = 0; i < 30; i++) {
            int[] at = lattice(x0, player());
            if (at[0] == u && at[1] == v) {
                return;
            }
            Phone.press(at[0] != u ? (u > at[0] ? Phone.DOWN : Phone.UP) : (v > at[1] ? Phone.LEFT : Phone.RIGHT));
            settle();
            // gameState 15 is an item hint, dismissed with FIRE; phase 15 is a duel, which is won
            // before walking on.
            if (GameScreen.gameState == 15) {
                Phone.press(Phone.FIRE);
            } else if (GameScreen.phase == 15) {
                win();
            }
        }
        assertAt(x0, u, v);
    }

    // Frames until the player and the map are still and no enemy turn is running.
    private static void settle() throws Exception {
        int calm = 0;
        for (int i = 0; i < 400 && calm < 3; i++) {
            Phone.frames(1);
            int p = GameScreen.phase;
            // Counts a frame as still when play is off, a duel or dialog is open (phase 15 or 16),
            // or phase 2 has the player not walking and the map not busy. It needs three such
            // frames in a row and returns without failing after 400 frames.
            boolean still = GameScreen.gameState != 2 || p == 15 || p == 16
                    || p == 2 && !player().walking && !map().busy;
            calm = still ? calm + 1 : 0;
        }
    }

    private static Unit player() {
        return Phone.screen.selectedUnit;
    }

    private static Stage map() {
        return Phone.screen.gameMap;
    }

    // Map cell to lattice: x2 = X0 + u - v, row = u + v.
    private static int[] lattice(int x0, Unit unit) {
        // For example, with x0 8 at row 5, column 3: x2 = 3 * 2 + 1 = 7, u = (5 + 7 - 8) / 2 = 2
        // and v = (5 - 7 + 8) / 2 = 3. Going back, 8 + 2 - 3 = 7 and 2 + 3 = 5.
        int x2 = unit.col * 2 + (unit.row & 1);
        return new int[]{(unit.row + x2 - x0) / 2, (unit.row - x2 + x0) / 2};
    }

    private static void assertAt(int x0, int u, int v) {
        assertCell(x0, player(), u, v);
    }

    private static void assertCell(int x0, Unit unit, int u, int v) {
        int[] at = lattice(x0, unit);
        assertEquals("u", u, at[0]);
        assertEquals("v", v, at[1]);
    }
}
