/*
 * Shows a container's child containers in a ListView, either grouped into titled sections or as
 * one untitled group, and shows an empty-state box with an icon and a message when every group is
 * empty. load calls refreshSections, which drops hidden items and then calls updateEmptyState.
 * updateEmptyState lays out the empty box, flattens the groups into rows (a section header object
 * followed by that section's containers), refills the adapter and restores a saved scroll
 * position. onDetach saves that position before dropping the adapter. Changes to the container's
 * "containers" property schedule a delayed task on the main thread.
 */
package app.template

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import app.overlay.BaseView
import app.overlay.FrameParams
import app.overlay.LabelConfig
import app.overlay.LabelView
import app.overlay.Point
import app.overlay.StackLayoutView
import app.overlay.LayoutPass
import app.theme.Dimens
import app.theme.Icons
import app.keyboard.TabNavigationView
import app.providers.ThemeHelpers
import app.sync.TaskRunnable
import container.Container
import container.NavigationMode
import com.alsator.template.valueObjects.ContainerList
import java.beans.PropertyChangeEvent
import java.util.ArrayList
import kotlin.math.max

@SuppressLint("ViewConstructor")
open class ContainerListView(container: Container, frame: FrameParams, context: Context) :
    TemplatePageView(container, frame, context), AbsListView.RecyclerListener {

    lateinit var _viewTable: ListView

    /**
     * One title per section, null for the single untitled group; matched by index with
     * _containers, so both lists must have the same length.
     */
    private lateinit var _sections: List<String?>

    lateinit var _containers: List<List<Container>>

    private lateinit var _emptyBox: StackLayoutView
    private lateinit var _emptyLabelIcon: LabelView
    private lateinit var _emptyLabelText: LabelView

    /**
     * Replaced on each matching property change, after pending callbacks on the previous one are
     * removed.
     */
    private var handler: Handler? = null

    /**
     * Adapter index of the first visible row, written by saveScrollPosition and read back in
     * updateEmptyState.
     */
    private var scrollPosition: Int = 0

    /**
     * Top of the first visible row measured from the list's top padding, so setSelectionFromTop
     * puts that row back where it was.
     */
    private var scrollOffset: Int = 0

    private var loadedOnce = false

    /**
     * On each layout pass the list is resized; in the behind-bottom navigation modes its padding
     * keeps rows clear of the bars.
     */
    override fun onStateChanged(event: LayoutPass) {
        super.onStateChanged(event)
        setViewFrame(_viewTable, computeBounds())

        if (container.navigationMode == NavigationMode.NavigationFullBehindBottom || container.navigationMode == NavigationMode.NavigationFullBehindTopBottom) {
            var tabNavigationView: TabNavigationView? = null
            val activity = context

            if (activity is Activity) {
                var content: View? = activity.findViewById(android.R.id.content)

                // The tab bar layout is either the content view itself or its first child
                if (content !is TabNavigationView && content is ViewGroup && content.childCount > 0) {
                    content = content.getChildAt(0)
                }

                if (content is TabNavigationView) {
                    tabNavigationView = content
                }
            }

            // Example: a 56 px tab bar and a 48 px button height give 104 px of bottom padding;
            // without a TabNavigationView only the button height is used.
            _viewTable.setPadding(0, Dimens.spacingXxl, 0, (tabNavigationView?._viewBarTabHeight ?: 0) + Dimens.buttonHeight)
        }
    }

    override fun computeBounds(): FrameParams {
        val bounds = super.computeBounds()

        if (container.navigationMode == NavigationMode.NavigationFullBehindBottom || container.navigationMode == NavigationMode.NavigationFullBehindTopBottom)
            // Grows the list by one spacing in the same modes that pad it in onStateChanged.
            bounds.height += Dimens.spacing

        return bounds
    }

    final override fun usesScrollView(): Boolean {
        return false
    }

    override fun onDetach() {
        super.onDetach()
        // Must run before the adapter is cleared, because clearing it removes the list's children
        // that saveScrollPosition reads.
        saveScrollPosition()
        _viewTable.adapter = null
    }

    open fun getVisibleContainers(): List<Container> {
        // Empty when the container is not a ContainerList or its items are null.
        return if (container is ContainerList) (container as ContainerList).items ?: emptyList() else emptyList()
    }

    open fun buildSections(): Pair<List<String?>, List<List<Container>>> {
        // The empty default makes refreshSections fall back to a single untitled group.
        return Pair(emptyList(), emptyList())
    }

    open fun refreshSections() {
        _sections = emptyList()
        _containers = emptyList()
        val sectionData = buildSections()

        if (sectionData.first.isNotEmpty()) {
            _sections = sectionData.first
            val sectionContainers = ArrayList<List<Container>>()

            for (i in _sections.indices) {
                // Each title's group is read by the same index, so buildSections must return at
                // least as many groups as titles. Example: titles [A, B] with groups [[x, y
                // hidden], [z]] become [[x], [z]].
                sectionContainers.add(sectionData.second[i].filter { item -> !item.hidden }.toList())
            }

            _containers = sectionContainers
            updateEmptyState()
        } else {
            // The whole filtered list is wrapped as one section, paired with a single null title.
            val visible = listOf(getVisibleContainers().filterNot { item -> item.hidden })
            _sections = listOf(null)
            _containers = visible
            updateEmptyState()
        }
    }

    fun updateEmptyState() {
        val list = container as? ContainerList

        // Applies only to a ContainerList; all is also true when _containers has no sections.
        if (list != null && _containers.all { section -> section.isEmpty() }) {
            val icon = list.emptyIcon

            if (icon != Icons.Unknown) {
                _emptyLabelIcon.text = icon.glyph
                // The label gets the box's inner width and a very tall height before onLoaded; the
                // frame read afterwards sets the badge size.
                _emptyLabelIcon.frame = FrameParams(0, 0, _emptyBox.bounds.width - StackLayoutView.defaultSpacing * 2, 99999)
                _emptyLabelIcon.onLoaded()
                // Makes a square whose side is the larger dimension plus eight spacings. Example:
                // 120×100 with spacing 8 gives 184×184.
                _emptyLabelIcon.frame = FrameParams(0, 0, max(_emptyLabelIcon.frame.width, _emptyLabelIcon.frame.height) + Dimens.spacing * 8, max(_emptyLabelIcon.frame.width, _emptyLabelIcon.frame.height) + Dimens.spacing * 8)
                // A corner radius of half the width turns the square into a circle.
                BaseView.applyBackground(_emptyLabelIcon, Dimens.accentColor, 0, 0, _emptyLabelIcon.frame.width / 2)
                _emptyLabelIcon.center = Point(_emptyBox.bounds.center().x, _emptyLabelIcon.frame.height / 2)
                _emptyLabelIcon.visibility = View.VISIBLE
            } else {
                _emptyLabelIcon.visibility = View.GONE
            }

            val message = list.title

            if (message != null) {
                _emptyLabelText.setText(message)
                _emptyLabelText.frame = FrameParams(0, 0, _emptyBox.bounds.width - StackLayoutView.defaultSpacing * 2, 99999)
                _emptyLabelText.onLoaded()
                // Without an icon the text is centred at y 0; otherwise its centre sits five
                // spacings plus half its height below the icon's bottom.
                _emptyLabelText.center = Point(_emptyBox.bounds.center().x, if (_emptyLabelIcon.visibility != View.VISIBLE) 0 else _emptyLabelIcon.frame.bottom() + Dimens.spacing * 5 + _emptyLabelText.frame.height / 2)
                _emptyLabelText.visibility = View.VISIBLE
            } else {
                _emptyLabelText.visibility = View.GONE
            }

            _emptyBox.visibility = View.VISIBLE
            _emptyBox.layoutStack(Dimens.spacing * 2, Dimens.spacing * 4)
        } else {
            _emptyBox.visibility = View.GONE
        }

        // Created lazily here, and created again after onDetach has set it to null.
        if (_viewTable.adapter == null) {
            _viewTable.adapter = ContainerAdapter(context, backgroundImageName != null, ContainerListener(22, this))
        }

        val rows = ArrayList<Any>()

        for (i in _sections.indices) {
            // Header rows carry the section title, which may be null, and are skipped for the
            // sectionless subclass.
            if (this !is SectionlessContainerListView) {
                val section = ContainerList.Section()
                section.title = _sections[i]
                rows.add(section)
            }

            rows.addAll(_containers[i])
        }

        val adapter = _viewTable.adapter as ContainerAdapter
        adapter.templateContainers.clear()
        adapter.viewContainers.clear()
        adapter.templateContainers.addAll(rows)
        adapter.notifyDataSetChanged()

        // A saved index of 0, or one no longer within the new rows, is not restored.
        if (scrollPosition > 0 && rows.size > scrollPosition) {
            _viewTable.setSelectionFromTop(scrollPosition, scrollOffset)
        }
    }

    fun saveScrollPosition() {
        // With no laid-out rows, the previously saved values are kept.
        if (_viewTable.childCount == 0) {
            return
        }

        val firstChild = _viewTable.getChildAt(0)
        scrollPosition = _viewTable.firstVisiblePosition
        scrollOffset = firstChild?.top?.minus(_viewTable.paddingTop) ?: 0
    }

    final override fun onMovedToScrapHeap(view: View) {
        (view as? SeparatedListRow)?.setContainer(null)
    }

    override fun propertyChange(event: PropertyChangeEvent?) {
        // Reacts only to "containers" changes raised by this view's own container. Cancelling the
        // pending task before posting a new one means a burst of events within 10 ms leads to a
        // single run.
        if (event?.source === container && container is ContainerList && event?.propertyName == "containers") {
            // Debounce reloads of the list on the main thread
            handler?.removeCallbacksAndMessages(null)
            handler = Handler(Looper.getMainLooper())
            handler!!.postDelayed(TaskRunnable(9, this), 10L)
        }
    }

    override fun bind(data: Any?) {
        super.bind(data)
        // Clears the groups so that nothing from earlier data stays in place until load rebuilds
        // them.
        _sections = emptyList()
        _containers = emptyList()
    }

    override fun load() {
        super.load()
        refreshSections()

        if (!loadedOnce) {
            loadedOnce = true
        }
    }

    override fun setupViews() {
        super.setupViews()

        _viewTable = ListView(context)
        addView(_viewTable)

        // Transparent when a background image is set, so the image shows behind the rows.
        _viewTable.setBackgroundColor(if (backgroundImageName != null) Color.TRANSPARENT else Dimens.backgroundColor)
        _viewTable.dividerHeight = 0
        // Routes recycled rows to onMovedToScrapHeap.
        _viewTable.setRecyclerListener(this)

        _emptyBox = StackLayoutView(this)
        _emptyLabelIcon = LabelView(context, LabelConfig(context).apply {
            container = _emptyBox
            setIcon(Icons.Image)
            fontSize = ThemeHelpers.spToPx(context, 100.0f)
            gravity = Gravity.CENTER
        })
        _emptyLabelText = LabelView(context, LabelConfig(context).apply {
            container = _emptyBox
            gravity = Gravity.CENTER
        })
    }
}

/**
 * A list whose rows are the containers alone, without a header row per section.
 */
open class SectionlessContainerListView(container: Container, frame: FrameParams, context: Context) :
    ContainerListView(container, frame, context)
