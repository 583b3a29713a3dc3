/*
 * Mutable pair of float coordinates with value equality. plus returns a new sum point and leaves
 * both operands unchanged, while copyFrom and set overwrite this point in place.
 */
package app.view.util;

import kotlin.jvm.internal.Intrinsics;

public final class AbsolutePoint {
    public float x;
    public float y;

    public AbsolutePoint() {
        this(0.0f, 0.0f);
    }

    /**
     * Copies other's x and y into this point. A null other throws NullPointerException.
     */
    public final void copyFrom(AbsolutePoint other) {
        set(Float.valueOf(other.x), Float.valueOf(other.y));
    }

    public final AbsolutePoint plus(AbsolutePoint other) {
        Intrinsics.checkNotNullParameter(other, "absolutePoint");
        // Example: (1, 2) plus (3, 4) gives a new (4, 6).
        return new AbsolutePoint(this.x + other.x, this.y + other.y);
    }

    /**
     * Unboxing throws NullPointerException on a null argument. x is assigned before y is unboxed,
     * so a null y leaves x already updated.
     */
    public final void set(Float x, Float y) {
        this.x = x.floatValue();
        this.y = y.floatValue();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("AbsolutePoint(x=");
        sb.append(this.x);
        sb.append(", y=");
        sb.append(this.y);
        sb.append(')');
        return sb.toString();
    }

    public AbsolutePoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AbsolutePoint)) {
            return false;
        }
        AbsolutePoint other = (AbsolutePoint) obj;
        // Boxed comparison follows Float.equals: NaN matches NaN and 0.0f differs from -0.0f,
        // which agrees with Float.hashCode below.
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
