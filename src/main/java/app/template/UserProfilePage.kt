/*
 * Builds and lays out a scrolling person page for a ContainerUser. bind stores the user and empty
 * cell collections. setupViews then creates the user cell, two action buttons, an info box of
 * HTML-encoded history fields, a profile box of answered attachments shown as text or chips, and
 * list cells for children and, when the user is a ContainerSpeaker, for sessions. onStateChanged
 * stacks every visible piece from top to bottom and sizes the scroll content to the final y.
 * onDetach clears each cell's container and load restores it from _cells, so bind must run before
 * setupViews, which reads _userContainer and fills _cells.
 */
package app.template

import android.content.Context
import android.text.TextUtils
import android.view.View
import app.core.AppUtils
import app.core.ProfileField
import app.overlay.BaseView
import app.overlay.Bounds
import app.overlay.ChipView
import app.overlay.CustomButton
import app.overlay.FrameParams
import app.overlay.LabelConfig
import app.overlay.LabelView
import app.overlay.LayoutPass
import app.overlay.Point
import app.overlay.ShapeStyle
import app.overlay.ShapeType
import app.overlay.StackLayoutView
import app.overlay.UserCell
import app.providers.ThemeHelpers
import app.theme.Dimens
import app.theme.TextStyle
import container.Container
import com.alsator.template.R
import com.alsator.template.valueObjects.FieldType
import com.alsator.template.valueObjects.ContainerSession
import com.alsator.template.valueObjects.ContainerSpeaker
import com.alsator.template.valueObjects.ContainerUser
import java.util.ArrayList
import java.util.LinkedHashMap
import kotlin.math.max

class UserProfilePage(container: Container, frame: FrameParams, context: Context) : TemplatePageView(container, frame, context) {

    // =========================================================================
    // Members

    lateinit var _userContainer: ContainerUser

    /**
     * Created in setupViews; onDetach marks it unloaded and load reloads it.
     */
    lateinit var _viewUser: UserCell
    /**
     * Shown only while the contact command, queried with true, returns true.
     */
    lateinit var _buttonContact: CustomButton
    lateinit var _buttonChat: CustomButton
    /**
     * Holds a section label plus label pairs for each history entry that has a metadata value; it
     * is hidden when only the label is present.
     */
    lateinit var _viewBoxInfo: StackLayoutView
    lateinit var _viewBoxProfile: StackLayoutView
    /**
     * Maps each child or session cell to its container so load can reattach it after onDetach has
     * cleared it; a LinkedHashMap keeps insertion order.
     */
    lateinit var _cells: LinkedHashMap<SeparatedListRow, Container>
    /**
     * Kept in creation order, because onStateChanged chains each cell below the previous one.
     */
    lateinit var _cellsChildren: ArrayList<SeparatedListRow>
    lateinit var _cellsSessions: ArrayList<SeparatedListRow>

    // =========================================================================
    // Button

    override fun onButtonClick(button: View) {
        super.onButtonClick(button)

        // A click calls the same command with false that layout queries with true to decide
        // whether the button is shown.
        when (button) {

            _buttonContact -> _userContainer.contactCommand?.execute(null, false)

            _buttonChat -> _userContainer.selectCommand?.execute(null, false)
        }
    }

    // =========================================================================
    // From Page

    override fun getLabelText(): String {
        return context.resources.getString(R.string.person)

    }

    // =========================================================================
    // From View

