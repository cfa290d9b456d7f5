import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A unit on the map: the player (type 6), the people of the scenes, enemies, items and things.
 *
 * The category says what a unit does: talkers (1, border B; 13, border A, also the player) show
 * their line to a player who presses fire beside them; enemies (2) come toward the player in
 * phase 1 and duel on contact; items (3), goal items (4; 14, shown as four slots) are picked up by
 * walking onto them or pressing fire at them, and do what their info line says, by type; crates
 * (5) are pushed by walking into them; rides (6, mechanisms and lifts) take the player beside
 * their partner, the unit named by goalId, on fire; props (9) only stand there. Exit doors are map
 * cells (kind 1), not units.
 *
 * Art: /res/units.png, 16x24 frames, one column per type, rows 1-4 the four directions, 5 and 6
 * poses 13 and 15; /res/duel.png, 40x56 frames, one column per type, for the duel.
 */
public final class Unit {
    static final int TYPES = 48;
    static final byte PLAYER = 6;
    static final byte ENEMY = 2;
    static final byte ITEM = 3;
    static final byte GOAL = 4;
    static final byte CRATE = 5;
    static final byte RIDE = 6;
    static final byte GOAL_SLOTS = 14;
    // Item types: what picking them up does.
    private static final byte HEALTH_UP = 30;
    private static final byte HEALTH_BACK = 31;
    private static final byte DAMAGE_UP = 32;
    private static final byte WEAPON = 33;
    // The player's states; key release is ignored while riding or pushing.
    private static final byte STANDING = 0;
    private static final byte RIDING = 1;
    private static final byte WALKING = 2;
    private static final byte PUSHING = 3;
    public static int turnCount;
    // Enemies still to act in this phase 1.
    private static int queued;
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
    // A unit walking a scripted path with autoMove runs at twice the speed.
    public boolean autoMove;
    byte id;
    boolean visible;
    // World position of the unit's cell corner, moving toward (targetX, targetY).
    int x;
    int y;
    private Stage stage;
    private byte direction;
    private int targetX;
    private int targetY;
    private Vector path;
    private int held = -1;
    private boolean idle;
    private boolean dying;
    private int ticks;
    private int actionTicks;
    private int emoteTicks;
    private int appearTicks;
    private int celebrateTicks;
    private int deathTicks;
    private int duelTicks;

    // data: the 13 bytes of a unit record (see Stage).
    Unit(Stage stage, byte[] data) {
        this.stage = stage;
        id = data[0];
        type = data[1];
        category = data[2];
        direction = data[5];
        hp = data[6];
        maxHp = data[7];
        attack = data[8];
        moveRange = data[9];
        goalId = data[10];
        goalCount = data[11];
        scripted = (data[12] & 1) != 0;
        visible = (data[12] & 2) == 0;
        place(data[3], data[4]);
    }

    private void place(int col, int row) {
        this.col = col;
        this.row = row;
        x = targetX = col * stage.tileWidth + (row & 1) * stage.tileWidth / 2;
        y = targetY = row * stage.tileHeight / 2;
    }

    boolean isItem() {
        return category == ITEM || category == GOAL || category == GOAL_SLOTS;
    }

    boolean isBehind(Unit other) {
        return y < other.y || y == other.y && x <= other.x;
    }

    // Starts the slide to the cell; update moves the unit there.
    private void slideTo(int col, int row) {
        int toX = col * stage.tileWidth + (row & 1) * stage.tileWidth / 2;
        int toY = row * stage.tileHeight / 2;
        if (toY != y) {
            direction = (byte) (toY < y ? (toX > x ? 0 : 2) : (toX > x ? 3 : 1));
        }
        this.col = col;
        this.row = row;
        targetX = toX;
        targetY = toY;
        if (x == toX && y == toY) {
            arrive();
        }
    }

    public void moveTo(int col, int row) {
        busy = true;
        slideTo(col, row);
    }

    public void setPath(Vector path) {
        this.path = path;
        walking = path != null && path.size() > 0;
        nextCell();
    }

