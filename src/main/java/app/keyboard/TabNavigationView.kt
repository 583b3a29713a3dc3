/*
 * Hosts a stack of page views that mirrors model.containerStack, along with a navigation bar, a
 * tab bar of badge buttons, two background image views that trade roles on each transition, and
 * dialog and busy overlays on top. Stack events from the model call scheduleUpdate, which after a
 * short delay runs updateStack. updateStack compares the page views with the stack, builds views
 * for pushed containers and moves dropped ones to removedViews. A transition then runs
 * updateBarVisibilityAndNav, updateNavigation and updateBackgroundImage through the Before, During
 * and After phases, either through an animator or all three at once, and cleanupStack finally
 * tears down removed views and shows only the top page. Most entry points do nothing until
 * viewsBuilt is true, and load is where the listeners get registered.
 */
package app.keyboard

import container.Container
import app.storage.ContainerStack
import container.LayoutDirection
import app.storage.Listener
import app.storage.NavigationListener
import container.NavigationMode
import support.ble.Frames
import app.core.LoadState
import app.providers.ThemeHelpers
import app.overlay.BaseView
import app.overlay.LayoutPass
import app.overlay.FrameParams
import app.overlay.LabelView
import app.overlay.Point
import app.overlay.ViewAnimations
import app.overlay.ViewTransitionAnimator
import app.storage.AppState
import app.template.AttendeesPage
import app.template.DocumentView
import app.template.ContainerListView
import app.template.DetailContainerView
import app.template.DayStripView
import app.template.FormView
import app.template.HomeBarView
import app.template.InboxBarView
import app.template.PageView
import app.template.LoginView
import app.template.MessageEditView
import app.template.PhotoboothView
import app.template.ProfileEditView
import app.template.TemplatePageView
import app.template.UserProfilePage
import app.template.VariantPageView
import app.template.WebsiteView
import app.theme.Dimens
import app.theme.TabStyle
import app.wizard.WizardView
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import com.alsator.template.MainActivity
import com.alsator.template.valueObjects.ContainerAttendees
import com.alsator.template.valueObjects.ContainerDashboard
import com.alsator.template.valueObjects.ContainerFeed
import com.alsator.template.valueObjects.ContainerHome
import com.alsator.template.valueObjects.ContainerInbox
import com.alsator.template.valueObjects.ContainerList
import com.alsator.template.valueObjects.ContainerLogin
import com.alsator.template.valueObjects.ContainerMessageEdit
import com.alsator.template.valueObjects.ContainerMessages
import com.alsator.template.valueObjects.ContainerPassword
import com.alsator.template.valueObjects.ContainerPdf
import com.alsator.template.valueObjects.ContainerPhotobooth
import com.alsator.template.valueObjects.ContainerPhotoboothShare
import com.alsator.template.valueObjects.ContainerPictures
import com.alsator.template.valueObjects.ContainerProfile
import com.alsator.template.valueObjects.ContainerProjects
import com.alsator.template.valueObjects.ContainerScanner
import com.alsator.template.valueObjects.ContainerSession
import com.alsator.template.valueObjects.ContainerSessions
import com.alsator.template.valueObjects.ContainerTerms
import com.alsator.template.valueObjects.ContainerTicket
import com.alsator.template.valueObjects.ContainerUser
import com.alsator.template.valueObjects.ContainerWebsite
import com.alsator.template.valueObjects.ContainerWizardLocations
import com.alsator.template.valueObjects.ContainerWizardNotifications
import com.alsator.template.valueObjects.ContainerWizardWelcome
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.util.ArrayList
import kotlin.math.max

// No frame of its own: the view is created after setContentView (on load or attach), and a frame
// set then would replace the window-filling layout params. onSizeChanged reads the size.
class TabNavigationView(context: Context, private val model: AppState) : ModelView(context, null, model), NavigationListener, Listener, PropertyChangeListener {
    /**
     * Image view currently showing the background. In the After phase of updateBackgroundImage it
     * swaps with _viewImageBackgroundNext, so the two views trade roles on every background
     * change.
     */
    lateinit var _viewImageBackgroundVisible: ImageView
    /**
     * Resource id shown by the visible background view, or null for no image. It is compared with
     * each target's backgroundImageName, so an unchanged background skips all three phases.
     */
    var visibleImageResId: Int? = null

    lateinit var _viewImageBackgroundNext: ImageView
    /**
     * Staged in the Before phase, moved into visibleImageResId in the After phase, then reset to
     * null.
     */
    var nextImageResId: Int? = null

    lateinit var _viewBarNavigation: BaseView
    /**
     * Tab buttons get this height minus the separator's bottom edge. It stays 0 until assigned.
     */
    var _viewBarTabHeight = 0

