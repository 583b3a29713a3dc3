package app.overlay

import android.net.Uri
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View

/**
 * Default link click span.
 */
class LinkClickSpan(private val owner: LabelView,
                              private val urlSpan: URLSpan) : ClickableSpan() {

    // -------------------------------------------------------------- //
    // ---------------------- Click Event Handler ---------------------- //
    // -------------------------------------------------------------- //

    /**
     * When the span is clicked, the owner's parents are searched for a listener that gets the URL.
     */
    override fun onClick(widget: View) {
        // Walk up the view hierarchy starting at the owner
        var currentView: View? = owner
        // Stops at the first LinkClickListener found; if none is found before a parent that is not
        // a View, the click does nothing.
        while (currentView != null) {
            if (currentView is LinkClickListener) {
                val listener = currentView
                val url = Uri.parse(urlSpan.url)
                // Passes the owner label, not the clicked widget, together with the parsed URL.
                listener.onLinkClicked(owner, url)
                break
            } else {
                // Continue with the parent if it is a View, else stop
                val parentView = currentView.parent as? View
                currentView = parentView
            }
        }
    }
}
