/*
 * Stores a rectangle as edge coordinates plus an index, derived from an origin and a size.
 */
package unnamed;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class ViewBounds {
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;
    public final int index;

    /**
     * Right and bottom add the size to the origin: x 10 with width 30 gives left 10 and right 40.
     */
    public ViewBounds(float x, float y, float width, float height, int index) {
        left = x;
        top = y;
        right = left + width;
        bottom = top + height;
        this.index = index;
    }

    public final float getBottom() {
        return bottom;
    }

    public final float getLeft() {
        return left;
    }

    public final float getRight() {
        return right;
    }

    public final float getTop() {
        return top;
    }

    public final int getIndex() {
        return index;
    }
}