    /**
     * Nullable, unlike the other bars, so its alpha is only set when it exists.
     */
    var _viewBarStatus: BaseView? = null
    lateinit var _viewBarTab: BaseView
    lateinit var _viewBarTabSeparator: BaseView
    lateinit var _viewDialog: DialogView
    lateinit var _viewBusy: DialogView

    /**
     * Holds the handler carrying the delayed updateStack. scheduleUpdate clears its callbacks
     * before posting again, so a burst of stack events leads to a single update.
     */
    var pendingUpdateHandler: Handler? = null
    /**
     * Gate for the lateinit bar, dialog and busy fields. Reading a lateinit property before it is
     * assigned throws, so load, onStateChanged, onSuspend, onResume and the delayed rebuild all
     * check this first.
     */
    @JvmField
    var viewsBuilt: Boolean = false
    /**
     * Index-aligned with model.navigation.tabs. updateTabStates and onButtonClick both map a
     * button position to the tab at the same index.
     */
    val tabButtons = ArrayList<BadgedIconView>()

    /**
     * Page views in stack order, with the top page last. updateStack keeps it equal, element by
     * element, to the containers in model.containerStack.
     */
    val containerViews = ArrayList<TemplatePageView>()
    /**
     * Views already taken out of containerViews but still attached, so an outgoing page can
     * animate out. cleanupStack drains this list.
     */
    val removedViews = ArrayList<TemplatePageView>()
    /**
     * Size of the whole view, with origin 0,0. It stays empty until the first onSizeChanged.
     */
    var fullFrame: FrameParams = Frames.emptyRect()

    /**
     * Resizes both background images and both overlays to the full frame on each layout pass. The
     * page views and bars are left alone here.
     */
    override fun onStateChanged(change: LayoutPass) {
        if (!viewsBuilt) return
        BaseView.setViewFrame(_viewImageBackgroundVisible, fullFrame)
        BaseView.setViewFrame(_viewImageBackgroundNext, fullFrame)
        _viewDialog.frame = fullFrame
        _viewBusy.frame = fullFrame
    }

    override fun onLoaded() {
        updateTabStates()
    }

    /**
     * The 50 ms delayed rebuild recomputes tab widths from the bar's new width.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fullFrame = FrameParams(0, 0, w, h)
        // The bars, dialog and busy views are built once the layout first has a size.
        post(LayoutTask(this, 0))
        // viewsBuilt is checked inside the callback, because it runs later than the post and the
        // views may still be missing.
        postDelayed({
            if (viewsBuilt) rebuildTabs()
        }, 50)
    }

    /**
     * When the views are not built yet, nothing after super.load runs, so no listeners are
     * registered on this call.
     */
    override fun load() {
        super.load()
        if(!viewsBuilt) return
        model.addListener(this)
        // Unlike the other two registrations, this one skips adding a duplicate, so a repeated
        // load does not deliver each stack event twice.
        model.containerStack.listeners.run { if(!contains(this@TabNavigationView)) add(this@TabNavigationView) }
        model.navigation.addListener(this)
        _viewDialog.load()
        _viewBusy.load()
        // Tabs are rebuilt first, then the page views are built without animation, then cleanup
        // shows the top page and the tab state is refreshed.
        rebuildTabs()
        updateStack(false)
        cleanupStack()
        updateTabStates()
    }

    /**
     * Discards every tab button and makes one per tab, each of equal width. With a 360-wide bar
     * and 4 tabs, tabWidth is 90 and button i starts at x = 90*i. Integer division drops any
     * remainder: 362/4 is still 90, leaving 2 pixels unused at the right.
     */
    fun rebuildTabs() {
        // Only the Light style paints the bar white at alpha factor 0.9 and shows a grey
        // separator. Every other style leaves both transparent.
        _viewBarTab.setBackgroundColor(when(Dimens.tabStyle) {
            TabStyle.Light -> ThemeHelpers.withAlpha(Color.WHITE, 0.9f)
            else -> Color.TRANSPARENT
        })
        _viewBarTabSeparator.setBackgroundColor(when(Dimens.tabStyle) {
            TabStyle.Light -> Color.argb(63, 112, 112, 112)
            else -> Color.TRANSPARENT
        })
        tabButtons.apply {
            forEach { it.removeSelf() }
            clear()
        }
        // Returning here also avoids dividing by a tab count of zero. updateTabStates is then not
        // called.
        if (model.navigation.tabs.isEmpty())
            return
        val tabWidth = _viewBarTab.bounds.width / model.navigation.tabs.size

        for (i in 0 until model.navigation.tabs.size) {
            // Buttons fill the bar from its top, with their height cut down to leave room for the
            // separator band.
            val btn = BadgedIconView(context, FrameParams(i * tabWidth, 0, tabWidth, _viewBarTabHeight - _viewBarTabSeparator.frame.bottom()), model.navigation.tabs[i])
            _viewBarTab.addView(btn)
            tabButtons.add(btn)
            // Clicks on each button are handled by this view.
            btn.setOnClickListener(this)
        }

        updateTabStates()
    }

