package app.template

import android.content.Context
import android.view.View
import android.widget.ImageView
import app.core.ImageHelper
import app.overlay.BaseView
import app.overlay.CustomButton
import app.overlay.ImagePickerListener
import app.overlay.FrameParams
import app.overlay.ImagePicker
import app.overlay.Point
import app.overlay.LineMode
import app.overlay.ShapeStyle
import app.overlay.ShapeType
import app.overlay.StackLayoutView
import app.overlay.TextField
import app.overlay.TextFieldConfig
import app.providers.ThemeHelpers
import app.theme.Dimens
import app.theme.Icons
import com.alsator.template.R
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerMessageEdit
import container.Container
import java.io.File

/**
 * Edit page of one posted message: a multi-line field for message.text, a clip button that opens
 * the image picker to attach, replace or remove message.file (a thumbnail of the file covers the
 * button), and Save and Delete buttons. Save runs the edit container's openCommand and Delete its
 * deleteCommand; each button is enabled only while a dry run of its command, execute(null, true),
 * returns true. Laid out like the message composer of PageView.
 */
class MessageEditView(container: Container, frame: FrameParams, context: Context) : TemplatePageView(container, frame, context), ImagePickerListener {
    lateinit var editContainer: ContainerMessageEdit
    lateinit var stackLayout: StackLayoutView
    lateinit var textField: TextField
    lateinit var buttonClip: CustomButton
    lateinit var image: ImageView
    lateinit var buttonSave: CustomButton
    lateinit var buttonDelete: CustomButton

    override fun bind(data: Any?) {
        super.bind(data)
        // setupViews and the later callbacks read the edit container, so bind must run first.
        editContainer = data as ContainerMessageEdit
    }

    override fun setupViews() {
        super.setupViews()
        // This throws NullPointerException if the page has no scroll content.
        stackLayout = StackLayoutView(_viewScrollContent!!)
        val spacing = StackLayoutView.defaultSpacing

        val fieldConfig = TextFieldConfig()
        fieldConfig.container = stackLayout
        fieldConfig.mode = LineMode.Multi
        fieldConfig.placeholder = context.getString(R.string.messages_hint)
        textField = createTextField(fieldConfig)
        // The field spans the stack less one spacing on each side.
        BaseView.setViewFrame(textField, FrameParams(spacing, 0, stackLayout.bounds.width - spacing * 2, BaseView.getViewFrame(textField).height))

        val clipStyle = ShapeStyle()
        clipStyle.container = stackLayout
        clipStyle.setShape(ShapeType.Icon)
        clipStyle.icon = Icons.PaperClipVertical
        clipStyle.color = Dimens.iconColor
        buttonClip = createButton(clipStyle)
        // The clip button sits inside the right end of the field, vertically centred on it, and
        // is raised above the field, which was added earlier and overlaps it.
        buttonClip.center = Point(BaseView.getViewFrame(textField).right() - buttonClip.frame.width / 2, BaseView.getViewCenter(textField).y)
        buttonClip.bringToFront()
        // Right padding reaches from the clip button's left edge to the field's right edge, so
        // typed text never runs under the button.
        textField.setPadding(textField.paddingLeft, textField.paddingTop, BaseView.getViewFrame(textField).right() - buttonClip.frame.leftMargin, textField.paddingBottom)

        image = ImageView(context)
        stackLayout.addView(image)
        // The thumbnail is a fixed 25 dp square, converted to pixels for this device.
        BaseView.setViewFrame(image, FrameParams(0, 0, ThemeHelpers.dpToPx(context, 25.0f), ThemeHelpers.dpToPx(context, 25.0f)))
        // The thumbnail sits exactly over the clip button; onLoaded fades the button icon out
        // while a thumbnail is shown, and clicks pass through the thumbnail to the button.
        BaseView.setViewCenter(image, buttonClip.center)
        // CENTER_CROP fills the whole square and crops the longer side of the image.
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        image.isClickable = false

        // A solid button's marginTop is its y position: Save two spacings below the field,
        // Delete one spacing below Save.
        val saveStyle = ShapeStyle()
        saveStyle.container = stackLayout
        saveStyle.setShape(ShapeType.Solid)
        saveStyle.label = context.getString(R.string.keywordSave)
        // For example, a field ending at 200 with a spacing of 16 puts Save at 232.
        saveStyle.marginTop = BaseView.getViewFrame(textField).bottom() + spacing * 2
        buttonSave = createButton(saveStyle)

        val deleteStyle = ShapeStyle()
        deleteStyle.container = stackLayout
        deleteStyle.setShape(ShapeType.Solid)
        deleteStyle.label = context.getString(R.string.keywordDelete)
        deleteStyle.marginTop = buttonSave.frame.bottom() + spacing
        buttonDelete = createButton(deleteStyle)

        // Relayout runs before the stack's bottom is read below, so the scroll content is sized
        // from current frames.
        stackLayout.relayout()

        // The scroll content ends at the stack's bottom, so the whole form can scroll.
        _viewScrollContent!!.frame = FrameParams(0, 0, BaseView.getViewFrame(_viewScroll!!).width, stackLayout.frame.bottom())
    }

