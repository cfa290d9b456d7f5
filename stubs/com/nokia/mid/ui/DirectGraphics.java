package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's own com.nokia.mid.ui library, which no package registry serves; only what
 * the game calls.
 * A class rather than the phone's interface, since DirectUtils is the only thing that makes one.
 */
public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Fills the polygon (xs[i] + xOff, ys[i] + yOff) with argb, its alpha blended over what is drawn.
     * A pixel is inside when its centre is (even-odd rule, tested row by row). The covered pixels
     * become an ARGB image the size of the polygon's box within the clip, drawn at the box's corner.
     */
    public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
        if ((argb >>> 24) == 0 || n < 3) {
            return;
        }
        int minX = xs[0] + xOff;
        int maxX = minX;
        int minY = ys[0] + yOff;
        int maxY = minY;
        for (int i = 1; i < n; i++) {
            minX = Math.min(minX, xs[i] + xOff);
            maxX = Math.max(maxX, xs[i] + xOff);
            minY = Math.min(minY, ys[i] + yOff);
            maxY = Math.max(maxY, ys[i] + yOff);
        }
        int left = Math.max(minX, g.getClipX());
        int right = Math.min(maxX, g.getClipX() + g.getClipWidth());
        int top = Math.max(minY, g.getClipY());
        int bottom = Math.min(maxY, g.getClipY() + g.getClipHeight());
        if (right <= left || bottom <= top) {
            return;
        }
        int w = right - left;
        int h = bottom - top;
        int[] rgb = new int[w * h];
        double[] cross = new double[n];
        for (int row = 0; row < h; row++) {
            double cy = top + row + 0.5;
            int count = 0;
            for (int i = 0, j = n - 1; i < n; j = i++) {
                double y0 = ys[j] + yOff;
                double y1 = ys[i] + yOff;
                if ((y0 <= cy) != (y1 <= cy)) {
                    double x0 = xs[j] + xOff;
                    double x1 = xs[i] + xOff;
                    cross[count++] = x0 + (cy - y0) * (x1 - x0) / (y1 - y0);
                }
            }
            sort(cross, count);
            for (int k = 0; k + 1 < count; k += 2) {
                // Pixel px is inside when px + 0.5 lies in [cross[k], cross[k + 1]).
                int from = Math.max(left, (int) Math.ceil(cross[k] - 0.5));
                int to = Math.min(right, (int) Math.ceil(cross[k + 1] - 0.5));
                for (int px = from; px < to; px++) {
                    rgb[row * w + px - left] = argb;
                }
            }
        }
        g.drawImage(Image.createRGBImage(rgb, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
    }

    private static void sort(double[] a, int count) {
        for (int i = 1; i < count; i++) {
            double v = a[i];
            int j = i - 1;
            while (j >= 0 && a[j] > v) {
                a[j + 1] = a[j];
                j--;
            }
            a[j + 1] = v;
        }
    }
}
