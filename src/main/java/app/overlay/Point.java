/*
 * Mutable integer x and y pair compared by value, with a hash taken from the "x:y" string so equal
 * points hash alike.
 */
package app.overlay;

public final class Point {
    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof Point)) return false;
        Point other = (Point) obj;
        return x == other.x && y == other.y;
    }

    @Override
    public final int hashCode() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.x);
        sb.append(":");
        sb.append(this.y);
        return sb.toString().hashCode();
    }
}
