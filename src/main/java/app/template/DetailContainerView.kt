/*
 * Shows the detail page of one container in one of two layouts chosen by mode: a photobooth share
 * with a square file preview and two buttons, or a session with title, optional subtitle, icon
 * rows, speaker chips, two action buttons and lists of child and room cells. bind must run first,
 * because it stores boundContainer and, for sessions, the cell map in content. setupViews then
 * builds the views, tracking a running y offset that finally sets the scroll content height.
 * Later, load and onDetach either load and reload the preview or attach and clear the containers
 * of the cells. onLoaded enables or shows each button from a probe call execute(null, true) on its
 * command, while button clicks run the same commands with false.
 */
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
import app.theme.TextStyle
import com.alsator.template.R
import com.alsator.template.valueObjects.ContainerPhotoboothShare
import com.alsator.template.valueObjects.ContainerSession
import com.alsator.template.valueObjects.ContainerSpeaker
import java.text.DateFormat
import java.util.Date
import java.util.LinkedHashMap
import container.Container

class DetailContainerView(container: Container, frame: FrameParams, context: Context, val mode: Int)
    : TemplatePageView(container, frame, context) {

    companion object {
        // Photobooth share page; any other mode shows a session
        private const val MODE_GALLERY = 0
    }

    /**
     * Holds the bound data as the base type, and each use casts it to ContainerPhotoboothShare or
     * ContainerSession according to mode, so the cast throws if the data does not match the mode.
     */
    lateinit var boundContainer: Container
    /**
     * Both buttons are created in setupViews, so onButtonClick and onLoaded must not run before it
     * or the lateinit access throws.
     */
    lateinit var buttonPrimary: CustomButton
    lateinit var buttonSecondary: CustomButton
    /**
     * Holds the FilePreviewView in gallery mode, set in setupViews. In session mode it holds a
     * LinkedHashMap from each cell to its container, created in bind, whose iteration follows the
     * order the cells were added.
     */
    lateinit var content: Any

    /**
     * Matches the clicked view by identity against the two buttons; a null command is skipped by
     * the safe calls.
     */
    override fun onButtonClick(view: View) {
        super.onButtonClick(view)
        when (mode) {
            MODE_GALLERY -> {
                if (view === buttonPrimary) {
                    (boundContainer as ContainerPhotoboothShare).postCommand?.execute(null, false)
                } else if (view === buttonSecondary) {
                    (boundContainer as ContainerPhotoboothShare).file?.downloadCommand?.execute(null, false)
                }
            }
            else -> {
                if (view === buttonPrimary) {
                    (boundContainer as ContainerSession).addCommand?.execute(null, false)
                    // Runs the probes again so the buttons reflect the state after the add;
                    // gallery clicks do no such refresh.
                    onLoaded()
                } else if (view === buttonSecondary) {
                    (boundContainer as ContainerSession).removeCommand?.execute(null, false)
                    onLoaded()
                }
            }
        }
    }

    /**
     * Reads boundContainer, and in session mode content too. Both are set in bind, so bind has to run
     * first or the lateinit access throws.
     */
    override fun setupViews() {
        super.setupViews()
        when (mode) {
            MODE_GALLERY -> {
                // The preview is square: its height is the scroll content width.
                val image = FilePreviewView(
                    getContext(),
                    FrameParams(0, 0,
                        _viewScrollContent!!.frame.width,
                        _viewScrollContent!!.frame.width),
                    Icons.Image
                )
                content = image
                _viewScrollContent!!.addView(image)
                image.file = (boundContainer as ContainerPhotoboothShare).file

                var buttonStyle = ShapeStyle()
                buttonStyle.container = _viewScrollContent
                buttonStyle.setShape(ShapeType.Solid)
                buttonStyle.label = getContext().resources.getString(R.string.button_download)
                // Example: with a scroll content 360 wide and spacing 8, the preview ends at 360
                // and this button starts at 376; the second button then starts 8 below this one's
                // bottom.
                buttonStyle.marginTop = (content as FilePreviewView).frame.bottom() + 2 * Dimens.spacing
                buttonPrimary = createButton(buttonStyle)

                buttonStyle = ShapeStyle()
                buttonStyle.container = _viewScrollContent
                buttonStyle.setShape(ShapeType.Solid)
                buttonStyle.label = getContext().resources.getString(R.string.button_share)
                buttonStyle.marginTop = buttonPrimary.frame.bottom() + Dimens.spacing
                buttonSecondary = createButton(buttonStyle)

                // The content height ends at the second button's bottom, so the scroll range
                // covers exactly the preview and both buttons.
                _viewScrollContent!!.frame =
                    FrameParams(0, 0,
                        BaseView.getViewFrame(_viewScroll!!).width,
                        buttonSecondary.frame.bottom())
            }
            else -> {
                // Labels and buttons below name sessionStack as their container, and the offsetTop
                // values computed along the way only feed their margins before layoutStack runs.
                var sessionStack = StackLayoutView(_viewScrollContent!!)

                var titleConfig = LabelConfig().apply {
                    this.container = sessionStack
                    this.textStyle = TextStyle.copyMedium
                    this.text = (boundContainer as ContainerSession).title
                    this.lineSpacing = 1.5F
                    this.marginRight = 0
                    this.marginBottom = StackLayoutView.defaultSpacing
                }

                    var headerLabel = LabelView(getContext(), titleConfig)

                    var offsetTop = headerLabel.frame.bottom()

                    ((boundContainer as ContainerSession).getValue("Subtitle"))?.trim()?.takeIf { it.isNotEmpty() }?.let {
                        // The trimmed value only decides whether a subtitle appears, so a blank
                        // subtitle adds nothing; the label itself shows the value read again,
                        // untrimmed.
                        var subtitleConfig = LabelConfig().apply {
                            this.container = sessionStack
                            this.textStyle = TextStyle.copySmall
                            this.text = (boundContainer as ContainerSession).getValue("Subtitle")
                            this.lineSpacing = 1.5F
                            this.marginTop = offsetTop + Dimens.spacing
                            this.marginBottom = StackLayoutView.defaultSpacing
                        }
                        // headerLabel is reused so offsetTop below follows whichever header label
                        // was created last.
                        headerLabel = LabelView(getContext(), subtitleConfig)
                        offsetTop = headerLabel.frame.bottom()
                    }

                    offsetTop += Dimens.spacing

                    // These two lists are parallel: index i in rowIcons belongs to index i in
                    // rowTexts. Rows appear in the order time, date, location, and a row is added
                    // only when its value is non-null.
                    val rowIcons = mutableListOf<Icons>()
                    val rowTexts = mutableListOf<String>()

                    // A null result from formatSessionTimes leaves the time row out.
                    AppUtils.formatSessionTimes((boundContainer as ContainerSession))?.let {
                        rowIcons.add(Icons.Clock)
                        rowTexts.add(it)
                    }

                    ((boundContainer as ContainerSession).startTime?.let {
                            // Formats in the full date style of the default locale; the cast to
                            // Date throws if startTime holds a value of another type.
                            DateFormat.getDateInstance(DateFormat.FULL).format(it.value as Date)
                    })?.let {
                            rowIcons.add(Icons.CalendarDays)
                            rowTexts.add(it)
                    }

                    ((boundContainer as ContainerSession).getValue("Location"))
                        ?.let {
                            rowIcons.add(Icons.LocationCheck)
                            rowTexts.add(it)
                    }

                    if (rowIcons.isNotEmpty()) {
                        var marginLeft = 0
                        val iconViews = mutableListOf<BaseView>()

                        offsetTop += Dimens.spacing

                        // First pass creates every icon before any text, so marginLeft ends as the
                        // widest icon width and gives a shared column where all row texts start at
                        // the same x.
                        rowIcons.forEach {
                            val iconConfig = LabelConfig().apply {
                                this.container = sessionStack
                                this.marginHorizontal = Dimens.unit
                                this.setIcon(it)
                                this.fontSize = Dimens.fontSizeL
                            }
                            val iconView = LabelView(getContext(), iconConfig)
                            iconViews.add(iconView)
                            iconView.frame = iconView.bounds.translate(StackLayoutView.defaultSpacing, 0)

                            marginLeft = maxOf(marginLeft, iconView.frame.width)
                        }

                        rowIcons.forEachIndexed { index, _ ->
                            if (index > 0) {
                                offsetTop += Dimens.spacing
                            }

                            var iconView = iconViews[index]

                            // Example: leftMargin 16, widest icon 24 and spacing 8 give textLeft
                            // 48; the width then leaves defaultSpacing free on the right edge of
                            // the stack.
                            val textLeft = iconView.frame.leftMargin + marginLeft + Dimens.spacing

                            val textConfig = LabelConfig().apply {
                                this.container = sessionStack
                                this.textStyle = TextStyle.copySmall
                                this.lineSpacing = 1.5F
                                this.frame = FrameParams(textLeft, 0,
                                    sessionStack.bounds.width - textLeft - StackLayoutView.defaultSpacing,
                                    99999)
                                this.text = rowTexts[index]
                            }
                            var textView = LabelView(getContext(), textConfig)

                            // A row is as tall as its taller part and both parts are centred on
                            // its middle: an icon 24 high next to text 40 high gives rowHeight 40
                            // and centerY offsetTop + 20, and offsetTop then grows by 40.
                            val rowHeight = maxOf(iconView.frame.height, textView.frame.height)
                            val centerY = rowHeight / 2 + offsetTop

                            // Icon view
                            iconView.center =
                                Point(marginLeft / 2 + iconView.frame.leftMargin, centerY)

                            // Field view
                            textView.center =
                                Point(textView.center.x, centerY)

                            offsetTop += rowHeight
                        }
                    }

                    if ((boundContainer as ContainerSession).speakers.isNotEmpty()) {

                        // offsetTopSection is the top of the current chip row and marginLeftChip
                        // the x where the next chip starts, beginning at the left margin.
                        var offsetTopSection = offsetTop + 2 * Dimens.spacing
                        var marginLeftChip = StackLayoutView.defaultSpacing

                        offsetTop = offsetTopSection
                        (boundContainer as ContainerSession).speakers.forEach {
                            var chip = ChipView(getContext(), it)
                            sessionStack.addView(chip)
                            // Each chip starts from the stack bounds inset by defaultSpacing, then
                            // sizeToFit sets its size before it is moved to its flow position.
                            chip.frame = sessionStack.bounds.inset(StackLayoutView.defaultSpacing, 0)
                            chip.sizeToFit()
                            chip.frame = chip.bounds.translate(marginLeftChip, offsetTopSection)

                            // Wrap to a new row when the chip does not fit into the current one
                            if (chip.frame.right()
                                > sessionStack.bounds.width - StackLayoutView.defaultSpacing) {
                                // Example: with spacing 8 and the lowest chip so far ending at
                                // 120, the wrapped chip goes to y 128 at the left margin; a chip
                                // wider than the row still extends past the right edge there.
                                offsetTopSection = offsetTop + Dimens.spacing
                                chip.frame = chip.bounds.translate(StackLayoutView.defaultSpacing,
                                    offsetTopSection)
                            }

                            // The next chip starts spacing to the right of this one, whether or
                            // not it wrapped.
                            marginLeftChip = chip.frame.right() + Dimens.spacing
                            // Records the lowest chip bottom so far. A wrap starts below it, and
                            // the buttons are placed under it.
                            offsetTop = maxOf(offsetTop, chip.frame.bottom())
                        }
                    }

                    offsetTop += 2 * Dimens.spacing

                    var buttonStyle = ShapeStyle()
                    buttonStyle.container = sessionStack
                    buttonStyle.setShape(ShapeType.Solid)
                    // Both buttons get the same marginTop, and their final places come from
                    // layoutStack.
                    buttonStyle.marginTop = offsetTop
                    buttonStyle.label = getContext().resources.getString(R.string.button_join_event)
                    buttonPrimary = createButton(buttonStyle)

                    buttonStyle = ShapeStyle()
                    buttonStyle.container = sessionStack
                    buttonStyle.setShape(ShapeType.Solid)
                    buttonStyle.marginTop = offsetTop
                    buttonStyle.label = getContext().resources.getString(R.string.button_bookmark)
                    buttonSecondary = createButton(buttonStyle)

                    // Only an explicit false hides the buttons here, so null leaves them visible;
                    // onLoaded, when it runs, sets their visibility again from the commands.
                    if ((boundContainer as ContainerSession).bookmarked == false) {
                        buttonPrimary.visibility = View.GONE
                        buttonSecondary.visibility = View.GONE
                    }

                    // Stacks the views added to sessionStack. After this, sessionStack.frame.bottom() gives
                    // the y position where the cell lists start.
                    sessionStack.layoutStack(0, 0)

                    // Replaces the offsets tracked above, which only served the margins inside the
                    // stack.
                    offsetTop = sessionStack.frame.bottom()

                // children may be null, so the check compares with true.
                if ((boundContainer as ContainerSession).children?.isNotEmpty() == true) {
                    offsetTop += Dimens.spacing
                    for (i in 0 until (boundContainer as ContainerSession).children.size) {
                            // Each child is resolved through CellFactory first, and the map stores
                            // the resolved container, which load puts back after onDetach clears
                            // it.
                            var child = CellFactory.resolve(
                                (boundContainer as ContainerSession).children[i] as Container)
                            CellFactory.createCell(getContext(), child).apply {
                                    _viewScrollContent!!.addView(this)
                                    (content as LinkedHashMap<SeparatedListRow, Container>)[this] = child
                                    this.setPadding(Bounds(Dimens.spacing, Dimens.spacing,
                                        Dimens.spacing, Dimens.spacing))
                                    // The cell starts at offsetTop with height 0, and offsetTop
                                    // later takes its bottom after its container is set, so a cell
                                    // that stays 0 high leaves the next one at the same y.
                                    this.frame = FrameParams(0, offsetTop,
                                        _viewScrollContent!!.bounds.width, 0)
                                    // Only Container children are passed, so separator
                                    // visibility is judged against the same kind of list that
                                    // supplied child.
                                    val separators = CellFactory.separatorVisibility(i, child,
                                        (boundContainer as ContainerSession).children
                                            .filter { it is Container }
                                            .map { it as Container })
                                    this.setSeparatorTopIsVisible(separators.first)
                                    this.setSeparatorBottomIsVisible(separators.second)
                                    this.container = child
                                    offsetTop = this.frame.bottom()
                            }
                    }
                }
                // Room entries are cast to ContainerSpeaker, which throws for any other type;
                // unlike children they are not resolved and the full list goes to
                // separatorVisibility, matching index i.
                if ((boundContainer as ContainerSession).rooms.isNotEmpty() == true) {
                    offsetTop += Dimens.spacing
                    for (i in 0 until (boundContainer as ContainerSession).rooms.size) {
                        var room = (boundContainer as ContainerSession).rooms
                            .get(i) as ContainerSpeaker
                        CellFactory.createCell(getContext(), room).apply {
                                _viewScrollContent!!.addView(this)
                                (content as LinkedHashMap<SeparatedListRow, Container>)[this] = room
                                this.setPadding(Bounds(Dimens.spacing, Dimens.spacing,
                                    Dimens.spacing, Dimens.spacing))
                                this.frame = FrameParams(0, offsetTop,
                                    _viewScrollContent!!.bounds.width, 0)
                                val separators = CellFactory.separatorVisibility(i, room,
                                    (boundContainer as ContainerSession).rooms)
                                this.setSeparatorTopIsVisible(separators.first)
                                this.setSeparatorBottomIsVisible(separators.second)
                                this.container = room
                                offsetTop = this.frame.bottom()
                        }
                    }
                }
                // With no children and no rooms, the height is the bottom of the stack; otherwise
                // it is the bottom of the last cell.
                _viewScrollContent!!.frame =
                    FrameParams(0, 0,
                        BaseView.getViewFrame(_viewScroll!!).width, offsetTop)
            }
        }
    }

    /**
     * super.bind runs first, then data is cast by mode, and null or data of the other type throws.
     */
    override fun bind(data: Any?) {
        super.bind(data)
        when (mode) {
            MODE_GALLERY -> {
                // The file's enterCommand runs at bind time, and onHide runs the matching
                // exitCommand.
                boundContainer = data as ContainerPhotoboothShare
                (boundContainer as ContainerPhotoboothShare).file?.enterCommand?.execute(null, false)
            }
            else -> {
                boundContainer = data as ContainerSession
                // A fresh map on every bind, so cells recorded by an earlier setupViews are no
                // longer tracked.
                content = LinkedHashMap<SeparatedListRow, Container>()
            }
        }
    }

    /**
     * In gallery mode setupViews must have run, since content only becomes a FilePreviewView
     * there.
     */
    override fun load() {
        super.load()
        when (mode) {
            MODE_GALLERY -> {
                (content as FilePreviewView).load()
            }
            else -> {
                (content as LinkedHashMap<SeparatedListRow, Container>).entries.forEach { entry ->
                        if (entry.key.container == null) {
                            // Only cells whose container was cleared, as onDetach does, get it
                            // back; cells still holding one keep it.
                            entry.key.container = entry.value
                        }
                    }
            }
        }
    }

    /**
     * Probes each command with execute(null, true) and treats a null command or a result other
     * than true as unavailable: gallery buttons are disabled and session buttons are hidden.
     */
    override fun onLoaded() {
        when (mode) {
            MODE_GALLERY -> {
                buttonPrimary.isEnabled = (boundContainer as ContainerPhotoboothShare).postCommand?.execute(null, true) == true
                buttonSecondary.isEnabled = (boundContainer as ContainerPhotoboothShare).file?.downloadCommand?.execute(null, true) == true
            }
            else -> {
                buttonPrimary.setVisibility(
                    if ((boundContainer as ContainerSession).addCommand?.execute(
                            null, true) == true) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    })

                buttonSecondary.setVisibility(
                    if ((boundContainer as ContainerSession).removeCommand?.execute(
                            null, true) == true) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    })
            }
        }
    }

    /**
     * Undoes load: the preview is reloaded, or every cell drops its container while the map keeps
     * it for the next load.
     */
    override fun onDetach() {
        super.onDetach()
        when (mode) {
            MODE_GALLERY -> {
                (content as FilePreviewView).reload()
            }
            else -> {
                (content as LinkedHashMap<SeparatedListRow, Container>).entries
                    .forEach { entry ->
                    if (entry.key.container != null) {
                        entry.key.container = null
                    }
                }
            }
        }
    }

    /**
     * In gallery mode the file's exitCommand runs before super.onHide; session mode only calls
     * super.
     */
    override fun onHide() {
        when (mode) {
            MODE_GALLERY -> {
                (boundContainer as ContainerPhotoboothShare).file?.exitCommand?.execute(null, false)
                super.onHide()
            }
            else -> super.onHide()
        }
    }
}
