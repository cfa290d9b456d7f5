/*
 * Drives the game through the Phone harness as a player would, pressing keys, stepping frames and
 * polling GameScreen's static state, to check what carries from one stage to the next.
 * Phone.continueAt opens a game at a stage with hp/maxHp/attack stats, the eight keys in CODE end
 * a mission, and saved() reads the stage and stats back from record store "rms". The helpers win
 * duels by timing FIRE on the cursor and read the screen's private fields through Phone.field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

// Next stages, save and continue, the final stage with its credits, the code, and leaving the app
// during play, run as a player runs them.
public class ProgressTest {
    /**
     * All eight keys must fall within one timed entry for gameState to reach 6.
     */
    private static final int[] CODE = {Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9,
            Canvas.KEY_NUM9, Canvas.KEY_NUM7, Canvas.KEY_NUM3, Canvas.KEY_NUM1};

    /**
     * JUnit runs this after every test, passed or failed, so a failing test still stops its Phone
     * session.
     */
    @After
    public void stopPhone() throws Exception {
        Phone.stop();
    }

    @Test
    public void nextStageAfterMissionCompleteCarriesStats() throws Exception {
        // Each round ends the current stage with the code, so stages 2 to 5 are checked; the stats
        // stay 2/4/1 and the save follows the stage, e.g. "3 2/4/1" at stage 3.
        Phone.continueAt(1, 2, 4, 1);
        for (int stage = 2; stage <= 5; stage++) {
            completeAndPlayNext();
            assertEquals(stage, GameScreen.stageIndex);
            assertEquals("stage " + stage, "2/4/1", stats());
            assertEquals("stage " + stage, stage + " 2/4/1", saved());
        }
    }

    @Test
    public void continueAfterRestartRestoresStageAndStats() throws Exception {
        Phone.continueAt(1, 2, 4, 1);
        // The damage item at lattice (1,4), four steps from the player's (2,7).
        int[] walk = {Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT};
        // Each step waits until the player stands again, so the next press starts from the new
        // cell.
        for (int i = 0; i < walk.length; i++) {
            Phone.press(walk[i]);
            Phone.until("step " + i, 60, new Phone.Condition() {
                public boolean holds() {
                    return !Phone.screen.selectedUnit.walking;
                }
            });
        }
        // The fourth step lands on the item and gameState reaches 15; FIRE takes it, raising
        // attack from 1 to 2.
        Phone.untilState(15, 20);
        Phone.press(Phone.FIRE);
        assertEquals("2/4/2", stats());
        completeAndPlayNext();
        assertEquals("2 2/4/2", saved());

        // A restart keeps the save just written: DOWN and FIRE pick the title's second item, which
        // resumes stage 2 with 2/4/2.
        Phone.start();
        Phone.toTitle(false);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.skipToPlay();
        assertEquals(2, GameScreen.stageIndex);
        assertEquals("2/4/2", stats());

        // Back to the title through the pause menu's "menu" item, then a new game in this session.
        int[] toTitle = {Phone.LEFT_SOFT, Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE};
        for (int i = 0; i < toTitle.length; i++) {
            Phone.press(toTitle[i]);
        }
        // At state 3, FIRE leads to state 9 and a second FIRE starts a new game, resetting the
        // stage, stats and save to 0 and 3/3/0.
        Phone.untilState(3, 300);
        Phone.press(Phone.FIRE);
        assertEquals(9, GameScreen.gameState);
        Phone.press(Phone.FIRE);
        Phone.skipToPlay();
        assertEquals(0, GameScreen.stageIndex);
        assertEquals("3/3/0", stats());
        assertEquals("0 3/3/0", saved());
    }

    @Test
    public void stageFiveDrKingDuelFinalSceneCreditsAndTitle() throws Exception {
        Phone.continueAt(5, 3, 3, 4);
        // Unmuted so the cutscene music checks below find its player started.
        MusicPlayer.muted = false;
        // Down the middle row toward Dr King, winning any zombie duel on the way.
        for (int i = 0; i < 400 && !(GameScreen.phase == 15 && leftType() == 26); i++) {
            if (GameScreen.gameState == 2 && GameScreen.phase == 15) {
                assertEquals(15, leftType());
                winDuel();
            } else if (GameScreen.gameState == 2 && GameScreen.scriptRunning) {
                Phone.press(Phone.RIGHT_SOFT);
            } else if (GameScreen.gameState == 2 && GameScreen.phase == 2 && !Phone.screen.selectedUnit.walking) {
                Phone.press(Phone.DOWN);
            } else {
                Phone.frames(1);
            }
        }
        // Script a50 is pending before the type 26 duel; winning it reaches phase 18 with a51
        // pending.
        assertEquals("/res/a50.bin", Phone.field(Phone.screen, "pendingScript"));
        assertEquals(26, leftType());
        winDuel();
        Phone.untilPhase(18, 100);
        assertEquals("/res/a51.bin", Phone.field(Phone.screen, "pendingScript"));
        // Scripts are skipped until gameState 12; FIRE there does not leave it while the credits
        // still run.
        for (int i = 0; i < 300 && GameScreen.gameState != 12; i++) {
            if (GameScreen.scriptRunning) {
                Phone.press(Phone.RIGHT_SOFT);
            }
            Phone.frames(1);
        }
        assertEquals(12, GameScreen.gameState);
        Phone.press(Phone.FIRE);
        assertEquals(12, GameScreen.gameState);

        MusicPlayer music = (MusicPlayer) Phone.field(Phone.screen, "cutsceneMusic");
        // hideNotify takes the cutscene music's first player out of STARTED, and showNotify starts
        // it again.
        Phone.screen.showNotify();
        assertEquals(Player.STARTED, music.players[0].getState());
        Phone.screen.hideNotify();
        assertNotEquals(Player.STARTED, music.players[0].getState());
        Phone.screen.showNotify();
        assertEquals(Player.STARTED, music.players[0].getState());

        Phone.until("credits done", 600, new Phone.Condition() {
            public boolean holds() {
                return creditsDone();
            }
        });
        // Once creditsDone is true, FIRE leads from 12 to state 3.
        assertEquals(12, GameScreen.gameState);
        Phone.press(Phone.FIRE);
        Phone.untilState(3, 300);
    }

    @Test
    public void codeCompletesTheMission() throws Exception {
        Phone.continueAt(1, 3, 3, 0);
        for (int i = 0; i < CODE.length; i++) {
            // Sleeping 5.2 s after four keys outlasts the five second entry, so the last four keys
            // start a new entry that is not the whole code and gameState stays 2.
            if (i == 4) {
                Thread.sleep(5200);
                Phone.frames(1);
            }
            Phone.press(CODE[i]);
        }
        Phone.frames(5);
        assertEquals(2, GameScreen.gameState);
        // The entry started after the pause runs its five seconds before a new one can start.
        Thread.sleep(5200);
        Phone.frames(1);
        for (int i = 0; i < CODE.length; i++) {
            Phone.press(CODE[i]);
        }
        assertEquals(6, GameScreen.gameState);
    }

    @Test
    public void hideNotifyInPlayOpensThePauseMenu() throws Exception {
        Phone.continueAt(1, 3, 3, 0);
        assertFalse(GameScreen.menuOpen);
        // Leaving the app during play opens the pause menu within two frames but keeps gameState
        // 2, and UP then leaves the player on its cell.
        Phone.screen.hideNotify();
        Phone.frames(2);
        assertTrue(GameScreen.menuOpen);
        assertEquals(2, GameScreen.gameState);
        int col = Phone.screen.selectedUnit.col;
        int row = Phone.screen.selectedUnit.row;
        Phone.press(Phone.UP);
        Phone.frames(10);
        assertEquals(col + "," + row, Phone.screen.selectedUnit.col + "," + Phone.screen.selectedUnit.row);
    }

    // The code, then fire on the mission complete banner, then the next stage's scene skipped.
    private static void completeAndPlayNext() throws Exception {
        for (int i = 0; i < CODE.length; i++) {
            Phone.press(CODE[i]);
        }
        assertEquals(6, GameScreen.gameState);
        Phone.press(Phone.FIRE);
        Phone.frames(3);
        Phone.skipToPlay();
    }

    // Fires when the duel cursor is on the fire point, on the event thread; waits for the duel end.
    private static void winDuel() throws Exception {
        // An array, since the anonymous Runnable can write into it but not into a local boolean.
        final boolean[] fired = {false};
        for (int i = 0; i < 300 && !fired[0]; i++) {
            // callSerially queues the check on the display's event thread; each of up to 300
            // frames gets one try, and cursor x from 69 to 79 inclusive counts as the fire point.
            Phone.display.callSerially(new Runnable() {
                public void run() {
                    if (Phone.screen.cursorActive && Layout.cursorX >= 69 && Layout.cursorX <= 79) {
                        Phone.screen.keyPressed(Phone.FIRE);
                        fired[0] = true;
                    }
                }
            });
            Phone.frames(1);
        }
        assertTrue("fired", fired[0]);
        Phone.until("duel end", 200, new Phone.Condition() {
            public boolean holds() {
                return GameScreen.phase != 15;
            }
        });
    }

    private static int leftType() throws Exception {
        Unit left = (Unit) Phone.field(Phone.screen, "leftUnit");
        // -1 when the screen has no left unit.
        return left == null ? -1 : left.type;
    }

    private static boolean creditsDone() {
        try {
            // Phone.field throws a checked exception; wrapping it lets holds() call this without a
            // throws clause.
            return ((Boolean) Phone.field(Phone.screen, "creditsDone")).booleanValue();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String stats() {
        Unit p = Phone.screen.selectedUnit;
        return p.hp + "/" + p.maxHp + "/" + p.attack;
    }

    // The saved stage and stats in RMS store "rms".
    private static String saved() throws Exception {
        RecordStorage rs = new RecordStorage();
        rs.open("rms");
        // Keys plan, hp, maxHp and attack are read through the static get after open, e.g. "2
        // 2/4/2".
        return RecordStorage.get("plan") + " " + RecordStorage.get("hp") + "/" + RecordStorage.get("maxHp") + "/"
                + RecordStorage.get("attack");
    }
}