    override fun load() {
        super.load()
        // The field shows the message's current text; an equal text is left alone.
        setTextIfChanged(textField, editContainer.message.text)
        // The thumbnail is set before onLoaded, which reads the image's drawable to set the clip
        // icon's opacity.
        updateFileImage()
        onLoaded()
    }

    override fun onLoaded() {
        // Only the icon's opacity changes; the clip button itself is never disabled here. A
        // missing icon is skipped.
        buttonClip._viewIcon?.alpha = if (image.drawable == null) 1.0f else 0.0f
        // A missing command gives null, which is not true, so the button is disabled.
        buttonSave.isEnabled = editContainer.openCommand?.execute(null, true) == true
        buttonDelete.isEnabled = editContainer.deleteCommand?.execute(null, true) == true
    }

    override fun onDetach() {
        super.onDetach()
        // Unloaded now, so this drops the thumbnail bitmap; load decodes it again.
        updateFileImage()
    }

    override fun onValueChanged(textField: TextField, text: String?) {
        // Identity, not content, selects the message field. Any other field goes to the superclass
        // and does not rerun onLoaded here.
        if (textField === this.textField) {
            editContainer.message.text = text
            onLoaded()
        } else {
            super.onValueChanged(textField, text)
        }
    }

    override fun onButtonClick(button: View) {
        super.onButtonClick(button)
        // Save and Delete run their commands for real, with false; the clip button opens the
        // image picker with this view as listener.
        if (button === buttonSave) {
            editContainer.openCommand?.execute(null, false)
        } else if (button === buttonDelete) {
            editContainer.deleteCommand?.execute(null, false)
        } else if (button === buttonClip) {
            // This view is passed as the picker's listener, and its attachFile and removeFile
            // overrides are below.
            ImagePicker.showPicker(context, this)
        }
    }

    fun updateFileImage() {
        // Decode only while loaded and when the attached file is on the device, sampled down to
        // the thumbnail's bounds to limit memory.
        val file = editContainer.message.file?.let { it.tempFile ?: it.cacheFile }
        // The sample size targets the thumbnail's current bounds, so the image must already be
        // sized by setupViews.
        val bitmap = if (loaded && file != null) ImageHelper.shared.decodeSampledFile(context, file, BaseView.getViewBounds(image).size()) else null
        if (bitmap != null) {
            image.setImageBitmap(bitmap)
            image.visibility = View.VISIBLE
        } else {
            image.setImageDrawable(null)
            // The image is left GONE with no drawable, so onLoaded shows the clip icon again.
            image.visibility = View.GONE
        }
    }

    /**
     * Returns false when no file is attached. With dry true it only answers the question; with
     * dry false it removes the file from the message and updates the page.
     */
    override fun removeFile(dry: Boolean): Boolean {
        if (editContainer.message.file == null) return false
        if (!dry) {
            // Only the message's reference is dropped; the file on disk is not touched here.
            editContainer.message.file = null
            updateFileImage()
            onLoaded()
        }
        return true
    }

    /**
     * The picked or captured file becomes the message's attachment; it is uploaded when the
     * message is saved.
     */
    override fun attachFile(file: File?) {
        // This replaces any earlier attachment. A null file still leaves an attachment with no
        // tempFile, so removeFile then returns true.
        editContainer.message.file = ContainerFile().apply { tempFile = file }
        updateFileImage()
        onLoaded()
    }
}