    /**
     * Depth-first, pre-order collection of every BaseView below the given view. The root is
     * excluded so that this view does not forward keyboard events to itself.
     */
    fun collectChildren(view: View, result: ArrayList<BaseView>) {
        if (view !== this && view is BaseView)
            result.add(view)
        if (view is ViewGroup)
            for (i in 0 until view.childCount)
                collectChildren(view.getChildAt(i), result)
    }

    /**
     * Hides the busy overlay, and cleanupStack then calls onDisappear on the top page, because
     * visible is now false.
     */
    fun onSuspend() {
        // visible is set before the viewsBuilt check, so it changes even when the views are not
        // built yet.
        visible = false
        if(!viewsBuilt) return
        _viewDialog.onSuspend()
        _viewBusy.visible = false
        cleanupStack()
    }

    /**
     * Mirror of onSuspend. With visible set to true, cleanupStack calls onAppear on the top page
     * if it is not already visible.
     */
    fun onResume() {
        visible = true
        if(!viewsBuilt) return
        _viewDialog.onResume()
        _viewBusy.visible = true
        cleanupStack()
    }

    /**
     * Cross-fades backgrounds in three phases. If the target's image equals the visible one, every
     * phase returns at once and nothing is swapped. A null target with no visible image also
     * matches, since both values are null.
     */
    fun updateBackgroundImage(target: TemplatePageView?, phase: Phase) {
        if (target?.backgroundImageName == visibleImageResId)
            return
        when (phase) {
            Phase.Before -> {
                nextImageResId = target?.backgroundImageName
                _viewImageBackgroundNext.alpha = 0f
                // A null id clears the next view's drawable instead of loading a resource.
                nextImageResId?.let {
                    _viewImageBackgroundNext.setImageResource(it)
                } ?: _viewImageBackgroundNext.setImageDrawable(null)
            }
            Phase.During -> {
                _viewImageBackgroundVisible.alpha = 0f
                // When the incoming page has no image, both views end at alpha 0 and no background
                // shows.
                _viewImageBackgroundNext.alpha = if (nextImageResId != null) 1f else 0f
            }
            // Swaps the references rather than copying images. The old visible view becomes the
            // spare and is emptied for the next transition.
            Phase.After -> {
                val temp = _viewImageBackgroundVisible
                _viewImageBackgroundVisible = _viewImageBackgroundNext
                visibleImageResId = nextImageResId
                _viewImageBackgroundNext = temp
                _viewImageBackgroundNext.setImageDrawable(null)
                nextImageResId = null
            }
        }
    }

