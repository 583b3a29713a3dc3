package app.overlay;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

/**
 * Small factories the pages call: label and button options for a context, and string joins.
 */
public final class ViewFactory {
    private ViewFactory() {
    }

    /** New label options; expression names the context in the null-check message. */
    public static LabelConfig createLabelConfig(Context context, String expression) {
        // This throws before any options are built when context is null, and the message names the
        // expression text.
        Intrinsics.checkNotNullExpressionValue(context, expression);
        return new LabelConfig(context);
    }

    public static LabelConfig createLabelConfig(Context context) {
        // The overloads without expression report the name "context".
        return createLabelConfig(context, "context");
    }

    /** New button options; expression names the context in the null-check message. */
    public static ShapeStyle createShapeStyle(Context context, String expression) {
        Intrinsics.checkNotNullExpressionValue(context, expression);
        return new ShapeStyle(context);
    }

    public static ShapeStyle createShapeStyle(Context context) {
        return createShapeStyle(context, "context");
    }

    /** Joins the parts; a null part is written as "null". */
    public static String concat(Object... parts) {
        // With no parts the result is an empty string. Each part is appended through its toString.
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
