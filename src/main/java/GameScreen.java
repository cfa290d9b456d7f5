/*
 * Drives every screen of a 176x220 game canvas: splash, sound prompt, loading, title menu, story
 * text, stage play, scripted scenes, duels, result banners, options and credits. run() loops on
 * its own thread, stepping loading and turn work under the screen's lock and requesting a repaint
 * each pass. paint() then draws according to gameState, and during play drawPhase draws according
 * to phase; keyPressed reads the same two fields, so each input and each frame moves the state
 * forward together. setState starts every load: it sets gameState 1 and pendingState, run() calls
 * initScreen once drawLoading has painted a frame, and onLoadDone then picks the next screen.
 * Scripts go from loadScript into the script Vector; processScript starts one command, and
 * runStateTick, called each frame in phase 4, calls it again when that command's wait condition is
 * met.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One canvas for all screens. Frames advance only while run() loops, repainting about every
 * frameSleep ms. The constructor leaves gameState at 0, so painting starts on the splash image.
 */
public final class GameScreen extends Canvas implements Runnable {
    public static final byte[] argKinds;
    public static final byte[] opcodeMap;
    private static final String[] menuItems;
    private static final String[] pauseItems;
    /**
     * Passed as the page-size argument of the option TextBoxes built in setMenuMode; the
     * constructor sets it to 12.
     */
    private static byte lineLimit;
    public SpriteSet tipSprite;
    private SpriteSet coverSprite;
    public SpriteSet sleepSprite;
    /**
     * Record length in bytes for each opcode index, used only when argKinds holds 2. loadScript
     * hands it to Stage.readBytes for each record.
     */
    public static byte[] argSizes = {2, 1, 4, 4, 2, 2, 2, 3, 1, 1, 1, 1, 1, 1, 4, 0, 0, 1, 1, 1, 1};
    /**
     * Per-frame camera step for the pan command (-105): 4, -4 or 0 pixels.
     */
    private byte moveDx;
    private byte moveDy;
    /**
     * drawTip's panel inset: it drops by 4 each frame until the panel reaches its full 30 px
     * height.
     */
    private byte slideOffset;
    private String message;
    private byte slideTimer;
    /**
     * Shared fade state read by fadeRect: fillEnabled picks fade-to-black or fade-out, fillColor
     * is ARGB with the alpha in its top byte, and drawReady stays false until the first
     * setFillColor.
     */
    public static boolean fillEnabled;
    public static int fillColor;
    public static boolean drawReady;
    private static final byte[] levelTypes;
    /**
     * Frames since the current script command started. processScript resets it to 0 and
     * runStateTick counts it up; only stateCode 16 reads it.
     */
    private byte waitTicks;
    private boolean fromPauseMenu;
    Image backImage;
    Image barImage;
    /**
     * Set when a fade finishes or a story frame is drawn, and cleared by setFillColor and
     * showStory. Key handling for the story screen and the mission-failed screen checks it.
     */
    private static boolean drawnFlag;
    /**
     * Top-level screen selector read by paint, keyPressed, run, hideNotify and showNotify. Static,
     * so the helper methods and both threads see one value.
     */
    public static byte gameState;
    /**
     * Row-major size x size grid of map coordinates around a unit, or null where no cell was
     * reached; built by buildMoveGrid. pathGrid is the same grid with a one-cell border.
     */
    public byte[][] moveGrid;
    /**
     * Three colours each for drawFramedRect: outer edge, middle edge, then fill.
     */
    static int[] borderColorsA;
    static int[] borderColorsB;
    static int[] borderColorsC;
    /**
     * False switches to the rotated layout in remapKey. Stored under "ctrl"/"value" as "0" or "1".
     */
    public static boolean useStandardKeys;
    /**
     * Opcode of the command processScript started last. runStateTick switches on it to decide when
     * to start the next command, and keyPressed checks for -106 to let a key dismiss a message.
     */
    private byte stateCode;
    public Unit selectedUnit;
    Image cursorImage;
    /**
     * Both arrays are indexed by viewSide, the levelTypes value 0..3 of the duel. They shift the
     * cursor and fire-point centres used by onFireKey.
     */
    int[] cursorOffsets;
    /**
     * Frame countdown before the next script command, for the timed opcodes. Unit commands set it
     * to 20, and -104 sets it from its argument.
     */
    private byte delayCounter;
    /**
     * Frames each splash image stays on screen; paired with splashImages by index.
     */
    private int[] frameDelays;
    /**
     * Refreshed from the Graphics at the start of every paint, and read by static helpers such as
     * fadeRect.
     */
    public static DirectGraphics directGraphics;
    boolean showingTip;
    private byte tipIndex;
    private boolean tipsActive;
    private byte tipCount;
    /**
     * cellSize is boardSize / 2 = 28. It serves as the characters-per-line count in
     * drawWrappedText and in the indent (176 - 28 * 6) / 2 = 4.
     */
    byte boardSize;
    /**
     * Unit type of the current tip's speaker; indexes Stage.unitNames and gameMap.portraits.
     */
    byte speakerType;
    TextBox tipBox;
    String tipText;
    /**
     * Last byte of the loaded script file; handleStageEnd reads it after the end fade.
     */
    private byte endAction;
    /**
     * Alternating opcode strings and argument elements (String[] or byte[][]), ended by "-111".
     * processScript consumes it from the front.
     */
    private Vector script;
    /**
     * Tip entries in the form "unitId:text". showTip overwrites each entry with its text part.
     */
    private String[] tipTexts;
    /**
     * Duel combatants: drawDuel draws leftUnit at the left position and rightUnit at the right
     * one.
     */
    Unit leftUnit;
    Image enemyPowerBar;
    public ImageStrip arrowSprite;
    private boolean creditsReady;
    private boolean creditsDone;
    Image firePoint;
    int[] firePointOffsets;
    /**
     * Pathing memory: refreshPath asks stepCellPath to record the first chosen cell in
     * lastX/lastY, and retryPath makes the second attempt price that cell as blocked.
     */
    private boolean refreshPath;
    private byte lastX;
    private byte lastY;
    /**
     * Phase 1 waits for this and for an idle map, clears it, and returns to phase 2.
     */
    public boolean turnDone;
    public static boolean menuOpen;
    public static byte stageIndex;
    /**
     * Sub-state of gameState 2, read by drawPhase, keyPressed, keyReleased and run.
     */
    public static byte phase;
    private boolean firstMove;
    TextBox optionBox;
    String[] optionLabels;
    Unit rightUnit;
    Image[] cornerImages;
    public boolean introDone;
    public Image backgroundImage;
    public ImageStrip buttonSprite;
    private Image coverBackground;
    private Image coverLand;
    public static Image shadowImage;
    /**
     * Duel flags. cursorRising is the sweep direction; battleStarted is set once fire is pressed;
     * playerAttacks means the press landed; playerTurn and enemyTurn mean a charge has finished;
     * playerHit, enemyHit and hitDone mean the damage was applied.
     */
    boolean cursorRising;
    private boolean slideActive;
    boolean battleStarted;
    boolean hitDone;
    public static boolean scriptRunning;
    boolean cursorActive;
    private boolean showIntroText;
    boolean enemyHit;
    private boolean enemyTurn;
    boolean playerAttacks;
    boolean playerHit;
    private boolean playerTurn;
    public boolean loaded;
    private boolean exitOnBack;
    boolean introActive;
    private boolean recordSaved;
    public boolean dialogShown;
    private boolean unitsDone;
    /**
     * Cheat-code buffer. codeEntered and codeTime mark when the first digit of the current attempt
     * was typed.
     */
    StringBuffer typedCode;
    /**
     * levelTypes value of the running duel. drawDuel stores it so onFireKey can index the offset
     * arrays.
     */
    byte viewSide;
    private boolean loadDone;
    /**
     * Loading-bar values. setState sets progress 0 and target 176; drawLoading adds 3 per frame,
     * and initScreen jumps progress to the target once its work is done.
     */
    public static int loadProgress;
    public static int loadTarget;
    private boolean loadReady;
    /**
     * True while the helper thread from setState keeps repainting; initScreen clears it.
     */
    public static boolean repainting;
    /**
     * Frame counters for the loading cursor, which cycles through 8 frames.
     */
    int loadTicks;
    int loadCursor;
    /**
     * State being loaded. initScreen picks the assets by it and onLoadDone picks the next screen
     * by it.
     */
    private static byte pendingState;
    Image loadingImage;
    Image loadingCursorImage;
    private Image[] splashImages;
    private byte splashIndex;
    private byte splashTicks;
    public Stage gameMap;
    /**
     * menuKind picks what the options screen shows (1 and 3 paged text, 2 settings). menuCursor is
     * the title or pause menu row; optionCursor is the settings row.
     */
    private byte menuKind;
    private byte menuCursor;
    private byte optionCursor;
    private static final byte[] stageMusic;
    public Image rectImage;
    /**
     * The cover prompt toggles visibility every 8 frames.
     */
    private boolean blinkHidden;
    private byte blinkTimer;
    static Image digitsImage;
    /**
     * Cycles 0..4 in run(); arrows add it to their position to bob.
     */
    private byte bobTimer;
    /**
     * Set to 1 by completeMission; loadNextLevel uses it to pick the script a{stage}{variant}.bin.
     */
    private byte levelVariant;
    private static final byte[] hasScript;
    public byte[][] pathGrid;
    Image hpImage;
    private boolean sceneReady;
    /**
     * Frames the duel intro holds after the slide-in, up to 30.
     */
    int waitCounter;
    /**
     * Unit ids from the last unit command. runStateTick clears their emoting, blinking and
     * highlighted flags when the delay runs out.
     */
    byte[] unitIds;
    public Unit target;
    private boolean running;
    /**
     * Script path saved by playScript for phase 18. pendingMessage is the text of the -106 message
     * command.
     */
    private String pendingScript;
    private String pendingMessage;
    public String dialogText;
    private boolean retryPath;
    /**
     * Written by drawCenteredText for text ending in "+".
     */
    private static short menuIndentX;
    private byte frameSleep;
    MusicPlayer bgm;
    private MusicPlayer cutsceneMusic;
    MusicPlayer sfx;
    private boolean waitingIntro;
    /**
     * Pan command state in pixels. moveX and moveY run toward moveDestX and moveDestY while
     * gameMap.viewX and viewY move the other way.
     */
    private int moveX;
    private int moveY;
    boolean codeEntered;
    long codeTime;
    private static byte[] saveData;
    private int moveDestX;
    private int moveDestY;
    /**
     * Mission-complete banner offset, counted down by 9 per frame in paint case 6.
     */
    private int bannerOffset;
    /**
     * Guards processScript so that a call made while a command is being set up does nothing.
     */
    private boolean scriptBusy;
    public static byte cellSize;
    /**
     * Pixels the credits have scrolled, 4 per frame.
     */
    private int creditScroll;
    TextBox storyBox;
    int idleTicks = 0;
    Vector pendingList;
    /**
     * listeners holds units queued by addUnitListener; run() activates them in phase 1.
     */
    public Vector unitList;
    public Vector listeners;
    /**
     * Frames of idle pose after a duel hit, up to 30.
     */
    int animTicks;
    private short bannerX;
    private short bannerY;
    /**
     * x positions of the two cover land copies. They start 176 apart and each wraps from -176 to
     * 176.
     */
    private short coverScrollA;
    private short coverScrollB;