    /**
     * Moves the incoming page's bar items into the navigation bar. Side items slide in and the
     * title fades in, but only when their text differs from the outgoing page's text. Items whose
     * text matches stay in place, so the bar looks unchanged across the transition.
     */
    fun updateNavigation(incoming: TemplatePageView?, outgoing: TemplatePageView?, phase: Phase) {
        when (phase) {
            Phase.Before -> {
                // removeFromParent comes before addView because an Android view with a parent
                // cannot be added to another group.
                incoming?.itemNavigation?.leftView?.let {
                    BaseView.removeFromParent(it)
                    _viewBarNavigation.addView(it)
                    // The first item is placed at the left inset and shifted left by leftOffset.
                    BaseView.setViewCenter(it, Point(Dimens.margin + BaseView.getViewBounds(it).center().x - incoming.itemNavigation.leftOffset, _viewBarNavigation.bounds.center().y))

                    if (incoming.itemNavigation.leftText == null || incoming.itemNavigation.leftText != outgoing?.itemNavigation?.leftText)
                        // Shifting by minus the right edge puts the item's right edge at x = 0,
                        // fully off the left side. For example, left 16 and width 40 give right
                        // 56, and the shift by -56 leaves it at left -40.
                        BaseView.setViewFrame(it, BaseView.getViewFrame(it).translate(-BaseView.getViewFrame(it).right(), 0))
                }

                incoming?.itemNavigation?.rightView?.let {
                    BaseView.removeFromParent(it)
                    _viewBarNavigation.addView(it)
                    // Centers the right item so that its right edge sits one margin in from the
                    // bar's right edge, adjusted by rightOffset.
                    BaseView.setViewCenter(it, Point(
                            _viewBarNavigation.bounds.width - Dimens.margin - BaseView.getViewBounds(it).center().x + incoming.itemNavigation.rightOffset,
                            _viewBarNavigation.bounds.center().y
                    ))

                    if (incoming.itemNavigation.rightText == null || incoming.itemNavigation.rightText != outgoing?.itemNavigation?.rightText)
                        // Shifting by the bar width minus the left edge puts the item's left edge
                        // exactly at the bar's right edge. With a bar 360 wide and the item at
                        // 300, it moves by +60 to x = 360.
                        BaseView.setViewFrame(it, BaseView.getViewFrame(it).translate(_viewBarNavigation.bounds.width - BaseView.getViewFrame(it).leftMargin, 0))
                }

                incoming?.itemNavigation?.titleView?.let {
                    BaseView.removeFromParent(it)
                    _viewBarNavigation.addView(it)
                    // Centers the title horizontally in the bar and keeps its vertical position.
                    BaseView.setViewCenter(it, Point(_viewBarNavigation.bounds.center().x, BaseView.getViewCenter(it).y))
                    // Starts invisible when the title text changes. The During phase raises it to
                    // alpha 1.
                    if (incoming.itemNavigation.titleText == null || incoming.itemNavigation.titleText != outgoing?.itemNavigation?.titleText)
                        it.alpha = 0f
                    // The title keeps clear of the wider of the two side items
                    val leftMargin = max(
                        incoming.itemNavigation.leftView?.let { first -> Dimens.margin + BaseView.getViewFrame(first).width + Dimens.spacing - 2 * incoming.itemNavigation.leftOffset }
                                ?: Dimens.margin
                    ,
                        incoming.itemNavigation.rightView?.let { third -> Dimens.margin + BaseView.getViewFrame(third).width + Dimens.spacing - 2 * incoming.itemNavigation.rightOffset }
                                ?: Dimens.margin)
                    val width = _viewBarNavigation.bounds.width - 2 * leftMargin
                    val params = FrameParams(leftMargin, 0, width, 0)

                    // Labels are always fitted to the band. Other title views are resized only if
                    // they start left of the band or are wider than it.
                    if (it is LabelView || BaseView.getViewFrame(it).topLeft().x < params.leftMargin || BaseView.getViewFrame(it).width > params.width) {
                        BaseView.setViewFrame(it, BaseView.getViewFrame(it).let { frame -> frame.leftMargin = params.leftMargin; frame.width = params.width; frame })
                    }
                }
            }
            // Moves items to their resting places: the incoming left item back to its center and
            // the outgoing one off the left edge. The title swap is done by alpha, and the right
            // items move the same way on the right edge. Each group moves only when its text
            // changes.
            Phase.During -> {
                if (incoming?.itemNavigation?.leftText == null || incoming?.itemNavigation?.leftText != outgoing?.itemNavigation?.leftText) {
                    incoming?.itemNavigation?.leftView?.let {
                        BaseView.setViewCenter(it,
                                Point(Dimens.margin + BaseView.getViewBounds(incoming.itemNavigation.leftView!!).center().x - incoming.itemNavigation.leftOffset, _viewBarNavigation.bounds.center().y))
                    }
                    outgoing?.itemNavigation?.leftView?.let {
                        BaseView.setViewFrame(it, BaseView.getViewFrame(outgoing.itemNavigation.leftView!!).translate(-BaseView.getViewFrame(outgoing.itemNavigation.leftView!!).right(), 0))
                    }
                }
                if (incoming?.itemNavigation?.titleText == null || incoming?.itemNavigation?.titleText != outgoing?.itemNavigation?.titleText) {
                    incoming?.itemNavigation?.titleView?.alpha = 1f
                    outgoing?.itemNavigation?.titleView?.alpha = 0f
                }
                // The same text rule applies to the right items, with the outgoing one pushed past
                // the bar's right edge.
                val updateThird = incoming?.itemNavigation?.rightText == null || incoming?.itemNavigation?.rightText != outgoing?.itemNavigation?.rightText
                if (updateThird) {
                    outgoing?.itemNavigation?.rightView?.let {
                        BaseView.setViewFrame(it, BaseView.getViewFrame(outgoing.itemNavigation.rightView!!).translate(_viewBarNavigation.bounds.width - BaseView.getViewFrame(outgoing.itemNavigation.rightView!!).leftMargin, 0))
                    }
                    incoming?.itemNavigation?.rightView?.let {
                        BaseView.setViewCenter(it, Point(
                                _viewBarNavigation.bounds.width - BaseView.getViewBounds(incoming.itemNavigation.rightView!!).width / 2 - Dimens.margin + incoming.itemNavigation.rightOffset,
                                _viewBarNavigation.bounds.center().y
                        ))
                    }
                }
            }
            // Detaches the outgoing page's bar items. The incoming items stay in the bar until the
            // next transition.
            Phase.After -> {
                outgoing?.itemNavigation?.leftView?.let {
                    BaseView.removeFromParent(it)
                }
                outgoing?.itemNavigation?.titleView?.let {
                    BaseView.removeFromParent(it)
                }
                outgoing?.itemNavigation?.rightView?.let {
                    BaseView.removeFromParent(it)
                }
            }
        }
    }