    override fun onStateChanged(pass: LayoutPass) {
        super.onStateChanged(pass)

        // y is a running top edge: each block is placed at y and y then moves to the block's
        // bottom. For example, with spacing 8 and a user cell 100 high, the cell's center goes to
        // 16 + 50 = 66, so its bottom is 116 and y becomes 124.
        var y = 0

        // User view

        y += Dimens.spacing * 2

        _viewUser.center = Point(_viewScrollContent!!.bounds.center().x, y + _viewUser.frame.height / 2)
        y = _viewUser.frame.bottom() + Dimens.spacing

        // Contact button

        _buttonContact.visibility = if (_userContainer.contactCommand?.execute(null, true) == true) View.VISIBLE else View.GONE

        // Visibility is recomputed on every pass, so a command whose answer changes shows or hides
        // its button at the next layout.
        if (_buttonContact.visibility == View.VISIBLE) {
            y += Dimens.spacing
            _buttonContact.center = Point(_viewScrollContent!!.bounds.center().x, y + _buttonContact.frame.height / 2)
            y = _buttonContact.frame.bottom()
        }

        // Chat button

        _buttonChat.visibility = if (_userContainer.selectCommand?.execute(null, true) == true) View.VISIBLE else View.GONE

        if (_buttonChat.visibility == View.VISIBLE) {
            y += Dimens.spacing
            _buttonChat.center = Point(_viewScrollContent!!.bounds.center().x, y + _buttonChat.frame.height / 2)
            y = _buttonChat.frame.bottom()
        }

        // Extra

        if (_buttonContact.visibility == View.VISIBLE) {
            // Adds a single extra gap below the button group when at least one button is visible,
            // whichever it is.
            y += Dimens.spacing
        }
        else if (_buttonChat.visibility == View.VISIBLE) {
            y += Dimens.spacing
        }

        // Info

        if (_viewBoxInfo.visibility == View.VISIBLE) {
            // Boxes are only stacked when setupViews left them visible, so an empty info or
            // profile box takes no space.
            y += Dimens.spacing
            _viewBoxInfo.center = Point(_viewScrollContent!!.bounds.center().x, y + _viewBoxInfo.frame.height / 2)
            y = _viewBoxInfo.frame.bottom()
        }

        // Profile

        if (_viewBoxProfile.visibility == View.VISIBLE) {
            y += Dimens.spacing
            _viewBoxProfile.center = Point(_viewScrollContent!!.bounds.center().x, y + _viewBoxProfile.frame.height / 2)
            y = _viewBoxProfile.frame.bottom()
        }

        // Children

        if (_cellsChildren.isNotEmpty()) {
            y += Dimens.spacing

            for (cellsChild in _cellsChildren) {
                // Keeps the cell's own height and left margin and only moves its top to y, so each
                // cell starts where the previous one ended.
                cellsChild.frame = cellsChild.bounds.translate(cellsChild.frame.leftMargin, y)
                y = cellsChild.frame.bottom()
            }
        }

        // Sessions

        if (_cellsSessions.isNotEmpty()) {
            y += Dimens.spacing

            for (cellsSession in _cellsSessions) {
                cellsSession.frame = cellsSession.bounds.translate(cellsSession.frame.leftMargin, y)
                y = cellsSession.frame.bottom()
            }
        }

        // Done
        val width = BaseView.getViewFrame(_viewScroll!!).width
        // The final y becomes the scroll content height, so content taller than the screen
        // scrolls.
        _viewScrollContent!!.frame = FrameParams(0, 0, width, y)
    }

    override fun onDetach() {
        super.onDetach()

        // Marks the user cell unloaded so the next load call loads it again.
        _viewUser.loaded = false
        _viewUser._viewPhoto.reload()

        // Only the cell's container is cleared; the map entry is kept so load can restore the same
        // container.
        for (entry in _cells.entries) {

            val cell = entry.key
            val container = cell.container

            if (container != null) {
                cell.container = null
            }
        }
    }

    // =========================================================================
    // From UI

    override fun bind(data: Any?) {
        super.bind(data)

        // Throws a ClassCastException for any data that is not a ContainerUser, including null.
        _userContainer = data as ContainerUser

        // Fresh collections per bind, so cells from an earlier user are not reused; setupViews
        // adds to them.
        _cells = LinkedHashMap<SeparatedListRow, Container>()
        _cellsChildren = ArrayList<SeparatedListRow>()
        _cellsSessions = ArrayList<SeparatedListRow>()
    }