    private void nextCell() {
        if (path != null && path.size() > 0) {
            byte[] cell = (byte[]) path.elementAt(0);
            path.removeElementAt(0);
            slideTo(cell[0], cell[1]);
        }
    }

    public void appear() {
        visible = true;
        busy = true;
        appearTicks = 10;
    }

    public void flash() {
        blinking = true;
    }

    public void startAction() {
        acting = true;
        actionTicks = 12;
    }

    public void celebrate() {
        celebrateTicks = 16;
    }

    public void setDirection(byte dir) {
        direction = dir;
    }

    // The unit becomes the active one and the view follows it, unless keepView.
    public void focus(boolean keepView) {
        active = true;
        if (!keepView) {
            stage.follow(this);
        }
    }

    // An idle unit sleeps: it is drawn with the sleep sprite.
    public void setIdle(boolean idle) {
        this.idle = idle;
    }

    public void setActing(boolean acting) {
        this.acting = acting;
        actionTicks = 0;
    }

    // One frame: the slide (4 px across and 2 down a frame, twice that when running) and the timers.
    void update() {
        ticks++;
        if (x != targetX || y != targetY) {
            int speed = autoMove ? 2 : 1;
            x += Math.max(-4 * speed, Math.min(4 * speed, targetX - x));
            y += Math.max(-2 * speed, Math.min(2 * speed, targetY - y));
            if (x == targetX && y == targetY) {
                arrive();
            }
        }
        if (acting && --actionTicks <= 0) {
            acting = false;
        }
        if (emoting && ++emoteTicks >= 20) {
            emoting = false;
            emoteTicks = 0;
        }
        if (appearTicks > 0 && --appearTicks == 0) {
            busy = false;
        }
        if (celebrateTicks > 0) {
            celebrateTicks--;
        }
        if (dying && ++deathTicks >= 20) {
            animationDone = true;
        }
        if (held >= 0 && !walking && state != RIDING && isPlaying()) {
            step(held);
        }
    }

    private void arrive() {
        if (path != null && path.size() > 0) {
            nextCell();
            return;
        }
        path = null;
        walking = false;
        autoMove = false;
        if (appearTicks == 0) {
            busy = false;
        }
        Unit player = stage.screen.selectedUnit;
        if (category == ENEMY && GameScreen.phase == 1 && distanceTo(player) == 1) {
            // Contact: the duel starts at once, and turnDone stays false so that phase 1 does not
            // end in play.
            stage.screen.turnDone = false;
            player.fight(this);
            return;
        }
        if (this != player || !isPlaying()) {
            return;
        }
        state = STANDING;
        Unit item = itemAt(col, row);
        if (item != null) {
            pickUp(item);
        } else {
            startEnemyTurn();
        }
    }

    private boolean isPlaying() {
        return GameScreen.gameState == 2 && GameScreen.phase == 2 && !GameScreen.menuOpen
                && this == stage.screen.selectedUnit;
    }

