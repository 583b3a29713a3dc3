/*
 * Shows a horizontally scrolling strip of day buttons above a list, with one button per calendar
 * day that has sessions, and lists only the sessions of the selected day. bind stores the session
 * data and resets the collections. load groups sessions by day, rebuilds the buttons, lays out the
 * strip, picks a day and passes it through onButtonClick. onButtonClick updates the selection
 * styling and the title, then refreshes the list. computeBounds moves the list below the strip
 * while it is visible, and setupViews must run before computeBounds or load because both read the
 * lateinit strip views.
 */
package app.template

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import com.alsator.template.valueObjects.ContainerSession
import com.alsator.template.valueObjects.ContainerSessions
import app.overlay.BaseView
import app.overlay.CustomButton
import app.overlay.LabelView
import app.overlay.FrameParams
import app.overlay.LabelConfig
import app.overlay.LayoutPass
import app.overlay.ShapeStyle
import app.overlay.ShapeType
import container.Container
import app.core.AppUtils
import app.providers.ThemeHelpers
import app.theme.Dimens
import app.theme.TextStyle
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DayStripView(container: Container, frame: FrameParams, context: Context)
    : SectionlessContainerListView(container, frame, context) {

    /**
     * Set by bind; load reads its items, so bind must run before load.
     */
    lateinit var _sessionsContainer: ContainerSessions
    /**
     * Parallel to _daysSessions and _viewScrollDaysButtons: index i in each refers to the same
     * day, and days are sorted ascending.
     */
    lateinit var _days: ArrayList<Date>
    lateinit var _daysSessions: ArrayList<List<ContainerSession>>
    lateinit var _viewScrollDays: HorizontalScrollView
    lateinit var _viewScrollDaysContent: BaseView
    lateinit var _viewScrollDaysButtons: ArrayList<CustomButton>
    /**
     * Not reset by bind or load, so a reload keeps the chosen day if that day still has sessions.
     */
    var selectedDay: Date? = null

    override fun computeBounds(): FrameParams {
        var listBounds = super.computeBounds()
        if (_viewScrollDays.visibility == VISIBLE) {
            // content starts below the day strip
            var delta = getViewFrame(_viewScrollDays).bottom() + Dimens.spacing * 2 - listBounds.topMargin
            listBounds.topMargin += delta
            listBounds.height -= delta
        }
        return listBounds
    }

    override fun getVisibleContainers(): List<Container> {
        var day = selectedDay
        // Lookup by Date equality works because every entry in _days is truncated to local
        // midnight in load.
        if (day != null && _days.contains(day)) {
            return _daysSessions[_days.indexOf(day)]
        }
        return emptyList()
    }

    override fun onButtonClick(button: View) {
        super.onButtonClick(button)
        if (_viewScrollDaysButtons.any { it == button }) {
            // Clicking the already selected day does nothing, so no refresh runs.
            if (button.isSelected) return
            var dayIndex = _viewScrollDaysButtons.indexOfFirst { it == button }
            selectedDay = _days[dayIndex]
            _viewScrollDaysButtons.forEach {
                it.setSelected(it == button)
                (it.getChildAt(it.childCount - 1) as LabelView).setTextColor(if (it.isSelected) Color.WHITE else Color.BLACK)
                BaseView.applyBackground(it, if (it.isSelected) Color.BLACK else Color.WHITE, ThemeHelpers.dpToPx(context, 1f), Color.BLACK)
            }
            _itemNavigationLabelTitle?.also { label ->
                label.setText(
                    _daysSessions[dayIndex].firstOrNull()?.startTime?.value?.let {
                        DateFormat.getDateInstance(DateFormat.FULL).format(it)
                    }
                )
            }
            refreshSections()
        }
    }

    override fun bind(data: Any?) {
        super.bind(data)
        // Throws ClassCastException if data is not ContainerSessions.
        _sessionsContainer = data as ContainerSessions
        _days = ArrayList()
        _daysSessions = ArrayList()
        _viewScrollDaysButtons = ArrayList()
    }

    override fun load() {
        super.load()
        _days = ArrayList()
        _daysSessions = ArrayList()
        // Removes the old buttons from the strip so that repeated loads do not stack them.
        _viewScrollDaysButtons.forEach { it.removeSelf() }
        _viewScrollDaysButtons.clear()
        var now = Date()
        if (_sessionsContainer.items.isNotEmpty()) {
            var dayFormat = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
            // Formatting and reparsing with yyyyMMdd truncates now to local midnight. For example,
            // 14:30 becomes 00:00 of the same date, so today's day is not treated as past.
            now = dayFormat.parse(dayFormat.format(now)) ?: now
            // sessions grouped by calendar day
            var dates = LinkedHashMap<Date, MutableList<ContainerSession>>()
            _sessionsContainer.items.forEach {
                var session = it as? ContainerSession ?: return@forEach
                var dateValue = session.startTime ?: return@forEach
                // The same truncation is applied here, so sessions at 09:00 and at 18:00 on one
                // date share a key.
                var day = dayFormat.parse(dayFormat.format(dateValue.value)) ?: dateValue.value
                var list = dates.getOrPut(day, { mutableListOf() })
                list.add(session)
            }
            // The keys are sorted, so the strip runs in date order whatever the order of the
            // items.
            for (day in dates.keys.sorted()) {
                _days.add(day)
                _daysSessions.add(dates[day]!!)
            }
            var offset = 0
            _days.forEach {
                // two-letter weekday above the day of month
                var weekday =
                    android.text.format.DateFormat.format("EEE", it).toString().run { if (length > 2) take(2) else this }
                var dayOfMonth =
                    android.text.format.DateFormat.format("d", it).toString()
                var dayText =
                    arrayOf(weekday, dayOfMonth).mapNotNull { if (AppUtils.trimOrNull(it).isNullOrEmpty()) null else it }
                        .joinToString("\n").takeUnless { it.isEmpty() }

                var button = createButton(ShapeStyle().apply {
                    container = _viewScrollDaysContent
                    shape = ShapeType.Empty
                })

                _viewScrollDaysButtons.add(button)
                var label = LabelView(context, LabelConfig().apply {
                    container = button
                    // Placeholder size that is replaced by button.bounds once the button frame is
                    // set.
                    frame = FrameParams(0, 0, 99999, 99999)
                    textStyle = TextStyle.copySmall
                    lineSpacing = 1.5f
                    gravity = Gravity.CENTER
                    text = dayText
                    lineSpacing = 1.1f
                })
                // Square 40dp buttons placed left to right. At 120px per button with spacing 8,
                // their x positions are 0, 128 and 256.
                button.frame = FrameParams(offset, 0, ThemeHelpers.dpToPx(context, 40f), ThemeHelpers.dpToPx(context, 40f))
                label.frame = button.bounds
                offset = button.frame.right() + Dimens.spacing
            }
        }
        if (_viewScrollDaysButtons.isNotEmpty()) {
            var button = _viewScrollDaysButtons.last()
            // The strip spans the view width minus a margin on each side and is one button high.
            setViewFrame(_viewScrollDays, FrameParams(
                Dimens.margin, Dimens.spacing * 2,
                bounds.width - Dimens.margin - Dimens.margin, button.frame.height
            ))
            _viewScrollDaysContent.frame = FrameParams(0, 0, button.frame.right(), getViewFrame(_viewScrollDays).height)
            // Example: with a strip 600 wide and content 376 wide, the content shifts right by
            // 112.
            if (_viewScrollDaysContent.frame.width < getViewFrame(_viewScrollDays).width) {
                // center the buttons when they don't fill the strip
                _viewScrollDaysContent.frame =
                    _viewScrollDaysContent.bounds.translate((getViewFrame(_viewScrollDays).width - _viewScrollDaysContent.frame.width) / 2, 0)
            }
        }

        // The choice order is: the previous selectedDay if it still exists, else the first day on
        // or after today, else the last day when all days are past, else the first day.
        var dayButton: CustomButton? = null
        selectedDay?.let { date ->
            _days.indexOf(date).takeIf { it >= 0 }?.let { dayButton = _viewScrollDaysButtons[it] }
        }
        if (dayButton == null) {
            _days.indexOfFirst { it >= now }.takeIf { it >= 0 }?.let { dayButton = _viewScrollDaysButtons[it] }
        }
        if (dayButton == null && _days.isNotEmpty() && _days.last() < now) {
            dayButton = _viewScrollDaysButtons.last()
        }
        if (dayButton == null && _days.isNotEmpty()) {
            dayButton = _viewScrollDaysButtons.firstOrNull()
        }
        // Freshly created buttons are never selected, so the early return is skipped and the
        // selection, styling and title are all updated.
        dayButton?.also { onButtonClick(it) }
        // With no days the strip is hidden, and computeBounds leaves the list at its full bounds.
        _viewScrollDays.visibility = if (_viewScrollDaysButtons.isEmpty()) GONE else VISIBLE

        // Recomputes the bounds so the list sits below the strip that was just laid out.
        onStateChanged(LayoutPass.BoundsChanged)
        refreshSections()
    }

    override fun setupViews() {
        super.setupViews()
        _viewScrollDays = HorizontalScrollView(context)
        addView(_viewScrollDays)
        _viewScrollDaysContent = BaseView(context)
        _viewScrollDays.addView(_viewScrollDaysContent)
    }
}
