package app.template

import android.content.Context
import android.view.View
import app.core.AppUtils
import app.overlay.BaseView
import app.overlay.Bounds
import app.overlay.ChipView
import app.overlay.CustomButton
import app.overlay.FilePreviewView
import app.overlay.FrameParams
import app.overlay.LabelConfig
import app.overlay.LabelView
import app.overlay.Point
import app.overlay.ShapeStyle
import app.overlay.ShapeType
import app.overlay.StackLayoutView
import app.theme.Dimens
import app.theme.Icons
import app.theme.Styles2
import com.alsator.template.R
import com.alsator.template.valueObjects.ContainerPhotoboothShare
import com.alsator.template.valueObjects.ContainerSession
import com.alsator.template.valueObjects.ContainerSpeaker
import java.text.DateFormat
import java.util.Date
import java.util.LinkedHashMap
import container.Container as ContainerBase
import app.template.SeparatedListRow as CellView

/**
 * mode picks between two layouts. MODE_GALLERY builds a photo preview with two buttons, and every
 * other value builds a session page. The same choice is made again in each override below.
 */
class DetailContainerView(container: ContainerBase, frame: FrameParams, context: Context, val mode: Int)
    : TemplatePageView(container, frame, context) {

    companion object {
        // Photobooth share page; any other mode shows a session
        private const val MODE_GALLERY = 0
    }

    lateinit var container3: ContainerBase
    lateinit var buttonPrimary: CustomButton
    lateinit var buttonSecondary: CustomButton
    /**
     * Its type depends on mode. In MODE_GALLERY it holds the FilePreviewView made in setupViews.
     * Otherwise it holds the LinkedHashMap made in bind, which pairs each cell with its container.
     * Every later cast relies on this split.
     */
    lateinit var content: Any

    /**
     * Each button runs its command with false. In session mode onLoaded is then called again so
     * that button visibility follows the new command state.
     */
    override fun onButtonClick(view: View) {
        super.onButtonClick(view)
        when (mode) {
            MODE_GALLERY -> {
                if (view === buttonPrimary) {
                    (container3 as ContainerPhotoboothShare).image?.execute(null, false)
                } else if (view === buttonSecondary) {
                    (container3 as ContainerPhotoboothShare).file?.downloadCommand?.execute(null, false)
                }
            }
            else -> {
                if (view === buttonPrimary) {
                    (container3 as ContainerSession).title3?.execute(null, false)
                    // Refreshes both buttons, because running one command can change whether
                    // either is still available.
                    onLoaded()
                } else if (view === buttonSecondary) {
                    (container3 as ContainerSession).subtitle?.execute(null, false)
                    onLoaded()
                }
            }
        }
    }

    /**
     * Reads container3, and in session mode content too. Both are set in bind, so bind has to run
     * first or the lateinit access throws.
     */
    override fun setupViews() {
        super.setupViews()
        when (mode) {
            MODE_GALLERY -> {
                // The preview is square: its height is set to the scroll content width.
                val image = FilePreviewView(
                    getContext(),
                    FrameParams(0, 0,
                        _viewScrollContent!!.frame.width,
                        _viewScrollContent!!.frame.width),
                    Icons.Image
                )
                content = image
                _viewScrollContent!!.addView(image)
                image.file = (container3 as ContainerPhotoboothShare).file

                var alignerX = ShapeStyle()
                alignerX.container = _viewScrollContent
                alignerX.setShape(ShapeType.Solid)
                alignerX.label = getContext().resources.getString(R.string.button_download)
                // The download button starts two spacings below the preview's bottom edge. The
                // share button then follows one spacing below it.
                alignerX.marginTop = (content as FilePreviewView).frame.bottom() + 2 * Dimens.spacing
                buttonPrimary = createButton(alignerX)

                alignerX = ShapeStyle()
                alignerX.container = _viewScrollContent
                alignerX.setShape(ShapeType.Solid)
                alignerX.label = getContext().resources.getString(R.string.button_share)
                alignerX.marginTop = buttonPrimary.frame.bottom() + Dimens.spacing
                buttonSecondary = createButton(alignerX)

                // Grows the scroll content so its height ends at the bottom of the last button.
                // This makes the whole page scrollable.
                _viewScrollContent!!.frame =
                    FrameParams(0, 0,
                        BaseView.getViewFrame(_viewScroll!!).width,
                        buttonSecondary.frame.bottom())
            }
            else -> {
                // offsetTop tracks the next free y position in the stack. Each section adds its
                // height to it.
                var layoutY = StackLayoutView(_viewScrollContent!!)

                var labelY = LabelConfig().apply {
                    this.container = layoutY
                    this.textStyle = Styles2.copyMedium
                    this.text = (container3 as ContainerSession).title
                    this.lineSpacing = 1.5F
                    this.marginRight = 0
                    this.marginBottom = StackLayoutView.defaultSpacing
                }

                    var view = LabelView(getContext(), labelY)

                    // Set to the title's bottom edge. If a subtitle is present, it is replaced by
                    // the subtitle's bottom edge.
                    var offsetTop = view.frame.bottom()

                    ((container3 as ContainerSession).getValue("Subtitle"))?.trim()?.takeIf { it.isNotEmpty() }?.let {
                        var label = LabelConfig().apply {
                            this.container = layoutY
                            this.textStyle = Styles2.copySmall
                            this.text = (container3 as ContainerSession).getValue("Subtitle")
                            this.lineSpacing = 1.5F
                            // Uses offsetTop, which at this point is the title's bottom edge.
                            this.marginTop = offsetTop + Dimens.spacing
                            this.marginBottom = StackLayoutView.defaultSpacing
                        }
                        view = LabelView(getContext(), label)
                        offsetTop = view.frame.bottom()
                    }

                    offsetTop += Dimens.spacing

                    // These two lists are parallel: index i in icons2 belongs to index i in
                    // labels2. Rows appear in the order time, date, location, and a row is added
                    // only when its value is non-null.
                    val icons2 = mutableListOf<Icons>()
                    val labels2 = mutableListOf<String>()

                    AppUtils.formatSessionTimes((container3 as ContainerSession))?.let {
                        icons2.add(Icons.Clock)
                        labels2.add(it)
                    }

                    ((container3 as ContainerSession).startTime?.let {
                            // The session date is shown in the long, locale-dependent
                            // DateFormat.FULL style. The cast assumes the value holds a
                            // java.util.Date.
                            DateFormat.getDateInstance(DateFormat.FULL).format(it.value as Date)
                    })?.let {
                            icons2.add(Icons.CalendarDays)
                            labels2.add(it)
                    }

                    ((container3 as ContainerSession).getValue("Location"))
                        ?.let {
                            icons2.add(Icons.LocationCheck)
                            labels2.add(it)
                    }

                    if (icons2.isNotEmpty()) {
                        var marginLeft = 0
                        val labels = mutableListOf<BaseView>()

                        offsetTop += Dimens.spacing

                        // The first pass only measures the icons. marginLeft ends up as the widest
                        // icon, so all text columns line up. For example, icons 20 and 24 wide
                        // give marginLeft 24.
                        icons2.forEach {
                            val label = LabelConfig().apply {
                                this.container = layoutY
                                this.marginHorizontal = Dimens.unit
                                this.setIcon(it)
                                this.fontSize = Dimens.fontSizeL
                            }
                            val label2 = LabelView(getContext(), label)
                            labels.add(label2)
                            label2.frame = label2.bounds.translate(StackLayoutView.defaultSpacing, 0)

                            marginLeft = maxOf(marginLeft, label2.frame.width)
                        }

                        icons2.forEachIndexed { index, _ ->
                            if (index > 0) {
                                offsetTop += Dimens.spacing
                            }

                            var view2 = labels[index]

                            // Text starts after the widest icon plus one spacing, measured from
                            // this icon's left margin.
                            val marginLeft3 = view2.frame.leftMargin + marginLeft + Dimens.spacing

                            val label3 = LabelConfig().apply {
                                this.container = layoutY
                                this.textStyle = Styles2.copySmall
                                this.lineSpacing = 1.5F
                                this.frame = FrameParams(marginLeft3, 0,
                                    layoutY.bounds.width - marginLeft3 - StackLayoutView.defaultSpacing,
                                    99999)
                                this.text = labels2[index]
                            }
                            var view3 = LabelView(getContext(), label3)

                            // The row is as tall as its taller part, and both icon and text are
                            // centred on it. For example, an icon 24 high and text 40 high at
                            // offsetTop 100 give a row height of 40 and centreY 120.
                            val rowHeight = maxOf(view2.frame.height, view3.frame.height)
                            val centerY = rowHeight / 2 + offsetTop

                            // Icon view
                            view2.center =
                                Point(marginLeft / 2 + view2.frame.leftMargin, centerY)

                            // Field view
                            view3.center =
                                Point(view3.center.x, centerY)

                            // Rows after the first also get one spacing before them. That spacing
                            // is added at the top of the loop.
                            offsetTop += rowHeight
                        }
                    }

                    if ((container3 as ContainerSession).speakers.isNotEmpty()) {

                        var offsetTopSection = offsetTop + 2 * Dimens.spacing
                        // x position for the next chip in the current row.
                        var marginLeftChip = StackLayoutView.defaultSpacing

                        offsetTop = offsetTopSection
                        (container3 as ContainerSession).speakers.forEach {
                            var chip = ChipView(getContext(), it)
                            layoutY.addView(chip)
                            chip.frame = layoutY.bounds.inset(StackLayoutView.defaultSpacing, 0)
                            chip.sizeToFit()
                            // Each chip is sized to fit its content and then placed after the
                            // previous chip in the same row.
                            chip.frame = chip.bounds.translate(marginLeftChip, offsetTopSection)

                            // Wrap to a new row when the chip does not fit into the current one
                            if (chip.frame.right()
                                > layoutY.bounds.width - StackLayoutView.defaultSpacing) {
                                // The chip moves to the left edge, one spacing below the lowest
                                // chip bottom so far. For example, a row width of 360 with
                                // defaultSpacing 16 leaves 344, so a chip ending at 350 wraps.
                                offsetTopSection = offsetTop + Dimens.spacing
                                chip.frame = chip.bounds.translate(StackLayoutView.defaultSpacing,
                                    offsetTopSection)
                            }

                            marginLeftChip = chip.frame.right() + Dimens.spacing
                            // Records the lowest chip bottom so far. A wrap starts below it, and
                            // the buttons are placed under it.
                            offsetTop = maxOf(offsetTop, chip.frame.bottom())
                        }
                    }

                    offsetTop += 2 * Dimens.spacing

                    var alignerX = ShapeStyle()
                    alignerX.container = layoutY
                    alignerX.setShape(ShapeType.Solid)
                    // Both buttons are given the same offsetTop.
                    alignerX.marginTop = offsetTop
                    alignerX.label = getContext().resources.getString(R.string.button_join_event)
                    buttonPrimary = createButton(alignerX)

                    alignerX = ShapeStyle()
                    alignerX.container = layoutY
                    alignerX.setShape(ShapeType.Solid)
                    alignerX.marginTop = offsetTop
                    alignerX.label = getContext().resources.getString(R.string.button_bookmark)
                    buttonSecondary = createButton(alignerX)

                    // The buttons are hidden only when bookmarked is false. A null value leaves
                    // them shown until onLoaded sets their visibility.
                    if ((container3 as ContainerSession).bookmarked == false) {
                        buttonPrimary.visibility = View.GONE
                        buttonSecondary.visibility = View.GONE
                    }

                    // Stacks the views added to layoutY. After this, layoutY.frame.bottom() gives
                    // the y position where the cell lists start.
                    layoutY.layoutStack(0, 0)

                    offsetTop = layoutY.frame.bottom()

                if ((container3 as ContainerSession).children?.isNotEmpty() == true) {
                    offsetTop += Dimens.spacing
                    for (i in 0 until (container3 as ContainerSession).children.size) {
                            // Cells are stacked one below another, each starting at the previous
                            // cell's bottom edge. Each is stored in content so load and onDetach
                            // can attach and detach its container.
                            var e3 = CellFactory.resolve(
                                (container3 as ContainerSession).children[i] as ContainerBase)
                            CellFactory.createCell(getContext(), e3).apply {
                                    _viewScrollContent!!.addView(this)
                                    (content as LinkedHashMap<CellView, ContainerBase>)[this] = e3
                                    this.setPadding(Bounds(Dimens.spacing, Dimens.spacing,
                                        Dimens.spacing, Dimens.spacing))
                                    this.frame = FrameParams(0, offsetTop,
                                        _viewScrollContent!!.bounds.width, 0)
                                    // Only ContainerBase children are passed, so separator
                                    // visibility is judged against the same kind of list that
                                    // supplied e3.
                                    val separators = CellFactory.separatorVisibility(i, e3,
                                        (container3 as ContainerSession).children
                                            .filter { it is ContainerBase }
                                            .map { it as ContainerBase })
                                    this.setSeparatorTopIsVisible(separators.first)
                                    this.setSeparatorBottomIsVisible(separators.second)
                                    this.container = e3
                                    offsetTop = this.frame.bottom()
                            }
                    }
                }
                if ((container3 as ContainerSession).rooms.isNotEmpty() == true) {
                    offsetTop += Dimens.spacing
                    for (i in 0 until (container3 as ContainerSession).rooms.size) {
                        // Every room is cast to ContainerSpeaker. Any other element type throws
                        // here.
                        var e3 = (container3 as ContainerSession).rooms
                            .get(i) as ContainerSpeaker
                        CellFactory.createCell(getContext(), e3).apply {
                                _viewScrollContent!!.addView(this)
                                (content as LinkedHashMap<CellView, ContainerBase>)[this] = e3
                                this.setPadding(Bounds(Dimens.spacing, Dimens.spacing,
                                    Dimens.spacing, Dimens.spacing))
                                this.frame = FrameParams(0, offsetTop,
                                    _viewScrollContent!!.bounds.width, 0)
                                val separators = CellFactory.separatorVisibility(i, e3,
                                    (container3 as ContainerSession).rooms)
                                this.setSeparatorTopIsVisible(separators.first)
                                this.setSeparatorBottomIsVisible(separators.second)
                                this.container = e3
                                offsetTop = this.frame.bottom()
                        }
                    }
                }
                // The final content height is offsetTop, the bottom edge of the last view placed.
                _viewScrollContent!!.frame =
                    FrameParams(0, 0,
                        BaseView.getViewFrame(_viewScroll!!).width, offsetTop)
            }
        }
    }

    override fun bind(o: Any?) {
        super.bind(o)
        when (mode) {
            MODE_GALLERY -> {
                // The photo's open command runs on every bind. onHide runs the matching close
                // command.
                container3 = o as ContainerPhotoboothShare
                (container3 as ContainerPhotoboothShare).file?.enterCommand?.execute(null, false)
            }
            else -> {
                container3 = o as ContainerSession
                // A new map on every bind, so cells from an earlier setup are not carried over.
                content = LinkedHashMap<CellView, ContainerBase>()
            }
        }
    }

    override fun load() {
        super.load()
        when (mode) {
            MODE_GALLERY -> {
                (content as FilePreviewView).load()
            }
            else -> {
                (content as LinkedHashMap<CellView, ContainerBase>).entries.forEach { e3 ->
                        if (e3.key.container == null) {
                            // Only cells whose container was cleared, for example by onDetach, get
                            // it back from the map.
                            e3.key.container = e3.value
                        }
                    }
            }
        }
    }

    override fun onLoaded() {
        when (mode) {
            MODE_GALLERY -> {
                // Here execute is called with true and only its Boolean result is used. Anything
                // other than true, including null, disables the button.
                buttonPrimary.isEnabled = (container3 as ContainerPhotoboothShare).image?.execute(null, true) == true
                buttonSecondary.isEnabled = (container3 as ContainerPhotoboothShare).file?.downloadCommand?.execute(null, true) == true
            }
            else -> {
                // Session buttons are hidden with GONE rather than disabled, so they take up no
                // space when their command returns anything other than true.
                buttonPrimary.setVisibility(
                    if ((container3 as ContainerSession).title3?.execute(
                            null, true) == true) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    })

                buttonSecondary.setVisibility(
                    if ((container3 as ContainerSession).subtitle?.execute(
                            null, true) == true) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    })
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        when (mode) {
            MODE_GALLERY -> {
                (content as FilePreviewView).reload()
            }
            else -> {
                (content as LinkedHashMap<CellView, ContainerBase>).entries
                    .forEach { e3 ->
                    if (e3.key.container != null) {
                        // Clears each cell's container while the view is detached. The map keeps
                        // the pairing so load can restore it.
                        e3.key.container = null
                    }
                }
            }
        }
    }

    override fun onHide() {
        when (mode) {
            MODE_GALLERY -> {
                (container3 as ContainerPhotoboothShare).file?.exitCommand?.execute(null, false)
                // The photo is closed before the base class hides the page.
                super.onHide()
            }
            else -> super.onHide()
        }
    }
}
