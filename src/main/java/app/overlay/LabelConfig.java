package app.overlay;

import android.graphics.Typeface;
import android.view.ViewGroup;

import app.style.Dimens;
import app.style.Icons;
import app.style.Styles2;
import kotlin.jvm.internal.Intrinsics;

/**
 * Text label options. Nullable margins and sizes mean unset, and the default line spacing is 1.5.
 */
public final class LabelConfig {
    public ViewGroup container;
    public FrameParams frame;
    public Typeface typeface;
    public float lineSpacing;
    public Float scale;
    public boolean hasIcon;
    public String text;
    public String hint;
    public Styles2 alignment;
    public Icons icon;
    public boolean visible;
    public Integer marginTop;
    public Integer marginBottom;
    public Integer marginLeft;
    public Integer marginRight;
    public Integer textSize;

    public LabelConfig() {
        alignment = Styles2.Text;
        Typeface typeface = Dimens.defaultTypeface;
        this.icon = Icons.Unknown;
        lineSpacing = 1.5f;
    }

    /**
     * Rejects null. Setting any icon, including Unknown, marks hasIcon true.
     */
    public final void setIcon(Icons icon) {
        Intrinsics.checkNotNullParameter(icon, "icon");
        this.icon = icon;
        this.hasIcon = true;
    }
}