    override fun load() {
        super.load()

        _viewUser.load()

        // Only cells emptied by onDetach get their mapped container back; cells that still hold
        // one are left as they are.
        for (entry in _cells.entries) {

            val cell = entry.key
            val container = cell.container

            if (container == null) {
                cell.container = entry.value
            }
        }

        // Runs a full layout after loading, since button visibility and cell heights may have
        // changed.
        onStateChanged(LayoutPass.BoundsChanged)
    }

    override fun setupViews() {
        super.setupViews()

        // Contact button

        val contactStyle = ShapeStyle().apply {
            // Both buttons share the solid style and differ only in their label; each is added to
            // the scroll content.
            container = _viewScrollContent
            shape = ShapeType.Solid
            label = context.resources.getString(R.string.follow)
        }

        _buttonContact = createButton(contactStyle)

        // Chat button

        val chatStyle = ShapeStyle().apply {
            container = _viewScrollContent
            shape = ShapeType.Solid
            label = context.resources.getString(R.string.chat)
        }

        _buttonChat = createButton(chatStyle)

        // User view

        _viewUser = UserCell(context, _userContainer).apply {
            // The cell is added first and then given the content width less horizontal insets;
            // onStateChanged later sets its vertical position.
            _viewScrollContent!!.addView(this)
            frame = _viewScrollContent!!.bounds.inset(max(Dimens.spacing, Dimens.spacing), Dimens.spacing * 2)
        }

        // Info

        _viewBoxInfo = StackLayoutView(_viewScrollContent!!)

        val labelInfo = LabelConfig().apply {
            container = _viewBoxInfo
            textStyle = TextStyle.Section
            lineSpacing = 1.5f
            marginBottom = StackLayoutView.defaultSpacing
            text = context.resources.getString(R.string.info)
        }

        val labelViewInfo = LabelView(context, labelInfo)

        // Data

        if (_userContainer.confirmed) {

            // Field rows are added only for confirmed users; y starts below the section label and
            // grows with each label pair.
            var y = labelViewInfo.frame.bottom()

            for (pair in _userContainer.history) {

                // Entries whose type has no metadata string are skipped, so a title never appears
                // without a value.
                var value = _userContainer.metadatas[pair.type] as String?
                if (value == null) {
                    continue
                }

                // The value is HTML-encoded before it is wrapped in markup, and the link target
                // uses a lower-cased encoded copy.
                val valueEncoded = TextUtils.htmlEncode(value)
                val hrefEncoded = TextUtils.htmlEncode(value.lowercase())

                if (pair.type == ProfileField.Mail.code) {
                    value = "<a href=\"mailto:" + hrefEncoded + "\">" + valueEncoded + "</a>"
                }
                else if (pair.type == ProfileField.Phone.code) {
                    value = "<a href=\"tel://" + hrefEncoded + "\">" + valueEncoded + "</a>"
                }
                else if (pair.type == ProfileField.Website.code) {
                    value = "<a href=\"" + hrefEncoded + "\">" + valueEncoded + "</a>"
                }
                else {
                    value = valueEncoded
                }

                // Every value, linked or not, is shown in bold and rendered as HTML.
                value = "<b>" + value + "</b>"

                run {
                    // Each entry gets a gap of two spacings, then its title label, then one
                    // spacing, then its value label.
                    y += Dimens.spacing * 2
                    y = LabelView(context, LabelConfig().apply {
                        container = _viewBoxInfo
                        text = pair.title
                        marginTop = y
                        marginBottom = StackLayoutView.defaultSpacing
                    }).frame.bottom()
                }

                run {
                    y += Dimens.spacing
                    y = LabelView(context, LabelConfig().apply {
                        container = _viewBoxInfo
                        text = value
                        isHtml = true
                        marginTop = y
                        marginBottom = StackLayoutView.defaultSpacing
                    }).frame.bottom()
                }
            }
        }

        // A count of one means nothing was added beyond the section label, so the box is hidden;
        // otherwise it relays its rows.
        if (_viewBoxInfo.childCount == 1) {
            _viewBoxInfo.visibility = View.GONE
        }
        else {
            _viewBoxInfo.relayout()
        }

        // Profile

        _viewBoxProfile = StackLayoutView(_viewScrollContent!!)

        val labelProfile = LabelConfig().apply {
            container = _viewBoxProfile
            textStyle = TextStyle.Section
            lineSpacing = 1.5f
            marginBottom = StackLayoutView.defaultSpacing
            text = context.resources.getString(R.string.profile)
        }

        val labelViewProfile = LabelView(context, labelProfile)

        // Data

        if (_userContainer.confirmed) {

            // Profile rows follow the same confirmed-only rule; attachments without an answer from
            // getQuestion are skipped.
            var y = labelViewProfile.frame.bottom()

            for (attachment in _userContainer.attachments) {

                val question = _userContainer.getQuestion(attachment.id)
                if (question == null) {
                    continue
                }

                // Values

                var valueText: String? = question
                val valueChip = mutableListOf<String>()

                // Unknown shows nothing, Input shows the answer as text, and the select types turn
                // the answer into chips and drop the text.
                when (attachment.type) {

                    FieldType.Unknown -> valueText = null

                    FieldType.SelectSingle, FieldType.SelectMulti -> {

                        // The answer holds option ids joined by "###". For example, "a###c" with
                        // options a, b and c yields chips for the titles of a and c, in answer
                        // order.
                        for (optionKey in question.split("###")) {

                            for (optionValue in attachment.options) {

                                if (optionValue.id != optionKey) {
                                    continue
                                }

                                val optionText = optionValue.title
                                val text = AppUtils.trimOrNull(optionText)
                                // Keeps the trimmed title only when trimOrNull gives non-empty
                                // text, so blank option titles produce no chip.
                                val textResult = if (text != null && text.isNotEmpty() && optionText != null) optionText.trim() else null

                                if (textResult != null) {
                                    valueChip.add(textResult)
                                }

                                // Only the first option with a matching id is used for each key.
                                break
                            }
                        }

                        valueText = null
                    }

                    FieldType.Input -> {
                    }
                }

                // Separator

                val valueTrimmed = valueText?.trim()

                // An attachment with neither non-blank text nor chips adds no rows at all, not
                // even its title.
                if (valueTrimmed?.isNotEmpty() == true || valueChip.isNotEmpty()) {
                    y += Dimens.spacing * 2
                }
                else {
                    continue
                }

                // Title

                if (attachment.text != null) {

                    // Adds one spacing after the title so the value sits slightly below it.
                    y = LabelView(context, LabelConfig().apply {
                        container = _viewBoxProfile
                        text = attachment.text
                        marginTop = y
                        marginBottom = StackLayoutView.defaultSpacing
                    }).frame.bottom() + Dimens.spacing
                }

                // Value text

                if (valueText != null) {

                    // Text answers are drawn in the bold typeface, which sets them apart from the
                    // title label.
                    y = LabelView(context, LabelConfig().apply {
                        container = _viewBoxProfile
                        typeface = ThemeHelpers.getBoldTypeface()
                        text = valueText
                        marginTop = y
                        marginBottom = StackLayoutView.defaultSpacing
                    }).frame.bottom()
                }

                // Value chip

                else if (valueChip.isNotEmpty()) {

                    // x is the left edge of the next chip; chips flow left to right and wrap when
                    // they overflow the box width.
                    var x = StackLayoutView.defaultSpacing

                    // Top of the current chip row; y keeps the bottom of the last chip
                    var chipY = y

                    for (chipText in valueChip) {

                        // Create

                        val chipView = ChipView(context, chipText)
                        _viewBoxProfile.addView(chipView)

                        // Layout

                        chipView.frame = _viewBoxProfile.bounds.inset(StackLayoutView.defaultSpacing, 0)
                        // The chip is first given the full inset width so sizeToFit can measure
                        // it, and then it is moved to x and chipY.
                        chipView.sizeToFit()
                        chipView.frame = chipView.bounds.translate(x, chipY)

                        // x

                        x = chipView.frame.right()

                        // Wrap check: with a box 300 wide and a default spacing of 16, a chip at x
                        // 200 that is 120 wide ends at 320, which is past 284, so it moves to a
                        // new row at x 16.
                        if (x > _viewBoxProfile.bounds.width - StackLayoutView.defaultSpacing) {

                            // The new row starts one spacing below y, which is the bottom of the
                            // last chip placed.
                            chipY = y + Dimens.spacing

                            chipView.frame = chipView.bounds.translate(StackLayoutView.defaultSpacing, chipY)
                        }

                        // Forward

                        x = chipView.frame.right() + Dimens.spacing
                        // After the loop, y is the bottom of the last chip, and later rows start
                        // from there.
                        y = chipView.frame.bottom()
                    }
                }
            }
        }

        // Uses the same rule as the info box: hidden when only its section label is present.
        if (_viewBoxProfile.childCount == 1) {
            _viewBoxProfile.visibility = View.GONE
        }
        else {
            _viewBoxProfile.relayout()
        }

        // Children

        if (!_userContainer.children.isNullOrEmpty()) {

            // Each child is cast to Container; a non-Container child throws here.
            for (containerIndex in 0 until _userContainer.children.size) {

                val container = _userContainer.children.get(containerIndex) as Container
                val wrapper = CellFactory.resolve(container)

                // Create cell

                val cell = CellFactory.createCell(context, wrapper)
                _viewScrollContent!!.addView(cell)
                // Recorded both in _cells for reattachment and in _cellsChildren for vertical
                // ordering.
                _cells[cell] = wrapper
                _cellsChildren.add(cell)

                // Layout

                cell.setPadding(Bounds(Dimens.spacing, Dimens.spacing, Dimens.spacing, Dimens.spacing))
                // The height starts at zero, and the cell's own height is what onStateChanged
                // reads later.
                cell.frame = FrameParams(0, 0, _viewScrollContent!!.bounds.width, 0)

                // Separator

                val containers = mutableListOf<Container>()

                // The separator helper is given only the Container children. For index-based
                // separators to line up, every child must be a Container; the cast above would
                // fail otherwise.
                for (containerChild in _userContainer.children) {
                    if (containerChild is Container) {
                        containers.add(containerChild)
                    }
                }

                // The pair's first value sets the top separator and the second sets the bottom
                // one.
                val separatorVisibility = CellFactory.separatorVisibility(containerIndex, wrapper, containers)
                cell.separatorTopIsVisible = separatorVisibility.first
                cell.separatorBottomIsVisible = separatorVisibility.second

                // Done

                cell.container = wrapper
            }
        }


        // Sessions

        val containerSpeaker = _userContainer as? ContainerSpeaker
        // Sessions are added only when the user is a ContainerSpeaker with at least one session,
        // and they come after the children in layout.
        if (containerSpeaker != null && containerSpeaker.sessions.isNotEmpty()) {

            for (containerIndex in 0 until containerSpeaker.sessions.size) {

                val container = containerSpeaker.sessions.get(containerIndex) as ContainerSession

                // Create cell

                val cell = CellFactory.createCell(context, container)
                _viewScrollContent!!.addView(cell)
                _cells[cell] = container
                _cellsSessions.add(cell)

                // Layout

                cell.setPadding(Bounds(Dimens.spacing, Dimens.spacing, Dimens.spacing, Dimens.spacing))
                cell.frame = FrameParams(0, 0, _viewScrollContent!!.bounds.width, 0)

                // Separator

                val separatorVisibility = CellFactory.separatorVisibility(containerIndex, container, containerSpeaker.sessions)
                cell.separatorTopIsVisible = separatorVisibility.first
                cell.separatorBottomIsVisible = separatorVisibility.second

                // Done

                cell.container = container
            }
        }
    }
}
