import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// A unit on the map. Only declared here, for the build: behaviour comes with the Stage and play
// issues.
public final class Unit {
    public static int turnCount;
    public byte type;
    public byte category;
    public int col;
    public int row;
    public int hp;
    public int maxHp;
    public int attack;
    public boolean damaged;
    public byte moveRange;
    public String name;
    public String description;
    public String dialog;
    public byte goalId;
    public byte goalCount;
    public Unit goalUnit;
    public boolean scripted;
    public int steps;
    public byte state;
    public byte pose;
    public boolean active;
    public boolean busy;
    public boolean walking;
    public boolean acting;
    public boolean emoting;
    public boolean highlighted;
    public boolean blinking;
    public boolean inEvent;
    public boolean animationDone;
    public boolean autoMove;

    public void moveTo(int col, int row) {
    }

    public void setPath(Vector path) {
    }

    public void appear() {
    }

    public void flash() {
    }

    public void startAction() {
    }

    public void celebrate() {
    }

    public void setDirection(byte dir) {
    }

    public void focus(boolean keepView) {
    }

    public void setIdle(boolean idle) {
    }

    public void setActing(boolean acting) {
    }

    public void handleKey(int keyCode, int gameAction) {
    }

    public void releaseKey() {
    }

    public void activate() {
    }

    public void die() {
    }

    public void remove() {
    }

    public void save() {
    }

    public void drawIdle(Graphics g, int x, int y) {
    }

    public boolean drawCharge(Graphics g, int x, int y) {
        return false;
    }

    public boolean drawAttack(Graphics g, int x, int y) {
        return false;
    }

    public void drawHit(Graphics g, int x, int y) {
    }

    public void drawIcon(Graphics g, int x, int y) {
    }

    public void drawEmptyIcon(Graphics g, int x, int y) {
    }
}
