/*
 * Shows a home list screen whose navigation bar background, title and notifications button fade in
 * as the list scrolls past its first row. setupViews builds a translucent background and a holder
 * that pairs a bell button with an unread badge, then sets the holder as the navigation item's
 * right view. bind stores the ContainerHome that onLoaded, updateScrollEffects and the click
 * handler read. updateScrollEffects runs from onShow and onShown and applies one alpha to this
 * view's background and to the bar of a TabNavigationView found in the activity.
 */
package app.template

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import app.keyboard.TabNavigationView
import app.overlay.BaseView
import app.overlay.CustomButton
import app.overlay.FrameParams
import app.overlay.BadgeView
import app.overlay.Point
import app.providers.ThemeHelpers
import app.theme.Dimens
import app.theme.Icons
import container.Container
import com.alsator.template.valueObjects.ContainerHome
import java.beans.PropertyChangeEvent

class HomeBarView : ContainerListView {
    private lateinit var _homeContainer: ContainerHome
    private lateinit var _viewBarNavigationBackground: BaseView
    private lateinit var _buttonNotificationsHolder: BaseView
    private lateinit var _buttonNotifications: CustomButton
    private lateinit var _badgeNotifications: BadgeView
    @JvmField var scrollEffectsEnabled = true

    constructor(container: Container, frame: FrameParams, context: Context) : super(container, frame, context)

    override fun onLoaded() = run {
        // The badge shows the unread count as text, and a count of zero or below passes null. This
        // reads lateinit fields, so bind and setupViews must have run first or it throws.
        _badgeNotifications.setValue(if (_homeContainer.unreadCount > 0) _homeContainer.unreadCount.toString() else null)
    }

    override fun onShow() = run {
        updateScrollEffects()
    }

    override fun onShown() = run {
        updateScrollEffects()
    }

    /**
     * Always returns the background and the notifications holder, plus the title item when one
     * exists.
     */
    override fun getPrimaryItems(): MutableList<View> {
        val result = arrayOf(_viewBarNavigationBackground, _buttonNotificationsHolder).toMutableList<View>()
        if (_itemNavigationLabelTitle != null) {
            result.add(_itemNavigationLabelTitle!!)
        }
        return result
    }

    fun updateScrollEffects() {
        // Alpha is 1 once the first adapter row has left the top, and it stays null while row 0 is
        // first so that the row's offset decides it.
        var alpha = if (_viewTable.firstVisiblePosition != 0) 1f else null
        val firstItem = if (alpha == null) _viewTable.getChildAt(0) else null
        if (firstItem == null) {
            // Scrolled past row 0 or with no child rows, nothing changes unless the view is
            // visible, and then alpha is 1.
            if (!visible) return
            alpha = 1f
        }
        if (alpha == null) {
            // Opacity follows how far the first row has scrolled past the top padding
            val offset = -(firstItem!!.top - _viewTable.paddingTop)
            // This reduces to offset divided by row height. Example: row height 100, padding 16,
            // row top -34 gives offset 50 and alpha 0.5. A top of -100 gives 1.16, which is capped
            // at 1.
            alpha = minOf(1.0f, 1 - (getViewFrame(firstItem).height - offset).toFloat() / getViewFrame(firstItem).height);
        }
        (context as? Activity)?.findViewById<View>(android.R.id.content)?.let { content -> if (content !is TabNavigationView && content is ViewGroup && content.childCount > 0) content.getChildAt(0) else content }?.let { content -> (content as? TabNavigationView)?.let { it._viewBarNavigation?.let { viewBarNavigation -> viewBarNavigation.alpha = alpha } } }
        _viewBarNavigationBackground.alpha = alpha
        // The holder shows only while the bar is not fully transparent and the command, called
        // with true, returns true. A null command hides it.
        _buttonNotificationsHolder.visibility = if (alpha != 0f && _homeContainer.notificationsCommand?.execute(null, true) == true) View.VISIBLE else View.GONE
        _itemNavigationLabelTitle?.let { navigationLabelTitle -> navigationLabelTitle.visibility = if (alpha == 0f) View.GONE else View.VISIBLE }
    }

    override fun onButtonClick(button: View) = run {
        super.onButtonClick(button)
        if (button === _buttonNotifications) {
            // A tap runs the command with false, unlike the visibility check with true.
            _homeContainer.notificationsCommand?.execute(null, false)
        }
    }

    override fun propertyChange(event: PropertyChangeEvent?) = run {
        super.propertyChange(event)
        // Only this property from the bound container refreshes the badge.
        if (event?.source === _homeContainer && event?.propertyName == "countNotificationsUnread") {
            onLoaded()
        }
    }

    override fun bind(dataObject: Any?) = run {
        super.bind(dataObject)
        // Any object other than a ContainerHome, including null, makes this cast throw.
        _homeContainer = dataObject as ContainerHome
    }

    override fun setupViews() = run {
        super.setupViews()
        _viewTable.setPadding(0, Dimens.margin, 0, 0)
        // With clipping off, rows draw in the top padding as they scroll under the navigation bar.
        _viewTable.clipToPadding = false
        _viewTable.setOnScrollChangeListener(ScrollListener(this))
        _viewBarNavigationBackground = BaseView(context)
        addView(_viewBarNavigationBackground)
        // The background is as tall as the tab navigation bar, or Dimens.spacingXxl when that bar
        // cannot be found.
        _viewBarNavigationBackground.frame = FrameParams(0, 0, bounds.width, (context as? Activity)?.findViewById<View>(android.R.id.content)?.let { content -> if (content !is TabNavigationView && content is ViewGroup && content.childCount > 0) content.getChildAt(0) else content }?.let { content -> (content as? TabNavigationView)?.let { it._viewBarNavigation?.frame?.bottom() } } ?: Dimens.spacingXxl)
        // The background is white at 0.9 opacity, and its alpha is set later by
        // updateScrollEffects.
        _viewBarNavigationBackground.setBackgroundColor(ThemeHelpers.withAlpha(Color.WHITE, 0.9f))
        _buttonNotificationsHolder = BaseView(context)
        _buttonNotifications = createNavigationButton(this, icon = Icons.Bell)
        _buttonNotificationsHolder.addView(_buttonNotifications)
        _badgeNotifications = BadgeView(context, null, 0)
        _buttonNotificationsHolder.addView(_badgeNotifications)
        // Width is the button without its offset plus the badge plus spacing; height is the taller
        // of the two, capped at Dimens.spacingXxl.
        _buttonNotificationsHolder.frame = FrameParams(0, 0, _buttonNotifications.frame.width - _buttonNotifications.parameters.inset + _badgeNotifications.frame.width + Dimens.spacing, minOf(maxOf(_buttonNotifications.frame.height, _badgeNotifications.frame.height), Dimens.spacingXxl))
        // The bell sits at the holder's left edge and the badge flush with its right edge, both
        // centred vertically. For example, button width 44, inset 8, badge 20 and spacing 8 give a
        // holder width of 64.
        _buttonNotifications.center = Point(_buttonNotifications.frame.width / 2, _buttonNotificationsHolder.bounds.height / 2)
        _badgeNotifications.center = Point(_buttonNotificationsHolder.bounds.width - _badgeNotifications.frame.width / 2, _buttonNotificationsHolder.bounds.height / 2)
        itemNavigation.rightView = _buttonNotificationsHolder
        // The button's inset becomes the right offset, so the inset removed from the holder width
        // is restored here.
        itemNavigation.rightOffset = _buttonNotifications.parameters.inset
        Unit
    }
}
