/*
 * A container view added to a given root, inset by the theme margin on both sides, whose height
 * follows its visible children. layoutStack moves every child down when a visible one starts above
 * the requested top offset, then sets its own height to the lowest visible bottom plus spacing.
 */
package app.overlay;

import android.view.View;
import android.view.ViewGroup;

import app.theme.Dimens;
import support.ble.Frames;
import kotlin.jvm.internal.Intrinsics;

public final class StackLayoutView extends BaseView {
    public static final int defaultSpacing;

    static {
        defaultSpacing = Dimens.spacing;
    }

    public StackLayoutView(ViewGroup rootView) {
        // Width is the root's layout width less one margin on each side; height stays 0 until a
        // layout pass.
        super(rootView.getContext(), new FrameParams(Dimens.margin, 0, rootView.getLayoutParams().width - Dimens.margin - Dimens.margin, 0), null);
        rootView.addView(this);
        create();
    }

    public final void relayout() {
        layoutStack(defaultSpacing, defaultSpacing);
    }

    public final void layoutStack(int topOffset, int childSpacing) {
        int childCount = getChildCount();
        int minTop = topOffset;
        int maxBottom = 0;
        boolean hasChildren = false;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // Gone and invisible children do not affect the size.
            if (child.getVisibility() == View.VISIBLE) {
                int top = Frames.getLayoutBounds(child).topMargin;
                minTop = Math.min(minTop, top);
                int bottom = Frames.getLayoutBounds(child).bottom();
                maxBottom = Math.max(maxBottom, bottom);
                hasChildren = true;
            }
        }
        int totalContentHeight = maxBottom;
        // Example: topOffset 16, visible tops 4 and 10 and a lowest bottom of 100 give a shift of
        // 12, move every child, hidden ones too, down by 12 and make the content height 112.
        if (hasChildren && minTop < topOffset) {
            int shift = topOffset - minTop;
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                Intrinsics.checkNotNull(child);
                FrameParams translated = Frames.getLayoutBounds(child).translate(0, shift);
                Frames.setLayoutRect(child, translated);
            }
            totalContentHeight = maxBottom + shift;
        }
        FrameParams currentFrame = getFrame();
        currentFrame.height = totalContentHeight;
        // Spacing is added below the content only when a visible child exists, so an empty stack
        // ends at height 0.
        if (hasChildren) {
            currentFrame.height += childSpacing;
        }
        setFrame(currentFrame);
    }
}