    /**
     * Slides whole pages horizontally. isRtl is true for a reveal (pop) or for an incoming
     * RightToLeft page, and then the incoming page starts at -width and the outgoing page leaves
     * to +width. Example for an LTR push with width 360: the incoming page goes from x 360 to 0,
     * and the outgoing page goes from 0 to -360.
     */
    fun updateBarVisibilityAndNav(incoming: TemplatePageView?, outgoing: TemplatePageView?, reveal: Boolean, phase: Phase) {
        val isRtl = reveal
                || (incoming != null && incoming.container.style == LayoutDirection.RightToLeft)
        when (phase) {
            Phase.Before -> {
                if (incoming != null) {
                    if (!isRtl)
                        // bounds has its origin at 0, so translating it sets x absolutely while
                        // keeping the current top.
                        incoming.frame = incoming.bounds.translate(fullFrame.width, incoming.frame.topMargin)
                    else
                        incoming.frame = incoming.bounds.translate(-fullFrame.width, incoming.frame.topMargin)
                    val parent = outgoing?.parent
                    if (outgoing != null && parent != null && parent is ViewGroup) {
                        // Brings every other child to the front, leaving the outgoing page at the back
                        val childCount = parent.childCount
                        var index = 0
                        for (i in 0 until childCount) {
                            val child = parent.getChildAt(index)
                            if (child === outgoing)
                                index = 1
                            else
                                parent.bringChildToFront(child)
                        }
                    }
                    // Stops any background fade still running from an earlier transition before a
                    // new one starts.
                    ViewAnimations.cancel(_viewImageBackgroundVisible)
                    ViewAnimations.cancel(_viewImageBackgroundNext)
                }
            }
            Phase.During -> {
                if (incoming != null)
                    incoming.frame = incoming.bounds.translate(0, incoming.frame.topMargin)
                incoming?.onShown()
                if (!isRtl) {
                    if (outgoing != null)
                        outgoing.frame = outgoing.bounds.translate(-fullFrame.width, outgoing.frame.topMargin)
                } else if (outgoing != null)
                    outgoing.frame = outgoing.bounds.translate(fullFrame.width, outgoing.frame.topMargin)
                outgoing?.onShow()
            }
            // Nothing is left to undo once the slide has finished.
            Phase.After -> Unit
        }
    }

    /**
     * A null target counts as NavigationFull. The four Full modes raise both bars and show them,
     * NavigationTop shows only the navigation bar, and every other mode hides both. The dialog and
     * busy overlays are raised last in every case so they stay above the bars.
     */
    fun updateBarVisibility(target: TemplatePageView?) {
        val mode = target?.container?.navigationMode ?: NavigationMode.NavigationFull

        val barAlpha: Float
        val tabBarAlpha: Float
        when(mode) {
            NavigationMode.NavigationFull,
            NavigationMode.NavigationFullBehindTop,
            NavigationMode.NavigationFullBehindBottom,
            NavigationMode.NavigationFullBehindTopBottom -> {
                bringChildToFront(_viewBarNavigation)
                bringChildToFront(_viewBarTab)
                barAlpha = 1f
                tabBarAlpha = 1f
            }
            NavigationMode.NavigationTop -> {
                barAlpha = 1f
                tabBarAlpha = 0f
            }
            else -> {
                barAlpha = 0f
                tabBarAlpha = 0f
            }
        }

        _viewBarStatus?.alpha = barAlpha
        _viewBarNavigation.alpha = barAlpha
        _viewBarTab.alpha = tabBarAlpha
        bringChildToFront(_viewDialog)
        bringChildToFront(_viewBusy)
    }


    /**
     * Does nothing when the button count and tab count differ, for example after tabs change but
     * before rebuildTabs has run. Each button's selection and badge come from the tab at the same
     * index.
     */
    fun updateTabStates() {
        if (tabButtons.size == model.navigation.tabs.size) {
            for (i in 0 until tabButtons.size) {
                val tab = model.navigation.tabs[i] as Container
                val btn = tabButtons[i]
                btn.isSelected = tab == _model.navigation.selectedTab
                btn.badgeText = _model.navigation.badges[tab]
                btn.updateBadge()
            }
        }
    }

    /**
     * Only FullscreenWithoutStatus hides the status bar. A null container is treated as
     * NavigationFull, so the bar is shown.
     */
    fun updateStatusBar(container: Container?) {
        val mode = container?.navigationMode ?: NavigationMode.NavigationFull
        val visible = mode != NavigationMode.FullscreenWithoutStatus
        setStatusBarVisible(visible)
    }

