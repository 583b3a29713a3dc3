/*
 * Shape kinds a ShapeStyle can take; Solid is that class's default.
 */
package app.overlay;

public enum ShapeType {
    Empty,
    Image,
    Solid,
    Outline,
    Text,
    Select,
    Icon,
}
