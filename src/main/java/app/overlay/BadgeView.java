/*
 * A small accent-colored badge, 8dp square, that hides itself whenever its text is null or blank.
 */
package app.overlay;

import android.content.Context;

import app.theme.Dimens;
import app.providers.ThemeHelpers;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class BadgeView extends BaseView {
    public String value;

    public BadgeView(Context context, FrameParams frameParams, int flags) {
        super(context, frameParams, flags);
        create();
    }

    public final String getValue() {
        return value;
    }

    public final void setValue(String text) {
        this.value = text;
        // Blank text counts as empty: "  " trims to "" and hides the view, while value keeps the
        // untrimmed string.
        String trimmed = text != null ? StringsKt.trim((CharSequence) text).toString() : null;
        BaseView.setViewHidden(this, trimmed == null || trimmed.length() == 0);
    }

    @Override
    public final void setupViews() {
        super.setupViews();
        Context widthContext = getContext();
        Intrinsics.checkNotNullExpressionValue(widthContext, "getContext(...)");
        int width = ThemeHelpers.dpToPx(widthContext, 8f);
        Context heightContext = getContext();
        Intrinsics.checkNotNullExpressionValue(heightContext, "getContext(...)");
        FrameParams params = new FrameParams(0, 0, width, ThemeHelpers.dpToPx(heightContext, 8f));
        setFrame(params);
        setClickable(false);
        // The last argument is half the bounds height, e.g. 12 for a badge 24 px tall.
        BaseView.applyBackground(this, Dimens.accentColor, 0, 0, getBounds().height / 2);
    }
}
