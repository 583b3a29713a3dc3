/*
 * Mutable style options for a drawn shape, starting as a Solid shape with Icons.Unknown.
 */
package app.overlay;

import android.content.Context;
import android.view.ViewGroup;

import app.theme.Dimens;
import app.theme.Icons;

public final class ShapeStyle {
    public ViewGroup container;
    public int padding;
    public int inset;
    public Float titleFontSize;
    public String label;
    public Float fontSize;
    public Integer color;
    public boolean inverted;
    public int marginTop;
    public ShapeType shape;
    public Icons icon;

    public ShapeStyle() {
        this.shape = ShapeType.Solid;
        this.icon = Icons.Unknown;
    }

    public ShapeStyle(Context context) {
        this();
    }

    /**
     * Only a Solid shape resets padding, to the theme spacing; the constructor assigns shape
     * directly, so a new style keeps padding 0 until this is called.
     */
    public final void setShape(ShapeType value) {
        this.shape = value;
        if (this.shape == ShapeType.Solid) {
            this.padding = Dimens.spacing;
        }
    }
}
