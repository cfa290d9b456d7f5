import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map of a stage and the units on it.
 *
 * Staggered diagonal tiles: odd rows sit half a tile right and a row step is half a tile high, so
 * cell (col, row) lies at world x col * tileWidth (+ tileWidth / 2 on odd rows), world y
 * row * tileHeight / 2; the screen adds viewX, viewY. Each cell has four diagonal neighbours:
 * direction 0 top right, 1 bottom left, 2 top left, 3 bottom right.
 *
 * Files, read with DataInputStream:
 * - /res/0.mpd (init): tile width, tile height (bytes), the tile strip png (UTF, one frame per
 *   kind), the number of kinds (byte), then each kind's mini map colour (int RGB).
 * - /res/{stage}.bin (loadMap): columns, rows (bytes), then one kind byte per cell, row by row.
 *   Kinds: 0 floor, 1 exit door (the goal zone), 2 or more wall.
 * - units (the .rdd files, and the head of every scene script; readUnits): a count (byte), then per
 *   unit 13 bytes: id, type, category, col, row, direction, hp, maxHp, attack, moveRange, goalId,
 *   goalCount, flags (1 scripted, 2 hidden until it appears).
 */
public final class Stage {
    private static final int[] STEP_X2 = {1, -1, -1, 1};
    private static final int[] STEP_ROW = {-1, 1, -1, 1};
    public static Hashtable unitsById = new Hashtable();
    public static String[] unitNames = DialogueScript.characterNames;
    public int mapWidth;
    public int tileWidth;
    public int tileHeight;
    public int viewX;
    public int viewY;
    public boolean busy;
    public boolean highlightOn;
    public boolean letterboxed;
    public Vector collected = new Vector();
    public Image[] portraits = new Image[Unit.TYPES];
    GameScreen screen;
    ImageStrip unitSprites;
    ImageStrip duelSprites;
    private int mapHeight;
    private byte[] cells;
    private ImageStrip tiles;
    private int[] miniColors;
    private int viewWidth = 176;
    private int viewHeight = 220;
    private Vector units = new Vector();
    private Unit followed;
    private int followedX = Integer.MIN_VALUE;
    private int followedY;
    private Unit lastPlayer;
    private int miniTicks;

    public Stage(GameScreen screen) {
        this.screen = screen;
    }

    public void init(GameScreen screen, String path) throws Exception {
        this.screen = screen;
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
        tileWidth = dis.readByte();
        tileHeight = dis.readByte();
        tiles = new ImageStrip(dis.readUTF(), tileWidth, tileHeight);
        miniColors = new int[dis.readByte()];
        for (int i = 0; i < miniColors.length; i++) {
            miniColors[i] = dis.readInt();
        }
        dis.close();
        unitSprites = new ImageStrip("/res/units.png", 16, 24);
        duelSprites = new ImageStrip("/res/duel.png", 40, 56);
        // Portraits exist for the units that speak in scenes: /res/face{type}.png.
        for (int type = 0; type < portraits.length; type++) {
            InputStream in = getClass().getResourceAsStream("/res/face" + type + ".png");
            if (in != null) {
                portraits[type] = Image.createImage(in);
                in.close();
            }
        }
    }

    // Empties the stage; the last player is kept so that its stats can carry to the next units.
    public void reset() {
        units.removeAllElements();
        unitsById.clear();
        collected.removeAllElements();
        followed = null;
        busy = false;
    }

    // offset: bytes to skip before the map; each file holds one map, so callers pass 0.
    public void loadMap(String path, int offset) throws Exception {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
        dis.skip(offset);
        mapWidth = dis.readByte();
        mapHeight = dis.readByte();
        cells = readBytes(dis, mapWidth * mapHeight);
        dis.close();
    }

    public void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    public void loadState(String path, boolean restore) throws Exception {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
        readUnits(dis, restore, true);
        dis.close();
    }

    /**
     * Replaces the units. With restore the player (type 6) takes the stats Unit.save kept in RMS;
     * otherwise it keeps those of the last player. With takesTexts the units take the lines of the
     * stage's DialogueScript in file order: the player three (mission, floor label, refusal),
     * talkers, props, crates and rides one each, enemies, items and goals none; items take their
     * info line from the stage's hint array at their id.
     */
    public void readUnits(DataInputStream dis, boolean restore, boolean takesTexts) throws Exception {
        reset();
        DialogueScript texts = takesTexts ? new DialogueScript(GameScreen.stageIndex) : null;
        String[] hints = hintsOf(GameScreen.stageIndex);
        int count = dis.readByte();
        for (int i = 0; i < count; i++) {
            Unit unit = new Unit(this, readBytes(dis, 13));
            if (unit.type == Unit.PLAYER) {
                if (restore) {
                    RecordStorage rs = new RecordStorage();
                    rs.open("rms");
                    unit.hp = RecordStorage.getInt("hp", unit.hp);
                    unit.maxHp = RecordStorage.getInt("maxHp", unit.maxHp);
                    unit.attack = RecordStorage.getInt("attack", unit.attack);
                    rs.close();
                } else if (lastPlayer != null) {
                    unit.hp = lastPlayer.hp;
                    unit.maxHp = lastPlayer.maxHp;
                    unit.attack = lastPlayer.attack;
                }
                lastPlayer = unit;
                screen.selectedUnit = unit;
                if (texts != null) {
                    unit.description = texts.nextLine()[0];
                    unit.name = texts.nextLine()[0];
                    unit.dialog = texts.nextLine()[0];
                }
            } else if (unit.isItem()) {
                if (hints != null && unit.id < hints.length) {
                    unit.dialog = hints[unit.id];
                }
            } else if (texts != null && unit.category != Unit.ENEMY) {
                unit.dialog = texts.nextLine()[0];
            }
            units.addElement(unit);
            unitsById.put(String.valueOf(unit.id), unit);
        }
        if (screen.selectedUnit != null) {
            screen.selectedUnit.focus(false);
        }
    }

