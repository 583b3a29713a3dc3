/*
 * Animates views from a captured state to the state a layout change leaves them in. Callers
 * capture views first, which records each one's layout bounds, alpha, scaleX, rotation and
 * background color. animate then runs the change, stores in the end maps only the properties that
 * differ, and drives a 0-to-1 ValueAnimator whose update listener is handed this object. When
 * duration is not positive or nothing differs, endAction runs right away instead.
 */
package app.overlay;

import android.animation.FloatEvaluator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import support.ble.Frames;
import kotlin.jvm.internal.Intrinsics;

public final class ViewTransitionAnimator {
    /**
     * Length in milliseconds; zero or less makes animate skip animation and run endAction
     * directly.
     */
    public long duration;
    public TimeInterpolator interpolator;
    public Runnable endAction;
    /**
     * Views in capture order; capturing a view twice lists it twice, while its start maps keep the
     * later values.
     */
    public final ArrayList trackedViews = new ArrayList();
    public final LinkedHashMap<View, FrameParams> startBounds = new LinkedHashMap<>();
    public final LinkedHashMap<View, Float> startAlpha = new LinkedHashMap<>();
    public final LinkedHashMap<View, Float> startScaleX = new LinkedHashMap<>();
    public final LinkedHashMap<View, Float> startRotation = new LinkedHashMap<>();
    /**
     * Colors are read only from ColorDrawable backgrounds; any other or missing background is
     * stored as 0.
     */
    public final LinkedHashMap<View, Integer> startBackground = new LinkedHashMap<>();
    public final LinkedHashMap<View, FrameParams> endBounds = new LinkedHashMap<>();
    public final LinkedHashMap<View, Float> endAlpha = new LinkedHashMap<>();
    public final LinkedHashMap<View, Float> endScaleX = new LinkedHashMap<>();
    public final LinkedHashMap<View, Float> endRotation = new LinkedHashMap<>();
    public final LinkedHashMap<View, Integer> endBackground = new LinkedHashMap<>();
    public ValueAnimator animator;

    public final void captureViews(List collection) {
        // A null list is ignored, and elements that are not views are skipped.
        if (collection != null) {
            Iterator i = collection.iterator();
            while (i.hasNext()) {
                Object element = i.next();
                if (element instanceof View) {
                    captureView((View) element);
                }
            }
        }
    }

    public final void captureView(View view) {
        if (view != null) {
            trackedViews.add(view);
            startBounds.put(view, Frames.getLayoutBounds(view));
            startAlpha.put(view, Float.valueOf(view.getAlpha()));
            startScaleX.put(view, Float.valueOf(view.getScaleX()));
            startRotation.put(view, Float.valueOf(view.getRotation()));
            Drawable bg = view.getBackground();
            ColorDrawable colorDrawable = bg instanceof ColorDrawable ? (ColorDrawable) bg : null;
            startBackground.put(view, Integer.valueOf(colorDrawable != null ? colorDrawable.getColor() : 0));
        }
    }

    public final void animate(Runnable layoutChange) {
        // The change runs synchronously before the comparison, so the views must already show
        // their new state when it returns.
        layoutChange.run();
        if (duration <= 0L) {
            // With no animation, the views simply keep the state the change left them in.
            Runnable action = endAction;
            if (action != null) {
                action.run();
                return;
            }
            return;
        }
        Iterator i = trackedViews.iterator();
        while (i.hasNext()) {
            View view = (View) i.next();
            // captureView fills all five start maps together, so a view taken from trackedViews
            // has every start entry these checks expect.
            Object startBoundsValue = startBounds.get(view);
            Intrinsics.checkNotNull(startBoundsValue);
            FrameParams boundsBefore = (FrameParams) startBoundsValue;
            FrameParams boundsAfter = Frames.getLayoutBounds(view);
            // FrameParams equality compares origin and size, so a change in width alone is
            // recorded.
            if (!boundsBefore.equals(boundsAfter)) endBounds.put(view, boundsAfter);
            Object startAlphaValue = startAlpha.get(view);
            Intrinsics.checkNotNull(startAlphaValue);
            float startAlphaFloat = ((Number) startAlphaValue).floatValue();
            float currentAlpha = view.getAlpha();
            if (startAlphaFloat != currentAlpha) endAlpha.put(view, Float.valueOf(currentAlpha));
            Object startScaleValue = startScaleX.get(view);
            Intrinsics.checkNotNull(startScaleValue);
            float startScaleFloat = ((Number) startScaleValue).floatValue();
            float currentScale = view.getScaleX();
            if (startScaleFloat != currentScale) endScaleX.put(view, Float.valueOf(currentScale));
            Object startRotationValue = startRotation.get(view);
            Intrinsics.checkNotNull(startRotationValue);
            float startRotationFloat = ((Number) startRotationValue).floatValue();
            float currentRotation = view.getRotation();
            if (startRotationFloat != currentRotation) endRotation.put(view, Float.valueOf(currentRotation));
            Object startBgValue = startBackground.get(view);
            Intrinsics.checkNotNull(startBgValue);
            int startBgInt = ((Number) startBgValue).intValue();
            Drawable drawable = view.getBackground();
            ColorDrawable colorDrawable = drawable instanceof ColorDrawable ? (ColorDrawable) drawable : null;
            int color = colorDrawable != null ? colorDrawable.getColor() : 0;
            if (startBgInt != color) endBackground.put(view, Integer.valueOf(color));
        }
        // An animator is created only if some property changed; otherwise nothing moves and
        // endAction runs at once below.
        if (!endBounds.isEmpty() || !endAlpha.isEmpty() || !endScaleX.isEmpty() || !endRotation.isEmpty() || !endBackground.isEmpty()) {
            // The fraction runs from 0 to 1 over duration with no start delay; the cleanup
            // listener also receives this instance.
            animator = ValueAnimator.ofObject(new FloatEvaluator(), 0f, 1f);
            Intrinsics.checkNotNull(animator);
            animator.setDuration(duration);
            Intrinsics.checkNotNull(animator);
            animator.setStartDelay(0L);
            Intrinsics.checkNotNull(animator);
            animator.setInterpolator(interpolator);
            Intrinsics.checkNotNull(animator);
            animator.addListener(new AnimatorCleanupListener(0, this));
            Intrinsics.checkNotNull(animator);
            animator.addUpdateListener(new LayoutAnimationUpdater(this));
            Intrinsics.checkNotNull(animator);
            animator.start();
            return;
        }
        Runnable action = endAction;
        if (action != null) {
            action.run();
        }
    }
}
