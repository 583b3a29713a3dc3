/*
 * Shows a countdown to the start of the next item in a `ContainerNext`, or a "now"/"soon" heading
 * above a `ContainerSession`. `setContainer` picks which container to show, `onContainerSet` lays
 * out the four value/caption column pairs and rebuilds the heading, and `onLoaded` fills the
 * values from the time left. While a `ContainerNext` is shown, `onContainerSet` posts itself on
 * the main looper every 500 ms, so the countdown refreshes itself. Each pass first cancels the
 * pending callback, so only one refresh is ever queued. `setupViews` must run before any other
 * method, because it creates the lateinit label lists.
 */
package app.template

import app.theme.Dimens
import app.theme.TextStyle
import container.Container
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import app.overlay.BaseView
import app.overlay.LabelView
import app.overlay.FrameParams
import app.overlay.LabelConfig
import app.overlay.StackLayoutView
import com.alsator.template.R
import com.alsator.template.valueObjects.ContainerNext
import com.alsator.template.valueObjects.ContainerSession
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

class NextTimeView internal constructor(context: Context) : SessionItemView(context) {
    /**
     * Heading used only for sessions; it is hidden again on every `onContainerSet`.
     */
    private lateinit var nextLabel: LabelView
    /**
     * Four countdown values in the order days, hours, minutes, seconds, index-matched with
     * `captionLabels`.
     */
    private lateinit var valueLabels: ArrayList<LabelView>
    private lateinit var captionLabels: ArrayList<LabelView>
    /**
     * Posts the 500 ms refresh; it is cancelled and replaced on each `onContainerSet`.
     */
    @JvmField var handler: Handler? = null

    /**
     * A `ContainerNext` whose start is still in the future is shown as is; otherwise its
     * `previous`, then its `next`, is shown instead, and only if both are null does the expired
     * one fall through to `super`. Its `openCommand` runs whichever case applies.
     */
    override fun setContainer(value: Container?) {
            if (value is ContainerNext) {
                value.openCommand?.execute(null, false)
                val startTime = value.startTime
                if (startTime != null && (startTime.value as Date) > Date()) {
                    super.setContainer(value)
                    return
                }
                value.previous?.let {
                    this.container = it
                    return
                }
                value.next?.let {
                    this.container = it
                    return
                }
            }
            super.setContainer(value)
        }

    override fun onLoaded() {
        super.onLoaded()
        val next = container as? ContainerNext ?: return
        val now = Date()
        // A missing or past start time is clamped to now, so the countdown stops at zero instead
        // of going negative.
        var start = next.startTime?.value as Date? ?: now
        if (start.before(now)) start = now
        // After the clamp `start` is never before `now`, so this yields `now` and `sessionEnd`
        // yields `start`.
        val sessionStart = if (now > start) start else now
        val sessionEnd = if (now <= start) start else now

        val startCal = Calendar.getInstance(Locale.getDefault()).apply { time = sessionStart }
        val endCal = Calendar.getInstance(Locale.getDefault()).apply { time = sessionEnd }

        // The same calendar is advanced unit by unit, so each count is what the larger units leave over
        val diffs = mutableMapOf<Int, Int>()
        // Only a step that stays strictly before the end is counted, so each unit is floored. For
        // example, 90 min 0.5 s ahead gives 0 days, 1 hour (a second hour would reach the end), 30
        // minutes and 0 seconds, shown as 00 01 30 00.
        arrayOf(Calendar.DAY_OF_MONTH, Calendar.HOUR, Calendar.MINUTE, Calendar.SECOND).forEach { field ->
            var units = 0
            while (startCal.before(endCal)) {
                startCal.add(field, 1)
                if (startCal.before(endCal)) units++ else {
                    startCal.add(field, -1)
                    break
                }
            }
            diffs[field] = units
        }

        valueLabels.forEachIndexed { index, label ->
            val value = when (index) {
                // All four keys were filled above, so the `!!` lookups cannot fail.
                0 -> diffs[Calendar.DAY_OF_MONTH]!!
                1 -> diffs[Calendar.HOUR]!!
                2 -> diffs[Calendar.MINUTE]!!
                3 -> diffs[Calendar.SECOND]!!
                else -> 0
            }
            // Values are zero-padded to two digits; 100 days or more shows three digits.
            label.text = String.format(Locale.getDefault(), "%02d", value)
        }
    }

    override fun recalcHeight() {
        super.recalcHeight()
        // Only the countdown gets extra bottom room, taken from `padding.endX`.
        if (padding.endX > 0 && container is ContainerNext) {
            frame = frame.apply { height += padding.endX }
        }
    }

