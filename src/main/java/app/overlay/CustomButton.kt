package app.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import app.providers.ThemeHelpers
import app.theme.Dimens
import app.theme.Icons
import app.theme.TextStyle
import support.ble.Frames

/**
 * The actual button.
 */
class CustomButton(context: Context, params: Any?) : BaseView(context, params) {

    /**
     * Button parameters (shape, container, title, icon and spacing).
     */
    lateinit var parameters: ShapeStyle

    /**
     * Any object the caller attaches to the button.
     */
    var item: Any? = null

    private var titleView: LabelView? = null

    private var imageView: ImageView? = null

    /**
     * The icon view.
     */
    var _viewIcon: LabelView? = null

    /**
     * Every enabled change re-runs onLoaded so alpha and colors follow the new state at once.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        onLoaded()
    }

    /**
     * Selection drives the select shape's icon and background, so onLoaded runs again here.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        onLoaded()
    }

    /**
     * Updates alpha and colors from the enabled and selected state.
     */
    override fun onLoaded() {
        // Base alpha for shapes with no branch below; branches 2, 3 and 4 overwrite it.
        alpha = if (isEnabled) 1.0f else 0.3f
        var color = Color.BLACK
        when (parameters.shape) {
            // Solid shape: a disabled inverted button drops to 0.6 alpha, and
            // the background is white when inverted, the disabled color when the
            // view is disabled, else black.
            ShapeType.Solid -> {
                alpha = if (!isEnabled && parameters.inverted) 0.6f else 1.0f
                if (parameters.inverted) {
                    color = Color.WHITE
                } else if (!isEnabled) {
                    color = Dimens.disabledColor
                }
                setBackgroundColor(color)
            }
            // Outline shape: titleView must exist here, since outlineShapeView builds it; the border
            // is always 1 dp wide.
            ShapeType.Outline -> {
                alpha = if (isEnabled || !parameters.inverted) 1.0f else 0.6f
                titleView!!.setTextColor(
                    if (parameters.inverted) Color.WHITE else if (isEnabled) Color.BLACK else Dimens.disabledColor
                )
                applyBackground(
                    this,
                    strokeWidth = ThemeHelpers.dpToPx(context, 1.0f),
                    strokeColor = if (parameters.inverted) Color.WHITE else if (!isEnabled) Dimens.disabledColor else color
                )
            }
            // Text shape: same alpha rule as the solid shape, but the color goes to the title text
            // instead of the background.
            ShapeType.Text -> {
                alpha = if (!isEnabled && parameters.inverted) 0.6f else 1.0f
                val title = titleView!!
                if (parameters.inverted) {
                    color = Color.WHITE
                } else if (!isEnabled) {
                    color = Dimens.disabledColor
                }
                title.setTextColor(color)
            }
            // Select shape: background is the selected or unselected color at half alpha, and the
            // icon switches between check and plus.
            ShapeType.Select -> {
                applyBackground(
                    this,
                    color = ThemeHelpers.withAlpha(
                        if (isSelected) Dimens.selectedColor else Dimens.unselectedColor,
                        0.5f
                    ),
                    cornerRadius = Dimens.radiusM
                )
                val iconView = _viewIcon!!
                val icon = if (isSelected) Icons.Check else Icons.Plus
                iconView.text = icon.glyph
            }
            else -> {}
        }
    }

    /**
     * Title background of Solid shape.
     *
     * Title color of Text shape.
     */
    fun getTitleColor(): Int? {
        return titleView?.currentTextColor
    }

    /**
     * Icon color of icon shapes.
     */
    fun getIconColor(): Int? {
        return _viewIcon?.currentTextColor
    }

    /**
     * Icon color of icon shapes.
     */
    fun setIconColor(value: Int?) {
        // A null color becomes 0, which is a fully transparent color int.
        _viewIcon?.setTextColor(value ?: 0)
    }

    /**
     * Image of image shape.
     */
    fun getImage(): Any? {
        return imageView?.drawable
    }

    /**
     * Image of image shape. Only bitmaps are shown; null clears the image.
     */
    fun setImage(value: Any?) {
        // Values that are neither null nor a Bitmap are ignored and the current image stays.
        when (value) {
            null -> imageView?.setImageDrawable(null)
            is Bitmap -> imageView?.setImageBitmap(value)
            else -> {
            }
        }
    }

    /**
     * Title of Text shape and Solid shape.
     */
    fun getTitle(): String? {
        return titleView?.text?.toString()
    }

    /**
     * Title of Text shape and Solid shape.
     */
    fun setTitle(value: String?) {
        titleView?.text = value
    }

    /**
     * Title color of Text shape.
     *
     * Title background of Solid shape.
     */
    fun setTitleColor(value: Int?) {
        // A null color becomes 0, which makes the title fully transparent.
        titleView?.setTextColor(value ?: 0)
    }

