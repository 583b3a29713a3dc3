/*
 * Base page view that ties a Container's commands to the page's lifecycle, touch and link events.
 * bind must run first, because it sets the lateinit container and itemNavigation that every later
 * step reads. setupViews then builds the optional scroll view and the title label, and markCreated
 * adds back and share buttons into the navigation slots. Keyboard reports update keyboardHeight,
 * and each change calls onStateChanged, which resizes the scroll view through computeBounds. load
 * registers the page as a container listener and onDetach unregisters it.
 */
package app.template

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import app.core.Command
import container.Container
import app.storage.Listener
import container.NavigationMode
import support.ble.Frames
import app.overlay.BaseView
import app.overlay.CustomButton
import app.overlay.FrameParams
import app.overlay.LinkClickListener
import app.overlay.LabelConfig
import app.overlay.LabelView
import app.overlay.LayoutPass
import app.overlay.ObservableScrollView
import app.overlay.Point
import app.overlay.ScrollViewListener
import app.overlay.ShapeStyle
import app.overlay.ShapeType
import app.storage.AppState
import app.theme.Dimens
import app.theme.Icons
import app.theme.TextStyle
import com.alsator.template.MainActivity
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener

open class TemplatePageView(container: Container, frame: FrameParams, context: Context)
    : BaseView(context, frame, container), Listener, ScrollViewListener, PropertyChangeListener, LinkClickListener {

    /**
     * Assigned only in bind, by casting the bound data; reading it before bind throws because it
     * is lateinit.
     */
    lateinit var container: Container
        private set

    var _baseTemplateButtonBack: CustomButton? = null
    var _baseTemplateButtonShare: CustomButton? = null

    /**
     * When non-null, the page background becomes transparent, and the title and navigation icons
     * switch from black to white.
     */
    var backgroundImageName: Int? = null

    var _viewScroll: ObservableScrollView? = null
    var _viewScrollContent: BaseView? = null

    /**
     * Zero means the keyboard is treated as hidden; a positive value shrinks the scroll view's
     * height in computeBounds.
     */
    private var keyboardHeight: Int = 0

    open fun usesScrollView(): Boolean {
        return true
    }

    open fun hasNavigationButtons(): Boolean {
        return true
    }

    open fun hasScrollView(): Boolean {
        // This is true only after setupViews has created the scroll view, so the keyboard
        // callbacks do nothing on pages whose usesScrollView returns false.
        return _viewScroll != null
    }

    open fun getLabelText(): String? {
        // A null result makes setupViews skip creating the title label.
        if (container.hideTitle) return null

        return container.title
    }

    override fun onStateChanged(pass: LayoutPass) {
        // Reapplies computeBounds on every layout pass, so a keyboard height change resizes the
        // scroll view at once.
        _viewScroll?.setLayoutParams(computeBounds())
    }

    override fun bind(data: Any?) {
        // A fresh slot holder on each bind discards the slots from any earlier bind before
        // setupViews and markCreated fill them.
        itemNavigation = LabelSlots()

        container = data as Container

        container.enterCommand?.execute(false, false)
    }

    override fun load() {
        super.load()

        // refreshCommand runs before the page registers as a listener, and onLoaded is called only
        // after both steps.
        container.refreshCommand?.execute(null, false)
        container.addListener(this)

        onLoaded()
    }

    open fun getSecondaryItems(): List<Command>? {
        return null
    }

    override fun propertyChange(evt: PropertyChangeEvent?) {}

    open fun onAppear() {
        visible = true

        container.bindCommand?.execute(null, false)
    }

    open fun onDisappear() {
        visible = false

        // Hiding the keyboard here resets keyboardHeight, so the next appearance starts with
        // full-height bounds.
        container.removeCommand?.execute(null, false)

        hideKeyboard()
    }

    open fun onHide() {
        container.exitCommand?.execute(null, false)
    }

    open fun onShow() {}

    open fun onShown() {}

    open fun onDetach() {
        // Undoes load: clears loaded and removes the listener that load added.
        loaded = false

        container.removeListener(this)

        container.changeCommand?.execute(null, false)
    }

    override fun onLinkClicked(view: LabelView, uri: Uri?) {
        container.openCommand?.execute(uri, false)
    }

    override fun onButtonClick(button: View) {
        // The keyboard is hidden before any command runs. Buttons are matched by identity against
        // those created in markCreated, and any other button is left for subclasses.
        hideKeyboard()

        if (button === _baseTemplateButtonBack) {
            container.backCommand?.execute(null, false)
        }
        else if (button === _baseTemplateButtonShare) {
            container.commandShare?.execute(null, false)
        }
    }

    lateinit var itemNavigation: LabelSlots

    var _itemNavigationLabelTitle: LabelView? = null

    override fun setupViews() {
        super.setupViews()

        isClickable = true

        val updatedColor = if (backgroundImageName != null) Color.TRANSPARENT else Dimens.backgroundColor

        setBackgroundColor(updatedColor)

        if (usesScrollView()) {

            _viewScroll = ObservableScrollView(context)

            // Inserting at index 0 puts the scroll view beneath every other child of the page.
            addView(_viewScroll, 0)

            _viewScroll!!.setLayoutParams(computeBounds())

            _viewScroll!!.setClipToOutline(true)

            _viewScrollContent = BaseView(context)

            _viewScroll!!.addView(_viewScrollContent)

            // The content view takes the scroll view's layout rect as its frame, so it starts at
            // the scroll view's size.
            _viewScrollContent!!.frame = Frames.getLayoutRect(_viewScroll!!)
        }

        var labelText = getLabelText()

        if (labelText != null) {

            var configLabel = LabelConfig(context)

            configLabel.textStyle = TextStyle.copySmall

            configLabel.lineSpacing = 1.5F

            configLabel.text = labelText
            configLabel.maxLines = 1

            configLabel.gravity = Gravity.CENTER
            configLabel.textColor = if (backgroundImageName != null) Color.WHITE else Color.BLACK

            _itemNavigationLabelTitle = LabelView(context, configLabel)

            itemNavigation.titleView = _itemNavigationLabelTitle
            itemNavigation.titleText = labelText

            // The label is centred at x 0 and at half of spacingXxl vertically.
            _itemNavigationLabelTitle?.center = Point(0, (Dimens.spacingXxl / 2))
        }
    }

    final override fun markCreated() {
        super.markCreated()

        if (hasNavigationButtons()) {
            // The back button is added only when no left view is set yet and backCommand, executed
            // with true as its second argument, returns true.
            if (itemNavigation.leftView == null && container.backCommand?.execute(null, true) == true) {

                _baseTemplateButtonBack = createNavigationButton(this, icon = Icons.ArrowLeft, size = Dimens.fontSizeXl)

                itemNavigation.leftView = _baseTemplateButtonBack
                itemNavigation.leftText = "8957f592"
                // The offset equals the button's style inset, which createNavigationButton sets to
                // Dimens.margin.
                itemNavigation.leftOffset = _baseTemplateButtonBack!!.parameters.inset
            }

            // The share button follows the same rule: the right slot must be empty and
            // commandShare must return true when executed with true.
            if (itemNavigation.rightView == null && container.commandShare?.execute(null, true) == true) {

                _baseTemplateButtonShare = createNavigationButton(this, icon = Icons.ShareFromSquare)

                _baseTemplateButtonShare!!.setIconColor(if (backgroundImageName != null) Color.WHITE else Color.BLACK)

                itemNavigation.rightView = _baseTemplateButtonShare
                itemNavigation.rightText = "061f0ee9"
                itemNavigation.rightOffset = _baseTemplateButtonShare!!.parameters.inset
            }
        }
    }

    fun hideKeyboard() {
        // Returns early when no keyboard height is recorded. onKeyboardHidden runs before the
        // activity and focus lookups, so the layout resets even if those lookups return early.
        if (keyboardHeight == 0) return

        onKeyboardHidden(keyboardHeight)

        val activity = MainActivity.instance ?: return
        val view = activity.currentFocus ?: return

        val inputMethodManager = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager

        inputMethodManager.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

        // Making this page focusable and taking focus pulls focus away from the text field that
        // opened the keyboard.
        isFocusable = true
        isFocusableInTouchMode = true
        requestFocus()
    }

    final override fun onKeyboardHidden(index: Int) {
        // The index argument is not used; the stored keyboardHeight decides whether anything
        // changes.
        if (!hasScrollView()) return
        if (keyboardHeight == 0) return

        keyboardHeight = 0

        onStateChanged(LayoutPass.KeyboardChanged)
    }

    /**
     * Keyboard height is recorded only on the first report while closed; later reports are ignored
     * until onKeyboardHidden resets it to zero.
     */
    final override fun onKeyboardShown(value: Int) {
        if (!hasScrollView()) return
        if (keyboardHeight > 0) return

        keyboardHeight = value

        onStateChanged(LayoutPass.KeyboardChanged)
    }

    final override fun onStateChanged(state: AppState, key: String?, oldValue: Any?, newValue: Any?) {}

    open fun getPrimaryItems(): List<Any?>? {
        return null
    }

    override fun onScrollChanged(view: ObservableScrollView) {}

    open fun computeBounds(): FrameParams {
        // Example with a 800 keyboard in NavigationFull, status bar 50, spacingXxl 100 and
        // bottomInset 30: offset is 800 - 150 + 30 = 680. With no keyboard, NavigationTop gives
        // spacingXxl plus bottomInset, and other modes give bottomInset alone.
        var offset = keyboardHeight

        if (offset > 0) {
            if (container.navigationMode == NavigationMode.NavigationFull) {
                offset -= Dimens.statusBarHeight + Dimens.spacingXxl
            }
        }
        else if (container.navigationMode == NavigationMode.NavigationTop) {
            offset += Dimens.spacingXxl
        }

        offset += Dimens.bottomInset

        // bounds is built anew from the layout on each read, so the offsets are subtracted from a
        // fresh copy every call.
        val updatedParams = bounds

        updatedParams.height -= offset
        // Subtracting topMargin as well keeps the bottom edge in place when the frame is pushed
        // down.
        updatedParams.height -= updatedParams.topMargin

        return updatedParams
    }

    companion object {

        /**
         * Picks an icon button when icon is given, otherwise a text button when title is given,
         * otherwise an empty button; size overrides the default size.
         */
        fun createNavigationButton(page: TemplatePageView, icon: Icons? = null, title: String? = null, size: Float? = null): CustomButton {

            var button: CustomButton? = null

            if (icon != null) {
                var shapeStyle = ShapeStyle()
                shapeStyle.setShape(ShapeType.Icon)
                shapeStyle.icon = icon
                // Icon buttons default to fontSizeL and text buttons to fontSizeM unless size is
                // given.
                shapeStyle.fontSize = size ?: Dimens.fontSizeL
                shapeStyle.color = if (page.backgroundImageName != null) Color.WHITE else Color.BLACK
                shapeStyle.inset = Dimens.margin

                button = page.createButton(shapeStyle)
            }
            else if (title != null) {
                var shapeStyle = ShapeStyle()
                shapeStyle.setShape(ShapeType.Text)
                // Text buttons are inverted rather than recoloured when a background image is set.
                shapeStyle.inverted = page.backgroundImageName != null
                shapeStyle.label = title
                shapeStyle.fontSize = size ?: Dimens.fontSizeM
                shapeStyle.inset = Dimens.margin

                button = page.createButton(shapeStyle)
            }
            else {
                var shapeStyle = ShapeStyle()
                // The empty shape gets neither an inset nor a size, so its parameters.inset is
                // left at the ShapeStyle default.
                shapeStyle.setShape(ShapeType.Empty)

                button = page.createButton(shapeStyle)
            }

            return button
        }
    }
}
