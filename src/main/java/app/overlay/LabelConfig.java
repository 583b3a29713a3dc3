package app.overlay;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;

import app.theme.Icons;
import app.theme.TextStyle;
import kotlin.jvm.internal.Intrinsics;

/**
 * Text label options. Nullable margins and sizes mean unset, and the default line spacing is 1.5.
 * marginTop is the label's top in its container, marginLeft/marginRight (or marginHorizontal for
 * both) its insets from the container's sides, marginBottom room kept below the text. fontSize is the
 * text size in px (else the style's size), maxLines the line limit (1 = one line; unset or below 1 =
 * no limit), textStyle the text style.
 */
public final class LabelConfig {
    public ViewGroup container;
    public FrameParams frame;
    public Typeface typeface;
    public float lineSpacing;
    public Float fontSize;
    public boolean hasIcon;
    public String text;
    public String hint;
    public TextStyle textStyle;
    public Icons icon;
    public boolean visible;
    public Integer marginTop;
    public Integer marginBottom;
    public Integer marginLeft;
    public Integer marginRight;
    public Integer maxLines;
    public Integer textColor;
    public Integer gravity;
    public Integer marginHorizontal;
    public FrameParams maxFrame;
    public boolean isHtml;
    public Float alpha;

    public LabelConfig() {
        textStyle = TextStyle.Text;
        this.icon = Icons.Unknown;
        lineSpacing = 1.5f;
    }

    public LabelConfig(Context context) {
        this();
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
