/*
 * Drives a ViewTransitionAnimator on every frame. The animated value is the progress, and each
 * tracked view gets start + (end − start) × progress for its bounds, alpha, scale, rotation and
 * background colour. Only views with an end value in a map are updated, and each of them needs a
 * start value in the matching map, or the !! throws.
 */
package app.overlay

import android.animation.ValueAnimator
import android.graphics.Color
import support.ble.Frames

/**
 * Per-frame listener that interpolates every tracked property (bounds, alpha, scale,
 * rotation, background) between the start and end values held by [ViewTransitionAnimator].
 */
class LayoutAnimationUpdater(val owner: ViewTransitionAnimator) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        val transition = owner
        // The animator must produce Float values, or this cast fails.
        val progress = animator.getAnimatedValue() as Float

        for (view in transition.endBounds.keys) {
            val startFrame = transition.startBounds.get(view)!!
            val endFrame = transition.endBounds.get(view)!!
            // Example: a left margin going from 10 to 50 at progress 0.25 gives (40 × 0.25) + 10 =
            // 20; toInt truncates any fraction.
            val left = ((endFrame.leftMargin - startFrame.leftMargin) * progress + startFrame.leftMargin).toInt()
            val top = ((endFrame.topMargin - startFrame.topMargin) * progress + startFrame.topMargin).toInt()
            val width = ((endFrame.width - startFrame.width) * progress + startFrame.width).toInt()
            val height = ((endFrame.height - startFrame.height) * progress + startFrame.height).toInt()
            Frames.setLayoutRect(view, FrameParams(left, top, width, height))
        }

        for (view in transition.endAlpha.keys) {
            val startAlpha = transition.startAlpha.get(view)!!.toFloat()
            val endAlpha = transition.endAlpha.get(view)!!.toFloat()
            view.alpha = (endAlpha - startAlpha) * progress + startAlpha
        }

        for (view in transition.endScaleX.keys) {
            val startScale = transition.startScaleX.get(view)!!.toFloat()
            var endScale = transition.endScaleX.get(view)!!.toFloat()
            endScale = (endScale - startScale) * progress + startScale
            // One interpolated value sets both axes, so the scale stays uniform.
            view.scaleX = endScale
            view.scaleY = endScale
        }

        for (view in transition.endRotation.keys) {
            var startAngle = transition.startRotation.get(view)!!.toFloat()
            val endAngle = transition.endRotation.get(view)!!.toFloat()
            // take the short way round when crossing 0/360 degrees
            if (startAngle > 270.0f && endAngle < 90.0f) {
                // Example: start 350 and end 10 turn the start into −10, so progress 0.5 gives 0
                // rather than 180, and the view turns 20 degrees instead of 340.
                startAngle -= 360.0f
            } else if (startAngle < 90.0f && endAngle > 270.0f) {
                startAngle += 360.0f
            }

            view.rotation = (endAngle - startAngle) * progress + startAngle
        }

        for (view in transition.endBackground.keys) {
            val startColor = transition.startBackground.get(view)!!.toInt()
            // Each ARGB channel is interpolated on its own; black to white at progress 0.5 gives
            // 127 in each colour channel after truncation.
            val startA = Color.alpha(startColor)
            val startR = Color.red(startColor)
            val startB = Color.blue(startColor)
            val startG = Color.green(startColor)
            val endColor = transition.endBackground.get(view)!!.toInt()
            val endA = Color.alpha(endColor)
            val endR = Color.red(endColor)
            val endB = Color.blue(endColor)
            val endG = Color.green(endColor)
            view.setBackgroundColor(
                Color.argb(
                    ((endA - startA) * progress + startA).toInt(),
                    ((endR - startR) * progress + startR).toInt(),
                    ((endG - startG) * progress + startG).toInt(),
                    ((endB - startB) * progress + startB).toInt()
                )
            )
        }
    }
}
