package app.overlay

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import app.providers.ThemeHelpers
import app.theme.Dimens
import app.theme.KeyboardType

/**
 * A one-line or multi-line input field built from a [TextFieldConfig]. Each edit is reported to
 * [listener] with the new text. A config title becomes a [label] above the field.
 */
class TextField(context: Context, config: TextFieldConfig?) : EditText(context) {

    var listener: ValueChangeListener? = null

    /** The title shown above the field, if the config has one. */
    var label: LabelView? = null

    /**
     * Kept because inputType alone cannot give back the KeyboardType that getKeyboardType returns.
     */
    private var keyboardType: KeyboardType = KeyboardType.Text

    private var multiLine = false

    var frame: FrameParams
        get() = BaseView.getViewFrame(this)
        set(value) = BaseView.setViewFrame(this, value)

    init {
        val options = config ?: TextFieldConfig()
        listener = options.listener
        // Must be set before setKeyboardType below, which reads it.
        multiLine = options.mode == LineMode.Multi
        typeface = Dimens.fontDefault
        setTextSize(TypedValue.COMPLEX_UNIT_PX, Dimens.fontSizeM)
        setTextColor(Color.BLACK)
        setHintTextColor(Dimens.disabledColor)
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        setPadding(Dimens.spacing, Dimens.spacing, Dimens.spacing, Dimens.spacing)
        BaseView.applyBackground(this, Color.WHITE, ThemeHelpers.dpToPx(context, 1f), Dimens.strokeColor, Dimens.radiusXxs)
        hint = options.placeholder
        isEnabled = options.enabled
        setKeyboardType(options.keyboardType ?: KeyboardType.Text)
        // Set before the watcher is added, so the initial text is not reported to the listener.
        if (options.text != null) setText(options.text)

        val container = options.container
        var top = options.marginTop ?: 0
        val left = options.marginLeft ?: 0
        // fullWidth takes the left margin off once: a 360 container with left 16 gives 344 instead
        // of 328.
        val width = if (container == null) 0
            else BaseView.getViewBounds(container).width - if (options.fullWidth) left else left * 2
        // A title is shown only when there is a container to add the label to.
        if (options.title != null && container != null) {
            label = LabelView(context, LabelConfig().apply {
                this.container = container
                this.text = options.title
                this.marginLeft = left
                this.marginTop = top
                this.maxFrame = FrameParams(0, 0, width, 99999)
            })
            // The field starts one unit below the label's bottom.
            top = label!!.frame.bottom() + Dimens.unit
        }
        // A positive width is exact; otherwise the field measures to its content.
        measure(
            View.MeasureSpec.makeMeasureSpec(Math.max(width, 0), if (width > 0) View.MeasureSpec.EXACTLY else View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // The frame's height includes marginBottom, so the margin sits inside the field's frame.
        frame = FrameParams(left, top, if (width > 0) width else measuredWidth, measuredHeight + (options.marginBottom ?: 0))
        container?.addView(this)

        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // listener is read on every edit, so it can be replaced later. Deletions are
                // reported too.
                listener?.onValueChanged(this@TextField, s?.toString())
            }
        })
    }

    /** Sets the soft keyboard for the kind of text asked for; multi-line fields keep several lines. */
    fun setKeyboardType(type: KeyboardType) {
        keyboardType = type
        // The multi-line flag is ORed onto the type's input type.
        inputType = if (multiLine) type.inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE else type.inputType
        if (multiLine) {
            // isSingleLine is set first, since changing it resets the line limit that the next
            // lines set.
            isSingleLine = false
            minLines = 2
            maxLines = 5
        } else {
            isSingleLine = true
        }
        // A password field keeps the app's face rather than the monospace one the input type sets.
        typeface = Dimens.fontDefault
    }

    fun getKeyboardType(): KeyboardType = keyboardType
}
