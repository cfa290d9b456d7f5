import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: shows the one GameScreen and starts its thread.
public final class Main extends MIDlet {
    static Main instance;
    private GameScreen screen;

    public Main() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a pause; the screen and its thread are made only once.
        if (screen == null) {
            try {
                screen = new GameScreen();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            new Thread(screen).start();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
