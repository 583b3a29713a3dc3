package app.keyboard

import android.content.Context
import android.view.View
import app.overlay.BaseView
import app.overlay.FilePreviewView
import app.overlay.FrameParams
import app.overlay.BadgeView
import app.overlay.Point
import app.providers.ThemeHelpers
import com.alsator.template.valueObjects.ContainerFile
import container.Container
import support.ble.Frames
import app.theme.Dimens
import app.theme.Icons
import kotlin.math.min

/**
 * An icon view that shows an inactive or an active icon depending on the selected state,
 * with a [BadgeView] badge placed to the right of the icon.
 */
class BadgedIconView(
    context: Context,
    frame: FrameParams,
    initialOwner: Any?
) : BaseView(context, frame, initialOwner) {

    lateinit var container: Container

    protected lateinit var iconView: FilePreviewView

    protected lateinit var activeIconView: FilePreviewView

    var badgeText: String? = null

    protected lateinit var badgeView: BadgeView

    /** Dim the view when disabled and show the icon variant for the selected state. */
    override fun onLoaded() {
        // A disabled view is drawn at 30% opacity and an enabled one fully opaque.
        val enabled = isEnabled()
        alpha = if (enabled) 1.0f else 0.3f
        val inactiveIcon = iconView
        val selected = isSelected()
        // Exactly one of the two icons shows for any selected state.
        val inactiveVisibility = if (selected) View.GONE else View.VISIBLE
        inactiveIcon.visibility = inactiveVisibility
        val activeIcon = activeIconView
        val activeSelected = isSelected()
        val activeVisibility = if (activeSelected) View.VISIBLE else View.GONE
        activeIcon.visibility = activeVisibility
    }

    /**
     * Proportionally fit [file]'s dimensions within this view's bounds, inset by 2dp when the
     * container has children and by 8dp otherwise, centred both horizontally and vertically.
     * Returns [Frames.emptyRect] when [file] is null or has no width or height.
     */
    fun computeIconBounds(file: ContainerFile?): FrameParams {
        // Both the width and a non-zero height are needed, because each one divides the scale
        // below.
        if (file?.width != null) {
            if ((file.height ?: 0) != 0) {
                val imageWidth = file.width!!.toFloat()
                val imageHeight = file.height!!.toFloat()
                // Containers with children get the tighter 2dp inset, and the rest get 8dp.
                val insetBounds = if (container.children.isNotEmpty()) {
                    bounds.inset(
                        ThemeHelpers.dpToPx(this.context, 2.0f),
                        ThemeHelpers.dpToPx(this.context, 2.0f)
                    )
                } else {
                    bounds.inset(
                        ThemeHelpers.dpToPx(this.context, 8.0f),
                        ThemeHelpers.dpToPx(this.context, 8.0f)
                    )
                }

                // proportional scale: min(boundsW/imgW, boundsH/imgH)
                val scale = min(
                    (insetBounds.width).toFloat() / imageWidth,
                    (insetBounds.height).toFloat() / imageHeight
                )
                // build and return the scaled frame, centred in the view
                val iconFrame = FrameParams(0, 0, 0, 0)
                iconFrame.width = (imageWidth * scale).toInt()
                iconFrame.height = (imageHeight * scale).toInt()
                // Centring uses the full bounds rather than the inset bounds, so the inset margin
                // ends up split evenly on both sides.
                iconFrame.leftMargin = (bounds.width - iconFrame.width) / 2
                iconFrame.topMargin = (bounds.height - iconFrame.height) / 2
                return iconFrame
            }
        }

        return Frames.emptyRect()
    }

    /**
     * Sync [badgeView]'s text to [badgeText] and reposition the badge centre
     * to the right of [iconView] bounds + [Dimens.unit].
     */
    fun updateBadge() {
        badgeView.setValue(badgeText)
        // The badge is only repositioned while it is visible, and hidden badges keep their
        // last centre.
        if (badgeView.visibility == View.VISIBLE) {
            val badge = badgeView
            var badgeX = iconView.frame.right()
            // The badge centre sits Dimens.unit past the icon's right edge, level with the
            // icon's vertical centre.
            badgeX += Dimens.unit
            val badgeY = iconView.center.y
            badge.center = Point(badgeX, badgeY)
        }
    }

    /** Reset both icon views and clear their files on detach. */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Both previews are reset and their files dropped, so a later attach starts from an empty
        // preview.
        iconView.reload()
        iconView.file = null
        activeIconView.reload()
        activeIconView.file = null
    }

    /** Refresh the alpha and the badge when enabled state changes. */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        onLoaded()
        updateBadge()
    }

    /** Show/hide the active and inactive icon variants when selected state changes. */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // onLoaded is reused here so alpha and icon visibility follow the new selected state.
        onLoaded()
    }

    override fun bind(owner: Any?) {
        container = owner as Container
    }

    /**
     * Create [iconView], [activeIconView], and [badgeView]; add them in that order,
     * then refresh the badge and call [onLoaded] to apply initial alpha/visibility.
     */
    override fun setupViews() {
        super.setupViews()
        var viewContext = context
        // container must already be bound here, because computeIconBounds and the file assignments
        // both read it.
        var iconFrame = computeIconBounds(container.icon)
        val inactiveIcon = FilePreviewView(
            viewContext,
            iconFrame,
            Icons.Image
        )
        iconView = inactiveIcon
        // The views are added in this order, so the badge is added last and is drawn above both
        // icons.
        addView(iconView)
        iconView.file = container.icon
        iconView.load()

        viewContext = context
        iconFrame = computeIconBounds(container.activeIcon)
        val activeIcon = FilePreviewView(
            viewContext,
            iconFrame,
            Icons.Image
        )
        activeIconView = activeIcon
        addView(activeIconView)
        activeIconView.file = container.activeIcon
        activeIconView.load()

        viewContext = context
        val badge = BadgeView(viewContext, null, 6)
        badgeView = badge
        addView(badgeView)

        // The badge can only be placed after iconView has its frame, and it needs badgeView to
        // exist.
        updateBadge()
        onLoaded()
    }
}