    /**
     * Reconciles containerViews with model.containerStack: finds the first position where each side
     * diverges, moves the diverging tail of views to removedViews, and builds views for the new
     * tail of the stack. Example: stack [A,B,D] against views [A,B,C] gives modelIndex 2 and
     * viewsIndex 2, so C is removed and a view for D is added.
     */
    fun updateStack(animate: Boolean) {
        val stack = model.containerStack
        val views = containerViews
        // Starting at the sizes means "no divergence" when a loop runs to completion.
        var modelIndex = stack.size
        var viewsIndex = views.size

        for (i in stack.indices) {
            if (views.size > i) {
                if (views[i].container == stack[i])
                    continue
            }
            modelIndex = i
            break
        }
        for (i in views.indices) {
            if (stack.size > i) {
                if (stack[i] == views[i].container)
                    continue
            }
            viewsIndex = i
            break
        }

        // No divergence on either side means the stack is unchanged, so only cleanup runs.
        if (modelIndex >= stack.size && viewsIndex >= views.size) {
            cleanupStack()
            return
        }

        // Taken before the tail is trimmed, so this is the previous top, which becomes the
        // outgoing page.
        val current: TemplatePageView? = views.lastOrNull()

        // Everything from the first diverging view onward moves to removedViews, in stack order.
        while (views.size > viewsIndex) {
            val view = views[viewsIndex]
            views.remove(view)
            removedViews.add(view)
        }

        if (modelIndex < stack.size) {
            for (i in modelIndex until stack.size) {
                val container = stack[i]
                // This forces NavigationTop on the container object itself while the user has not
                // finished loading, so the frame chosen below follows that mode.
                if (_model.user.state != LoadState.Completed)
                    container.navigationMode = NavigationMode.NavigationTop
                updateStatusBar(container)
                // Example for NavigationFull with the navigation bar ending at 80 and the tab bar
                // top at 700: the page gets top 80 and height 620. BehindTop starts at the full
                // frame's top, the BehindBottom and Top modes extend to the full height, and all
                // other modes fill the whole view.
                val frame = when (container.navigationMode) {
                    NavigationMode.NavigationFull -> FrameParams(0, _viewBarNavigation.frame.bottom(), fullFrame.width, 0).apply { height = _viewBarTab.frame.topMargin - topMargin }
                    NavigationMode.NavigationFullBehindTop -> FrameParams(fullFrame.leftMargin, fullFrame.topMargin, fullFrame.width, fullFrame.height).apply { height = _viewBarTab.frame.topMargin - topMargin }
                    NavigationMode.NavigationFullBehindBottom -> FrameParams(0, _viewBarNavigation.frame.bottom(), fullFrame.width, 0).apply { height = fullFrame.height - topMargin }
                    NavigationMode.NavigationTop -> FrameParams(0, _viewBarNavigation.frame.bottom(), fullFrame.width, 0).apply { height = fullFrame.height - topMargin }
                    else -> fullFrame
                }
                // The is checks run in order and the first match wins. Containers with no match
                // get a plain TemplatePageView.
                val view = when (container) {
                    is ContainerTerms -> DocumentView(container, frame, context, 3)
                    is ContainerLogin -> LoginView(container, frame, context)
                    is ContainerPassword -> FormView(container, frame, context, 0)
                    is ContainerProjects -> VariantPageView(container, frame, context, 1)
                    is ContainerWizardWelcome -> WizardView(container, frame, context, 2)
                    is ContainerWizardNotifications -> WizardView(container, frame, context, 1)
                    is ContainerWizardLocations -> WizardView(container, frame, context, 0)
                    is ContainerProfile -> ProfileEditView(container, frame, context)
                    is ContainerUser -> UserProfilePage(container, frame, context)
                    is ContainerHome -> HomeBarView(container, frame, context)
                    is ContainerAttendees -> AttendeesPage(container, frame, context)
                    is ContainerDashboard -> PageView(container, frame, context, 0)
                    is ContainerTicket -> FormView(container, frame, context, 1)
                    is ContainerInbox -> InboxBarView(container, frame, context)
                    is ContainerWebsite -> WebsiteView(container, frame, context)
                    is ContainerPdf -> DocumentView(container, frame, context, 0)
                    is ContainerSessions -> DayStripView(container, frame, context)
                    is ContainerSession -> DetailContainerView(container, frame, context, 1)
                    is ContainerFeed -> VariantPageView(container, frame, context, 0)
                    is ContainerMessages -> PageView(container, frame, context, 1)
                    is ContainerMessageEdit -> MessageEditView(container, frame, context)
                    is ContainerPictures -> DocumentView(container, frame, context, 1)
                    is ContainerPhotobooth -> PhotoboothView(container, frame, context)
                    is ContainerPhotoboothShare -> DetailContainerView(container, frame, context, 0)
                    is ContainerScanner -> DocumentView(container, frame, context, 2)
                    is ContainerList -> ContainerListView(container, frame, context)
                    else -> TemplatePageView(container, frame, context)
                }
                views += view
                // Inserting at the navigation bar's index keeps each page below the bars. The page
                // stays GONE until the animation or cleanupStack shows it.
                addView(view, indexOfChild(_viewBarNavigation))
                view.visibility = View.GONE
            }

            // Push path. Taps are blocked until the done runnable re-enables them and runs
            // cleanup.
            if (animate) {
                isClickable = false
                val target = views.last()
                val done = Runnable {
                    isClickable = true
                    cleanupStack()
                }
                if (target.visibility != View.VISIBLE)
                    target.visibility = View.VISIBLE
                if (current != null && current.visible)
                    current.onDisappear()
                if (!target.loaded)
                    target.load()
                // The incoming page goes first and is slid in from off screen.
                updateBarVisibilityAndNav(target, current, false, Phase.Before)
                updateNavigation(target, current, Phase.Before)
                updateBackgroundImage(target, Phase.Before)
                ViewTransitionAnimator().let { animator ->
                    arrayOf(_viewImageBackgroundVisible, _viewImageBackgroundNext,
                            target, target.itemNavigation.leftView, target.itemNavigation.titleView, target.itemNavigation.rightView,
                            current, current?.itemNavigation?.leftView , current?.itemNavigation?.titleView , current?.itemNavigation?.rightView).forEach {
                        animator.captureView(it)
                    }
                    animator.captureViews(target.getPrimaryItems())
                    animator.captureViews(current?.getPrimaryItems())
                    animator.duration = 300
                    animator.interpolator = AccelerateDecelerateInterpolator()

                    // The push passes 0 here and the pop branch passes 1.
                    animator.endAction = TransitionEndTask(current, target, this, done, 0)

                    animator.animate(TemplateTask(this, target, current, 0))
                }
            } else {
                // Without animation, cleanup first shows the top page, and then every phase is
                // applied back to back with no motion.
                val target = views.lastOrNull()
                cleanupStack()
                updateBarVisibility(target)
                updateNavigation(target, current, Phase.Before)
                updateNavigation(target, current, Phase.During)
                updateNavigation(target, current, Phase.After)
                updateStatusBar(target?.container)
                updateBackgroundImage(target, Phase.Before)
                updateBackgroundImage(target, Phase.During)
                updateBackgroundImage(target, Phase.After)
            }
        } else if (removedViews.isNotEmpty()){
            if (animate) {
                isClickable = false
                val target = views.lastOrNull()
                val done = Runnable {
                    isClickable = true
                    cleanupStack()
                }
                if (current!!.visible)
                    current.onDisappear()
                if (target != null) {
                    if (target.visibility != View.VISIBLE)
                        target.visibility = View.VISIBLE
                    if (!target.loaded)
                        target.load()
                }
                // reveal is true, so the incoming page enters from the left and the removed page
                // leaves to the right.
                updateBarVisibilityAndNav(target, current, true, Phase.Before)
                updateNavigation(target, current, Phase.Before)
                updateBackgroundImage(target, Phase.Before)
                ViewTransitionAnimator().let { animator ->
                    arrayOf(_viewImageBackgroundVisible, _viewImageBackgroundNext,
                            target, target?.itemNavigation?.leftView, target?.itemNavigation?.titleView, target?.itemNavigation?.rightView,
                            current, current.itemNavigation.leftView , current.itemNavigation.titleView , current.itemNavigation.rightView).forEach {
                        animator.captureView(it)
                    }
                    animator.captureViews(target?.getPrimaryItems())
                    animator.captureViews(current.getPrimaryItems())
                    animator.duration = 300
                    animator.interpolator = AccelerateDecelerateInterpolator()

                    animator.endAction = TransitionEndTask(current, target, this, done, 1)

                    animator.animate(TemplateTask(this, target, current, 1))
                }
            } else {
                val target = views.lastOrNull()
                cleanupStack()
                updateBarVisibility(target)
                updateNavigation(target, current, Phase.Before)
                updateNavigation(target, current, Phase.During)
                updateNavigation(target, current, Phase.After)
                updateStatusBar(target?.container)
                updateBackgroundImage(target, Phase.Before)
                updateBackgroundImage(target, Phase.During)
                updateBackgroundImage(target, Phase.After)
            }
        }
    }

