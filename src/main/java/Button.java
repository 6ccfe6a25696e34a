/**
 * A rectangular touch region that stands for one key code.
 */
final class Button {

    int x, y, w, h;
    int keyCode;

    Button(int x, int y, int w, int h, int keyCode, int unused) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.keyCode = keyCode;
    }

    // Edges are inclusive on the left and top, exclusive on the right and bottom.
    boolean contains(int px, int py) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }
}
