import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image cut into a grid of equal frames: columns are frames, rows are rows.
 */
public class ImageStrip {
    public int frameWidth;
    public int frameHeight;
    private Image image;

    public ImageStrip(String png, int frameWidth, int frameHeight) throws IOException {
        image = Image.createImage(png);
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    // row and frame are 1-based; (x, y) is the frame's top left. The clip ends as the whole screen.
    public void draw(Graphics g, int x, int y, int row, int frame) {
        g.setClip(x, y, frameWidth, frameHeight);
        g.drawImage(image, x - (frame - 1) * frameWidth, y - (row - 1) * frameHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 220);
    }
}