    /**
     * Debounces stack changes into one updateStack after 10 ms. While the view is hidden, the
     * update runs at once without animation, because visible is false. Otherwise, the animate flag
     * is read when the delayed call runs.
     */
    fun scheduleUpdate() {
        pendingUpdateHandler?.let {
            it.removeCallbacksAndMessages(null)
            pendingUpdateHandler = null
        }
        if (!visible) {
            updateStack(visible)
            return
        }
        pendingUpdateHandler = Handler(Looper.getMainLooper()).also {
            it.postDelayed({
                updateStack(visible)
            }, 10)
        }
    }

    /**
     * A change to the dialog property reruns cleanupStack. Other properties are ignored.
     */
    override fun onStateChanged(observable: AppState, property: String, old: Any?, new: Any?) {
        if (observable === model) {
            if (property == "dialog") {
                cleanupStack()
            }
        }
    }

    /**
     * Each push reschedules the stack update, and the tab selection is refreshed straight away.
     */
    override fun onStackElementAdded(stack: ContainerStack, element: Container?) {
        scheduleUpdate()
        updateTabStates()
    }

    override fun onStackElementRemoved(stack: ContainerStack, element: Container) {
        scheduleUpdate()
        updateTabStates()
    }

    /**
     * Tab taps are ignored while the top page uses NavigationTop. Otherwise, the tab at the
     * button's index is opened through openCommand, if one is set.
     */
    override fun onButtonClick(button: View) {
        if (button is BadgedIconView) {
            val current = containerViews.lastOrNull()
            if (current?.container?.navigationMode == NavigationMode.NavigationTop)
                return
            val index = tabButtons.indexOf(button)
            if (index >= 0)
                _model.navigation.openCommand?.execute(_model.navigation.tabs[index], false)
        }
    }

