/*
 * FrameLayout layout params used as a rectangle: leftMargin and topMargin give its origin, and
 * width and height give its size. The geometry helpers compute edges, center, overlap and union
 * from those four fields and return new instances instead of changing this one.
 */
package app.overlay;

import android.widget.FrameLayout;

import kotlin.jvm.internal.Intrinsics;

public final class FrameParams extends FrameLayout.LayoutParams {
    public static final int UNSET;

    static {
        UNSET = 0;
    }

    public FrameParams(Point origin, Size size) {
        this(origin.x, origin.y, size.width, size.height);
    }

    public FrameParams(int width, int height) {
        super(width, height);
    }

    public FrameParams(int leftMargin, int topMargin, int width, int height) {
        super(width, height);
        // The super constructor only takes a size, so the origin is written into the margins
        // afterwards.
        super.leftMargin = leftMargin;
        super.topMargin = topMargin;
    }

    public final Size size() {
        return new Size(width, height);
    }

    public final int right() {
        return leftMargin + width;
    }

    public final int bottom() {
        return topMargin + height;
    }

    /**
     * Tests overlap. Edges are inclusive, so rectangles that only touch
     * count as overlapping.
     */
    public final boolean intersects(FrameParams other) {
        Intrinsics.checkNotNullParameter(other, "frame");
        // Example: (0,0,10,10) and (10,0,5,5) share the edge x = 10, so no test fails and the
        // result is true.
        if (other.leftMargin > right()) return false;
        if (other.topMargin > bottom()) return false;
        if (other.right() < leftMargin) return false;
        return other.bottom() >= topMargin;
    }

    public final Point topLeft() {
        return new Point(leftMargin, topMargin);
    }

    public final Point center() {
        int cx = leftMargin + (width / 2);
        int cy = topMargin + (height / 2);
        return new Point(cx, cy);
    }

    public final FrameParams inset(int dx, int dy) {
        // Moves each edge inward: (0,0,100,50) inset by (10,5) becomes (10,5,80,40); negative
        // values grow the frame, and insets over half the size give a negative width or height.
        return new FrameParams(leftMargin + dx, topMargin + dy, width - (dx * 2), height - (dy * 2));
    }

    public final FrameParams translate(int dx, int dy) {
        return new FrameParams(leftMargin + dx, topMargin + dy, width, height);
    }

    public final FrameParams union(FrameParams other) {
        Intrinsics.checkNotNullParameter(other, "otherRect");
        FrameParams result = new FrameParams(0, 0, 0, 0);
        result.leftMargin = Math.min(other.leftMargin, leftMargin);
        result.topMargin = Math.min(other.topMargin, topMargin);
        // Width and height run from the new origin to the farther right and bottom edges;
        // (0,0,10,10) with (20,5,10,10) gives (0,0,30,15).
        result.width = Math.max(other.right(), right()) - result.leftMargin;
        result.height = Math.max(other.bottom(), bottom()) - result.topMargin;
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof FrameParams)) return false;
        FrameParams other = (FrameParams) obj;
        return leftMargin == other.leftMargin
                && topMargin == other.topMargin
                && width == other.width
                && height == other.height;
    }

    @Override
    public final int hashCode() {
        // Summing the four fields agrees with equals, though different frames can share a sum and
        // so a hash.
        int sum = leftMargin + topMargin;
        return sum + width + height;
    }
}
