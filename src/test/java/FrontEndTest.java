/*
 * Drives the MIDlet through Phone, pressing keys and painting frames, and checks GameScreen's
 * static gameState from the splash through the sound question to the title menu and its items. The
 * last tests build TextBox, RecordStorage and MusicPlayer directly on a started phone. startClean
 * wipes stored records first, while start keeps them, so a value can be seen to survive a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

// Start, sound question, title menu, help, settings, about and quit, run as a player runs them;
// then the text box, record storage and music rules they rest on.
public class FrontEndTest {
    @After
    public void stopPhone() throws Exception {
        // Sets GameScreen's private running flag to false and waits 200 ms, so each test leaves no
        // running screen for the next.
        Phone.stop();
    }

    @Test
    public void startShowsSplashThenLoadsThenAsksForSound() throws Exception {
        Phone.startClean();
        Phone.frames(3);
        assertEquals(0, GameScreen.gameState);
        Phone.press(Phone.FIRE);
        // Loading (1) may already have reached the sound question (-1) on a fast machine.
        assertTrue(GameScreen.gameState == 1 || GameScreen.gameState == -1);
        // Waits up to 600 frames; the sound effect players must be loaded by the time the question
        // shows.
        Phone.untilState(-1, 600);
        assertTrue(Phone.screen.sfx.players.length > 0);
    }

    @Test
    public void soundQuestionSetsMutedThenCoverLeadsToTitle() throws Exception {
        // One start per key, and only the first wipes storage; only RIGHT_SOFT may mute.
        int[] keys = {Phone.FIRE, Phone.LEFT_SOFT, Phone.RIGHT_SOFT};
        for (int i = 0; i < keys.length; i++) {
            if (i == 0) {
                Phone.startClean();
            } else {
                Phone.start();
            }
            Phone.untilState(-1, 600);
            // Presets muted to the opposite of the expected result, so the check below passes only
            // if the key itself sets it; for RIGHT_SOFT it starts false and must end true.
            MusicPlayer.muted = keys[i] != Phone.RIGHT_SOFT;
            Phone.press(Phone.UP);
            assertEquals(-1, GameScreen.gameState);
            Phone.press(keys[i]);
            assertEquals(13, GameScreen.gameState);
            assertEquals("key " + keys[i], keys[i] == Phone.RIGHT_SOFT, MusicPlayer.muted);
        }
        Phone.press(Phone.FIRE);
        assertEquals(3, GameScreen.gameState);
    }

    @Test
    public void titleMenuWrapsAndSkipsContinueWithoutSave() throws Exception {
        Phone.startClean();
        Phone.toTitle(false);
        int[] keys = {Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.UP, Phone.LEFT, Phone.UP, Phone.DOWN,
                Phone.LEFT};
        // Cursor after each key, starting at 0: DOWN goes from 0 to 2 past index 1, since a wiped
        // store holds no save. RIGHT moves like DOWN and LEFT like UP, and UP from 2 lands on 0.
        int[] cursors = {2, 3, 4, 3, 2, 0, 2, 0};
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
            assertEquals("after key " + i, cursors[i], ((Byte) Phone.field(Phone.screen, "menuCursor")).intValue());
        }
        // UP from 0 wraps to the last item, 5, and RIGHT from 5 wraps to 0.
        Phone.press(Phone.UP);
        assertEquals(5, ((Byte) Phone.field(Phone.screen, "menuCursor")).intValue());
        Phone.press(Phone.RIGHT);
        assertEquals(0, ((Byte) Phone.field(Phone.screen, "menuCursor")).intValue());
    }

    @Test
    public void helpPagesWithUpDownAndRightSoftReturns() throws Exception {
        TextBox box = openTitleItem(2, 1);
        assertTrue(box.pageCount > 1);
        Phone.press(Phone.UP);
        assertEquals(0, box.page);
        Phone.press(Phone.DOWN);
        assertEquals(1, box.page);
        Phone.press(Phone.UP);
        assertEquals(0, box.page);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, GameScreen.gameState);
    }

    @Test
    public void settingsToggleSoundAndStoreControlTypeForNextStart() throws Exception {
        // Item 3 opens kind 2; toTitle(true) left sound on, so muted starts false.
        openTitleItem(3, 2);
        assertFalse(MusicPlayer.muted);
        Phone.press(Phone.FIRE);
        assertTrue(MusicPlayer.muted);
        Phone.press(Phone.FIRE);
        assertFalse(MusicPlayer.muted);
        assertTrue(GameScreen.useStandardKeys);
        // Row 1 holds the control type: FIRE there flips useStandardKeys and leaves muted alone.
        Phone.press(Phone.DOWN);
        assertEquals(1, ((Byte) Phone.field(Phone.screen, "optionCursor")).intValue());
        Phone.press(Phone.FIRE);
        assertFalse(GameScreen.useStandardKeys);
        assertFalse(MusicPlayer.muted);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, GameScreen.gameState);

        // The static is forced back to true before a restart that keeps storage, so reading false
        // after loading shows the value came from storage, not from memory.
        GameScreen.useStandardKeys = true;
        Phone.start();
        Phone.untilState(-1, 600);
        assertFalse(GameScreen.useStandardKeys);
    }

    @Test
    public void aboutShowsVersionOnLastPageAndRightSoftReturns() throws Exception {
        TextBox box = openTitleItem(4, 3);
        while (box.page < box.pageCount - 1) {
            int page = box.page;
            Phone.press(Phone.DOWN);
            assertEquals(page + 1, box.page);
        }
        // Slices the last page at 12 lines a page: with 27 lines, page 2 holds indices 24 to 26,
        // the end clipped by Math.min.
        int from = box.page * 12;
        String[] last = Arrays.copyOfRange(box.lines, from, Math.min(from + 12, box.lines.length));
        assertTrue(Arrays.asList(last).contains("1.0"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, GameScreen.gameState);
    }

    @Test
    public void quitAsksThenRightSoftGoesBackAndFireEnds() throws Exception {
        Phone.startClean();
        Phone.toTitle(false);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(7, GameScreen.gameState);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, GameScreen.gameState);
        assertFalse(Phone.destroyed());
        // The cursor is still on quit, so FIRE asks again, and a second FIRE ends the MIDlet,
        // which is then no longer the emulator's current one.
        Phone.press(Phone.FIRE);
        assertEquals(7, GameScreen.gameState);
        Phone.press(Phone.FIRE);
        Phone.until("MIDlet destroyed", 50, new Phone.Condition() {
            public boolean holds() {
                return Phone.destroyed();
            }
        });
    }

    @Test
    public void textBoxWrapsWholeWordsAndPages() throws Exception {
        Phone.startClean();
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        String text = "Le joueur doit echapper aux ennemis remplir des missions et dejouer le complot";
        TextBox box = new TextBox(text, 0, 0, 70, 14, 2, font);
        assertTrue(box.lines.length > 2);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < box.lines.length; i++) {
            // Each line fits in 70 pixels, and single spaces rebuild the text, so breaks fall only
            // at spaces and no word is split or lost.
            assertTrue(box.lines[i], font.stringWidth(box.lines[i]) <= 70);
            joined.append(i == 0 ? "" : " ").append(box.lines[i]);
        }
        assertEquals(text, joined.toString());

        String[] five = {"a", "b", "c", "d", "e"};
        TextBox help = new TextBox(five, 0, 0, 70, 14, 2, font);
        assertEquals(3, help.pageCount);
        // Five one-line entries make 3 pages. Mode 1 pages with UP and DOWN, clamped at both ends,
        // and returns false: pages 0, 1, 2, 2, 1.
        int[] actions = {Canvas.UP, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.UP};
        int[] pages = {0, 1, 2, 2, 1};
        for (int i = 0; i < actions.length; i++) {
            assertFalse(help.handleKey(0, actions[i], (byte) 1));
            assertEquals(pages[i], help.page);
        }
        // For modes 0 and 2, FIRE turns a page and returns false until the last page, where the
        // third FIRE returns true.
        for (byte mode = 0; mode <= 2; mode += 2) {
            TextBox story = new TextBox(five, 0, 0, 70, 14, 2, font);
            assertFalse(story.handleKey(Phone.FIRE, Canvas.FIRE, mode));
            assertFalse(story.handleKey(Phone.FIRE, Canvas.FIRE, mode));
            assertEquals(2, story.page);
            assertTrue(story.handleKey(Phone.FIRE, Canvas.FIRE, mode));
        }
    }

    @Test
    public void recordStorageRoundTripAndIntDefaults() throws Exception {
        Phone.startClean();
        Phone.untilState(-1, 600);
        // Opening store other afterwards hides probe's keys, because the static get answers from
        // the store opened last.
        RecordStorage out = new RecordStorage();
        out.open("probe");
        out.put("n", "42");
        out.put("s", "abc");
        out.close();
        new RecordStorage().open("other");
        assertEquals(null, RecordStorage.get("n"));
        RecordStorage in = new RecordStorage();
        in.open("probe");
        assertEquals("abc", RecordStorage.get("s"));
        // getInt parses the stored string and returns the default both for a missing key and for
        // text like abc.
        assertEquals(42, RecordStorage.getInt("n", 7));
        assertEquals(7, RecordStorage.getInt("missing", 7));
        assertEquals(7, RecordStorage.getInt("s", 7));
        in.close();
    }

    @Test
    public void mutedMusicPlayerStartsNothing() throws Exception {
        Phone.startClean();
        Phone.untilState(-1, 600);
        MusicPlayer music = new MusicPlayer(new String[]{"/res/button1.mid"});
        // While muted, play leaves the player unstarted; once unmuted, the same call starts it.
        MusicPlayer.muted = true;
        music.play(0, -1);
        assertNotEquals(Player.STARTED, music.players[0].getState());
        MusicPlayer.muted = false;
        music.play(0, -1);
        assertEquals(Player.STARTED, music.players[0].getState());
        music.players[0].close();
    }

    // From a clean start to the title item at index, opened as menu kind; returns its text box.
    private static TextBox openTitleItem(int index, int kind) throws Exception {
        Phone.startClean();
        Phone.toTitle(true);
        // Presses DOWN at most six times, once per menu item, and stops once the cursor reaches
        // index.
        for (int i = 0; i < 6 && ((Byte) Phone.field(Phone.screen, "menuCursor")).intValue() != index; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        // Each of these items opens state 8, with menuKind naming the content shown.
        assertEquals(8, GameScreen.gameState);
        assertEquals(kind, ((Byte) Phone.field(Phone.screen, "menuKind")).intValue());
        return (TextBox) Phone.field(Phone.screen, "optionBox");
    }
}
