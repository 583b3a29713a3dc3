/*
 * Float pair with the same mutable fields, equality and hashing as AbsolutePoint. scaleDown turns
 * it into a new AbsolutePoint by dividing both coordinates by one factor.
 */
package app.view.util;

import kotlin.jvm.internal.Intrinsics;

public final class ScaledPoint {
    public float x;
    public float y;

    public ScaledPoint() {
        this(0.0f, 0.0f);
    }

    /**
     * Divides both coordinates by factor. A zero factor gives infinite or NaN values and does not throw.
     */
    public static AbsolutePoint scaleDown(ScaledPoint scaledPoint, float factor) {
        AbsolutePoint absolutePoint = new AbsolutePoint();
        // getClass throws NullPointerException here for a null scaledPoint, before anything is
        // divided.
        scaledPoint.getClass();
        // Example: (10, 20) with factor 2 gives (5, 10), and the input point is left unchanged.
        absolutePoint.set(Float.valueOf(scaledPoint.x / factor), Float.valueOf(scaledPoint.y / factor));
        return absolutePoint;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("ScaledPoint(x=");
        sb.append(this.x);
        sb.append(", y=");
        sb.append(this.y);
        sb.append(')');
        return sb.toString();
    }

    public ScaledPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ScaledPoint)) {
            return false;
        }
        ScaledPoint other = (ScaledPoint) obj;
        // NaN matches NaN and 0.0f differs from -0.0f here, as in Float.equals and Float.hashCode.
        if (!Intrinsics.areEqual(Float.valueOf(this.x), Float.valueOf(other.x))) {
            return false;
        }
        if (!Intrinsics.areEqual(Float.valueOf(this.y), Float.valueOf(other.y))) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return Float.hashCode(this.y) + (Float.hashCode(this.x) * 31);
    }
}
