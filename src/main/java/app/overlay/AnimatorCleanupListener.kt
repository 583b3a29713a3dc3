package app.overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import androidx.appcompat.widget.ActionBarOverlayLayout
import animation.AnimationState

/**
 * Animator lifecycle listener shared by [ViewTransitionAnimator], [AnimationState]
 * and [ActionBarOverlayLayout], selected by the [kind] discriminator.
 *
 * kind=0: [ViewTransitionAnimator] cleanup on end (runs the end action and clears the captured values).
 * kind=1: [AnimationState] removes the finished animator and resets the state once none remain.
 * kind=2: clears the [ActionBarOverlayLayout] animation fields on cancel and end
 * (on end this also applies to any kind other than 0 and 1).
 */
class AnimatorCleanupListener(
    private val kind: Int,
    private val target: Any
) : AnimatorListenerAdapter() {

    fun removeAndNotify(animation: Animator) {
        animation.removeListener(this)
        // kind 1 requires target to be an AnimationState whose animators list is non-null.
        val animationState = target as AnimationState
        // remove this animator from the running ones
        val animators = animationState.animators!!
        animators.remove(animation)
        // reset the state once no animator is left
        if (animationState.animators!!.isEmpty()) {
            // The state drops to 0 only after the last running animator has finished or been
            // cancelled.
            animationState.state.setState(0)
        }
    }

    override fun onAnimationCancel(animation: Animator) {
        when (kind) {
            // A cancelled animator is removed the same way as one that ends, so the state can
            // still reach 0.
            1 -> removeAndNotify(animation)
            2 -> {
                val layout = target as ActionBarOverlayLayout
                layout.v = null
                layout.k = false
            }
            else -> super.onAnimationCancel(animation)
        }
    }

    override fun onAnimationEnd(animation: Animator) {
        when (kind) {
            0 -> {
                val transition = target as ViewTransitionAnimator
                val completion = transition.endAction
                if (completion != null) {
                    // The end action runs before the captured maps are cleared, so it can still
                    // read them.
                    completion.run()
                }

                // clear the captured start/end values
                transition.animator = null
                transition.views.clear()
                transition.startBounds.clear()
                transition.endBounds.clear()
                transition.startAlpha.clear()
                transition.endAlpha.clear()
                transition.startScaleX.clear()
                transition.endScaleX.clear()
                transition.startBackground.clear()
                transition.endBackground.clear()
                return
            }
            1 -> removeAndNotify(animation)
            else -> {
                val layout = target as ActionBarOverlayLayout
                layout.v = null
                layout.k = false
            }
        }
    }
}