    /**
     * Forwards the keyboard event to every BaseView below this one, collected fresh on each call.
     */
    override fun onKeyboardHidden(index: Int) {
        val result = ArrayList<BaseView>()
        collectChildren(this, result)

        for (view in result) {
            view.onKeyboardHidden(index)
        }
    }

    override fun onKeyboardShown(value: Int) {
        val result = ArrayList<BaseView>()
        collectChildren(this, result)

        for (view in result) {
            view.onKeyboardShown(value)
        }
    }
    
    /**
     * Does nothing when there is no activity instance or when the bar is already in the requested
     * state. The bar counts as shown when FLAG_FULLSCREEN is absent, so passing true clears the
     * flag and passing false adds it.
     */
    fun setStatusBarVisible(visible: Boolean) {
        val window = MainActivity.instance?.window ?: return
        val statusBarShown = MainActivity.instance?.window?.let { it.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != WindowManager.LayoutParams.FLAG_FULLSCREEN } == true

        if(statusBarShown == visible)
            return

        if (visible)
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        else
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * Only events from model.navigation are handled. Selection and badge changes refresh the
     * buttons, while a tabs change rebuilds them.
     */
    override fun propertyChange(evt: PropertyChangeEvent?) {
        if (evt?.source === model.navigation) {
            when (evt?.propertyName) {
                "tabSelected" -> updateTabStates()
                "tabsBadges" -> updateTabStates()
                "tabs" -> rebuildTabs()
            }
        }
    }

    /**
     * Teardown runs in two passes. First, every removed view has onDisappear called if visible, is
     * detached from the hierarchy, has onDetach called if loaded, has onHide called, and is
     * dropped from removedViews. Then every page below the top is hidden, set to GONE and
     * detached, and only the last page is loaded, shown and made to appear.
     */
    fun cleanupStack() {
        while (removedViews.isNotEmpty()) {
            val view = removedViews.first()
            if (view.visible) {
                view.onDisappear()
            }
            view.removeSelf()
            if (view.loaded) {
                view.onDetach()
            }
            view.onHide()
            removedViews.remove(view)
        }

        val visible = this.visible
        val views = containerViews
        for (i in views.indices) {
            val view = views[i]
            // The top page also disappears when this view itself is not visible.
            if (view.visible && (!visible || i < views.size - 1)) {
                view.onDisappear()
            }
            if (i < views.size - 1 && view.visibility == View.VISIBLE)
                view.visibility = View.GONE
            // When this view is not loaded, even the top page is detached.
            if (view.loaded && (!loaded || i < views.size - 1)) {
                view.onDetach()
            }
            if (i == views.size - 1) {
                if (loaded && !view.loaded)
                    view.load()
                if (view.visibility != View.VISIBLE)
                    view.visibility = View.VISIBLE

                if (visible) {
                    if (!view.visible)
                        view.onAppear()
                    // Tab buttons take taps only when the top page uses one of the four Full
                    // navigation modes.
                    tabButtons.forEach {
                        it.isClickable = view.container.navigationMode == NavigationMode.NavigationFull
                                || view.container.navigationMode == NavigationMode.NavigationFullBehindTop
                                || view.container.navigationMode == NavigationMode.NavigationFullBehindBottom
                                || view.container.navigationMode == NavigationMode.NavigationFullBehindTopBottom
                    }
                }
            }
        }
    }
}
