// Screen positions of the duel (phase 15) on the 176x220 screen. The cursor runs between x 15
// and 135 and hits when its centre comes within 5 px of the fire point's centre (onFireKey).
public final class Layout {
    public static int backX = 0;
    public static int backY = 20;
    public static int leftX = 24;
    public static int leftY = 60;
    public static int rightX = 112;
    public static int rightY = 60;
    public static int powerBarX = 28;
    public static int powerBarY = 6;
    public static int hpBarX = 30;
    public static int hpBarY = 8;
    public static int frameX = 10;
    public static int frameY = 198;
    public static int panelWidth = 80;
    public static int barX = 13;
    public static int barY = 177;
    public static int firePointX = 75;
    public static int firePointY = 170;
    public static int firePointWidth = 24;
    public static int firePointHeight = 26;
    public static int cursorX = 15;
    public static int cursorY = 170;
    public static int cursorSize = 26;
    public static int cursorSpeed = 4;
    public static int slide;
}
