import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the MIDlet in MicroEmulator, headless, as a phone does: Main starts GameScreen and its
// thread; the test paints frames on an off-screen image and presses keys, both through the
// emulator's event queue, as its own paints and keys go. RMS is kept in files under
// target/phone-home, so a second start reads what the first one stored.
final class Phone {
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    static GameScreen screen;
    static Display display;
    private static DisplayAccess keys;
    static Image frame;

    interface Condition {
        boolean holds();
    }

    // A new phone: RMS wiped, then the MIDlet started.
    static void startClean() throws Exception {
        wipe(new File(home()));
        start();
    }

    // Starts the MIDlet again, keeping RMS; a running one is stopped first.
    static void start() throws Exception {
        stop();
        System.setProperty("user.home", home());
        Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "Main"});
        for (int i = 0; i < 200 && !(Display.getDisplay(Main.instance).getCurrent() instanceof GameScreen); i++) {
            Thread.sleep(10);
        }
        display = Display.getDisplay(Main.instance);
        keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        screen = (GameScreen) display.getCurrent();
        frame = Image.createImage(176, 220);
    }

    static void stop() throws Exception {
        if (screen != null) {
            Field running = GameScreen.class.getDeclaredField("running");
            running.setAccessible(true);
            running.setBoolean(screen, false);
            Thread.sleep(200);
            screen = null;
        }
    }

    static boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != Main.instance;
    }

    static void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            final Object done = new Object();
            synchronized (done) {
                display.callSerially(new Runnable() {
                    public void run() {
                        screen.paint(frame.getGraphics());
                        synchronized (done) {
                            done.notify();
                        }
                    }
                });
                done.wait(1000);
            }
            Thread.sleep(10);
        }
    }

    // Paints until the condition holds; fails after maxFrames.
    static void until(String what, int maxFrames, Condition condition) throws InterruptedException {
        for (int i = 0; i < maxFrames; i++) {
            if (condition.holds()) {
                return;
            }
            frames(1);
        }
        if (!condition.holds()) {
            throw new AssertionError("never reached: " + what + " (gameState " + GameScreen.gameState
                    + ", phase " + GameScreen.phase + ")");
        }
    }

    static void untilState(final int state, int maxFrames) throws InterruptedException {
        until("gameState " + state, maxFrames, new Condition() {
            public boolean holds() {
                return GameScreen.gameState == state;
            }
        });
    }

    static void untilPhase(final int phase, int maxFrames) throws InterruptedException {
        until("phase " + phase, maxFrames, new Condition() {
            public boolean holds() {
                return GameScreen.gameState == 2 && GameScreen.phase == phase;
            }
        });
    }

    static void press(int keyCode) throws InterruptedException {
        keys.keyPressed(keyCode);
        keys.keyReleased(keyCode);
        frames(2);
    }

    static Object field(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    // From the start to the title menu, with the sound on or muted.
    static void toTitle(boolean sound) throws InterruptedException {
        untilState(-1, 600);
        press(sound ? FIRE : RIGHT_SOFT);
        untilState(13, 50);
        press(FIRE);
        untilState(3, 50);
    }

    // A phone whose saved game is the stage, with the player's hp, maxHp and attack; "Continuer"
    // loads it, its scene is skipped, and play starts.
    static void continueAt(int stage, int hp, int maxHp, int attack) throws Exception {
        startClean();
        RecordStorage rs = new RecordStorage();
        rs.open("rms");
        rs.put("record", "0");
        rs.put("plan", String.valueOf(stage));
        rs.put("hp", String.valueOf(hp));
        rs.put("maxHp", String.valueOf(maxHp));
        rs.put("attack", String.valueOf(attack));
        rs.close();
        start();
        toTitle(false);
        press(DOWN);
        press(FIRE);
        skipToPlay();
    }

    // Through the story and the scene (skipped with the right soft key) to play.
    static void skipToPlay() throws InterruptedException {
        for (int i = 0; i < 600 && !(GameScreen.gameState == 2 && GameScreen.phase == 2); i++) {
            if (GameScreen.gameState == 4) {
                press(FIRE);
            } else if (GameScreen.gameState == 2 && GameScreen.scriptRunning) {
                press(RIGHT_SOFT);
            }
            frames(1);
        }
        untilPhase(2, 10);
    }

    private static String home() {
        return new File("target/phone-home").getAbsolutePath();
    }

    private static void wipe(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            wipe(children[i]);
        }
        f.delete();
    }
}
