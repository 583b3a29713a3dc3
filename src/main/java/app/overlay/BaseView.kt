/*
 * A FrameLayout base for overlay views whose building is put off. The constructor only stores args
 * and the initial frame, and create() later replays them through bind, the frame setter,
 * setupViews and markCreated. After that, a frame write that changes width or height calls
 * onStateChanged with BoundsChanged, which subclasses override to lay out their children. Clicks
 * from buttons made by createButton and value changes from fields made by createTextField come
 * back to the view itself. The companion and the View extensions at the end give frame, centre and
 * hidden helpers over layout params through Frames.
 */
package app.overlay

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.alsator.template.R
import support.ble.Frames

/**
 * Creation runs bind, then frame assignment, then setupViews, then markCreated, so subclasses
 * can read bound data while building views; frame changes before markCreated never trigger
 * onStateChanged. It runs once, in create(), on the first frame read or write, load, attach or
 * measure, so a subclass has set its own fields (mode, kind, variant) by then.
 */
open class BaseView(
    context: Context,
    frame: FrameParams? = Frames.emptyRect(),
    args: Any? = null
) : FrameLayout(context), View.OnClickListener, ValueChangeListener, CompoundButton.OnCheckedChangeListener {

    companion object {
        const val FLAG_NONE = 0

        @JvmStatic
        fun setViewFrame(view: View, value: FrameParams) {
            view.setViewFrame(value)
        }

        @JvmStatic
        fun getViewFrame(view: View): FrameParams {
            return view.getViewFrame()
        }

        @JvmStatic
        fun setViewCenter(view: View, value: Point) {
            view.setViewCenter(value)
        }

        @JvmStatic
        fun getViewCenter(view: View): Point {
            return view.getViewCenter()
        }

        @JvmStatic
        fun getViewBounds(view: View): FrameParams {
            return view.getViewBounds()
        }

        @JvmStatic
        fun removeFromParent(view: View) {
            view.removeFromParent()
        }

        @JvmStatic
        fun isViewHidden(view: View): Boolean {
            return view.getViewHidden()
        }

        @JvmStatic
        fun setViewHidden(view: View, hidden: Boolean) {
            view.setViewHidden(hidden)
        }

        /** Background colour with an optional stroke and corner radius. */
        @JvmStatic
        fun applyBackground(view: View, color: Int = 0, strokeWidth: Int = 0, strokeColor: Int = 0, cornerRadius: Int = 0) {
            ImagePicker.applyBackground(view, color, strokeWidth, strokeColor, cornerRadius)
        }
    }

    // Properties
    var frame: FrameParams
        get() {
            create()
            return getViewFrame(this)
        }
        set(frame) {
            create()
            // The old rect is read before layoutParams is replaced, so the comparison below sees
            // the previous size. For example, 200x80 to 200x120 fires BoundsChanged, while a move
            // that keeps the size does not.
            val params = bounds
            layoutParams = frame
            minimumHeight = frame.height
            minimumWidth = frame.width
            // Size changes after creation trigger a new layout pass
            if (_isCreated && (params.width != frame.width || params.height != frame.height)) {
                onStateChanged(LayoutPass.BoundsChanged)
            }
        }

    var center: Point
        get() = frame.center()
        set(value) {
            // Keeps the current size and puts the top-left half a size away from the target. For
            // example, centre (100,60) with size 40x20 gives the frame (80,50,40,20).
            val params = frame
            frame = FrameParams(
                value.x - params.width / 2,
                value.y - params.height / 2,
                params.width,
                params.height
            )
        }

    val bounds: FrameParams
        get() = getViewBounds()

    /**
     * Only markCreated sets this; until then, frame writes never call onStateChanged.
     */
    var _isCreated: Boolean = false

    /**
     * Becomes true in load and is never reset here.
     */
    @JvmField var loaded: Boolean = false

    var visible: Boolean = false

    var customViewListener: CustomViewListener? = null

    // Methods
    open fun bind(args: Any?) {}

    /**
     * create runs first, so calling load on a view that is not yet built still builds it before
     * onLoaded. Only create is guarded, so a second load calls onLoaded again.
     */
    open fun load() {
        create()
        loaded = true
        onLoaded()
    }

    open fun setupViews() {
        // Clip children
        clipChildren = false

        // Default interaction state
        isClickable = hasOnClickListeners()
    }

    open fun markCreated() {
        _isCreated = true
        onStateChanged(LayoutPass.ViewCreated)
    }

    open fun onStateChanged(pass: LayoutPass) {}

    open fun onLoaded() {}

    open fun onKeyboardShown(height: Int) {}

    /**
     * This is final, so every click from a button made by createButton goes to onButtonClick, the
     * hook that subclasses override.
     */
    final override fun onClick(v: View) {
        onButtonClick(v)
    }

    open fun onButtonClick(button: View) {}

    fun removeSelf() {
        parentView?.removeView(this)
    }

    val parentView: ViewGroup?
        get() = if (parent is ViewGroup) parent as ViewGroup else null

    open fun onKeyboardHidden(offset: Int) {}

    override fun onValueChanged(textField: TextField, text: String?) {}

    override fun onCheckedChanged(
        buttonView: CompoundButton?,
        isChecked: Boolean
    ) {}

    override fun setOnClickListener(listener: View.OnClickListener?) {
        super.setOnClickListener(listener)
        // Passing null also makes the view non-clickable.
        isClickable = listener != null
    }

    fun createTextField(config: TextFieldConfig?): TextField {
        return TextField(context, config).apply {
            // This view becomes the field's listener, so edits arrive in onValueChanged.
            listener = this@BaseView
        }
    }

    fun setTextIfChanged(field: TextField?, newString: String?) {
        if (field == null) return

        // Empty strings count as null on both sides, and the values are compared after trimming.
        // So " Ann " against "Ann", or "" against null, leaves the field as it is.
        val currentString = field.text.toString().takeIf { it.isNotEmpty() }
        val normalizedNewString = newString.takeIf { it?.isNotEmpty() == true }

        val oldNormalized = currentString?.trim()
        val newNormalized = normalizedNewString?.trim()

        val isChanged = when {
            oldNormalized == null && newNormalized == null -> false
            oldNormalized == null || newNormalized == null -> true
            else -> oldNormalized != newNormalized
        }

        if (isChanged) {
            // The listener is detached around setText so the write made here does not come back
            // through onValueChanged. It is then set to this view, not to any earlier listener.
            // The untrimmed new string is written, and an empty one is written as null.
            field.listener = null
            field.setText(normalizedNewString)
            field.listener = this
        }
    }

    fun createButton(style: ShapeStyle?): CustomButton {
        return CustomButton(context, style).apply {
            setOnClickListener(this@BaseView)
        }
    }

    fun createIcon(): ImageView {
        val image = ContextCompat.getDrawable(
            context,
            R.drawable.logo
        ) as BitmapDrawable

        return ImageView(context).apply {
            setImageDrawable(image)
            // The frame sits at the origin at the drawable's intrinsic size; FIT_XY then stretches
            // the image to any frame set later.
            setViewFrame(FrameParams(0, 0, image.intrinsicWidth, image.intrinsicHeight))
            scaleType = ImageView.ScaleType.FIT_XY
        }
    }

    fun applyBackground(
        color: Int = 0,
        strokeWidth: Int = 0,
        strokeColor: Int = 0,
        cornerRadius: Int = 0
    ) {
        // Colour, stroke width, stroke colour and corner radius (see ImagePicker.applyBackground).
        ImagePicker.applyBackground(this, color, strokeWidth, strokeColor, cornerRadius)
    }

    private var args: Any? = null

    /**
     * This holds the constructor frame and is null when the secondary constructor is used; in that
     * case create leaves layoutParams alone.
     */
    private var pendingFrame: FrameParams? = null

    /**
     * This is true from init until create starts, which makes create run only once.
     */
    private var pending: Boolean = false

    /** Builds the view once: bind, frame, setupViews, markCreated (see the class comment). */
    fun create() {
        if (!pending) return
        // The flag is cleared before bind so that the frame setter, and any other create() call
        // reached during these steps, returns at once instead of recursing.
        pending = false
        bind(args)
        pendingFrame?.let { this.frame = it }
        setupViews()
        markCreated()
    }

    override fun onAttachedToWindow() {
        // Both attach and measure build the view first, so a view added to a hierarchy with no
        // explicit call still has its children before layout.
        create()
        super.onAttachedToWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        create()
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    // Initialization
    init {
        this.args = args
        pendingFrame = frame
        pending = true
    }

    // Secondary constructor for when frame is not provided
    constructor(context: Context, args: Any?) : this(context, null, args)
}

// Extension functions
fun View.setViewFrame(value: FrameParams) {
    Frames.setLayoutRect(this, value)
}

fun View.getViewFrame(): FrameParams {
    return Frames.getLayoutBounds(this)
}

fun View.setViewCenter(value: Point) {
    val f = getViewFrame()
    // Shifts the margins so the frame's midpoint lands on value; the width and height stay as
    // read.
    f.leftMargin = value.x - f.width / 2
    f.topMargin = value.y - f.height / 2
    // Through setViewFrame, so a BaseView is created before its frame moves.
    setViewFrame(f)
}

fun View.getViewCenter(): Point {
    return Frames.getMarginCenter(this)!!
}

fun View.getViewBounds(): FrameParams {
    return Frames.getLayoutRect(this)
}

fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}

fun View.getViewHidden(): Boolean {
    // Both INVISIBLE and GONE count as hidden, but setViewHidden only uses GONE, so hiding also
    // frees the layout space.
    return visibility != View.VISIBLE
}

fun View.setViewHidden(hidden: Boolean) {
    visibility = if (hidden) View.GONE else View.VISIBLE
}
