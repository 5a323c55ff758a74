/*
 * Mutable integer rectangle whose right and bottom edges are exclusive, clipped in place by
 * intersect and tested against points by contains.
 */
package cynolia;

public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rect() {
    }

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void copyFrom(Rect r) {
        x = r.x;
        y = r.y;
        width = r.width;
        height = r.height;
    }

    public final boolean intersect(Rect r) {
        // Rectangles that only touch at an edge count as disjoint, and this rectangle is zeroed.
        if (r.x >= x + width || r.y >= y + height || x >= r.x + r.width || y >= r.y + r.height) {
            x = y = width = height = 0;
            return false;
        }

        // Moving a near edge inward shrinks the size by the same amount: x=0,width=10 against
        // r.x=3 gives x=3,width=7.
        if (x < r.x) {
            width -= r.x - x;
            x = r.x;
        }

        if (y < r.y) {
            height -= r.y - y;
            y = r.y;
        }

        // Far edges are clipped after the origin moves, so width is measured from the new x.
        if (x + width > r.x + r.width) {
            width = (r.x + r.width) - x;
        }

        if (y + height > r.y + r.height) {
            height = (r.y + r.height) - y;
        }

        // Reached when this rectangle started with a non-positive width or height.
        if (width <= 0 || height <= 0) {
            return false;
        }

        return true;
    }

    public final boolean contains(int px, int py) {
        // A point on x+width or y+height lies outside.
        return px >= x && py >= y && px < x + width && py < y + height;
    }
}
