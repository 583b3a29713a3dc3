package app.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.providers.ThemeHelpers
import app.theme.TextStyle

/**
 * The text label of the UI, built from a [LabelConfig]: the text or the config's icon glyph, its
 * face, px size, colour, line spacing, gravity and line limit. With isHtml, the text's links become
 * [LinkClickSpan]s that reach the nearest [LinkClickListener] above the label.
 *
 * The label adds itself to config.container. An explicit frame places it and bounds its width; the
 * label then wraps its text. Without one it wraps its text within the width left between the
 * insets (or config.maxFrame's width); with no container and no frame it wraps its text freely.
 */
class LabelView(context: Context, config: LabelConfig?) : BaseView(context, config?.frame, config ?: LabelConfig()) {

    /**
     * Set by bind from the config given to the base class; a null config becomes a fresh
     * LabelConfig.
     */
    lateinit var config: LabelConfig

    /** The TextView that draws the text; it fills the label. */
    lateinit var textView: TextView

    override fun bind(args: Any?) {
        config = args as LabelConfig
    }

    override fun setupViews() {
        super.setupViews()
        val view = TextView(context)
        textView = view
        // MATCH_PARENT makes the text view follow whatever frame the label sets.
        view.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // With no font padding and no padding, the measured size is the text alone, which
        // sizeToFit turns into the frame.
        view.includeFontPadding = false
        view.setPadding(0, 0, 0, 0)
        addView(view)

        val style = config.textStyle ?: TextStyle.Text
        // An icon replaces both the face and the text (the glyph below), and config.typeface is
        // then ignored.
        if (config.hasIcon) {
            view.typeface = config.icon.typeface
        } else {
            view.typeface = config.typeface ?: ThemeHelpers.getTypeface(style)
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.fontSize ?: ThemeHelpers.getFontSize(style))
        view.setTextColor(config.textColor ?: Color.BLACK)
        // lineSpacing is a multiplier: 0 or a negative value means 1.
        view.setLineSpacing(0f, if (config.lineSpacing > 0f) config.lineSpacing else 1f)
        view.gravity = config.gravity ?: (Gravity.START or Gravity.TOP)
        val lines = config.maxLines
        // Null, 0 or negative leave the TextView's own line limit. A value of 1 also makes the
        // text single-line, so it does not wrap.
        if (lines != null && lines > 0) {
            view.maxLines = lines
            if (lines == 1) view.isSingleLine = true
        }
        config.alpha?.let { alpha = it }

        view.hint = config.hint
        // Set after face and size. It goes through the text setter, which reads config.isHtml, so
        // config must already be bound.
        text = if (config.hasIcon) config.icon.glyph else config.text

        val container = config.container
        container?.addView(this)

        val explicit = config.frame
        if (explicit != null) {
            frame = explicit
            // An explicit frame's width is only an upper bound and its height is replaced: the
            // label shrinks to its text.
            sizeToFit()
        } else {
            // marginHorizontal, when set, overrides both marginLeft and marginRight.
            val left = config.marginHorizontal ?: config.marginLeft ?: 0
            val right = config.marginHorizontal ?: config.marginRight ?: 0
            // A maxFrame width takes precedence. Otherwise a 360 wide container with margins of 16
            // gives 328. A width of 0 leaves the text unbounded.
            val width = config.maxFrame?.width
                ?: container?.let { getViewBounds(it).width - left - right }
                ?: 0
            frame = FrameParams(left, config.marginTop ?: 0, width, 0)
            sizeToFit()
        }
    }

    // -------------------------------------------------------------- //
    // ---------------------- TextView API ---------------------- //
    // -------------------------------------------------------------- //

    /** The shown text; HTML when config.isHtml, with its links made clickable. */
    var text: CharSequence?
        get() = textView.text
        set(value) {
            if (config.isHtml && value != null) {
                // Html.fromHtml with flags needs API 24.
                val spanned = SpannableString(Html.fromHtml(value.toString(), Html.FROM_HTML_MODE_LEGACY))
                for (span in spanned.getSpans(0, spanned.length, URLSpan::class.java)) {
                    val start = spanned.getSpanStart(span)
                    val end = spanned.getSpanEnd(span)
                    // The URLSpan is removed first, so a tap reaches only the LinkClickSpan on the
                    // same range.
                    spanned.removeSpan(span)
                    spanned.setSpan(LinkClickSpan(this, span), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // Without LinkMovementMethod, taps never reach clickable spans.
                textView.movementMethod = LinkMovementMethod.getInstance()
                textView.text = spanned
            } else {
                textView.text = value
            }
        }

    fun setText(value: String?) {
        text = value
    }

    val currentTextColor: Int
        get() = textView.currentTextColor

    fun setTextColor(color: Int) {
        textView.setTextColor(color)
    }

    fun setTypeface(typeface: Typeface?) {
        textView.typeface = typeface
    }

    fun getPaint() = textView.paint

    fun setLines(lines: Int) {
        textView.setLines(lines)
    }

    fun setMinLines(lines: Int) {
        textView.minLines = lines
    }

    fun setMaxLines(lines: Int) {
        textView.maxLines = lines
    }

    /**
     * Sets the frame's size to the text's, keeping the origin. The current width (when above 0)
     * bounds the text; with [keepWidth] the width stays and only the height follows the text.
     */
    @JvmOverloads
    fun sizeToFit(keepWidth: Boolean = false) {
        val current = frame
        val widthSpec = if (current.width > 0)
            // AT_MOST lets the text wrap at the current width but end up narrower.
            View.MeasureSpec.makeMeasureSpec(current.width, View.MeasureSpec.AT_MOST)
        else
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        textView.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        // With keepWidth, a 200 wide frame holding 120 px of text stays 200 wide.
        val width = if (keepWidth && current.width > 0) current.width else textView.measuredWidth
        // marginBottom sits inside the frame: text 40 high with a margin of 8 gives a height of
        // 48.
        val height = textView.measuredHeight + (config.marginBottom ?: 0)
        frame = FrameParams(current.leftMargin, current.topMargin, width, height)
    }

    init {
        create()
    }
}
