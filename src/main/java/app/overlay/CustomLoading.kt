package app.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.view.View
import android.widget.ProgressBar
import app.theme.Dimens

/**
 * Custom loading view; its size comes from a NullableInt.
 */
class CustomLoading(context: Context, params: Any?) : BaseView(context, params) {

    /**
     * Size of the view; falls back to four spaces when not set.
     */
    private lateinit var parameters: NullableInt

    private lateinit var _viewIndicatorLoading: ProgressBar

    /**
     * Set start animating.
     *
     * The method will set the hidden property first.
     */
    fun setAnimating(value: Boolean) {
        // Hiding uses GONE, so the view takes no layout space while it is not animating.
        visibility = if (value) View.VISIBLE else View.GONE
        // The indicator copies the parent's visibility so both show and hide together.
        _viewIndicatorLoading.visibility = visibility
    }

    override fun onStateChanged(event: LayoutPass) {
        // Keeps the indicator centered every time the bounds change.
        setViewCenter(_viewIndicatorLoading, bounds.center())
    }

    // ----------------------------------------------------------
    // region Preparations (1)
    // ----------------------------------------------------------

    override fun bind(args: Any?) {
        parameters = args as NullableInt
    }

    /**
     * Requires bind to have run first, since parameters is lateinit.
     */
    override fun setupViews() {
        super.setupViews()

        // Example: a space of 8 with no value set gives a 32 by 32 frame.
        val size = parameters.value ?: Dimens.spacing * 4
        frame = FrameParams(0, 0, size, size)

        _viewIndicatorLoading = ProgressBar(
            context,
            null,
            android.R.attr.progressBarStyleSmall
        )

        addView(_viewIndicatorLoading)

        // Size the indicator to its measured size
        val indicator = _viewIndicatorLoading
        // Measured with no limits, so the indicator keeps its natural small size and
        // onStateChanged centers it.
        indicator.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val indicatorFrame = FrameParams(Point(0, 0), Size(indicator.measuredWidth, indicator.measuredHeight))
        setViewFrame(indicator, indicatorFrame)

        val drawable = _viewIndicatorLoading.indeterminateDrawable
        // Multiplying by black and adding black tints the spinner fully black.
        val filter = LightingColorFilter(Color.BLACK, Color.BLACK)
        drawable.colorFilter = filter
    }

    // endregion
    // ----------------------------------------------------------

    init {
        create()
    }
}
