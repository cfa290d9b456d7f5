import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped at word boundaries to a width in pixels, shown one page of lines at a time.
 */
public class TextBox {
    public String[] lines;
    public int page;
    public int pageCount;
    private int x;
    private int y;
    private int width;
    private int lineHeight;
    private int linesPerPage;
    private Font font;
    // Until setStyle is called: left aligned, white, no outline (GameScreen draws some boxes on
    // black without a style).
    private byte align = 0;
    private int color = 0xFFFFFF;
    private int outline = -1;

    public TextBox(String text, int x, int y, int width, int lineHeight, int linesPerPage, Font font) {
        this(new String[]{text}, x, y, width, lineHeight, linesPerPage, font);
    }

    public TextBox(String[] paragraphs, int x, int y, int width, int lineHeight, int linesPerPage, Font font) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.lineHeight = lineHeight;
        this.linesPerPage = linesPerPage;
        this.font = font;
        Vector out = new Vector();
        for (int n = 0; n < paragraphs.length; n++) {
            wrap(paragraphs[n], out);
        }
        lines = new String[out.size()];
        out.copyInto(lines);
        page = 0;
        pageCount = Math.max(1, (lines.length + linesPerPage - 1) / linesPerPage);
    }

    // One paragraph: words joined by single spaces while they fit; a word wider than the box is cut
    // by characters. An empty (or null) paragraph gives one blank line.
    private void wrap(String text, Vector out) {
        int start = out.size();
        String line = "";
        if (text != null) {
            int i = 0;
            int length = text.length();
            while (i < length) {
                if (text.charAt(i) == ' ') {
                    i++;
                    continue;
                }
                int end = text.indexOf(' ', i);
                if (end < 0) {
                    end = length;
                }
                String word = text.substring(i, end);
                i = end;
                String joined = line.length() == 0 ? word : line + " " + word;
                if (font.stringWidth(joined) <= width) {
                    line = joined;
                    continue;
                }
                if (line.length() > 0) {
                    out.addElement(line);
                }
                while (word.length() > 1 && font.stringWidth(word) > width) {
                    int cut = 1;
                    while (cut < word.length() - 1 && font.stringWidth(word.substring(0, cut + 1)) <= width) {
                        cut++;
                    }
                    out.addElement(word.substring(0, cut));
                    word = word.substring(cut);
                }
                line = word;
            }
        }
        if (line.length() > 0 || out.size() == start) {
            out.addElement(line);
        }
    }

    /**
     * align 0 is left, 3 centres each line in [x, x + width]. A negative outline means none;
     * otherwise it is the colour of a 1 px outline (0 is black). The last argument is not used.
     */
    public void setStyle(byte align, int color, int outline, int unused) {
        this.align = align;
        this.color = color;
        this.outline = outline;
    }

    public void draw(Graphics g) {
        g.setFont(font);
        int last = Math.min((page + 1) * linesPerPage, lines.length);
        int lineY = y;
        for (int n = page * linesPerPage; n < last; n++) {
            String s = lines[n];
            int lineX = x;
            if (align == 3) {
                lineX = x + (width - font.stringWidth(s)) / 2;
            }
            if (outline >= 0) {
                g.setColor(outline);
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        if (dx != 0 || dy != 0) {
                            g.drawString(s, lineX + dx, lineY + dy, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
            g.setColor(color);
            g.drawString(s, lineX, lineY, Graphics.TOP | Graphics.LEFT);
            lineY += lineHeight;
        }
    }

    /**
     * mode 1 (help and about pages): UP (gameAction 1) shows the previous page, DOWN (6) the next;
     * returns false. Modes 0 (tips) and 2 (story): true when the last page was showing, otherwise
     * shows the next page and returns false.
     */
    public boolean handleKey(int key, int gameAction, byte mode) {
        if (mode == 1) {
            if (gameAction == Canvas.UP && page > 0) {
                page--;
            } else if (gameAction == Canvas.DOWN && page < pageCount - 1) {
                page++;
            }
            return false;
        }
        if (page >= pageCount - 1) {
            return true;
        }
        page++;
        return false;
    }
}
