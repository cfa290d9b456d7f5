import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The map and its units. Only declared here, for the build: maps, units and drawing come with
// the Stage issue.
public final class Stage {
    public static Hashtable unitsById = new Hashtable();
    public static String[] unitNames = DialogueScript.characterNames;
    public int mapWidth;
    public int tileWidth = 32;
    public int tileHeight = 16;
    public int viewX;
    public int viewY;
    public boolean busy;
    public boolean highlightOn;
    public boolean letterboxed;
    public Vector collected = new Vector();
    public Image[] portraits = new Image[DialogueScript.characterNames.length];

    public Stage(GameScreen screen) {
    }

    public void init(GameScreen screen, String path) throws Exception {
    }

    public void reset() {
    }

    public void loadMap(String path, int offset) throws Exception {
    }

    public void setViewport(int x, int y, int width, int height) {
    }

    public void loadState(String path, boolean restore) throws Exception {
    }

    public void readUnits(DataInputStream dis, boolean restore, boolean takesTexts) throws Exception {
    }

    public static byte[] readBytes(DataInputStream dis, int size) throws Exception {
        byte[] bytes = new byte[size];
        dis.readFully(bytes);
        return bytes;
    }

    public void centerOn(int col, int row, boolean clamp) {
    }

    public byte[] getNeighbor(int col, int row, byte dir, boolean withUnits) {
        return null;
    }

    public boolean isBlocked(int col, int row, boolean withUnits) {
        return true;
    }

    public void paint(Graphics g, DirectGraphics dg) {
    }

    public Unit getUnit(byte id) {
        return (Unit) unitsById.get(new StringBuffer().append("").append(id).toString());
    }

    public Unit getUnitByKind(byte type) {
        return null;
    }

    public void drawMiniMap(Graphics g, int x, int y) {
    }

    public void finishMiniMap() {
    }
}
