/*
 * Shows one ContainerUser as a row: a round photo on the left and a name label to its right, with
 * the row's height fitted to the taller of the two. The init block runs create() at once, so bind
 * stores the user before setupViews builds the views. load then calls onStateChanged with
 * BoundsChanged and starts the photo load. onStateChanged caches the last computed size in
 * _boundsOld and reuses it while the width stays the same.
 */
package app.overlay

import android.content.Context
import android.graphics.Color
import app.core.AppUtils
import app.providers.ThemeHelpers
import app.theme.Dimens
import app.theme.Icons
import app.theme.TextStyle
import support.ble.Frames
import com.alsator.template.valueObjects.ContainerUser

/**
 * This calls BaseView's two-argument constructor, so create applies no initial frame.
 */
class UserCell(context: Context, args: Any?) : BaseView(context, args) {

    // Data
    private lateinit var user: ContainerUser

    // Views
    lateinit var _viewPhoto: FilePreviewView
    private lateinit var _labelName: LabelView

    // State
    private lateinit var _boundsOld: FrameParams

    /**
     * Runs from BaseView.create() before setupViews, so user is set before any view reads
     * it; args must be a ContainerUser.
     */
    override fun bind(args: Any?) {
        user = args as ContainerUser
        _boundsOld = Frames.emptyRect()
    }

    override fun setupViews() {
        super.setupViews()

        val ctx = context

        // Photo view
        val photoSize = ThemeHelpers.dpToPx(ctx, 50f)
        _viewPhoto = FilePreviewView(
            ctx,
            FrameParams(0, 0, photoSize, photoSize),
            Icons.User
        )
        addView(_viewPhoto)
        // A corner radius of half the 50 dp side makes the white background a circle; for example,
        // 150 px gives 75 px.
        _viewPhoto.applyBackground(color = Color.WHITE, cornerRadius = _viewPhoto.frame.width / 2)

        // Name label
        val labelConfig = LabelConfig()
        labelConfig.container = this
        labelConfig.textStyle = TextStyle.h5
        labelConfig.lineSpacing = 1.5f
        labelConfig.maxLines = -1
        _labelName = LabelView(ctx, labelConfig)
    }

    override fun load() {
        super.load()
        // The cached size is replaced before the pass below, so the width check compares against
        // Frames.emptyRect() and not a size from an earlier layout.
        _boundsOld = Frames.emptyRect()

        onStateChanged(LayoutPass.BoundsChanged)

        // Load photo
        _viewPhoto.file = user.photo
        _viewPhoto.load()
    }

    override fun onStateChanged(pass: LayoutPass) {
        val b = bounds

        // A view that has not been sized yet is skipped.
        if (b.size() == Size(0, 0)) return

        // Width unchanged: reuse the last computed size at the current position
        if (pass == LayoutPass.BoundsChanged && _boundsOld.width == b.width) {
            // The frame setter fires another BoundsChanged only if the size differs, and that pass
            // reaches this point again with the same size, so the recursion stops.
            frame = _boundsOld.translate(frame.leftMargin, frame.topMargin)
            return
        }

        // Layout photo
        _viewPhoto.frame = _viewPhoto.bounds

        // Layout label
        _labelName.text = AppUtils.formatUserName(user);
        // The label starts one margin right of the photo and takes the rest of the width, less a
        // margin on each side. For example, width 300, photo right 150 and margin 16 give x 166
        // and width 118.
        _labelName.frame = FrameParams(
            _viewPhoto.frame.right() + Dimens.margin,
            0,
            b.width - _viewPhoto.frame.right() - Dimens.margin * 2,
            99999
        )
        _labelName.sizeToFit()

        // Set frame
        val newFrame = frame
        newFrame.height = maxOf(_viewPhoto.frame.height, _labelName.frame.height)

        // The size is cached before frame is written, so a nested BoundsChanged caused by the
        // height change compares against the new width.
        _boundsOld = FrameParams(Point(0, 0), newFrame.size())
        frame = newFrame

        // Vertically center children
        _viewPhoto.center = Point(_viewPhoto.center.x, bounds.center().y)
        _labelName.center = Point(_labelName.center.x, bounds.center().y)
    }

    init {
        create()
    }
}
