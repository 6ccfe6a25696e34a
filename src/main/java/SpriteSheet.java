import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the frames of one image whose cells stand side by side, or, for the text font, strings
 * in the system font.
 */
final class SpriteSheet {

    // Text colours by align: 0 highlighted, 1 normal, 2 special.
    static final int[] COLORS = { 0xFFFFFF, 0x202020, 0x0070E0 };
    static final int LINE_HEIGHT = 12;

    int align;
    Image image;
    int cellWidth, cellHeight, frameCount, anchor;
    Font font;

    /**
     * A sheet of cells cellWidth wide; each frame is drawn at its anchor point.
     */
    SpriteSheet(String path, int cellWidth, int anchor) {
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            image = Image.createImage(cellWidth, cellWidth);
        }
        this.cellWidth = cellWidth;
        cellHeight = image.getHeight();
        frameCount = Math.max(1, image.getWidth() / cellWidth);
        this.anchor = anchor;
    }

    /**
     * The text font.
     */
    SpriteSheet(Font font) {
        this.font = font;
    }

    void drawFrame(Graphics g, int frame, int x, int y, int a, int b, int c) {
        if (image == null) {
            return;
        }
        frame = (frame % frameCount + frameCount) % frameCount;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= cellWidth >> 1;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= cellHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= cellHeight;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, cellWidth, cellHeight);
        g.drawImage(image, x - frame * cellWidth, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Draws the animation frame the frame counter has reached.
     */
    void drawFrame(Graphics g, int x, int y, int a, int b, int c) {
        drawFrame(g, GameCanvas.frameCounter % frameCount, x, y, a, b, c);
    }

    int measureWidth(String s) {
        return font.stringWidth(s);
    }

    /**
     * One line at an anchor made of Graphics' bits; with no vertical bit the top is used, and
     * VCENTER centres the line on y.
     */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        s = s.replace('_', ' ');
        int w = font.stringWidth(s);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= LINE_HEIGHT >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= LINE_HEIGHT;
        }
        g.setFont(font);
        g.setColor(COLORS[align]);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Splits at '|', a backslash-n and newlines.
     */
    static String[] splitLines(String s) {
        java.util.Vector lines = new java.util.Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\' && i + 1 < s.length() && (s.charAt(i + 1) == 'n' || s.charAt(i + 1) == 'N')) {
                i++;
                ch = '\n';
            }
            if (ch == '|' || ch == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            } else {
                line.append(ch);
            }
        }
        lines.addElement(line.toString());
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /**
     * Several lines, the block placed at the anchor as one line would be.
     */
    void drawText(Graphics g, String s, int x, int y, int anchor) {
        String[] lines = splitLines(s);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= (lines.length - 1) * LINE_HEIGHT >> 1;
        }
        for (int i = 0; i < lines.length; i++) {
            drawString(g, lines[i], x, y + i * LINE_HEIGHT, anchor);
        }
    }

    /**
     * Inserts '|' breaks so that no line is wider than width.
     */
    String wrapText(String s, int width) {
        String[] lines = splitLines(s);
        StringBuffer out = new StringBuffer();
        for (int l = 0; l < lines.length; l++) {
            if (l > 0) {
                out.append('|');
            }
            String rest = lines[l];
            while (font.stringWidth(rest.replace('_', ' ')) > width) {
                int cut = rest.length() - 1;
                while (cut > 0 && font.stringWidth(rest.substring(0, cut).replace('_', ' ')) > width) {
                    cut--;
                }
                int space = rest.lastIndexOf(' ', cut);
                if (space > 0) {
                    cut = space;
                }
                out.append(rest.substring(0, Math.max(1, cut))).append('|');
                rest = rest.substring(Math.max(1, cut)).trim();
            }
            out.append(rest);
        }
        return out.toString();
    }

    int measureLines(String s, int width) {
        return splitLines(wrapText(s, width)).length;
    }

    void drawStringClipped(Graphics g, String s, int x, int y, int width, int anchor) {
        drawText(g, wrapText(s, width), x, y, anchor);
    }

    /**
     * Draws count wrapped lines starting at line first.
     */
    void drawStringClipped(Graphics g, String s, int x, int y, int width, int anchor, int first, int count) {
        String[] lines = splitLines(wrapText(s, width));
        for (int i = first; i < lines.length && i < first + count; i++) {
            drawString(g, lines[i], x, y + (i - first) * LINE_HEIGHT, anchor);
        }
    }
}