    static {
        // opcodeMap, argKinds and argSizes are indexed together by the opcode number stored in
        // script files. For argKinds, 0 means string arguments, 2 means records of argSizes
        // bytes, and -1 means no argument element is stored. Example: index 14 maps to -105 with
        // 4-byte records (start x, start y, end x, end y).
        opcodeMap = new byte[]{-108, -106, 2, -93, -109, 8, -4, -107, -103, -110, -98, -97, -96, -104, -105, -95,
                -94, -92, -91, -90, -89};
        // Indices 15 and 16 (opcodes -95 and -94) store no argument, and processScript takes none
        // for those two.
        argKinds = new byte[]{0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, -1, -1, 2, 2, 2, 2};
        menuItems = DialogueScript.mainMenuItems;
        pauseItems = DialogueScript.pauseMenuItems;
        // The standard layout applies until initScreen reads the stored choice.
        useStandardKeys = true;
        // hasScript, saveData, levelTypes and stageMusic are indexed by stageIndex, which
        // nextLevel keeps at 5 or below. levelTypes values 0..3 also index cursorOffsets and
        // firePointOffsets.
        levelTypes = new byte[]{0, 0, 1, 1, 2, 3, 1, 1, 1, 1, 1};
        // Each value names the music file "/res/{value}.mid" that loadStage plays.
        stageMusic = new byte[]{0, 1, 2, 3, 4, 5, 3, 2, 5, 7, 6, 2};
        // Only stage 5 is marked. loadStage restores it from 5.rdd instead of running an intro
        // script, and initScreen's pendingState 7 opens it on a duel. keyPressed in gameState 16
        // rewrites index 0.
        saveData = new byte[]{0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0};
        // Read by loadNextLevel. Stages 0..4 (value 1) go straight to the next stage; stage 5
        // (value 0) first plays a5{levelVariant}.bin.
        hasScript = new byte[]{1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        borderColorsA = new int[]{8442509, 6663815, 1070897};
        borderColorsB = new int[]{13795481, 11429477, 5968658};
        borderColorsC = new int[]{9025239, 6195885, 1192539};
    }

    /**
     * Loads only the tiled background and the splash image; everything else loads later through
     * setState and initScreen.
     */
    public GameScreen() throws Exception {
        bobTimer = 0;
        typedCode = new StringBuffer();
        codeTime = 0L;
        tipTexts = null;
        speakerType = 0;
        running = true;
        frameSleep = 50;
        cursorOffsets = new int[]{13, 11, 9, 6};
        firePointOffsets = new int[]{12, 10, 8, 6};
        lineLimit = 12;
        boardSize = 56;
        cellSize = (byte) (boardSize / 2);
        splashIndex = 0;
        splashTicks = 0;
        setFullScreenMode(true);
        backgroundImage = Image.createImage("/res/bg.png");
        // Capacity hint only; addUnitListener grows it as needed.
        listeners = new Vector(2);
        try {
            // One splash image shown for 110 frames; splashImages and frameDelays must stay the
            // same length.
            splashImages = new Image[]{Image.createImage("/res/logo2.png")};
            frameDelays = new int[]{110};
            gameState = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setPhaseFour() {
        phase = 4;
    }

    /**
     * Clearing unitsDone lets run(), in phase 1 once gameMap is not busy, call activate() on every
     * queued unit once and empty the queue.
     */
    public final void addUnitListener(Unit unit) {
        unitsDone = false;
        listeners.addElement(unit);
    }

    /**
     * Fade-to-black starts at color with alpha 0, and fadeRect adds 0x22 per frame: 0x00, 0x22 ...
     * 0xCC is 7 drawn frames, then a solid black fill at 0xEE. Fade-out starts at alpha 0xEE and
     * drops by 0x22 until 0x22, giving 6 drawn frames. Each fade clears drawnFlag.
     */
    private void setFillColor(boolean fill, int color) {
        fillEnabled = fill;
        fillColor = fill ? color : 0xEE000000 | color;
        drawReady = true;
        drawnFlag = false;
    }

    private void startUnitPhase(Unit unit, byte size) {
        buildPathGrids(unit, size);
    }

    /**
     * pathGrid is two cells wider than moveGrid, so tracePath can shift moveGrid indices by one
     * into a grid with a border ring.
     */
    private void buildPathGrids(Unit unit, byte size) {
        moveGrid = buildMoveGrid(unit, size);
        pathGrid = buildMoveGrid(unit, (byte) (size + 2));
    }

    /**
     * fromPauseMenu true means the screen was opened from the in-game pause menu, so backing out
     * returns to gameState 2. false returns to the title menu (3).
     */
    private void confirmLeave(boolean fromPauseMenu, boolean exitOnBack) {
        // exitOnBack decides what confirming in gameState 7 does: true calls
        // Main.instance.destroyApp, false goes through restartLevel to the title menu.
        this.exitOnBack = exitOnBack;
        this.fromPauseMenu = fromPauseMenu;
        gameState = 7;
    }

    /**
     * Returns the index of the first non-null entry whose first two bytes equal (v1, v2), or -1,
     * which a null array also gives. On a row-major size x size grid, index i is row i / size,
     * column i % size.
     */
    private static int findCell(byte[][] array, byte v1, byte v2) {
        if (array == null) {
            return -1;
        }
        int i = 0;
        int length = array.length;
        do {
            byte[] cell = array[i];
            if (cell != null && cell[0] == v1 && cell[1] == v2) {
                return i;
            }
        } while (++i < length);
        return -1;
    }

    // Alternative control layout: directions are rotated a quarter turn.
    private int remapKey(int keyCode) {
        int r = keyCode;
        // Receives a game action from getGameAction, not a raw key code, so the Canvas constants
        // match. FIRE and the no-action value 10000 pass through unchanged.
        if (!useStandardKeys) {
            switch (keyCode) {
                case Canvas.UP:
                    r = Canvas.RIGHT;
                    break;
                case Canvas.LEFT:
                    r = Canvas.UP;
                    break;
                case Canvas.RIGHT:
                    r = Canvas.DOWN;
                    break;
                case Canvas.DOWN:
                    r = Canvas.LEFT;
                    break;
                default:
                    break;
            }
        }
        return r;
    }

    // Manhattan distance, one step more when the current cell lies between the candidate and the target.
    private static int pathCost(byte nx, byte ny, byte tx, byte ty, byte cx, byte cy) {
        // Example: moving from current (3,4) toward target (3,2), candidate (3,5) costs |0| + |2 -
        // 5| = 3, plus 1 because it steps away along the shared column, so 4. Candidate (3,3)
        // costs 1.
        int d = Math.abs(tx - nx) + Math.abs(ty - ny);
        if (cx == tx) {
            if (cy > ty && ny > cy) {
                d++;
            } else if (cy < ty && ny < cy) {
                d++;
            }
        } else if (cy == ty) {
            if (cx > tx && nx > cx) {
                d++;
            } else if (cx < tx && nx < cx) {
                d++;
            }
        }
        return d;
    }

    /**
     * Takes the entry at tipIndex, makes the unit with that id the speaker by looking up its
     * decimal string in Stage.unitsById, and focuses it. It also rewrites the entry to its text
     * part so the prefix is removed once. On any parse or lookup error the entry is printed and
     * showingTip keeps its old value.
     */
    private void showTip() {
        try {
            String entry = tipTexts[tipIndex];
            byte unitId = Byte.parseByte(entry.substring(0, entry.indexOf(":")));
            if (selectedUnit != null) {
                selectedUnit.active = false;
            }
            selectedUnit = (Unit) Stage.unitsById.get(String.valueOf(unitId));
            speakerType = selectedUnit.type;
            selectedUnit.focus(false);
            tipTexts[tipIndex] = tipTexts[tipIndex].substring(tipTexts[tipIndex].indexOf(":") + 1);
            tipText = tipTexts[tipIndex];
            showingTip = true;
            tipBox = new TextBox(tipText, 4, 166, 168, 14, 3,
                    Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            tipBox.setStyle((byte) 0, 13487565, -1, 0);
        } catch (Exception e) {
            System.out.println(tipTexts[tipIndex]);
            e.printStackTrace();
        }
    }

    private void drawTip(Graphics g) {
        // While active, the panel grows from the inset: with slideOffset 8 it is drawn at y 10
        // with height 14, then y 6 with height 22, then y 2 with height 30. The message appears
        // only on frames where the inset has reached 0, and the slide stops once slideTimer
        // reaches 8.
        if (slideActive) {
            int y = 2 + slideOffset;
            int height = 30 - slideOffset * 2;
            drawPanel(g, 0, y, 136, height);
            if (slideTimer >= 8) {
                slideActive = false;
            }
            slideTimer++;
            if (slideOffset > 0) {
                slideOffset -= 4;
                return;
            }
            drawShadowText(g, message, 8, 9, 16777215, true);
            slideOffset = 0;
        }
    }

    // Steps the fade alpha by 0x22 per frame; returns true once the fade has finished.
    private static boolean fadeRect(Graphics g, int x, int y, int w, int h) {
        if (drawReady) {
            if (fillEnabled) {
                // Fade-to-black finishes when the alpha reaches 0xEE. From then on each call fills
                // solid black and returns true until setFillColor starts a new fade.
                if ((fillColor & 0xFF000000) == 0xEE000000) {
                    g.setColor(0);
                    g.fillRect(x, y, w, h);
                    drawnFlag = true;
                    return true;
                }
                directGraphics.fillPolygon(new int[]{x, x + w, x + w, x}, 0, new int[]{y, y, y + h, y + h}, 0, 4,
                        fillColor);
                fillColor += 0x22000000;
            } else {
                // A fade-out finishes at alpha 0x22 without drawing, so the area underneath shows
                // fully.
                if ((fillColor & 0xFF000000) == 0x22000000) {
                    drawnFlag = true;
                    return true;
                }
                directGraphics.fillPolygon(new int[]{x, x + w, x + w, x}, 0, new int[]{y, y, y + h, y + h}, 0, 4,
                        fillColor);
                fillColor -= 0x22000000;
            }
        }
        return false;
    }

    /**
     * Draws one duel frame and advances the duel. Stages run in order: slide-in, aiming with a
     * sweeping cursor, then one exchange in which the right unit hits if the fire press landed and
     * the left unit hits otherwise, then 30 idle frames. Returns true only at the end of an
     * exchange with either unit at 0 hp or less; phase 15 then decides the outcome.
     */
    private boolean drawDuel(Graphics g, byte side) {
        this.viewSide = side;
        // Sides 2 and 3 sweep the cursor 5 px per frame instead of 4.
        if (side < 2) {
            Layout.cursorSpeed = 4;
        } else {
            Layout.cursorSpeed = 5;
        }
        // Resets the clip left by earlier partial draws before clearing the screen.
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        if (introActive) {
            g.drawImage(backImage, Layout.backX, Layout.backY + Layout.slide, 0);
            if (leftUnit != null) {
                leftUnit.drawIdle(g, Layout.leftX + Layout.slide, Layout.leftY);
            }
            if (rightUnit != null) {
                rightUnit.drawIdle(g, Layout.rightX - Layout.slide, Layout.rightY);
            }
            // startDuel sets slide to 100, so the units close in over 25 frames, then hold for 30
            // more before aiming starts.
            if (Layout.slide > 0) {
                Layout.slide -= 4;
            } else if (waitCounter < 30) {
                waitCounter++;
            } else {
                introActive = false;
                cursorActive = true;
            }
        } else {
            g.drawImage(backImage, Layout.backX, Layout.backY, 0);
            if (cursorActive) {
                if (enemyPowerBar != null) {
                    g.drawImage(enemyPowerBar, Layout.powerBarX, Layout.powerBarY, 0);
                }
                if (hpImage != null) {
                    drawHpBar(g, Layout.hpBarX, Layout.hpBarY, leftUnit);
                }
                if (leftUnit != null) {
                    leftUnit.drawIdle(g, Layout.leftX, Layout.leftY);
                }
                if (rightUnit != null) {
                    rightUnit.drawIdle(g, Layout.rightX, Layout.rightY);
                }
                if (barImage != null) {
                    g.drawImage(barImage, Layout.barX, Layout.barY, 0);
                }
                if (firePoint != null && cursorImage != null) {
                    g.setClip(Layout.firePointX, Layout.firePointY, Layout.firePointWidth, Layout.firePointHeight);
                    // firePoint and cursorImage are horizontal strips. Clipping to one frame and
                    // shifting left by side * width shows frame number side; for example, side 2
                    // shows the third frame.
                    g.drawImage(firePoint, Layout.firePointX - side * Layout.firePointWidth, Layout.firePointY, 0);
                    g.setClip(Layout.cursorX, Layout.cursorY, Layout.cursorSize, Layout.cursorSize);
                    g.drawImage(cursorImage, Layout.cursorX - side * Layout.cursorSize, Layout.cursorY, 0);
                }
                if (cornerImages != null && hpImage != null) {
                    drawUnitPanel(g, Layout.frameX, Layout.frameY, rightUnit);
                }
                // Bounces between x 15 and 135; at 4 px per frame a full sweep from 15 takes 30
                // frames.
                if (cursorRising) {
                    if (Layout.cursorX >= 135) {
                        cursorRising = false;
                    } else {
                        Layout.cursorX += Layout.cursorSpeed;
                    }
                } else if (Layout.cursorX <= 15) {
                    cursorRising = true;
                } else {
                    Layout.cursorX -= Layout.cursorSpeed;
                }
            } else if (battleStarted) {
                if (enemyPowerBar != null) {
                    g.drawImage(enemyPowerBar, Layout.powerBarX, Layout.powerBarY, 0);
                }
                if (hpImage != null) {
                    drawHpBar(g, Layout.hpBarX, Layout.hpBarY, leftUnit);
                }
                if (playerAttacks) {
                    if (!hitDone) {
                        // The right unit first plays its charge (drawCharge returns true when it
                        // ends), then its attack. Damage lands once, when drawAttack finishes,
                        // because hitDone stops further passes.
                        if (!playerHit && rightUnit != null) {
                            if (playerTurn) {
                                if (rightUnit.drawAttack(g, Layout.rightX, Layout.rightY)) {
                                    playerHit = true;
                                    hitDone = true;
                                    // In the only startDuel call here, the right unit is the
                                    // Unit.PLAYER one. Stage 0 sets that unit's attack to 0, so a
                                    // landed hit there removes 1 hp.
                                    leftUnit.hp -= rightUnit.attack + 1;
                                }
                                leftUnit.drawHit(g, Layout.leftX, Layout.leftY);
                            } else if (rightUnit.drawCharge(g, Layout.rightX, Layout.rightY)) {
                                playerTurn = true;
                                sfx.play(2, 1);
                            } else {
                                leftUnit.drawIdle(g, Layout.leftX, Layout.leftY);
                            }
                        }
                    } else if (animTicks < 30) {
                        if (leftUnit != null) {
                            leftUnit.drawIdle(g, Layout.leftX, Layout.leftY);
                        }
                        if (rightUnit != null) {
                            rightUnit.drawIdle(g, Layout.rightX, Layout.rightY);
                        }
                        animTicks++;
                    } else {
                        // The hp check comes before the reset, so a decisive exchange ends the
                        // duel instead of starting another aiming round.
                        if (leftUnit.hp <= 0 || rightUnit.hp <= 0) {
                            return true;
                        }
                        if (leftUnit != null) {
                            leftUnit.drawIdle(g, Layout.leftX, Layout.leftY);
                        }
                        if (rightUnit != null) {
                            rightUnit.drawIdle(g, Layout.rightX, Layout.rightY);
                        }
                        // Resets the duel for the next round; startDuel sets the same fields.
                        animTicks++;
                        cursorActive = true;
                        battleStarted = false;
                        cursorRising = true;
                        hitDone = false;
                        playerAttacks = false;
                        playerHit = false;
                        enemyHit = false;
                        playerTurn = false;
                        enemyTurn = false;
                        Layout.cursorX = 15;
                        animTicks = 0;
                    }
                } else if (!hitDone) {
                    if (!enemyHit && leftUnit != null) {
                        if (enemyTurn) {
                            if (leftUnit.drawAttack(g, Layout.leftX, Layout.leftY)) {
                                enemyHit = true;
                                hitDone = true;
                                rightUnit.hp -= leftUnit.attack + 1;
                            }
                            rightUnit.drawHit(g, Layout.rightX, Layout.rightY);
                        } else if (leftUnit.drawCharge(g, Layout.leftX, Layout.leftY)) {
                            sfx.play(3, 1);
                            enemyTurn = true;
                        } else {
                            rightUnit.drawIdle(g, Layout.rightX, Layout.rightY);
                        }
                    }
                } else if (animTicks < 30) {
                    if (leftUnit != null) {
                        leftUnit.drawIdle(g, Layout.leftX, Layout.leftY);
                    }
                    if (rightUnit != null) {
                        rightUnit.drawIdle(g, Layout.rightX, Layout.rightY);
                    }
                    animTicks++;
                } else {
                    if (leftUnit.hp <= 0 || rightUnit.hp <= 0) {
                        return true;
                    }
                    if (leftUnit != null) {
                        leftUnit.drawIdle(g, Layout.leftX, Layout.leftY);
                    }
                    if (rightUnit != null) {
                        rightUnit.drawIdle(g, Layout.rightX, Layout.rightY);
                    }
                    animTicks++;
                    cursorActive = true;
                    battleStarted = false;
                    cursorRising = true;
                    hitDone = false;
                    playerAttacks = false;
                    playerHit = false;
                    enemyHit = false;
                    playerTurn = false;
                    enemyTurn = false;
                    Layout.cursorX = 15;
                    animTicks = 0;
                }
                if (cornerImages != null && hpImage != null) {
                    drawUnitPanel(g, Layout.frameX, Layout.frameY, rightUnit);
                }
                g.setClip(0, 0, 176, 220);
                if (barImage != null) {
                    g.drawImage(barImage, Layout.barX, Layout.barY, 0);
                }
                if (firePoint != null && cursorImage != null) {
                    g.setClip(Layout.firePointX, Layout.firePointY, Layout.firePointWidth, Layout.firePointHeight);
                    g.drawImage(firePoint, Layout.firePointX - side * Layout.firePointWidth, Layout.firePointY, 0);
                    g.setClip(Layout.cursorX, Layout.cursorY, Layout.cursorSize, Layout.cursorSize);
                    g.drawImage(cursorImage, Layout.cursorX - side * Layout.cursorSize, Layout.cursorY, 0);
                }
                g.setClip(0, 0, 176, 220);
            }
        }
        g.setClip(0, 0, 176, 220);
        return false;
    }

    /**
     * Runs once per frame in phase 4 while scriptRunning, and checks whether the command in
     * stateCode has finished. Cases that leave through the label start the next command only on
     * their own condition. Cases that break out of the switch fall to the shared countdown at the
     * end. waitTicks grows on every call.
     */
    private void runStateTick(Graphics g) throws Exception {
        tick: {
            switch (stateCode) {
                // After endScript no command remains; the map is just painted with a fresh
                // DirectGraphics.
                case -112:
                    System.out.println("@@@@@@@@");
                    directGraphics = DirectUtils.getDirectGraphics(g);
                    gameMap.paint(g, directGraphics);
                    break tick;
                // These cases also pass the shared countdown below, so delayCounter drops by two
                // per frame. From 20, the unit flags clear and the next command starts on frame
                // 11.
                case -110:
                case -98:
                case -96:
                    if (delayCounter-- <= 0) {
                        for (int n = 0; n < unitIds.length; n++) {
                            Unit unit = gameMap.getUnit(unitIds[n]);
                            unit.emoting = false;
                            unit.blinking = false;
                            unit.highlighted = false;
                        }
                    }
                    break;
                case -109:
                case -91:
                case -90:
                case -89:
                    processScript();
                    break tick;
                case -107:
                    if (!selectedUnit.busy) {
                        processScript();
                    }
                    break tick;
                case -106:
                    drawMessage(g, pendingMessage);
                    break tick;
                // Moves the view 4 px per axis per frame until both remaining distances equal
                // their destinations. For example, moveX 64 toward 32 with moveDx 4 takes 8
                // frames.
                case -105:
                    if (moveX != moveDestX) {
                        gameMap.viewX += moveDx;
                        moveX -= moveDx;
                    }
                    if (moveY != moveDestY) {
                        gameMap.viewY += moveDy;
                        moveY -= moveDy;
                    }
                    if (moveX == moveDestX && moveY == moveDestY) {
                        processScript();
                    }
                    break tick;
                // A plain delay: only the countdown below applies, so a value of 20 starts the
                // next command on the 21st frame.
                case -104:
                    break;
                // Opposite test to -107: the next command starts once selectedUnit reports busy.
                case -103:
                    if (selectedUnit.busy) {
                        processScript();
                    }
                    break tick;
                case -97:
                    if (!selectedUnit.emoting) {
                        processScript();
                    }
                    break tick;
                // Fade commands finish when fadeRect reports the fade over the band from y 35 to
                // 185 done.
                case -95:
                case -94:
                    if (fadeRect(g, 0, 35, 176, 150)) {
                        processScript();
                    }
                    break tick;
                case -93:
                case 2:
                    if (!selectedUnit.walking) {
                        processScript();
                    }
                    break tick;
                case -92:
                    if (!selectedUnit.acting) {
                        processScript();
                    }
                    break tick;
                case -4:
                    if (!selectedUnit.inEvent) {
                        processScript();
                    }
                    drawBlackout(g, 40);
                    break tick;
                case 8:
                    if (!selectedUnit.inEvent) {
                        processScript();
                    }
                    break tick;
                // waitTicks rises here and again at the end, 2 per frame, so animationDone is
                // first checked on the ninth frame.
                case 16:
                    if (waitTicks >= 15) {
                        if (selectedUnit.animationDone) {
                            selectedUnit.setIdle(true);
                            processScript();
                        }
                        break tick;
                    }
                    waitTicks++;
                    break tick;
                default:
                    break tick;
            }
            // Post-decrement: a counter of 0 passes the test and the next command starts on that
            // frame.
            if (delayCounter-- <= 0) {
                processScript();
            }
        }
        waitTicks++;
    }

    /**
     * Three nested fills make a 1 px border of colors[0], a 1 px border of colors[1] and a
     * colors[2] interior. A 166 x 20 frame has a 164 x 18 middle and a 162 x 16 interior.
     */
    private static void drawFramedRect(Graphics g, int x, int y, int width, int height, int[] colors) {
        g.setColor(colors[0]);
        g.fillRect(x, y, width, height);
        g.setColor(colors[1]);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(colors[2]);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
    }

    /**
     * Eight copies offset by one pixel in every direction, then the text on top, give a 1 px
     * outline.
     */
    private static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y - 1, 0);
        g.drawString(text, x, y - 1, 0);
        g.drawString(text, x + 1, y - 1, 0);
        g.drawString(text, x - 1, y, 0);
        g.drawString(text, x + 1, y, 0);
        g.drawString(text, x - 1, y + 1, 0);
        g.drawString(text, x, y + 1, 0);
        g.drawString(text, x + 1, y + 1, 0);
        g.setColor(color);
        g.drawString(text, x, y, 0);
    }

    /**
     * Kinds 1 and 3 show the paged optionBox, with an up arrow when a previous page exists and a
     * down arrow when a later one does. Kind 2 draws the sound row and the control-layout row,
     * highlighting the row at optionCursor.
     */
    private void drawOptions(Graphics g) throws Exception {
        drawBackground(g);
        switch (menuKind) {
            case 1:
            case 3:
                if (optionBox.page > 0) {
                    arrowSprite.draw(g, (176 - arrowSprite.frameWidth) / 2, 195, 1, 3);
                }
                if (optionBox.page < optionBox.pageCount - 1) {
                    arrowSprite.draw(g, (176 - arrowSprite.frameWidth) / 2, 202, 1, 2);
                }
                if (optionBox != null) {
                    optionBox.draw(g);
                }
                drawBottomKeys(g, null, "");
                return;
            case 2: {
                int y = 5;
                int x = 8;
                TextBox box = new TextBox(DialogueScript.directionalControlsLabel + " | "
                        + (useStandardKeys ? DialogueScript.controlType1Label : DialogueScript.controlType2Label),
                        8, 24, 166, 14, 10, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                for (int n = 0; n < 2; n++) {
                    switch (n) {
                        case 0:
                            drawOutlinedText(g, DialogueScript.soundEffectsLabel + " | "
                                    + (MusicPlayer.muted ? DialogueScript.noLabel : DialogueScript.yesLabel), x, y + 5,
                                    n == optionCursor ? 8908900 : 16777215, 6710886);
                            break;
                        case 1: {
                            // The width of the layout label only places the key legend drawn below
                            // it.
                            int length = 0;
                            String label = DialogueScript.directionalControlsLabel + " | "
                                    + DialogueScript.controlType1Label;
                            for (int i = 0; i < label.length(); i++) {
                                length += Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL)
                                        .stringWidth(label.substring(i, i + 1));
                            }
                            x = (176 - length) / 2;
                            box.setStyle((byte) 0, n == optionCursor ? 8908900 : 16777215, 6710886, 0);
                            box.draw(g);
                            break;
                        }
                        default:
                            break;
                    }
                    y += 22;
                }
                // With the control row selected, lists the digit for each corner direction under
                // the current layout: 2, 6, 4, 8 for standard and 4, 2, 8, 6 for rotated.
                if (optionCursor == 1) {
                    y += 25;
                    x += 30;
                    drawOutlinedText(g, DialogueScript.topLeftLabel + " " + (useStandardKeys ? "2" : "4"),
                            x + 10, y, 16777215, 6710886);
                    drawOutlinedText(g, DialogueScript.topRightLabel + " " + (useStandardKeys ? "6" : "2"),
                            x + 10, y + 14, 16777215, 6710886);
                    drawOutlinedText(g, DialogueScript.bottomLeftLabel + " " + (useStandardKeys ? "4" : "8"),
                            x + 10, y + 28, 16777215, 6710886);
                    drawOutlinedText(g, DialogueScript.bottomRightLabel + " " + (useStandardKeys ? "8" : "6"),
                            x + 10, y + 42, 16777215, 6710886);
                }
                drawBottomKeys(g, "", "");
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only null versus non-null matters, except that "skip" gives the right arrow the same bob as
     * the left one.
     */
    private void drawSoftKeys(Graphics g, String leftKey, String rightKey) {
        if (leftKey != null) {
            arrowSprite.draw(g, 5, 203 + bobTimer, 1, 2);
        }
        if (rightKey != null && rightKey.equals("skip")) {
            arrowSprite.draw(g, 159, 203 + bobTimer, 1, 2);
            return;
        }
        if (rightKey != null) {
            arrowSprite.draw(g, 159, 203, 1, 1);
        }
    }

    /**
     * width is the length of the framed middle between the two corner images; the clip is reset on
     * both sides.
     */
    private void drawBar(Graphics g, int x, int y, int width) {
        g.setClip(0, 0, 176, 220);
        drawFramedRect(g, x + cornerImages[0].getWidth(), y, width, cornerImages[0].getHeight(), borderColorsA);
        g.drawImage(cornerImages[0], x + 2, y, 0);
        g.drawImage(cornerImages[1], x + cornerImages[0].getWidth() + width - 2, y, 0);
        g.setClip(0, 0, 176, 220);
    }

    private void drawTipScreen(Graphics g) {
        // Portrait bottom at y 164, speaker name above the tip text, then the skip arrow.
        drawUnitIcon(g, 5, 164, speakerType);
        drawOutlinedText(g, Stage.unitNames[speakerType] + ":", 68, 144, 16763904, 6710886);
        tipBox.draw(g);
        drawSoftKeys(g, null, "skip");
    }

    /**
     * Paints gameState 2. While menuOpen only the pause menu shows; otherwise phase picks the
     * frame, and several phases change phase when their fade or animation ends. Phase 1 waits for
     * the enemy turn, 2 is free play, 3 tips, 4 a script, 6 the mini map, 13 the end fade, 14 the
     * opening fade, 15 a duel, 16 a dialog, 17 a death animation and 18 a script switch. drawTip
     * runs after each of these.
     */
    private void drawPhase(Graphics g) throws Exception {
        if (menuOpen) {
            drawPauseMenu(g);
            return;
        }
        switch (phase) {
            case 1:
                gameMap.paint(g, directGraphics);
                drawBlackout(g, 35);
                // Play returns only when the map has finished its work and turnDone has been set.
                if (!gameMap.busy && turnDone) {
                    turnDone = false;
                    phase = 2;
                }
                break;
            case 2:
                gameMap.paint(g, directGraphics);
                drawStatus(g);
                break;
            case 3: {
                gameMap.paint(g, directGraphics);
                drawBlackout(g, 35);
                TextBox hint = new TextBox("Appuyer sur la touche prog. droite pour passer", 1, 1, 176, 14, 10,
                        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                hint.setStyle((byte) 0, 13487565, -1, 0);
                hint.draw(g);
                drawTipScreen(g);
                break;
            }
            case 4:
                if (!introDone) {
                    gameMap.paint(g, directGraphics);
                }
                // Without a running script, phase 4 shows the normal status overlay.
                if (scriptRunning) {
                    drawBlackout(g, 35);
                    TextBox hint = new TextBox("Appuyer sur la touche prog. droite pour passer", 1, 1, 176, 14, 10,
                            Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    hint.setStyle((byte) 0, 13487565, -1, 0);
                    hint.draw(g);
                    runStateTick(g);
                    break;
                }
                drawStatus(g);
                break;
            case 6: {
                drawBackground(g);
                // The mini map is centred assuming 4 px per map cell.
                short startX = (short) ((176 - gameMap.mapWidth * 4) / 2);
                try {
                    gameMap.drawMiniMap(g, startX, (short) 30);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                TextBox text = new TextBox(selectedUnit.description, 9, 135, 158, 14, 10,
                        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                text.setStyle((byte) 0, 16777215, -16763904, 0);
                drawFramedRect(g, 5, 134, 166, 14 * text.lines.length + 10, borderColorsC);
                text.draw(g);
                drawFramedRect(g, 5, 5, 166, 20, borderColorsC);
                // With cellSize 28 this gives x 4, and drawWrappedText breaks the name every 28
                // characters.
                int nameX = (176 - cellSize * 6) / 2;
                drawWrappedText(g, selectedUnit.name, nameX + 5, 8, cellSize, 16776960);
                gameMap.finishMiniMap();
                break;
            }
            case 13:
                if (firstMove) {
                    drawBlackout(g, 35);
                }
                // startEndFade set a fade-to-black, so after 7 drawn frames handleStageEnd acts on
                // the script's endAction.
                if (fadeRect(g, 0, 0, 176, 220)) {
                    handleStageEnd();
                }
                break;
            case 14:
                gameMap.paint(g, directGraphics);
                drawBlackout(g, 35);
                // startStage set a fade-out, so the stage shows through over 6 frames before the
                // script or play begins.
                if (fadeRect(g, 0, 35, 176, 150)) {
                    // A stage without saved progress runs the script loadStage loaded; others
                    // resume play.
                    if (saveData[stageIndex] == 0) {
                        startScript();
                        break;
                    }
                    resumeLevel();
                }
                break;
            case 15:
                // levelTypes also picks the duel's cursor speed and strip frames.
                if (drawDuel(g, levelTypes[stageIndex])) {
                    releaseImages();
                    // The left unit lost. A scripted unit switches to the stage's a{stage}1.bin
                    // scene with new music; any other plays its death in phase 17. If the right
                    // unit lost instead, startTransition leads to the mission-failed screen.
                    if (leftUnit.hp <= 0) {
                        if (leftUnit.scripted) {
                            playScript("/res/a" + stageIndex + "1.bin");
                            bgm = new MusicPlayer(new String[]{"/res/5.mid"});
                        } else {
                            phase = 17;
                            leftUnit.die();
                        }
                        selectedUnit.steps = 0;
                        selectedUnit.setActing(false);
                        break;
                    }
                    startTransition();
                }
                break;
            case 16: {
                gameMap.paint(g, directGraphics);
                TextBox dialogBox = new TextBox(target.dialog, 11, 102, 156, 14, 10,
                        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                dialogBox.setStyle((byte) 0, 16777215, -1, 0);
                int boxHeight = dialogBox.lines.length * 14 + 10;
                // The box starts 20 px in on each side and widens by 16 px per frame. The text
                // shows from the frame after slide has dropped to 0 or below.
                drawFramedRect(g, 7 + Layout.slide, 98, 161 - Layout.slide * 2, boxHeight,
                        target.category == 13 ? borderColorsA : borderColorsB);
                if (dialogShown) {
                    dialogBox.draw(g);
                }
                g.setClip(0, 0, 176, 220);
                if (Layout.slide > 0) {
                    Layout.slide -= 8;
                } else {
                    dialogShown = true;
                    Layout.slide = 0;
                }
                drawStatus(g);
                break;
            }
            case 17:
                gameMap.paint(g, directGraphics);
                drawStatus(g);
                // Waits for the death animation before removing the unit and returning to play.
                if (leftUnit.animationDone) {
                    leftUnit.remove();
                    resumeLevel();
                }
                break;
            case 18:
                // After the fade, the script playScript named replaces the current one and starts.
                if (fadeRect(g, 0, 0, 176, 220)) {
                    // After the fade, the script named by playScript replaces the current one and
                    // starts.
                    loadScript(pendingScript, false);
                    startScript();
                }
                break;
            default:
                break;
        }
        drawTip(g);
    }

    private void drawUnitPanel(Graphics g, int x, int y, Unit unit) {
        drawBar(g, x, y, Layout.panelWidth);
        drawHpBar(g, x + 13, y + 4, unit);
    }

    /**
     * Only whether a title is null matters: a null title hides that key. Both keys sit 3 px from
     * the screen edges.
     */
    private void drawBottomKeys(Graphics g, String leftTitle, String rightTitle) {
        int baseY = 220 - buttonSprite.frameHeight - 3;
        if (leftTitle != null) {
            buttonSprite.draw(g, 3, baseY, 1, 1);
        }
        if (rightTitle != null) {
            buttonSprite.draw(g, 176 - buttonSprite.frameWidth - 3, baseY, 1, 2);
        }
    }

    private void drawLoading(Graphics g) {
        // Reloads with pendingState 7 show only text and are marked done on the first frame.
        if (pendingState == 7) {
            drawCenteredText(g, DialogueScript.loadingText, 0, 96, (byte) 2, new int[]{16777215, 0});
            loadDone = true;
            loadReady = true;
            return;
        }
        // The loading images load on the first loading frame and are dropped again in onLoadDone.
        if (loadingImage == null) {
            try {
                loadingImage = Image.createImage("/res/loading.png");
                loadingCursorImage = Image.createImage("/res/loadingCursor.png");
            } catch (IOException e) {
                // Without the images only the loading text is shown.
            }
        }
        drawBackground(g);
        if (loadingImage != null && loadingCursorImage != null) {
            g.fillRect(0, 0, 176, 220);
            g.drawImage(loadingImage, 61, 77, 0);
            // The cursor image is 8 frames wide; clipping to one eighth and shifting by loadCursor
            // shows one frame.
            g.setClip(69, 85, loadingCursorImage.getWidth() >> 3, loadingCursorImage.getHeight());
            g.drawImage(loadingCursorImage, 69 - loadCursor * (loadingCursorImage.getWidth() >> 3), 85, 0);
            if (loadTicks < 100) {
                loadTicks++;
                if (loadTicks % 1 == 0) {
                    if (loadCursor < 7) {
                        loadCursor++;
                    } else {
                        loadCursor = 0;
                    }
                }
            } else {
                loadTicks = 0;
            }
        }
        // Without initScreen this reaches the target after 59 frames (0, 3 ... 177).
        if (loadProgress <= loadTarget) {
            loadProgress += 3;
        }
        loadDone = loadProgress >= loadTarget;
        // run() waits for loadReady, so initScreen starts only after one loading frame has been
        // painted.
        loadReady = true;
        g.setClip(0, 0, 176, 220);
        g.setColor(13487565);
        String s = DialogueScript.loadingText;
        g.drawString(s, (176 - Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL)
                .stringWidth(s)) / 2, 142, 0);
    }

    /**
     * Two land copies 176 px apart scroll left 1 px per frame, and each one wraps to the right
     * edge after it leaves on the left, so the strip repeats across the width. The cover
     * background and its sprite are drawn over them.
     */
    private void drawCover(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.drawImage(coverLand, coverScrollA, 130, 0);
        g.drawImage(coverLand, coverScrollB, 130, 0);
        g.drawImage(coverBackground, 0, 0, 0);
        coverScrollA--;
        coverScrollB--;
        if (coverScrollA <= -176) {
            coverScrollA = 176;
        }
        if (coverScrollB <= -176) {
            coverScrollB = 176;
        }
        coverSprite.setAction(0);
        coverSprite.draw(g, 88, 110);
    }

    /**
     * The selected title item sits on a translucent band from y 192 to 211, with arrows on both
     * sides that move out by bobTimer.
     */
    private void drawTitle(Graphics g) {
        g.setClip(0, 0, 176, 220);
        drawCover(g);
        int textWidth = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL)
                .stringWidth(menuItems[menuCursor]);
        directGraphics.fillPolygon(new int[]{0, 176, 175, 0}, 0, new int[]{192, 192, 211, 211}, 0, 4, 0x88000000);
        drawCenteredText(g, menuItems[menuCursor], 0, 192, (byte) 2, new int[]{16740864, 16777215});
        int xLeft = (176 - textWidth) / 2 - bobTimer;
        int xRight = (176 - textWidth) / 2 + textWidth + bobTimer;
        int arrowWidth = arrowSprite.frameWidth;
        int lineYOffset = 192 + (14 - arrowWidth) / 2;
        arrowSprite.draw(g, xLeft - arrowWidth, lineYOffset + 2, 1, 1);
        arrowSprite.draw(g, xRight, lineYOffset + 2, 1, 4);
        drawBottomKeys(g, "", "");
    }

    /**
     * Always centres in a 160 px box starting at x 8. Width is measured one character at a time
     * after removing a leading "-" or a trailing "+" or "-". A trailing "+" also sets menuIndentX,
     * for example "PLAY+" gives (176 - 24) / 2 = 76. Styles 0 and 1 pass colors[1] negated to
     * setStyle.
     */
    private static int drawCenteredText(Graphics g, String text, int x, int y, byte style, int[] colors) {
        TextBox textBox = new TextBox(text, 8, y, 160, 14, 100,
                Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (text.startsWith("-")) {
            text = text.substring(1, text.length());
        } else if (text.endsWith("+")) {
            text = text.substring(0, text.length() - 1);
            menuIndentX = (short) ((176 - text.length() * 6) / 2);
        } else if (text.endsWith("-")) {
            text = text.substring(0, text.length() - 1);
        }
        int width = 0;
        for (int n = 0; n < text.length(); n++) {
            width += Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL)
                    .stringWidth(text.substring(n, n + 1));
        }
        int startX = (176 - width) / 2;
        switch (style) {
            case 0:
                textBox.setStyle((byte) 3, colors[0], -colors[1], 0);
                textBox.draw(g);
                break;
            case 1:
                textBox.setStyle((byte) 3, colors[0], -colors[1], 0);
                textBox.draw(g);
                break;
            case 2:
                textBox.setStyle((byte) 3, colors[0], colors[1], 0);
                textBox.draw(g);
                break;
            default:
                break;
        }
        return startX;
    }

    // Draws a number from the digit strip; "/" is the eleventh glyph.
    private static void drawNumber(Graphics g, String text, int x, int y, int spacing) {
        if (text.startsWith("-")) {
            return;
        }
        int startX = x;
        int index = 1;
        int length = text.length();
        if (!text.equals("0")) {
            for (int n = 0; n < length; n++) {
                String c;
                int digit;
                if ((c = text.substring(n, index)).equals("/")) {
                    digit = 10;
                } else {
                    digit = Integer.parseInt(c);
                }
                // Each glyph is 8 x 11 in the strip. For "3/5" at x 32 with spacing 0, the glyphs
                // land at x 32, 39 and 46; the "/" is drawn by placing the strip at 39 - 80 = -41.
                int drawX = startX - 8 * digit;
                g.setClip(drawX + 8 * digit, y, 8, 11);
                g.drawImage(digitsImage, drawX, y, 0);
                index++;
                startX += spacing + 8 - 1;
            }
        } else {
            g.setClip(x, y, 8, 11);
            g.drawImage(digitsImage, x, y, 0);
        }
        g.setClip(0, 0, 176, 220);
    }

    private void drawPauseMenu(Graphics g) throws Exception {
        drawBackground(g);
        // Rows are 18 px apart and centred in 176 px, shifted down by 15; for six items the first
        // row is at y 49.
        int startY = (176 - 18 * pauseItems.length) / 2 + 15;
        for (int n = 0; n < pauseItems.length; n++) {
            if (n == menuCursor) {
                drawCenteredText(g, pauseItems[n], 63, startY + 3, (byte) 2, new int[]{8908900, 0});
            } else {
                drawCenteredText(g, pauseItems[n], 63, startY + 3, (byte) 2, new int[]{16777215, 0});
            }
            startY += 18;
        }
        drawBottomKeys(g, "", "");
    }

    /**
     * One icon per max hp point, spaced width + 2. The icon image holds three 6 px rows: the top
     * one for filled points, the second for filled points while damaged, and the third for lost
     * points.
     */
    private void drawHpBar(Graphics g, int x, int y, Unit unit) {
        for (int n = 0; n < unit.maxHp; n++) {
            g.setClip(x + n * hpImage.getWidth() + n * 2, y, hpImage.getWidth(), 6);
            if (n < unit.hp) {
                g.drawImage(hpImage, x + n * hpImage.getWidth() + n * 2, unit.damaged ? y - 6 : y, 0);
            } else {
                g.drawImage(hpImage, x + n * hpImage.getWidth() + n * 2, y - 12, 0);
            }
        }
        g.setClip(0, 0, 176, 220);
    }

    private void drawUnitIcon(Graphics g, int x, int y, int unitType) {
        if (gameMap.portraits[unitType] != null) {
            g.drawImage(gameMap.portraits[unitType], x, y - gameMap.portraits[unitType].getHeight(), 0);
        }
    }

    /**
     * Draws the selected unit's panel at the bottom. When it has a goal, the top left shows either
     * four item slots 22 px apart filled from gameMap.collected (GOAL_SLOTS goals) or the goal
     * icon with a collected/needed counter. goalUnit is looked up once from goalId and kept.
     */
    private void drawStatus(Graphics g) {
        drawUnitPanel(g, 10, 198, selectedUnit);
        int vectorSize = gameMap.collected.size();
        if (selectedUnit.goalCount > 0) {
            if (selectedUnit.goalUnit == null) {
                selectedUnit.goalUnit = gameMap.getUnit(selectedUnit.goalId);
            }
            Unit goal = selectedUnit.goalUnit;
            if (goal == null) {
                return;
            }
            int startX = 2;
            if (goal.category == Unit.GOAL_SLOTS) {
                for (int n = 0; n < 4; n++) {
                    if (n < vectorSize) {
                        (goal = (Unit) gameMap.collected.elementAt(n)).drawIcon(g, startX, 2);
                    } else {
                        goal.drawEmptyIcon(g, startX, 2);
                    }
                    startX += 22;
                }
                return;
            }
            goal.drawIcon(g, 2, 2);
            drawNumber(g, vectorSize + "/" + selectedUnit.goalCount, 32, 5, 0);
        }
    }

    /**
     * Breaks strictly every lineChars characters, not at spaces, with 14 px per line: a
     * 60-character text with lineChars 28 gives lines of 28, 28 and 4. An empty text draws
     * nothing.
     */
    private void drawWrappedText(Graphics g, String message, int x, int y, byte lineChars, int color) {
        int drawX = x;
        int drawY = y;
        g.setColor(color);
        String rest;
        for (rest = message; rest.length() > lineChars; rest = rest.substring(lineChars)) {
            drawOutlinedText(g, rest.substring(0, lineChars), drawX, drawY, color, 0);
            drawY += 14;
        }
        if (rest.length() > 0) {
            drawOutlinedText(g, rest, drawX, drawY, color, 0);
        }
    }

    private static void drawShadowText(Graphics g, String text, int x, int y, int color, boolean shadow) {
        if (shadow) {
            g.setColor(0);
            g.drawString(text, x + 1, y + 1, 0);
        }
        g.setColor(color);
        g.drawString(text, x, y, 0);
    }

    /**
     * Always returns false. It moves idleTicks from 0 up to 1 and holds bannerY at 12 while the
     * story shows.
     */
    private boolean drawStory(Graphics g) {
        bannerY = 12;
        storyBox.draw(g);
        if (idleTicks <= 0) {
            idleTicks++;
        }
        return false;
    }

    /**
     * Tiles the image three across and 220 / height + 1 rows down; a 64 px tile needs 4 rows,
     * covering 256 px.
     */
    private void drawBackground(Graphics g) {
        int tileCount = 220 / backgroundImage.getHeight() + 1;
        int yOffset = 0;
        for (int i = 0; i < tileCount; i++) {
            g.drawImage(backgroundImage, 0, yOffset, 0);
            g.drawImage(backgroundImage, backgroundImage.getWidth(), yOffset, 0);
            g.drawImage(backgroundImage, backgroundImage.getWidth() * 2, yOffset, 0);
            yOffset += backgroundImage.getHeight();
        }
    }

    private void drawMessage(Graphics g, String msg) {
        g.setColor(16776960);
        TextBox measureBox = new TextBox(msg, 2, 142, 176, 14, 10,
                Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The panel grows with the wrapped line count: 2 lines give height 43, a panel from y 168
        // and text from y 170.
        int boxHeight = measureBox.lines.length * 14 + 15;
        int boxY = 220 - boxHeight - 7;
        drawPanel(g, 0, 220 - boxHeight - 9, 176, boxHeight);
        int textX = (176 - cellSize * 6) / 2;
        TextBox box = new TextBox(msg, textX + 2, boxY, 176 - textX * 2, 14, 10,
                Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        box.setStyle((byte) 0, 16776960, -1, 0);
        box.draw(g);
        drawBottomKeys(g, null, "");
    }

    /**
     * stateCode -112 stops command processing, and phase 13 fades to black so that handleStageEnd
     * can apply endAction. The script list is emptied before the reference is dropped, and the
     * stage music is stopped.
     */
    private void endScript() {
        stateCode = -112;
        scriptRunning = false;
        script.removeAllElements();
        startEndFade();
        if (bgm != null) {
            try {
                bgm.stop(0);
                bgm.pause();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        bgm = null;
        script = null;
        firstMove = false;
    }

    /**
     * Leads to the title menu: pendingState 5 loads the cover assets, and onLoadDone then sets
     * gameState 3.
     */
    private void restartLevel() throws Exception {
        gameMap.reset();
        menuCursor = 0;
        setState((byte) 5);
    }

    private static void drawPanel(Graphics g, int x, int y, int w, int h) {
        drawFramedRect(g, x, y, w, h, borderColorsA);
    }

    /**
     * Phase 1 draws letterbox bands until gameMap is idle and turnDone is set, while run()
     * activates the queued listener units.
     */
    public final void startEnemyPhase() {
        phase = 1;
    }

    /**
     * pendingState 3 resets the map and loads the cover and credits music; onLoadDone then starts
     * gameState 12.
     */
    private void startCredits() throws Exception {
        setState((byte) 3);
        creditsDone = false;
        creditsReady = false;
    }

    /**
     * Phase 18 fades to black over 7 frames, then loads path and starts it.
     */
    public final void playScript(String path) {
        phase = 18;
        this.pendingScript = path;
        setFillColor(true, 0);
    }

    private void startEndFade() {
        phase = 13;
        setFillColor(true, 0);
    }

    private void handleStageEnd() throws Exception {
        // The last byte of the script sets endAction. 0 reloads through pendingState 7, 1 loads the
        // next stage, and 2 loads the credits.
        switch (endAction) {
            case 0:
                setState((byte) 7);
                break;
            case 1:
                nextLevel();
                break;
            case 2:
                startCredits();
                break;
            default:
                break;
        }
        firstMove = false;
    }

    /**
     * The fade ramps white with rising alpha but finishes with a black fill, after which paint
     * case 5 draws the mission-failed banner.
     */
    private void startTransition() {
        gameState = 5;
        sfx.play(8, 1);
        setFillColor(true, 16777215);
    }

    /**
     * The banner slides in from offset 20 (20, 11, 2, -7, then held at 0). A fire key then leads
     * to gameState 14, whose fade calls loadNextLevel.
     */
    public final void completeMission() {
        levelVariant = 1;
        sfx.play(7, 1);
        bannerOffset = 20;
        setFillColor(true, 0);
        gameState = 6;
    }

    /**
     * After completeMission on stage 5, hasScript is 0, so /res/a51.bin plays and its endAction
     * decides what follows. Other stages advance through nextLevel.
     */
    private void loadNextLevel() throws Exception {
        if (hasScript[stageIndex] == 0) {
            loadScript("/res/a" + stageIndex + levelVariant + ".bin", false);
            startScript();
            return;
        }
        nextLevel();
    }

    /**
     * gameState 15 shows the text in a black box at the bottom over the map; FIRE or key -6
     * returns to play.
     */
    public final void setDialogText(String text) {
        this.dialogText = text;
        gameState = 15;
        sfx.play(5, 1);
    }

    // Picks the cheapest free neighbour of (x, y) on the way to (tx, ty).
    private byte[] stepCellPath(byte x, byte y, byte tx, byte ty, byte width, Vector visited) {
        // Each of the four directions from stepCell gets a cost. Off-grid, visited or blocked
        // cells, and the remembered cell on a retry, cost 2 * width, which no free cell can reach:
        // the largest Manhattan cost in the grid plus the detour step is 2 * width - 1.
        int[] costs = new int[4];
        byte[][] candidates = new byte[4][];
        byte[][] steps = new byte[4][];
        for (int i = 0; i < 4; i++) {
            candidates[i] = stepCell(x, y, (byte) i, width);
            if (candidates[i] != null) {
                byte cx = candidates[i][0];
                byte cy = candidates[i][1];
                if (retryPath && cx == lastX && cy == lastY) {
                    retryPath = false;
                    costs[i] = width + width;
                } else if (visited.contains(cx + "" + cy)) {
                    costs[i] = width + width;
                } else {
                    byte[] cell;
                    try {
                        cell = pathGrid[cy * width + cx];
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return null;
                    }
                    // The blocking test uses the map coordinates stored in the path cell, not the
                    // grid position.
                    if (cell != null && !gameMap.isBlocked(cell[0], cell[1], false)) {
                        // A step holds the map x and y, then the grid x and y that tracePath
                        // continues from.
                        steps[i] = new byte[4];
                        steps[i][0] = cell[0];
                        steps[i][1] = cell[1];
                        steps[i][2] = cx;
                        steps[i][3] = cy;
                        costs[i] = pathCost(cx, cy, tx, ty, x, y);
                    } else {
                        costs[i] = width + width;
                    }
                }
            } else {
                costs[i] = width + width;
            }
        }
        int localBest = costs[0];
        int bestDir = 0;
        // The strict comparison keeps the lowest direction index on ties. If every direction costs
        // the maximum, steps[0] is returned, which is null, and tracePath gives up.
        for (int i = 0; i < 4; i++) {
            if (costs[i] < localBest) {
                bestDir = i;
                localBest = costs[i];
            }
        }
        // Only the first call of a trace records its choice, which lets the retry route around
        // that first step.
        if (refreshPath) {
            lastX = candidates[bestDir][0];
            lastY = candidates[bestDir][1];
            refreshPath = false;
        }
        return steps[bestDir];
    }

    private static String[] getCreditLines() {
        return DialogueScript.creditsList;
    }

    /**
     * Navigation key codes -1 to -5 and number keys 2, 4, 5, 6 and 8 map to game actions. Anything
     * else maps to 10000, matching no action, so soft keys and other digits are handled by their
     * raw codes.
     */
    public final int getGameAction(int keyCode) {
        switch (keyCode) {
            case -5:
            case Canvas.KEY_NUM5:
                return Canvas.FIRE;
            case -4:
            case Canvas.KEY_NUM6:
                return Canvas.RIGHT;
            case -3:
            case Canvas.KEY_NUM4:
                return Canvas.LEFT;
            case -2:
            case Canvas.KEY_NUM8:
                return Canvas.DOWN;
            case -1:
            case Canvas.KEY_NUM2:
                return Canvas.UP;
            default:
                return 10000;
        }
    }

    /**
     * Direction 0 is y - 1, 1 is y + 1, 2 is x - 1 and 3 is x + 1, within a width x width grid.
     * Returns null when the step would leave the grid.
     */
    private static byte[] stepCell(byte v0, byte v1, byte direction, byte width) {
        switch (direction) {
            case 0:
                if (v1 > 0) {
                    return new byte[]{v0, (byte) (v1 - 1)};
                }
                break;
            case 1:
                if (v1 < width - 1) {
                    return new byte[]{v0, (byte) (v1 + 1)};
                }
                break;
            case 2:
                if (v0 % width > 0) {
                    return new byte[]{(byte) (v0 - 1), v1};
                }
                break;
            case 3:
                if (v0 % width < width - 1) {
                    return new byte[]{(byte) (v0 + 1), v1};
                }
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Builds the unit's grids for its moveRange, finds the target map cell inside moveGrid, and
     * traces a path to it from the centre.
     */
    private Vector computePath(Unit unit, byte startX, byte startY) {
        byte range = unit.moveRange;
        startUnitPhase(unit, range);
        return findPathOrFallback(findCell(moveGrid, startX, startY), range);
    }

    /**
     * Fills a line of length cells centred on the start, walking with gameMap.getNeighbor in both
     * directions (3 and 2 horizontally, 1 and 0 vertically). Each walk stops at the first missing
     * neighbour or one whose third byte is 2 or more, and leaves the remaining slots null. For
     * length 5 the centre is slot 2; slots 3 and 4 come from one walk and slots 1 and 0 from the
     * other.
     */
    private byte[][] buildMoveGridForCells(byte startX, byte startY, int length, boolean horizontal) {
        byte[][] plan = new byte[length][];
        byte half = (byte) (length / 2);
        byte forward = (byte) (length / 2);
        byte backward = (byte) (length / 2);
        plan[length / 2] = new byte[]{startX, startY};
        byte[] current1 = {startX, startY};
        byte[] current2 = {startX, startY};
        for (int i = 0; i < half; i++) {
            forward++;
            backward--;
            if (current1 != null) {
                byte[] next = gameMap.getNeighbor(current1[0], current1[1], horizontal ? (byte) 3 : (byte) 1, false);
                if (next != null && next[2] < 2) {
                    plan[forward] = new byte[2];
                    plan[forward][0] = next[0];
                    plan[forward][1] = next[1];
                    current1[0] = next[0];
                    current1[1] = next[1];
                } else {
                    current1 = null;
                }
            }
            if (current2 != null) {
                byte[] next = gameMap.getNeighbor(current2[0], current2[1], horizontal ? (byte) 2 : (byte) 0, false);
                if (next != null && next[2] < 2) {
                    plan[backward] = new byte[2];
                    plan[backward][0] = next[0];
                    plan[backward][1] = next[1];
                    current2[0] = next[0];
                    current2[1] = next[1];
                } else {
                    current2 = null;
                }
            }
        }
        return plan;
    }

    // Builds a diamond of reachable cells around the unit: a centre row, then columns that grow and shrink by two.
    private byte[][] buildMoveGrid(Unit unit, byte size) {
        byte[][] plan = new byte[size * size][];
        byte[][] segment = buildMoveGridForCells((byte) unit.col, (byte) unit.row, size, true);
        // The centre row, row size / 2, comes from the horizontal walk.
        for (int e = 0; e < size; e++) {
            int start = size / 2 * size + e;
            if (segment[e] != null) {
                plan[start] = new byte[2];
                plan[start][0] = segment[e][0];
                plan[start][1] = segment[e][1];
            }
        }
        int span = 3;
        // Columns 0 and size - 1 keep only their centre cell. For size 5, columns 1, 2 and 3 get
        // vertical runs of 3, 5 and 3 cells centred on row 2, which forms the diamond.
        for (int e = 1; e < size - 1; e++) {
            int start = size / 2 - span / 2;
            int center = size / 2 * size + e;
            // A column whose centre cell was not reached stays empty, but span still changes so
            // later columns keep their shape.
            if (plan[center] != null) {
                byte[][] column = buildMoveGridForCells(plan[center][0], plan[center][1], span, false);
                for (int ex = start; ex < start + span; ex++) {
                    int dataIndex = ex * size + e;
                    if (column[ex - start] != null) {
                        plan[dataIndex] = new byte[2];
                        plan[dataIndex][0] = column[ex - start][0];
                        plan[dataIndex][1] = column[ex - start][1];
                    }
                }
            }
            if (e >= size / 2) {
                span -= 2;
            } else {
                span += 2;
            }
        }
        return plan;
    }

    /**
     * Returns null when any store step throws, and otherwise whatever RecordStorage.get gives for
     * the key.
     */
    private static String readRecord(String storeName, String key) {
        String value = null;
        try {
            RecordStorage store = new RecordStorage();
            store.open(storeName);
            value = RecordStorage.get(key);
            store.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return value;
    }

    /**
     * Called by MIDP when the canvas leaves the display: during play it opens the pause menu and
     * pauses music; on gameStates 11 and 12 it pauses their player.
     */
    public final void hideNotify() {
        switch (gameState) {
            case 2:
                pauseGame();
                break;
            case 11:
                sfx.pause();
                return;
            case 12:
                cutsceneMusic.pause();
                return;
            default:
                break;
        }
    }

    /**
     * Phase 3 shows the tips one at a time; onTipKey advances them, and the last one returns to
     * the script or to play.
     */
    private void startTips(String[] tips) {
        tipIndex = 0;
        this.tipTexts = tips;
        showingTip = false;
        tipCount = (byte) this.tipTexts.length;
        tipsActive = true;
        showTip();
        phase = 3;
    }

    private void onFireKey(int gameAction) {
        if (gameAction == Canvas.FIRE && cursorActive) {
            // A hit needs the cursor centre, shifted by cursorOffsets[viewSide], to lie within 5 px
            // of the fire point centre, shifted by firePointOffsets[viewSide]. Any fire press ends the
            // aiming, hit or miss.
            if (Layout.cursorX + (Layout.cursorSize / 2 - cursorOffsets[viewSide]) >= Layout.firePointX
                    + (Layout.firePointWidth / 2 - firePointOffsets[viewSide]) - 5
                    && Layout.cursorX + (Layout.cursorSize / 2 - cursorOffsets[viewSide]) <= Layout.firePointX
                    + (Layout.firePointWidth / 2 - firePointOffsets[viewSide]) + 5) {
                playerAttacks = true;
            }
            // Any fire press ends aiming, hit or miss, and starts the exchange in drawDuel.
            cursorActive = false;
            battleStarted = true;
        }
    }

    /**
     * Key codes -7 and -11 leave the options screen, back to play when it was opened from the
     * pause menu and to the title otherwise. Kinds 0, 1 and 3 pass other keys to optionBox for
     * paging.
     */
    private void onOptionsKey(int key, int gameAction) {
        if (key != -7 && key != -11) {
            switch (menuKind) {
                case 0:
                case 1:
                case 3:
                    if (optionBox != null) {
                        optionBox.handleKey(key, gameAction, (byte) 1);
                        return;
                    }
                    break;
                case 2:
                    // UP and DOWN move between the two settings rows (0 and 1); FIRE or key -6
                    // toggles the selected one.
                    if (gameAction != Canvas.FIRE && key != -6) {
                        if (gameAction == Canvas.UP) {
                            if (optionCursor > 0) {
                                optionCursor--;
                            }
                            return;
                        }
                        if (gameAction == Canvas.DOWN && optionCursor < 1) {
                            optionCursor++;
                        }
                        break;
                    }
                    switch (optionCursor) {
                        case 0:
                            // The flag flips first, so toggleSound sees the new value: muting
                            // pauses bgm, unmuting plays a confirmation sound.
                            toggleSoundFlag();
                            toggleSound();
                            break;
                        case 1:
                            useStandardKeys = !useStandardKeys;
                            // Stored as "1" for the rotated layout, which is the only value
                            // initScreen reads as rotated.
                            saveRecord("ctrl", "value", useStandardKeys ? "0" : "1");
                            break;
                        default:
                            break;
                    }
                    return;
                default:
                    break;
            }
            return;
        }
        gameState = fromPauseMenu ? (byte) 2 : (byte) 3;
    }

    /**
     * FIRE, -7 or -11 go to tipBox. When its handleKey returns true the next tip shows; after the
     * last one, a running script continues with its next command, and otherwise play resumes in
     * phase 2.
     */
    private void onTipKey(int key, int gameAction) throws Exception {
        if (gameAction == Canvas.FIRE || key == -7 || key == -11) {
            if (showingTip) {
                if (tipBox.handleKey(key, gameAction, (byte) 0)) {
                    if (tipIndex < tipCount - 1) {
                        tipIndex++;
                        showTip();
                    } else {
                        tipsActive = false;
                        if (scriptRunning) {
                            processScript();
                        } else {
                            phase = 2;
                        }
                    }
                }
                return;
            }
            showTip();
        }
    }

    /**
     * UP and DOWN wrap around the pause items. FIRE or -6 acts on the row: 0 resumes, 1 to 3 open
     * options screens of that kind, 4 asks to restart and 5 asks to quit. -7 and -11 resume
     * directly.
     */
    private void onPauseMenuKey(int key, int gameAction) {
        if (key != -7 && key != -11) {
            if (gameAction != Canvas.FIRE && key != -6) {
                switch (gameAction) {
                    case Canvas.UP:
                        if (menuCursor > 0) {
                            menuCursor--;
                            return;
                        }
                        menuCursor = (byte) (pauseItems.length - 1);
                        return;
                    case Canvas.DOWN:
                        if (menuCursor < pauseItems.length - 1) {
                            menuCursor++;
                            return;
                        }
                        menuCursor = 0;
                        break;
                    default:
                        break;
                }
                return;
            }
            switch (menuCursor) {
                case 0:
                    try {
                        if (scriptRunning) {
                            // The music restarts only when a script is running.
                            bgm.play(0, -1);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    menuOpen = false;
                    break;
                case 1:
                    setMenuMode(true, (byte) 1);
                    break;
                case 2:
                    setMenuMode(true, (byte) 2);
                    break;
                case 3:
                    setMenuMode(true, (byte) 3);
                    break;
                case 4:
                    confirmLeave(true, false);
                    break;
                case 5:
                    confirmLeave(true, true);
                    break;
                default:
                    break;
            }
            return;
        }
        try {
            if (scriptRunning) {
                bgm.play(0, -1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        menuOpen = false;
    }

    /**
     * Ignores keys while loading and dispatches on gameState, then on phase during play.
     * Exceptions from any handler are printed and the key is dropped.
     */
    protected final void keyPressed(int keyCode) {
        if (gameState == 1) {
            return;
        }
        int action = getGameAction(keyCode);
        try {
            switch (gameState) {
                case -1:
                    // FIRE or key -6 enables sound and plays a sound; -7 or -11 mutes. Both go to
                    // the cover screen (13).
                    if (keyCode != -6 && action != Canvas.FIRE) {
                        if (keyCode != -7 && keyCode != -11) {
                            return;
                        }
                        MusicPlayer.muted = true;
                        gameState = 13;
                        return;
                    }
                    MusicPlayer.muted = false;
                    sfx.play(1, 1);
                    gameState = 13;
                    return;
                case 0:
                    // Any key skips the current splash image.
                    splashIndex++;
                    splashTicks = 0;
                    return;
                case 2:
                    if (!menuOpen && keyCode == -6) {
                        menuCursor = 0;
                        pauseGame();
                        return;
                    }
                    if (menuOpen) {
                        onPauseMenuKey(keyCode, action);
                        return;
                    }
                    // Key -7 skips the rest of a running script through endScript.
                    if (keyCode == -7) {
                        if (scriptRunning) {
                            endScript();
                        }
                        return;
                    }
                    switch (phase) {
                        case 2: {
                            if (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM7
                                    || keyCode == Canvas.KEY_NUM9) {
                                // Cheat code: the sequence must be typed within five seconds.
                                if (!codeEntered) {
                                    codeEntered = true;
                                    codeTime = System.currentTimeMillis();
                                    typedCode = new StringBuffer();
                                }
                                switch (keyCode) {
                                    case Canvas.KEY_NUM1:
                                        typedCode.append("1");
                                        break;
                                    case Canvas.KEY_NUM3:
                                        typedCode.append("3");
                                        break;
                                    case Canvas.KEY_NUM7:
                                        typedCode.append("7");
                                        break;
                                    case Canvas.KEY_NUM9:
                                        typedCode.append("9");
                                        break;
                                    default:
                                        break;
                                }
                                // The timeout is checked after appending, so a digit typed more
                                // than five seconds after the first empties the buffer together
                                // with itself. run() also clears codeEntered after five seconds,
                                // so the next digit starts a new attempt.
                                if (System.currentTimeMillis() - codeTime > 5000L) {
                                    codeEntered = false;
                                    typedCode = new StringBuffer();
                                }
                                if (typedCode.toString().equals("13799731")) {
                                    // A full match finishes the stage at once.
                                    completeMission();
                                    typedCode = new StringBuffer();
                                    codeEntered = false;
                                }
                            }
                            // Holding 0 shows the mini map (phase 6); keyReleased returns to phase
                            // 2.
                            if (keyCode == Canvas.KEY_NUM0) {
                                phase = 6;
                                return;
                            }
                            int gameAction = remapKey(action);
                            selectedUnit.handleKey(keyCode, gameAction);
                            return;
                        }
                        case 3:
                            if (tipsActive) {
                                onTipKey(keyCode, action);
                            }
                            return;
                        case 4:
                            // Only the message command (-106) waits for a key; other commands
                            // advance on their own.
                            if (stateCode == -106 && (action == Canvas.FIRE || keyCode == -7 || keyCode == -11)) {
                                processScript();
                            }
                            return;
                        case 15:
                            onFireKey(action);
                            return;
                        case 16:
                            if (dialogShown) {
                                resumeLevel();
                            }
                            return;
                        default:
                            return;
                    }
                case 3:
                    if (action != Canvas.FIRE && keyCode != -6) {
                        if (keyCode != -7 && keyCode != -11) {
                            switch (action) {
                                case Canvas.UP:
                                case Canvas.LEFT:
                                    // Without a saved record, item 1 is skipped in both
                                    // directions: up from 2 goes to 0, and down from 0 goes to 2.
                                    if (menuCursor > 0) {
                                        if (!recordSaved && menuCursor == 2) {
                                            menuCursor = 0;
                                            return;
                                        }
                                        menuCursor--;
                                        return;
                                    }
                                    menuCursor = (byte) (menuItems.length - 1);
                                    return;
                                case Canvas.RIGHT:
                                case Canvas.DOWN:
                                    if (menuCursor < menuItems.length - 1) {
                                        if (!recordSaved && menuCursor == 0) {
                                            menuCursor = 2;
                                            return;
                                        }
                                        menuCursor++;
                                        return;
                                    }
                                    menuCursor = 0;
                                    return;
                                default:
                                    return;
                            }
                        }
                        confirmLeave(false, true);
                        return;
                    }
                    switch (menuCursor) {
                        case 0:
                            // With a saved record, a new game first asks to erase it (gameState
                            // 9).
                            if (recordSaved) {
                                gameState = 9;
                                break;
                            }
                            startNewGame();
                            break;
                        case 1:
                            if (recordSaved) {
                                // Continue loads the saved stage through setState(4), which reads
                                // the plan first.
                                setState((byte) 4);
                            }
                            break;
                        case 2:
                            setMenuMode(false, (byte) 1);
                            break;
                        case 3:
                            setMenuMode(false, (byte) 2);
                            break;
                        case 4:
                            setMenuMode(false, (byte) 3);
                            break;
                        case 5:
                            confirmLeave(false, true);
                            break;
                        default:
                            break;
                    }
                    sfx.play(0, 1);
                    return;
                case 4:
                    // The story advances only when storyBox.handleKey returns true, idleTicks is
                    // not negative and the fade has ended.
                    if (keyCode != -6 && action != Canvas.FIRE
                            || (!storyBox.handleKey(keyCode, action, (byte) 2) || idleTicks < 0 || !drawnFlag)) {
                        return;
                    }
                    startStage();
                    idleTicks = 0;
                    return;
                case 5:
                    // A key is ignored only while the fade is unfinished and sceneReady is already
                    // set. Otherwise it sets sceneReady: FIRE or -6 reloads the saved stage, and
                    // -7 or -11 returns to the title.
                    if (!drawnFlag && sceneReady) {
                        break;
                    }
                    sceneReady = true;
                    if (keyCode != -6 && action != Canvas.FIRE) {
                        if (keyCode != -7 && keyCode != -11) {
                            return;
                        }
                        restartLevel();
                        return;
                    }
                    setState((byte) 4);
                    return;
                case 6:
                    if (keyCode != -6 && action != Canvas.FIRE) {
                        return;
                    }
                    // Fades to black, and paint case 14 then calls loadNextLevel.
                    gameState = 14;
                    setFillColor(true, 0);
                    return;
                case 7:
                    if (keyCode != -7 && keyCode != -11) {
                        if (keyCode != -6 && action != Canvas.FIRE) {
                            return;
                        }
                        if (exitOnBack) {
                            Main.instance.destroyApp(true);
                            return;
                        }
                        restartLevel();
                        return;
                    }
                    gameState = fromPauseMenu ? (byte) 2 : (byte) 3;
                    return;
                case 8:
                    onOptionsKey(keyCode, action);
                    return;
                case 9:
                    if (keyCode != -7 && keyCode != -11) {
                        if (keyCode != -6 && action != Canvas.FIRE) {
                            return;
                        }
                        // Confirming starts at stage 0; saveProgress later overwrites the stored
                        // record and plan.
                        startNewGame();
                        return;
                    }
                    gameState = 3;
                    return;
                case 12:
                    // Keys act only after the credits have finished and the closing lines are
                    // shown.
                    if (keyCode != -6 && action != Canvas.FIRE || !creditsDone) {
                        return;
                    }
                    cutsceneMusic.stop(0);
                    cutsceneMusic.pause();
                    cutsceneMusic.players[0].close();
                    cutsceneMusic = null;
                    restartLevel();
                    return;
                case 13:
                    if (action != Canvas.FIRE && keyCode != -6) {
                        return;
                    }
                    gameState = 3;
                    sfx.play(0, 1);
                    return;
                case 15:
                    if (keyCode != -6 && action != Canvas.FIRE) {
                        return;
                    }
                    gameState = 2;
                    return;
                case 16:
                    // Key -6 clears saveData[0] and -7 or -11 sets it before loading stage 0. That
                    // entry decides between the intro script and 0.rdd in loadStage.
                    if (keyCode == -6) {
                        saveData[0] = 0;
                        setState((byte) 2);
                    }
                    if (keyCode != -7 && keyCode != -11) {
                        return;
                    }
                    saveData[0] = 1;
                    setState((byte) 2);
                    return;
                default:
                    return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected final void keyReleased(int keyCode) {
        // Unit states 3 and 1 keep their key state after the key is released.
        if (selectedUnit != null && selectedUnit.state != 3 && selectedUnit.state != 1) {
            selectedUnit.releaseKey();
        }
        try {
            switch (gameState) {
                case 2:
                    switch (phase) {
                        case 6:
                            if (keyCode == Canvas.KEY_NUM0) {
                                phase = 2;
                            }
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called by run() in gameState 1 once a loading frame has been painted. The loaded flag makes
     * the work for pendingState happen once. The bar is then forced to full and the helper repaint
     * thread is stopped. The next drawLoading sees the bar full and sets loadDone, so a later call
     * reaches onLoadDone.
     */
    private void initScreen() throws Exception {
        if (!loaded) {
            switch (pendingState) {
                case 0:
                case 6: {
                    String record = readRecord("rms", "record");
                    // Only the stored value "0", which saveProgress writes, counts as a saved
                    // record.
                    recordSaved = record != null && record.equals("0");
                    readRecord("ctrl", "tip");
                    // Any stored value other than "1", or none, means the standard layout.
                    // onOptionsKey stores "1" for the rotated one.
                    String keys = readRecord("ctrl", "value");
                    useStandardKeys = keys == null || !keys.equals("1");
                    readRecord("ctrl", "first");
                    saveRecord("ctrl", "first", "0");
                    loadImages();
                    loadCoverAssets();
                    sfx = new MusicPlayer(new String[]{"/res/button1.mid", "/res/start.mid", "/res/hit1.mid",
                            "/res/hit2.mid", "/res/item.mid", "/res/power.mid", "/res/start.mid",
                            "/res/actiontip1.mid", "/res/actiontip2.mid"});
                    loaded = true;
                    break;
                }
                case 2:
                    // Stage loading waits until paint has set directGraphics.
                    if (directGraphics == null) {
                        break;
                    }
                    // A new game loads the stage fresh, then stores the record and the stage as
                    // the plan.
                    loadStage(false);
                    saveProgress();
                    loaded = true;
                    break;
                case 3:
                    creditScroll = 0;
                    gameMap.reset();
                    loadCoverAssets();
                    cutsceneMusic = new MusicPlayer(new String[]{"/res/3.mid"});
                    loaded = true;
                    break;
                case 4:
                    // Continuing loads with restore set, which loadStage passes to the unit and
                    // state readers.
                    loadStage(true);
                    loaded = true;
                    break;
                case 5:
                    loadCoverAssets();
                    loaded = true;
                    break;
                case 7:
                    // Stage 5 opens on the duel between the units of type 6 and 26; other stages
                    // reload their saved map state.
                    if (stageIndex == 5) {
                        startDuel(gameMap.getUnitByType(Unit.PLAYER), gameMap.getUnitByType((byte) 26));
                        selectedUnit = gameMap.getUnitByType(Unit.PLAYER);
                    } else {
                        reloadLevel();
                    }
                    loaded = true;
                    break;
                default:
                    break;
            }
        }
        loadProgress = loadTarget;
        repainting = false;
        repaint(0, 0, 176, 220);
        if (loadDone) {
            onLoadDone();
        }
    }

    // Reads a script file: a list of opcodes, each followed by its arguments.
    private void loadScript(String path, boolean restore) throws Exception {
        // The DialogueScript name is the part between the second "/" and the ".": "/res/a01.bin"
        // gives "a01".
        String binFile = path.substring(path.indexOf("/", 1) + 1, path.indexOf("."));
        System.out.println("binFile=" + binFile);
        DialogueScript texts = new DialogueScript(binFile);
        if (script == null) {
            script = new Vector();
        } else {
            script.removeAllElements();
        }
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
        // The file starts with the unit block, then an int command count.
        gameMap.readUnits(dis, restore, false);
        int count = dis.readInt();
        for (int i = 0; i < count; i++) {
            // Each command is an opcode index byte, mapped through opcodeMap and stored as a
            // string, then an argument count byte; a count of -1 or below means no argument
            // element follows.
            byte opIndex = dis.readByte();
            byte op = opcodeMap[opIndex];
            script.addElement(String.valueOf(op));
            byte argCount = dis.readByte();
            if (argCount > -1) {
                byte size = argSizes[opIndex];
                switch (argKinds[opIndex]) {
                    case 0: {
                        // The UTF strings are read only to get past them; the stored element is
                        // the next text set from DialogueScript, so scene text comes from there
                        // and not from the file.
                        String[] lines = new String[argCount];
                        for (int n = 0; n < argCount; n++) {
                            lines[n] = dis.readUTF();
                        }
                        String[] localized = texts.nextLine();
                        script.addElement(localized);
                        break;
                    }
                    case 2: {
                        byte[][] plan = new byte[argCount][];
                        for (int n = 0; n < argCount; n++) {
                            plan[n] = Stage.readBytes(dis, size);
                        }
                        script.addElement(plan);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        // The end marker makes processScript call endScript after the last command.
        script.addElement("-111");
        // The byte after the commands becomes endAction for handleStageEnd.
        endAction = dis.readByte();
        dis.close();
    }

    /**
     * The duel images load here; phase 15 is set only when all five load. The flag resets match
     * the ones drawDuel uses between rounds.
     */
    public final void startDuel(Unit right, Unit left) {
        sfx.play(6, 1);
        try {
            rightUnit = right;
            leftUnit = left;
            backImage = Image.createImage("/res/back.png");
            enemyPowerBar = Image.createImage("/res/enemyPowerBar.png");
            firePoint = Image.createImage("/res/firePoint.png");
            cursorImage = Image.createImage("/res/cursor.png");
            barImage = Image.createImage("/res/bar.png");
            phase = 15;
        } catch (Exception exception) {
            exception.printStackTrace();
            System.out.println("load error!!!");
        }
        introActive = true;
        cursorActive = false;
        battleStarted = false;
        cursorRising = true;
        hitDone = false;
        playerAttacks = false;
        playerHit = false;
        enemyHit = false;
        playerTurn = false;
        enemyTurn = false;
        Layout.cursorX = 15;
        waitCounter = 0;
        animTicks = 0;
        // Units start 100 px out and drawDuel slides them in.
        Layout.slide = 100;
        System.out.println("load!!!");
    }

    /**
     * The two land copies start side by side, at 0 and 176.
     */
    private void loadCoverAssets() throws Exception {
        coverSprite = new SpriteSet("/res/cover.dat", "/res/cover.png");
        coverBackground = Image.createImage("/res/coverb.png");
        coverLand = Image.createImage("/res/coverl.png");
        coverScrollA = 0;
        coverScrollB = 176;
    }

    /**
     * Maps the loaded state to the next screen: 0 and 5 to the title, 2 and 4 to the story, 3 to
     * the credits with a fade-out and music, 6 to the sound prompt, and 7 straight to play. The
     * loading images are then dropped.
     */
    private void onLoadDone() {
        switch (pendingState) {
            case 0:
            case 5:
                gameState = 3;
                break;
            case 2:
                showStory();
                break;
            case 3:
                setFillColor(false, 0);
                gameState = 12;
                cutsceneMusic.play(0, 1);
                break;
            case 4:
                showStory();
                break;
            case 6:
                gameState = -1;
                break;
            case 7:
                gameState = 2;
                break;
            default:
                break;
        }
        loadingImage = null;
        loadingCursorImage = null;
    }

    /**
     * The Stage object is created once from "/res/0.mpd" and then reset and refilled for each
     * stage, from /res/{stage}.bin, with music from stageMusic.
     */
    private void loadStage(boolean restore) throws Exception {
        if (unitList == null) {
            unitList = new Vector(5);
        }
        scriptRunning = false;
        scriptBusy = false;
        if (gameMap == null) {
            gameMap = new Stage(this);
            gameMap.init(this, "/res/0.mpd");
        }
        gameMap.reset();
        bgm = new MusicPlayer(new String[]{"/res/" + stageMusic[stageIndex] + ".mid"});
        gameMap.loadMap("/res/" + stageIndex + ".bin", 0);
        gameMap.setViewport(0, 0, 176, 220);
        introDone = false;
        gameMap.highlightOn = false;
        gameMap.letterboxed = false;
        menuOpen = false;
        // A stage without saved progress loads its intro script a{stage}0.bin, and stage 0 also
        // starts the type 6 unit at 3 hp and attack 0. Otherwise the stage is restored from
        // {stage}.rdd.
        if (saveData[stageIndex] == 0) {
            loadScript("/res/a" + stageIndex + "0.bin", restore);
            if (stageIndex == 0) {
                Unit unit = gameMap.getUnitByType(Unit.PLAYER);
                unit.hp = 3;
                unit.maxHp = 3;
                unit.attack = 0;
            }
        } else {
            gameMap.loadState("/res/" + stageIndex + ".rdd", restore);
        }
        // Relies on selectedUnit having been set while the units or saved state were read.
        gameMap.centerOn((byte) selectedUnit.col, (byte) selectedUnit.row, true);
    }

    private void loadSavedPlan() {
        try {
            RecordStorage rs = new RecordStorage();
            rs.open("rms");
            // Reads the stage saved by saveProgress under "plan", 0 when absent, and resets the
            // turn count.
            stageIndex = (byte) RecordStorage.getInt("plan", 0);
            Unit.turnCount = 0;
            rs.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadImages() throws Exception {
        digitsImage = Image.createImage("/res/nums.png");
        buttonSprite = new ImageStrip("/res/button.png", 22, 22);
        shadowImage = Image.createImage("/res/shadow.png");
        tipSprite = new SpriteSet("/res/atip.dat", "/res/atip.png");
        arrowSprite = new ImageStrip("/res/jiantou.png", 9, 9);
        sleepSprite = new SpriteSet("/res/sleep.dat", "/res/sleep.png");
        Image.createImage("/res/corner1.png");
        rectImage = Image.createImage("/res/rect2.png");
        cornerImages = new Image[2];
        for (int v = 0; v < cornerImages.length; v++) {
            cornerImages[v] = Image.createImage("/res/corner" + v + ".png");
        }
        hpImage = Image.createImage("/res/hp.png");
    }

    private void startNewGame() throws Exception {
        stageIndex = 0;
        Unit.turnCount = 0;
        setState((byte) 2);
    }

    /**
     * Capped at 5, so finishing stage 5 through this path loads stage 5 again.
     */
    private void nextLevel() throws Exception {
        if (stageIndex < 5) {
            stageIndex++;
        }
        Unit.turnCount = 0;
        setState((byte) 2);
    }

    /**
     * Called for each repaint. directGraphics is refreshed first because fadeRect and other
     * helpers draw through it, then gameState picks the screen. Exceptions are printed so one bad
     * frame does not stop later ones.
     */
    public final void paint(Graphics g) {
        directGraphics = DirectUtils.getDirectGraphics(g);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        try {
            switch (gameState) {
                case -1:
                    drawBackground(g);
                    drawCenteredText(g, DialogueScript.enableSoundPrompt, 0, 96, (byte) 2,
                            new int[]{16777215, 6710886});
                    drawBottomKeys(g, "", "");
                    return;
                case 0: {
                    // After the last splash image, the first-run load (pendingState 6) starts.
                    if (splashIndex >= splashImages.length) {
                        splashImages = null;
                        setState((byte) 6);
                        return;
                    }
                    g.setColor(splashIndex == splashImages.length - 1 ? 0 : 16777215);
                    g.fillRect(0, 0, 176, 220);
                    int logoX = (176 - splashImages[splashIndex].getWidth()) / 2;
                    int logoY = (220 - splashImages[splashIndex].getHeight()) / 2;
                    g.drawImage(splashImages[splashIndex], logoX, logoY, 0);
                    if (splashTicks >= frameDelays[splashIndex]) {
                        splashIndex++;
                        splashTicks = 0;
                        return;
                    }
                    splashTicks++;
                    return;
                }
                case 1:
                    drawLoading(g);
                    return;
                case 2:
                    drawPhase(g);
                    return;
                case 3:
                    drawTitle(g);
                    return;
                case 4:
                    // The story screen shows only for stage 0 (showIntroText); other stages go
                    // straight to the opening fade.
                    if (!loaded) {
                        gameState = 1;
                        return;
                    }
                    if (showIntroText) {
                        if (!waitingIntro) {
                            waitingIntro = true;
                            drawBackground(g);
                        }
                        drawBackground(g);
                        drawStory(g);
                        drawnFlag = true;
                        if (idleTicks >= 0) {
                            drawBottomKeys(g, "", null);
                        }
                        return;
                    }
                    startStage();
                    return;
                case 5:
                    if (fadeRect(g, 0, 0, 176, 220)) {
                        drawFramedRect(g, 5 + bannerOffset, 91, 166, 38, borderColorsB);
                        Image flag = gameMap.portraits[selectedUnit.type];
                        g.drawImage(flag, 5 - bannerOffset, 91 - flag.getHeight(), 0);
                        drawCenteredText(g, DialogueScript.missionFailedMessage, 60, 95, (byte) 1,
                                new int[]{16777215, 0});
                        drawCenteredText(g, DialogueScript.restartPrompt, 35, 109, (byte) 1, new int[]{16777215, 0});
                        drawBottomKeys(g, "", "");
                    }
                    return;
                case 6: {
                    gameMap.paint(g, directGraphics);
                    drawFramedRect(g, 5 + bannerOffset, 98, 166, 24, borderColorsA);
                    Image flag = gameMap.portraits[selectedUnit.type];
                    g.drawImage(flag, 5 - bannerOffset, 98 - flag.getHeight(), 0);
                    drawCenteredText(g, DialogueScript.missionCompleteMessage, 15 - bannerOffset, 102, (byte) 1,
                            new int[]{16777215, 16777215});
                    // The banner slides in 9 px per frame from bannerOffset, and the offset is
                    // held at 0 once it passes zero.
                    if (bannerOffset > 0) {
                        bannerOffset -= 9;
                    } else {
                        bannerOffset = 0;
                    }
                    drawBottomKeys(g, "", null);
                    return;
                }
                case 7:
                    drawBackground(g);
                    drawCenteredText(g, DialogueScript.quitConfirmPrompt, 40, 96, (byte) 2,
                            new int[]{16777215, 6710886});
                    drawBottomKeys(g, "", "");
                    return;
                case 8:
                    drawOptions(g);
                    return;
                case 9:
                    drawBackground(g);
                    drawCenteredText(g, DialogueScript.eraseRecordsPrompt, 40, 82, (byte) 2,
                            new int[]{16711680, 16777215});
                    drawCenteredText(g, DialogueScript.continuePrompt, 40, 110, (byte) 2,
                            new int[]{16711680, 16777215});
                    drawBottomKeys(g, "", "");
                    return;
                case 12: {
                    int lineY = 55;
                    // The credits run in two stages. First, after onLoadDone's fade-out, the lines
                    // scroll up 4 px per frame from y 170 until their top passes -(lines * 14 -
                    // 50); 20 lines need about 100 frames. Then a fade to black shows the closing
                    // lines, and creditsDone lets a key leave.
                    if (creditsReady) {
                        g.setClip(0, 0, 176, 220);
                        if (fadeRect(g, 0, 0, 176, 220)) {
                            String[] lines = DialogueScript.moreGamesLinks;
                            for (int n = 0; n < lines.length; n++) {
                                drawCenteredText(g, lines[n], 22, lineY, (byte) 2, new int[]{16777215, 6710886});
                                lineY += 16;
                            }
                            drawBottomKeys(g, "", null);
                            creditsDone = true;
                        }
                        break;
                    }
                    directGraphics.fillPolygon(new int[]{0, 176, 176, 0}, 0, new int[]{50, 50, 170, 170}, 0, 4,
                            1996488704);
                    if (fadeRect(g, 0, 0, 176, 220)) {
                        g.setClip(0, 0, 176, 220);
                        g.setColor(0);
                        g.fillRect(0, 0, 176, 220);
                        String[] lines = getCreditLines();
                        int caretY = 170 - creditScroll;
                        int finished = 0;
                        TextBox dialogBox = new TextBox(lines, 22, caretY, 132, 14, 100,
                                Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        dialogBox.setStyle((byte) 3, 16777215, -1, 0);
                        dialogBox.draw(g);
                        // The scroll ends once the bottom of the text is within 50 px of the top
                        // of the screen.
                        if (caretY < -(dialogBox.lines.length * 14 - 50)) {
                            finished = 1;
                        }
                        if (finished == 0) {
                            creditScroll += 4;
                            return;
                        }
                        creditsReady = true;
                        setFillColor(true, 0);
                    }
                    return;
                }
                case 13:
                    drawCover(g);
                    if (!blinkHidden) {
                        drawCenteredText(g, DialogueScript.pressCenterPrompt, 40, 168, (byte) 2, new int[]{16777215, 0});
                    }
                    // The prompt toggles visibility every 8 frames.
                    if (blinkTimer >= 8) {
                        blinkTimer = 0;
                        blinkHidden = !blinkHidden;
                    }
                    blinkTimer++;
                    return;
                case 14:
                    if (fadeRect(g, 0, 0, 176, 220)) {
                        loadNextLevel();
                    }
                    return;
                case 15: {
                    gameMap.paint(g, directGraphics);
                    // The box is two lines taller than the wrapped text and sits on the bottom
                    // edge.
                    int boxHeight = 14 * (new TextBox(dialogText, 0, 5, 160, 14, 10,
                            Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL)).lines.length + 2);
                    TextBox box = new TextBox(dialogText, 0, 220 - boxHeight + 2, 160, 14, 10,
                            Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.setColor(0);
                    g.fillRect(0, 220 - boxHeight, 176, boxHeight);
                    box.draw(g);
                    drawBottomKeys(g, "", null);
                    return;
                }
                default:
                    return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void pauseGame() {
        if (gameState == 2) {
            menuOpen = true;
            try {
                if (bgm != null) {
                    bgm.pause();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Drops the five duel images and asks for a collection before play resumes.
     */
    private void releaseImages() {
        backImage = null;
        enemyPowerBar = null;
        firePoint = null;
        cursorImage = null;
        barImage = null;
        System.gc();
        Thread.yield();
    }

    /**
     * setState calls this for every load, so the cover assets are loaded again where initScreen
     * needs them.
     */
    private void releaseCover() {
        coverSprite = null;
        coverBackground = null;
        coverLand = null;
    }

    /**
     * Phase 16 slides in a dialog box with the target's text; a key resumes play once the text is
     * shown.
     */
    public final void setTarget(Unit unit) {
        this.target = unit;
        phase = 16;
        sfx.play(5, 1);
        Layout.slide = 20;
        dialogShown = false;
    }

    /**
     * Letterbox bands: the top one bandHeight tall, the bottom one from y 164 to the bottom, each
     * with a 2 px grey edge. Sets gameMap.letterboxed and always returns true.
     */
    private boolean drawBlackout(Graphics g, int bandHeight) {
        gameMap.letterboxed = true;
        g.setColor(0);
        g.fillRect(0, 0, 176, bandHeight);
        g.fillRect(0, 164, 176, 56);
        g.setColor(5526612);
        g.fillRect(0, bandHeight - 2, 176, 2);
        g.fillRect(0, 164, 176, 2);
        return true;
    }

    /**
     * Each pass holds the screen's lock while it does state work or sleeps, then repaints outside
     * the lock. A failing pass is printed and the loop continues.
     */
    public final void run() {
        while (running) {
            try {
                synchronized (this) {
                    switch (gameState) {
                        case 1:
                            // Loading work waits for drawLoading to paint once and set loadReady.
                            if (!loadReady) {
                                break;
                            }
                            initScreen();
                            Thread.sleep(frameSleep);
                            break;
                        case 2:
                            if (!loaded) {
                                gameState = 1;
                                break;
                            }
                            // Duels sleep 30 ms instead of frameSleep (50 ms), so they run at a
                            // higher frame rate.
                            if (phase == 15) {
                                Thread.sleep(30L);
                                break;
                            }
                            if (phase == 1) {
                                if (!gameMap.busy && !unitsDone) {
                                    unitsDone = true;
                                    for (int n = 0; n < listeners.size(); n++) {
                                        Unit unit = (Unit) listeners.elementAt(n);
                                        unit.activate();
                                    }
                                    listeners.removeAllElements();
                                }
                                Thread.sleep(frameSleep);
                                break;
                            }
                            Thread.sleep(frameSleep);
                            break;
                        default:
                            Thread.sleep(frameSleep);
                            break;
                    }
                }
                repaint();
                if (codeEntered && System.currentTimeMillis() - codeTime > 5000L) {
                    codeEntered = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            bobTimer++;
            if (bobTimer >= 5) {
                bobTimer = 0;
            }
        }
    }

    /**
     * Stores "0" under "record", which initScreen reads as a saved game, and the stage as "plan",
     * then asks the Unit.PLAYER unit to save itself.
     */
    private void saveProgress() {
        try {
            RecordStorage rs = new RecordStorage();
            rs.open("rms");
            rs.put("record", "0");
            recordSaved = true;
            rs.put("plan", String.valueOf(stageIndex));
            rs.close();
            if (gameMap == null) {
                return;
            }
            Unit unit = gameMap.getUnitByType(Unit.PLAYER);
            unit.save();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void saveRecord(String storeName, String key, String value) {
        try {
            RecordStorage store = new RecordStorage();
            store.open(storeName);
            store.put(key, value);
            store.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Walks from the centre of the path grid to the given cell; returns the map cells to visit.
    private Vector tracePath(int cell, byte range) {
        // The moveGrid index converts to pathGrid coordinates by adding 1. For range 5 the start
        // is (3,3) in a 7-wide grid, and cell 7 becomes target (3,2). Steps repeat until one
        // reaches the target's map cell; a stuck step returns null. The start cell is removed, so
        // the path begins with the first move.
        Vector visited = new Vector();
        Vector path = new Vector();
        byte currentX = (byte) (range / 2 + 1);
        byte currentY = (byte) (range / 2 + 1);
        byte targetX = (byte) (cell % range + 1);
        byte targetY = (byte) (cell / range + 1);
        byte width = (byte) (range + 2);
        path.addElement(pathGrid[currentY * width + currentX]);
        visited.addElement(currentX + "" + currentY);
        byte x = currentX;
        byte y = currentY;
        byte[] targetCell = pathGrid[targetY * width + targetX];
        byte[] step;
        do {
            step = stepCellPath(x, y, targetX, targetY, width, visited);
            if (step == null) {
                return null;
            }
            path.addElement(new byte[]{step[0], step[1]});
            visited.addElement(step[2] + "" + step[3]);
            x = step[2];
            y = step[3];
        } while (step[0] != targetCell[0] || step[1] != targetCell[1]);
        path.removeElementAt(0);
        return path;
    }

    /**
     * If the first trace fails, the second one avoids the first step the failed trace took.
     */
    private Vector findPathOrFallback(int cell, byte range) {
        refreshPath = true;
        Vector result = tracePath(cell, range);
        if (result == null) {
            retryPath = true;
            result = tracePath(cell, range);
        }
        return result;
    }

    /**
     * Kinds 1 and 3 show paged text, and kind 2 shows the two settings. fromPauseMenu decides where
     * backing out goes.
     */
    private void setMenuMode(boolean fromPauseMenu, byte kind) {
        this.menuKind = kind;
        gameState = 8;
        this.fromPauseMenu = fromPauseMenu;
        // The cursor and labels reset for each opening; kind 2 leaves optionLabels null and keeps
        // the previous optionBox.
        optionCursor = 0;
        optionLabels = null;
        if (this.menuKind == 1) {
            optionLabels = DialogueScript.introductionText;
        } else if (this.menuKind == 3) {
            optionLabels = DialogueScript.creditsLines;
        }
        if (optionLabels != null) {
            if (this.menuKind == 1) {
                optionBox = new TextBox(optionLabels, 0, 28, 160, 14, lineLimit,
                        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                optionBox.setStyle((byte) 0, 16777215, 6710886, 0);
                return;
            }
            if (this.menuKind == 3) {
                optionBox = new TextBox(optionLabels, 0, 28, 176, 14, lineLimit,
                        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                optionBox.setStyle((byte) 3, 16777215, 6710886, 0);
            }
        }
    }

    /**
     * Called by MIDP when the canvas shows again: resumes the sound of gameState 11 or loops the
     * credits music of 12.
     */
    public final void showNotify() {
        switch (gameState) {
            case 11:
                sfx.play(1, 1);
                return;
            case 12:
                cutsceneMusic.play(0, -1);
                break;
            default:
                break;
        }
    }

    /**
     * Callers load the script first. This enters phase 4, loops the stage music and starts the
     * first command.
     */
    private void startScript() {
        gameState = 2;
        phase = 4;
        scriptRunning = true;
        try {
            bgm.play(0, -1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            processScript();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showStory() {
        waitingIntro = false;
        setupStoryBox((short) 5, (short) 12, DialogueScript.storyText, (byte) 11);
        sceneReady = false;
        gameState = 4;
        // Only stage 0 shows the story text; for other stages paint goes straight to startStage.
        showIntroText = stageIndex == 0;
        drawnFlag = false;
        setFillColor(false, 0);
    }

    /**
     * Phase 14 fades out from black over the map, then starts the script or resumes play.
     */
    private void startStage() {
        gameState = 2;
        phase = 14;
        setFillColor(false, 0);
    }

    /**
     * Starts a load. A continue (4) reads the saved stage before initScreen uses stageIndex. The
     * load flags reset so that run() waits for drawLoading, and a helper thread repaints every 20
     * ms until initScreen clears repainting.
     */
    private void setState(byte state) throws Exception {
        if (state == 4) {
            loadSavedPlan();
        }
        if (bgm != null) {
            bgm.pause();
        }
        gameState = 1;
        menuOpen = false;
        pendingState = state;
        releaseCover();
        loadProgress = 0;
        loadTarget = 176;
        loadReady = false;
        loadDone = false;
        loaded = false;
        // Keeps repainting the loading screen until initScreen() clears the flag.
        new Thread() {
            private final GameScreen screen;

            {
                screen = GameScreen.this;
                GameScreen.repainting = true;
            }

            public final void run() {
                while (true) {
                    try {
                        while (true) {
                            screen.repaint(0, 0, 176, 220);
                            if (!GameScreen.repainting) {
                                break;
                            }
                            Thread.sleep(20L);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    screen.repaint(0, 0, 176, 220);
                    return;
                }
            }
        }.start();
        loadTicks = 0;
        loadCursor = 0;
    }

    /**
     * Restores the stage from its .rdd state file and goes back to free play.
     */
    private void reloadLevel() throws Exception {
        gameMap.loadState("/res/" + stageIndex + ".rdd", false);
        resumeLevel();
    }

    private void resumeLevel() {
        scriptRunning = false;
        gameState = 2;
        phase = 2;
        selectedUnit.focus(false);
    }

    private void setupStoryBox(short x, short bannerY, String text, byte lines) {
        // With cellSize 28 the indent is 4, giving a 168 px wide box; the x parameter does not
        // affect placement.
        short indent = (short) ((176 - cellSize * 6) / 2);
        pendingList = new Vector();
        bannerX = indent;
        this.bannerY = bannerY;
        storyBox = new TextBox(text, bannerX, this.bannerY, 176 - indent * 2, 14, 13,
                Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        storyBox.setStyle((byte) 0, 16777215, 6710886, 0);
    }

    private void toggleSound() {
        if (MusicPlayer.muted) {
            if (bgm != null) {
                bgm.pause();
            }
            return;
        }
        sfx.play(0, 1);
    }

    private static void toggleSoundFlag() {
        MusicPlayer.muted = !MusicPlayer.muted;
    }

    // Runs the next script command; each command is an opcode string, mostly followed by its arguments.
    private void processScript() throws Exception {
        if (script.size() <= 0) {
            return;
        }
        if (scriptBusy) {
            return;
        }
        scriptBusy = true;
        phase = 4;
        // The front element must be an opcode string; loadScript stores every opcode that way.
        byte op = Byte.parseByte((String) script.elementAt(0));
        stateCode = op;
        script.removeElementAt(0);
        if (selectedUnit != null) {
            selectedUnit.active = false;
        }
        unitIds = null;
        switch (op) {
            case -111:
                endScript();
                scriptBusy = false;
                return;
            case -110:
            case -107:
            case -103:
            case -98:
            case -97:
            case -96:
            case -92:
            case -91:
            case -90:
            case -89: {
                Unit unit = null;
                // Each record's first byte is a unit id; -107 also reads bytes 1 and 2 as the
                // destination.
                byte[][] args = (byte[][]) script.elementAt(0);
                unitIds = new byte[args.length];
                for (int i = 0; i < args.length; i++) {
                    unit = gameMap.getUnit(args[i][0]);
                    unitIds[i] = args[i][0];
                    switch (op) {
                        case -110:
                            unit.flash();
                            break;
                        case -107:
                            unit.moveTo(args[i][1], args[i][2]);
                            break;
                        case -103:
                            unit.appear();
                            break;
                        case -97:
                            unit.emoting = true;
                            break;
                        case -96:
                            unit.highlighted = true;
                            break;
                        case -92:
                            unit.startAction();
                            break;
                        case -91:
                            unit.pose = 13;
                            break;
                        case -90:
                            unit.celebrate();
                            break;
                        case -89:
                            unit.pose = 15;
                            break;
                        default:
                            break;
                    }
                }
                selectedUnit = unit;
                selectedUnit.focus(false);
                script.removeElementAt(0);
                delayCounter = 20;
                break;
            }
            case -109: {
                byte[][] args = (byte[][]) script.elementAt(0);
                for (int i = 0; i < args.length; i++) {
                    Unit unit = gameMap.getUnit(args[i][0]);
                    unit.setDirection(args[i][1]);
                }
                script.removeElementAt(0);
                setPhaseFour();
                break;
            }
            // The argument is the String[] loadScript took from DialogueScript.
            case -108: {
                String[] lines = (String[]) script.elementAt(0);
                script.removeElementAt(0);
                startTips(lines);
                break;
            }
            case -106:
                setPhaseFour();
                // Only the first line is shown; runStateTick draws it until a key in keyPressed
                // starts the next command.
                pendingMessage = ((String[]) script.elementAt(0))[0];
                script.removeElementAt(0);
                break;
            case -105: {
                // Record: start x, start y, end x, end y in map cells. Pixels are cell *
                // tileWidth, plus half a tile on odd rows, and row * tileHeight / 2. With tiles 32
                // x 16, cell (2,3) is x 80, y 24. The vertical step direction comes from comparing
                // rows.
                byte[] args = ((byte[][]) script.elementAt(0))[0];
                gameMap.centerOn(args[0], args[1], true);
                moveX = args[0] * gameMap.tileWidth;
                if (args[1] % 2 != 0) {
                    moveX += gameMap.tileWidth / 2;
                }
                moveY = args[1] * gameMap.tileHeight / 2;
                moveDestX = args[2] * gameMap.tileWidth;
                if (args[3] % 2 != 0) {
                    moveDestX += gameMap.tileWidth / 2;
                }
                moveDestY = args[3] * gameMap.tileHeight / 2;
                moveDx = (byte) (moveX == moveDestX ? 0 : moveX > moveDestX ? 4 : -4);
                moveDy = (byte) (args[1] == args[3] ? 0 : args[1] > args[3] ? 4 : -4);
                script.removeElementAt(0);
                break;
            }
            case -104:
                // The first byte of the record is the frame count for the delay.
                delayCounter = ((byte[][]) script.elementAt(0))[0][0];
                script.removeElementAt(0);
                break;
            case -95:
                setFillColor(true, 0);
                break;
            case -94:
                setFillColor(false, 0);
                break;
            case -93:
            case 2: {
                // Record: unit id, target x, target y, focus flag. A flag of 1 makes that unit the
                // selected one; otherwise the last unit listed is selected.
                byte[][] args = (byte[][]) script.elementAt(0);
                int focused = 0;
                Unit unit = null;
                for (int i = 0; i < args.length; i++) {
                    byte[] arg = args[i];
                    unit = gameMap.getUnit(arg[0]);
                    if (arg[3] == 1) {
                        if (selectedUnit != null) {
                            selectedUnit.active = false;
                        }
                        selectedUnit = unit;
                        unit.focus(false);
                        focused = 1;
                    }
                    unit.setPath(computePath(unit, arg[1], arg[2]));
                    if (op == -93) {
                        unit.autoMove = true;
                    }
                }
                if (focused == 0) {
                    selectedUnit = unit;
                }
                setPhaseFour();
                script.removeElementAt(0);
                break;
            }
            // No behaviour is written for these; their argument element is dropped so that the
            // next command starts with its opcode string.
            case 8:
            case -4:
                script.removeElementAt(0);
                break;
            default:
                break;
        }
        // The busy guard is released and the tick count restarts for the new command's wait.
        scriptBusy = false;
        stateCode = op;
        waitTicks = 0;
    }
}