    // -------------------------------------------------------------- //
    // ---------------------- Override Methods ---------------------- //
    // -------------------------------------------------------------- //

    override fun onStateChanged(event: LayoutPass) {
        when (parameters.shape) {
            ShapeType.Image -> {
                imageView?.let { setViewFrame(it, bounds) }
            }
            ShapeType.Solid, ShapeType.Outline, ShapeType.Text -> {
                titleView?.frame = bounds
            }
            ShapeType.Icon -> {
                // Only the vertical position is kept centered; the x set during setup stays.
                _viewIcon?.let { it.center = Point(it.center.x, bounds.center().y) }
                titleView?.let { it.center = Point(it.center.x, bounds.center().y) }
            }
            else -> {}
        }
    }

    /**
     * Bind parameter
     */
    override fun bind(args: Any?) : Unit {
        parameters = args as ShapeStyle
    }


    /**
     * Requires bind to have run first; parameters is lateinit and is read straight away.
     */
    override fun setupViews() {
        super.setupViews()

        when (parameters.shape) {
            ShapeType.Empty -> {
                emptyShapeView()
            }
            ShapeType.Image -> {
                imageShapeView()
            }
            ShapeType.Solid -> {
                solidShapeView()
            }
            ShapeType.Outline -> {
                outlineShapeView()
            }
            ShapeType.Text -> {
                textShapeView()
            }
            ShapeType.Select -> {
                selectShapeView()
            }
            ShapeType.Icon -> {
                // A shape without a branch fails below instead of leaving the button without views.
                iconShapeView()
            }
            else -> throw NoWhenBranchMatchedException()
        }

        // The frame built by the shape method is shifted by padding on x and marginTop on y.
        frame = bounds.translate(parameters.padding, parameters.marginTop)

        (parameters.container)?.addView(this)

        // Colors depend on the views made above, so they are applied only after setup.
        onLoaded()

    }

    // -------------------------------------------------------------- //
    // ---------------------- Internal Methods ---------------------- //
    // -------------------------------------------------------------- //

    private fun emptyShapeView() {
        frame = parameters.container?.let { getViewBounds(it) } ?: Frames.emptyRect()
    }

    private fun imageShapeView() {
        val view = ImageView(context)
        imageView = view
        addView(view)
    }

    private fun titleWidth(): Int {
        // With no container the width is 0 and the title gets no room.
        val container = parameters.container ?: return 0

        // Example: container width 320 with padding 16 gives 288.
        return container.getViewBounds().width - parameters.padding * 2
    }

    private fun solidShapeView() {

        val width = titleWidth()
        val height = ThemeHelpers.dpToPx(context, 47.0f)
        frame = FrameParams(0, 0, width, height)

        val config = LabelConfig()
        config.container = this
        // The outline shape reuses this, so both shapes share a 47 dp height and a centred title.
        config.gravity = Gravity.CENTER
        config.typeface = Dimens.fontWideRegular
        config.fontSize = Dimens.fontSizeS
        // Black text on an inverted button, white otherwise; onLoaded then recolors it.
        config.textColor = if (parameters.inverted) Color.BLACK else Color.WHITE
        config.text = parameters.label

        titleView = LabelView(context, config)
    }

    private fun outlineShapeView() {
        solidShapeView()
    }

    private fun textShapeView() {
        val config = LabelConfig()

        config.container = this

        val container = parameters.container
        val width = if (container != null) {
            // Inset acts as inner padding on both sides, so it is subtracted twice.
            container.getViewBounds().width - parameters.padding * 2 - parameters.inset * 2
        } else {
            0
        }
        // A height of 99999 serves as unbounded, leaving only the width to limit wrapping.
        config.maxFrame = FrameParams(0, 0, width, 99999)

        config.typeface = Dimens.fontWideRegular
        config.fontSize = parameters.fontSize ?: Dimens.fontSizeS
        config.text = parameters.label
        config.gravity = Gravity.CENTER

        titleView = LabelView(context, config)

        if (parameters.container != null) {
            val frameWidth = titleWidth()

            frame = FrameParams(0, 0, frameWidth, 99999)
        }

        // layoutTitle measures the title for this shape (Text) and sizes the frame from it.
        layoutTitle()
    }