    override fun getChildViews(): List<View> {
        var views = super.getChildViews() as List<View>
        views += listOf(nextLabel)
        views += valueLabels
        views += captionLabels
        return views
    }

    /**
     * Resets every optional label and the refresh handler before laying out again, so switching
     * between container types leaves no stale views or timers behind.
     */
    override fun onContainerSet(newContainer: Container?) {
        super.onContainerSet(newContainer)
        nextLabel.visibility = View.GONE
        handler?.removeCallbacksAndMessages(null)
        handler = null
        valueLabels.forEachIndexed { index, label ->
            label.visibility = View.GONE
            captionLabels[index].visibility = View.GONE
        }
        super.onContainerSet(newContainer)

        if (container is ContainerNext) {
            val margin = Dimens.margin + StackLayoutView.defaultSpacing
            // The four columns share the width inside the margins equally. For example, a bounds
            // width of 400 with a margin of 20 gives columns of 90 at x = 20, 110, 200 and 290.
            val width = (bounds.width - margin * 2) / valueLabels.size
            valueLabels.forEachIndexed { index, label ->
                val caption = captionLabels[index]
                val x = index * width + margin
                label.frame = FrameParams(x, padding.startX, width, label.frame.height)
                label.visibility = View.VISIBLE
                caption.frame = FrameParams(x, label.frame.bottom() + Dimens.spacing, width, caption.frame.height)
                caption.visibility = View.VISIBLE
            }

            // Fills the values immediately, because the next refresh only happens 500 ms later.
            onLoaded()
            handler?.removeCallbacksAndMessages(null)
            handler = null
            handler = Handler(Looper.getMainLooper()).apply { postDelayed({ onContainerSet(container) }, 500L) }
        } else if (container is ContainerSession) {
            val session = container!! as ContainerSession
            val now = Date()
            // A session counts as running only if it has both a start and an end, with start ≤ now
            // < end.
            val isBetween = session.startTime?.let { start ->
                session.endTime?.let { end ->
                    start.value as Date <= now && end.value as Date > now
                } ?: false
            } ?: false
            val isBefore = session.startTime?.let { (it.value as Date) > now } ?: false

            nextLabel.let { label ->
                val text = when {
                    // A session that has ended gets null text.
                    isBetween -> context.resources.getString(R.string.next_now)
                    isBefore -> context.resources.getString(R.string.next_soon)
                    else -> null
                }
                SeparatedListRow.fitLabelToWidth(label, text, bounds.width - padding.startY - padding.endY)
                // The heading is placed at the top-left of the padded area before the other
                // visible children are moved below it.
                label.frame = label.bounds.translate(padding.startY + StackLayoutView.defaultSpacing, padding.startX)
                label.visibility = View.VISIBLE

                for (i in 0 until childCount) {
                    val child = getChildAt(i)
                    // Every other visible child is pushed down by the heading's bottom plus
                    // spacing, so the heading does not overlap the existing content.
                    if (child !== label && child.visibility == View.VISIBLE) {
                        BaseView.setViewFrame(
                            child,
                            BaseView.getViewFrame(child).translate(0, label.frame.bottom() + Dimens.spacing)
                        )
                    }
                }
            }
        }
    }

    override fun setupViews() {
        super.setupViews()
        valueLabels = ArrayList()
        captionLabels = ArrayList()

        val headingStyle = TextStyle.h2
        // `nextLabel` is created before the loop, while each pass of the loop adds one value label
        // and then its caption; `onContainerSet` relies on the two lists being index-aligned.
        nextLabel = LabelView(context, LabelConfig(context).apply {
            container = this@NextTimeView
            textStyle = headingStyle
            lineSpacing = 1.5F
        })

        // The four passes create the day, hour, minute and second columns in the order `onLoaded`
        // expects.
        repeat(4) {
            valueLabels.add(LabelView(context, LabelConfig(context).apply {
                container = this@NextTimeView
                textStyle = headingStyle
                lineSpacing = 1.5F
                gravity = Gravity.CENTER
                text = "MEASURE"
            }))

            val captionText = when (it) {
                0 -> context.resources.getString(R.string.next_days)
                1 -> context.resources.getString(R.string.next_hours)
                2 -> context.resources.getString(R.string.next_minutes)
                3 -> context.resources.getString(R.string.next_seconds)
                else -> ""
            }
            captionLabels.add(LabelView(context, LabelConfig(context).apply {
                container = this@NextTimeView
                textStyle = TextStyle.copySmall
                lineSpacing = 1.5F
                gravity = Gravity.CENTER
                text = captionText
            }))
        }
    }
}
