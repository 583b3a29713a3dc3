/*
 * Mutable holder for an Integer that may be null.
 */
package app.overlay;

public final class NullableInt {
    public Integer value;
}
