/*
 * Four integer coordinates, a start corner and an end corner, compared by value; only startX can
 * change after construction.
 */
package app.overlay;

public final class Bounds {
    public int startX;
    public final int startY;
    public final int endX;
    public final int endY;

    public Bounds(int startX, int startY, int endX, int endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof Bounds)) return false;
        Bounds other = (Bounds) obj;
        return other.startX == startX && other.startY == startY && other.endX == endX && other.endY == endY;
    }

    @Override
    public final int hashCode() {
        // The hash comes from the "startX:startY:endX:endY" string, so equal Bounds always hash
        // the same, as equals requires.
        StringBuilder sb = new StringBuilder();
        sb.append(this.startX);
        sb.append(":");
        sb.append(this.startY);
        sb.append(":");
        sb.append(this.endX);
        sb.append(":");
        sb.append(this.endY);
        return sb.toString().hashCode();
    }
}