    private fun selectShapeView() {
        val config = LabelConfig()
        config.container = this
        config.typeface = Dimens.fontWideRegular
        config.fontSize = parameters.fontSize ?: Dimens.fontSizeS
        config.textColor = Color.BLACK
        config.text = parameters.label
        titleView = LabelView(context, config)

        // The icon frame fits the largest of both icons
        val iconFrame = Frames.emptyRect()
        for (icon in listOf(Icons.Plus, Icons.Check)) {
            val iconConfig = LabelConfig()
            iconConfig.setIcon(icon)
            iconConfig.fontSize = Dimens.fontSizeL
            iconConfig.gravity = Gravity.CENTER
            val label = LabelView(context, iconConfig)
            iconFrame.width = Math.max(iconFrame.width, label.frame.width)
            iconFrame.height = Math.max(iconFrame.height, label.frame.height)
            // Only the first icon (plus) is kept and added; the check label is built just for
            // measuring.
            if (_viewIcon == null) {
                _viewIcon = label
                addView(label)
            }
        }
        _viewIcon!!.frame = iconFrame.translate(Dimens.spacing, 0)

        val space = Dimens.spacing
        val titleLeft = _viewIcon!!.frame.right() + space
        val container = parameters.container
        val containerWidth = if (container != null) container.getViewBounds().width else 99999
        // Example: width 320, padding 16, titleLeft 40, space 8 gives 256 for the title.
        val titleWidth = containerWidth - parameters.padding * 2 - titleLeft - space

        titleView!!.frame = FrameParams(0, 0, titleWidth, 99999)
        titleView!!.sizeToFit()

        val width = titleView!!.frame.width + titleLeft + space
        val contentHeight = Math.max(_viewIcon!!.frame.height, titleView!!.frame.height)
        // One space above and below the taller of the icon and the title.
        val height = Dimens.spacing * 2 + contentHeight
        frame = FrameParams(0, 0, width, height)

        _viewIcon!!.center = Point(_viewIcon!!.center.x, bounds.center().y)
        titleView!!.center = Point(titleView!!.frame.width / 2 + titleLeft, bounds.center().y)
    }

    private fun iconShapeView() {

        var fontSize = parameters.fontSize

        // A label without an explicit size uses the fallback size; an icon alone uses the default
        // size.
        val shouldUseFallback = fontSize == null && parameters.label != null
        if (shouldUseFallback) {
            fontSize = Dimens.fontSizeM
        }
        val size = fontSize ?: Dimens.fontSizeM

        val config = LabelConfig()
        config.container = this
        config.setIcon(parameters.icon)
        config.fontSize = size
        config.textColor = parameters.color ?: Color.BLACK

        val iconView = LabelView(context, config)
        _viewIcon = iconView

        val container = parameters.container
        val width = if (container != null) {
            container.getViewBounds().width - parameters.padding * 2 - parameters.inset * 2
        } else {
            0
        }
        iconView.frame = FrameParams(parameters.inset, 0, width, 99999)
        iconView.sizeToFit()

        val contentWidth = iconView.frame.width
        // Inset pads both sides of the icon.
        val desiredWidth = parameters.inset * 2 + contentWidth
        val contentFrame = FrameParams(0, 0, desiredWidth, iconView.frame.height)

        if (parameters.label != null) {

            val titleConfig = LabelConfig()
            titleConfig.container = this
            titleConfig.maxFrame = FrameParams(0, 0, 99999, 99999)
            titleConfig.typeface = ThemeHelpers.getTypeface(TextStyle.Text)
            titleConfig.fontSize = parameters.titleFontSize ?: ThemeHelpers.getFontSize(TextStyle.Text)
            titleConfig.textColor = Color.BLACK
            titleConfig.text = parameters.label

            val title = LabelView(context, titleConfig)
            titleView = title

            val titleLeft = iconView.frame.right() + Dimens.spacing
            val rightPadding = parameters.inset

            title.frame = title.frame.translate(titleLeft, 0)

            // Width becomes icon plus space plus title plus the right padding, which replaces the
            // icon-only width.
            contentFrame.width = titleLeft + title.frame.width + rightPadding
            contentFrame.height = Math.max(contentFrame.height, title.frame.height)
        }

        // Inset is added twice to the height: once above, once below.
        contentFrame.height = parameters.inset * 2 + contentFrame.height
        frame = contentFrame

        iconView.center = Point(iconView.center.x, bounds.center().y)
    }

    fun layoutTitle() {

        // Only the Text and Solid shapes size their frame from the title.
        if (parameters.shape != ShapeType.Text && parameters.shape != ShapeType.Solid) return

        titleView?.apply {

            val origin = Point(0, 0)
            val width = this@CustomButton.bounds.width

            // A zero width means there is no limit yet, so the title is measured unspecified
            // instead of at most 0.
            val spaceMode = if (width > 0) {
                View.MeasureSpec.AT_MOST
            } else {
                View.MeasureSpec.UNSPECIFIED
            }
            val widthSpec = View.MeasureSpec.makeMeasureSpec(width, spaceMode)
            val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            measure(widthSpec, heightMeasureSpec)

            val calculatedWidth = measuredWidth
            val calculatedHeight = measuredHeight
            val size = Size(calculatedWidth, calculatedHeight)
            this.frame = FrameParams(origin, size)
        }

        // This frame is overwritten on the next line, which keeps the current bounds shifted by
        // padding.
        frame = titleView?.bounds?.inset(-parameters.inset, -parameters.inset) ?: bounds

        frame = bounds.translate(parameters.padding, 0)
    }

    init {
        create()
    }
}
