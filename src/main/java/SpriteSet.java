import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite: a png of frames side by side and a .dat listing each action's frames.
 */
public class SpriteSet {
    public int frameWidth;
    public int frameHeight;
    private Image image;
    private byte[][] actions;
    private int action;
    private int frame;

    public SpriteSet(String dat, String png) throws IOException {
        image = Image.createImage(png);
        // .dat format, all unsigned bytes: frame width, frame height, action count, then per action
        // its frame count followed by that many frame indexes. Frame i is the png's column
        // x = i * frameWidth (the png holds the frames side by side, left to right).
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(dat));
        try {
            frameWidth = dis.readUnsignedByte();
            frameHeight = dis.readUnsignedByte();
            actions = new byte[dis.readUnsignedByte()][];
            for (int a = 0; a < actions.length; a++) {
                actions[a] = new byte[dis.readUnsignedByte()];
                for (int f = 0; f < actions[a].length; f++) {
                    actions[a][f] = (byte) dis.readUnsignedByte();
                }
            }
        } finally {
            dis.close();
        }
    }

    // Picks the action; its animation restarts only when the action changes.
    public void setAction(int a) {
        if (a != action) {
            action = a;
            frame = 0;
        }
    }

    // (x, y) is the bottom centre of the frame. Each call shows the next frame of the action, looping.
    public void draw(Graphics g, int x, int y) {
        byte[] frames = actions[action];
        if (frames.length == 0) {
            return;
        }
        if (frame >= frames.length) {
            frame = 0;
        }
        int left = x - frameWidth / 2;
        int top = y - frameHeight;
        int index = frames[frame] & 0xFF;
        g.setClip(left, top, frameWidth, frameHeight);
        g.drawImage(image, left - index * frameWidth, top, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 220);
        frame++;
    }
}