    private static String[] hintsOf(int stage) {
        switch (stage) {
            case 0:
                return DialogueScript.itemHintsA;
            case 1:
                return DialogueScript.itemHintsB;
            case 2:
                return DialogueScript.itemHintsC;
            case 3:
                return DialogueScript.itemHintsD;
            case 4:
                return DialogueScript.schematicHints;
            default:
                return null;
        }
    }

    public static byte[] readBytes(DataInputStream dis, int size) throws Exception {
        byte[] bytes = new byte[size];
        dis.readFully(bytes);
        return bytes;
    }

    // Puts the cell in the middle of the view; clamp keeps the view on the map.
    public void centerOn(int col, int row, boolean clamp) {
        centerOnPixel(col * tileWidth + (row & 1) * tileWidth / 2, row * tileHeight / 2, clamp);
    }

    private void centerOnPixel(int x, int y, boolean clamp) {
        viewX = viewWidth / 2 - x - tileWidth / 2;
        viewY = viewHeight / 2 - y - tileHeight / 2;
        if (clamp) {
            viewX = clampView(viewX, viewWidth, mapWidth * tileWidth + tileWidth / 2);
            viewY = clampView(viewY, viewHeight, (mapHeight + 1) * tileHeight / 2);
        }
    }

    private static int clampView(int view, int size, int worldSize) {
        if (worldSize <= size) {
            return (size - worldSize) / 2;
        }
        return Math.max(size - worldSize, Math.min(0, view));
    }

    // {col, row, kind} of the neighbour in dir, or null off the map; withUnits makes a unit's cell a
    // wall (kind 2).
    public byte[] getNeighbor(int col, int row, byte dir, boolean withUnits) {
        int x2 = col * 2 + (row & 1) + STEP_X2[dir];
        int r = row + STEP_ROW[dir];
        if (x2 < 0 || r < 0 || r >= mapHeight) {
            return null;
        }
        int c = (x2 - (r & 1)) / 2;
        if (c >= mapWidth) {
            return null;
        }
        byte kind = cells[r * mapWidth + c];
        if (withUnits && unitAt(c, r) != null) {
            kind = 2;
        }
        return new byte[]{(byte) c, (byte) r, kind};
    }

    public boolean isBlocked(int col, int row, boolean withUnits) {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight || cells[row * mapWidth + col] >= 2) {
            return true;
        }
        return withUnits && unitAt(col, row) != null;
    }

    // The visible unit standing on the cell, or null.
    Unit unitAt(int col, int row) {
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.col == col && unit.row == row && unit.visible) {
                return unit;
            }
        }
        return null;
    }

    Vector units() {
        return units;
    }

    void follow(Unit unit) {
        followed = unit;
        followedX = Integer.MIN_VALUE;
    }

    void remove(Unit unit) {
        units.removeElement(unit);
        unitsById.remove(String.valueOf(unit.id));
    }

    /**
     * Moves every unit one frame, then draws the tiles and the units from back to front. The view
     * follows the focused unit only when it has moved, so a camera pan is left alone.
     */
    public void paint(Graphics g, DirectGraphics dg) {
        boolean moving = false;
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            unit.update();
            moving |= unit.busy || unit.walking || unit.acting;
        }
        busy = moving;
        if (followed != null && (followed.x != followedX || followed.y != followedY)) {
            followedX = followed.x;
            followedY = followed.y;
            centerOnPixel(followed.x, followed.y, true);
        }
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        for (int row = 0; row < mapHeight; row++) {
            int y = row * tileHeight / 2 + viewY;
            if (y < -tileHeight || y > viewHeight) {
                continue;
            }
            for (int col = 0; col < mapWidth; col++) {
                int x = col * tileWidth + (row & 1) * tileWidth / 2 + viewX;
                if (x > -tileWidth && x < viewWidth) {
                    tiles.draw(g, x, y, 1, cells[row * mapWidth + col] + 1);
                }
            }
        }
        // Back to front: insertion sort on the world y, then x.
        for (int i = 1; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            int j = i - 1;
            while (j >= 0 && !((Unit) units.elementAt(j)).isBehind(unit)) {
                j--;
            }
            if (j != i - 1) {
                units.removeElementAt(i);
                units.insertElementAt(unit, j + 1);
            }
        }
        for (int i = 0; i < units.size(); i++) {
            ((Unit) units.elementAt(i)).draw(g);
        }
    }

    public Unit getUnit(byte id) {
        return (Unit) unitsById.get(String.valueOf(id));
    }

    public Unit getUnitByType(byte type) {
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.type == type) {
                return unit;
            }
        }
        return null;
    }

    // 4 px a column, 2 px a row, odd rows 2 px right; the player's cell blinks white.
    public void drawMiniMap(Graphics g, int x, int y) {
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                g.setColor(miniColors[cells[row * mapWidth + col]]);
                g.fillRect(x + col * 4 + (row & 1) * 2, y + row * 2, 4, 2);
            }
        }
        Unit player = getUnitByType(Unit.PLAYER);
        if (player != null && miniTicks < 4) {
            g.setColor(0xFFFFFF);
            g.fillRect(x + player.col * 4 + (player.row & 1) * 2, y + player.row * 2, 4, 2);
        }
    }

    // Ends a mini map frame: steps the blink of the player's cell.
    public void finishMiniMap() {
        miniTicks = (miniTicks + 1) % 8;
    }
}
