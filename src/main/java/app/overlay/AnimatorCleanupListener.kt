/*
 * Listener attached to the animator of a ViewTransitionAnimator. When a kind 0 animation ends, it
 * runs the transition's end action, then drops the animator and empties every start and end map.
 */
package app.overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import androidx.appcompat.widget.ActionBarOverlayLayout

/**
 * Animator lifecycle listener of [ViewTransitionAnimator], selected by the [kind] discriminator.
 *
 * kind=0: [ViewTransitionAnimator] cleanup on end (runs the end action and clears the captured values).
 */
class AnimatorCleanupListener(
    private val kind: Int,
    private val target: Any
) : AnimatorListenerAdapter() {

    /**
     * No kind handles cancel itself. Animator still calls onAnimationEnd after a cancel, so the
     * cleanup runs then as well.
     */
    override fun onAnimationCancel(animation: Animator) {
        when (kind) {
            else -> super.onAnimationCancel(animation)
        }
    }

    override fun onAnimationEnd(animation: Animator) {
        when (kind) {
            0 -> {
                val transition = target as ViewTransitionAnimator
                val completion = transition.endAction
                // The end action runs before the maps are cleared, so it can still read the
                // captured values.
                if (completion != null) {
                    completion.run()
                }

                // clear the captured start/end values
                transition.animator = null
                // Emptied maps let the next transition capture its values from scratch.
                transition.trackedViews.clear()
                transition.startBounds.clear()
                transition.endBounds.clear()
                transition.startAlpha.clear()
                transition.endAlpha.clear()
                transition.startScaleX.clear()
                transition.endScaleX.clear()
                transition.startRotation.clear()
                transition.endRotation.clear()
                transition.startBackground.clear()
                transition.endBackground.clear()
                return
            }
        }
    }
}
