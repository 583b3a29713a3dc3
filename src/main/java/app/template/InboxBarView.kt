/*
 * Adds a new-chat button to the right of a list screen's navigation item, bound to a
 * ContainerInbox whose newChatCommand decides when the button shows and runs it on tap.
 */
package app.template

import android.content.Context
import android.view.View
import app.overlay.CustomButton
import app.overlay.FrameParams
import app.theme.Icons
import container.Container
import com.alsator.template.valueObjects.ContainerInbox

class InboxBarView : ContainerListView {
    private lateinit var _inboxContainer: ContainerInbox
    private lateinit var _buttonChat: CustomButton

    constructor(container: Container, frame: FrameParams, context: Context) : super(container, frame, context)

    override fun onLoaded() = run {
        // The button shows only when the command, called with true, returns true, and a null
        // command hides it. This needs bind and setupViews to have run first.
        _buttonChat.visibility = if (_inboxContainer.newChatCommand?.execute(null, true) == true) View.VISIBLE else View.GONE
    }

    override fun onButtonClick(button: View) = run {
        super.onButtonClick(button)
        if (button === _buttonChat) {
            _inboxContainer.newChatCommand?.execute(null, false)
        }
    }

    override fun bind(dataObject: Any?) = run {
        super.bind(dataObject)
        // A non-ContainerInbox object, or null, makes this cast throw.
        _inboxContainer = dataObject as ContainerInbox
    }

    override fun setupViews() = run {
        super.setupViews()
        _buttonChat = createNavigationButton(this, icon = Icons.CommentPlus)
        itemNavigation.rightView = _buttonChat
        // The inset becomes the right offset, matching how the home screen places its button.
        itemNavigation.rightOffset = _buttonChat.parameters.inset
        Unit
    }
}
