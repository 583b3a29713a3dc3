/*
 * Width and height pair compared by value, where only height can change after construction; the
 * hash comes from the "width:height" string so it agrees with equals.
 */
package app.overlay;

public final class Size {
    public final int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof Size)) return false;
        Size other = (Size) obj;
        return other.width == width && other.height == height;
    }

    @Override
    public final int hashCode() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.width);
        sb.append(":");
        sb.append(this.height);
        return sb.toString().hashCode();
    }
}