    private Unit itemAt(int col, int row) {
        Vector units = stage.units();
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.col == col && unit.row == row && unit.visible && unit.isItem()) {
                return unit;
            }
        }
        return null;
    }

    // Play: the four keys walk to the diagonal neighbours, FIRE uses what is in front.
    public void handleKey(int keyCode, int gameAction) {
        if (walking || busy) {
            return;
        }
        switch (gameAction) {
            case Canvas.FIRE:
                use();
                return;
            case Canvas.UP:
                held = 2;
                break;
            case Canvas.RIGHT:
                held = 0;
                break;
            case Canvas.LEFT:
                held = 1;
                break;
            case Canvas.DOWN:
                held = 3;
                break;
            default:
                return;
        }
        step(held);
    }

    public void releaseKey() {
        held = -1;
    }

    private void step(int dir) {
        direction = (byte) dir;
        byte[] next = stage.getNeighbor(col, row, direction, false);
        if (next == null || next[2] >= 2) {
            held = -1;
            return;
        }
        if (next[2] == 1) {
            held = -1;
            leave();
            return;
        }
        Unit other = stage.unitAt(next[0], next[1]);
        if (other != null && !other.isItem()) {
            held = -1;
            if (other.category == CRATE) {
                byte[] behind = stage.getNeighbor(other.col, other.row, direction, true);
                if (behind == null || behind[2] != 0) {
                    return;
                }
                other.slideTo(behind[0], behind[1]);
                state = PUSHING;
            } else if (other.category == ENEMY) {
                fight(other);
                return;
            } else {
                if (other.category == RIDE) {
                    talkTo(other);
                }
                return;
            }
        }
        if (state != PUSHING) {
            state = WALKING;
        }
        steps++;
        walking = true;
        slideTo(next[0], next[1]);
    }

    // FIRE: rides take the player on, items are picked up, enemies fought, others talk.
    private void use() {
        byte[] front = stage.getNeighbor(col, row, direction, false);
        if (front == null) {
            return;
        }
        if (front[2] == 1) {
            leave();
            return;
        }
        Unit other = stage.unitAt(front[0], front[1]);
        if (other == null) {
            return;
        }
        if (other.isItem()) {
            pickUp(other);
        } else if (other.category == ENEMY) {
            fight(other);
        } else if (other.category == RIDE) {
            ride(stage.getUnit(other.goalId));
        } else {
            talkTo(other);
        }
    }

    // Lines of dots mean nothing to say.
    private void talkTo(Unit other) {
        if (other.dialog != null && other.dialog.length() > 0 && other.dialog.charAt(0) != '.') {
            stage.screen.setTarget(other);
        }
    }

    // To the partner's first free neighbour, the player's own direction first.
    private void ride(Unit partner) {
        if (partner == null) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            byte dir = (byte) ((direction + i) % 4);
            byte[] cell = stage.getNeighbor(partner.col, partner.row, dir, true);
            if (cell != null && cell[2] == 0) {
                state = RIDING;
                walking = true;
                moveTo(cell[0], cell[1]);
                direction = dir;
                return;
            }
        }
    }

    // The exit door: the next stage once the goal is met, otherwise the player's own refusal.
    private void leave() {
        if (stage.collected.size() >= goalCount) {
            stage.screen.completeMission();
        } else {
            stage.screen.setTarget(this);
        }
    }

    private void pickUp(Unit item) {
        switch (item.type) {
            case HEALTH_UP:
                maxHp++;
                break;
            case HEALTH_BACK:
                if (hp < maxHp) {
                    hp++;
                }
                break;
            case DAMAGE_UP:
            case WEAPON:
                attack++;
                break;
            default:
                break;
        }
        if (item.category != ITEM) {
            stage.collected.addElement(item);
        }
        item.remove();
        stage.screen.setDialogText(item.dialog);
    }

    // A scripted enemy plays its scene (res/a{stage}0.bin) instead of the duel.
    private void fight(Unit enemy) {
        held = -1;
        if (enemy.scripted) {
            stage.screen.playScript("/res/a" + GameScreen.stageIndex + "0.bin");
        } else {
            stage.screen.startDuel(this, enemy);
        }
    }

    // After the player's step, the enemies within their range get a turn (phase 1).
    private void startEnemyTurn() {
        Vector units = stage.units();
        Vector awake = new Vector();
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.category == ENEMY && unit.visible && !unit.dying) {
                unit.setIdle(unit.distanceTo(this) > unit.moveRange);
                if (!unit.idle) {
                    awake.addElement(unit);
                }
            }
        }
        queued = awake.size();
        if (queued == 0) {
            return;
        }
        turnCount++;
        stage.screen.turnDone = false;
        stage.screen.startEnemyPhase();
        for (int i = 0; i < awake.size(); i++) {
            stage.screen.addUnitListener((Unit) awake.elementAt(i));
        }
    }

    private int distanceTo(Unit other) {
        return distance(col, row, other.col, other.row);
    }

    // Steps between the two cells, counted in diagonal steps.
    private static int distance(int col, int row, int toCol, int toRow) {
        int du = (toCol * 2 + (toRow & 1) + toRow - col * 2 - (row & 1) - row) / 2;
        int dv = (toRow - toCol * 2 - (toRow & 1) - row + col * 2 + (row & 1)) / 2;
        return Math.abs(du) + Math.abs(dv);
    }

    // An enemy's turn: beside the player it starts the duel, otherwise it steps toward the player
    // (and starts the duel when it arrives beside it). The last enemy to act ends the turn.
    public void activate() {
        Unit player = stage.screen.selectedUnit;
        queued--;
        if (GameScreen.phase != 1) {
            return;
        }
        if (distanceTo(player) == 1) {
            player.fight(this);
            return;
        }
        byte[] best = null;
        int bestDistance = distanceTo(player);
        for (byte dir = 0; dir < 4; dir++) {
            byte[] cell = stage.getNeighbor(col, row, dir, true);
            if (cell != null && cell[2] == 0) {
                int distance = distance(cell[0], cell[1], player.col, player.row);
                if (distance < bestDistance) {
                    best = cell;
                    bestDistance = distance;
                }
            }
        }
        if (best != null) {
            walking = true;
            slideTo(best[0], best[1]);
        }
        if (queued <= 0) {
            stage.screen.turnDone = true;
        }
    }

    public void die() {
        dying = true;
        deathTicks = 0;
        animationDone = false;
    }

    public void remove() {
        visible = false;
        stage.remove(this);
    }

    // Keeps the player's stats in RMS store "rms" beside the stage saveProgress writes.
    public void save() throws Exception {
        RecordStorage rs = new RecordStorage();
        rs.open("rms");
        rs.put("hp", String.valueOf(hp));
        rs.put("maxHp", String.valueOf(maxHp));
        rs.put("attack", String.valueOf(attack));
        rs.close();
    }

    // On the map: shadow, sprite (feet on the cell's centre), highlight, then emote or sleep marks.
    void draw(Graphics g) {
        if (!visible || (blinking || dying || appearTicks > 0) && (ticks & 2) != 0) {
            return;
        }
        int sx = x + stage.viewX + stage.tileWidth / 2;
        int sy = y + stage.viewY + stage.tileHeight / 2;
        if (acting || celebrateTicks > 0) {
            sy -= (ticks & 2) == 0 ? 3 : 0;
        }
        g.drawImage(GameScreen.shadowImage, sx, sy, Graphics.HCENTER | Graphics.VCENTER);
        int spriteRow = pose == 13 ? 5 : pose == 15 ? 6 : direction + 1;
        stage.unitSprites.draw(g, sx - 8, sy - 22, spriteRow, type + 1);
        if (highlighted || active && stage.highlightOn) {
            g.setColor(0xFFFF00);
            g.drawRect(sx - 9, sy - 23, 17, 24);
        }
        if (emoting) {
            stage.screen.tipSprite.draw(g, sx, sy - 24);
        } else if (idle) {
            stage.screen.sleepSprite.draw(g, sx, sy - 24);
        }
    }

    public void drawIdle(Graphics g, int x, int y) {
        damaged = false;
        duelTicks = 0;
        stage.duelSprites.draw(g, x, y, 1, type + 1);
    }

    // Shakes for 12 frames; true on the last.
    public boolean drawCharge(Graphics g, int x, int y) {
        stage.duelSprites.draw(g, x + (duelTicks & 1) * 2 - 1, y, 1, type + 1);
        return finished(12);
    }

    // Lunges toward the middle of the screen for 8 frames; true on the last.
    public boolean drawAttack(Graphics g, int x, int y) {
        stage.duelSprites.draw(g, x + (x < 88 ? 6 : -6) * duelTicks, y, 1, type + 1);
        return finished(8);
    }

    private boolean finished(int frames) {
        if (++duelTicks < frames) {
            return false;
        }
        duelTicks = 0;
        return true;
    }

    public void drawHit(Graphics g, int x, int y) {
        damaged = true;
        if ((++duelTicks & 2) == 0) {
            stage.duelSprites.draw(g, x, y, 1, type + 1);
        }
    }

    public void drawIcon(Graphics g, int x, int y) {
        stage.unitSprites.draw(g, x + 2, y - 2, 1, type + 1);
    }

    public void drawEmptyIcon(Graphics g, int x, int y) {
        g.drawImage(stage.screen.rectImage, x + 2, y + 2, 0);
    }
}
