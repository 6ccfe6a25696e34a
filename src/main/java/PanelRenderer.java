import javax.microedition.lcdui.Graphics;

/**
 * A paged panel: each page has two halves, and paint draws the current one and reports the
 * cursor position it leaves.
 */
final class PanelRenderer {

    int page, pageHalf, row, column;

    void setPage(int p) {
        page = p;
        row = 0;
        column = 0;
    }

    void paint(Graphics g) {
        GameCanvas.drawPanel(g, 4, 40 + pageHalf * 170, 232, 160, 9);
        GameCanvas.textFont.align = 1;
        GameCanvas.textFont.drawString(g, (page + 1) + " / " + (pageHalf + 1), 120, 50 + pageHalf * 170, 1);
        row = pageHalf;
        column = page;
    }
}
