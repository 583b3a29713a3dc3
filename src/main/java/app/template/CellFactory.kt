package app.template

import android.content.Context
import com.alsator.template.valueObjects.ContainerChatMessage
import com.alsator.template.valueObjects.ContainerChatbotMessage
import com.alsator.template.valueObjects.ContainerInboxUser
import com.alsator.template.valueObjects.ContainerList
import com.alsator.template.valueObjects.ContainerMessage
import com.alsator.template.valueObjects.ContainerNext
import com.alsator.template.valueObjects.ContainerProject
import com.alsator.template.valueObjects.ContainerRecommendations
import com.alsator.template.valueObjects.ContainerSession
import com.alsator.template.valueObjects.ContainerSlider
import com.alsator.template.valueObjects.ContainerSpacer
import com.alsator.template.valueObjects.ContainerText
import com.alsator.template.valueObjects.ContainerUser
import com.alsator.template.valueObjects.ContainerVideo
import container.Container

/**
 * The kinds of list cell, one per cell class (and per variant of a multi-layout cell). A list view
 * recycles a row only into a row of the same kind, so each kind is bound by exactly one cell
 * class.
 */
enum class ContainerViewTypes(@JvmField val id: Int) {
    /**
     * Ids match the declaration order and run 0 to 14 with no gap, so every id is below count
     * (15). A new kind takes the next id.
     */
    Section(0),
    Spacer(1),
    Row(2),
    InboxUser(3),
    Message(4),
    ChatMessage(5),
    ChatbotMessage(6),
    Session(7),
    Next(8),
    Recommendations(9),
    Slider(10),
    Video(11),
    Text(12),
    User(13),
    Project(14);

    companion object {
        /**
         * This is derived from values(), so adding a constant raises it with no other change. Each
         * read builds a fresh array.
         */
        val count: Int
            get() = values().size
    }
}

/**
 * Maps each container shown in a list or a detail page to the cell class that binds it.
 */
object CellFactory {

    /**
     * The container a cell shows for a list entry. Entries are shown as they are: the handlers
     * have already prepared them when they were built.
     */
    @JvmStatic
    fun resolve(container: Container): Container {
        return container
    }

    /**
     * More specific container classes are tested before their base classes (a chatbot message is
     * a chat message, which is a message; an inbox user is a user).
     */
    @JvmStatic
    fun viewTypeOf(container: Container?): ContainerViewTypes {
        // A null container, and any class not listed here, falls to Row.
        return when (container) {
            is ContainerList.Section -> ContainerViewTypes.Section
            is ContainerSpacer -> ContainerViewTypes.Spacer
            is ContainerChatbotMessage -> ContainerViewTypes.ChatbotMessage
            is ContainerChatMessage -> ContainerViewTypes.ChatMessage
            is ContainerMessage -> ContainerViewTypes.Message
            is ContainerNext -> ContainerViewTypes.Next
            is ContainerSession -> ContainerViewTypes.Session
            is ContainerRecommendations -> ContainerViewTypes.Recommendations
            is ContainerSlider -> ContainerViewTypes.Slider
            is ContainerVideo -> ContainerViewTypes.Video
            is ContainerText -> ContainerViewTypes.Text
            is ContainerProject -> ContainerViewTypes.Project
            is ContainerInboxUser -> ContainerViewTypes.InboxUser
            is ContainerUser -> ContainerViewTypes.User
            else -> ContainerViewTypes.Row
        }
    }

    /**
     * Creates an unbound cell for the container's kind; the caller sets its frame, padding,
     * separators and then the container.
     */
    @JvmStatic
    fun createCell(context: Context, container: Container?): SeparatedListRow {
        // The when covers every ContainerViewTypes constant, so a new kind does not compile until
        // it is given a cell here.
        return when (viewTypeOf(container)) {
            ContainerViewTypes.Section -> SectionHeaderView(context)
            ContainerViewTypes.Spacer -> SpacerItemView(context)
            ContainerViewTypes.ChatbotMessage -> ChatbotAnswerView(context)
            ContainerViewTypes.ChatMessage -> ChatMessageView(context)
            ContainerViewTypes.Message -> MessageView(context)
            ContainerViewTypes.Next -> NextTimeView(context)
            ContainerViewTypes.Session -> SessionItemView(context)
            ContainerViewTypes.Recommendations -> RecommendationsView(context)
            ContainerViewTypes.Slider -> ImageSlider(context)
            ContainerViewTypes.Video -> VideoItemView(context)
            // Text and User share TextBlockView and differ only by the variant argument: 0 for
            // Text, 1 for User.
            ContainerViewTypes.Text -> TextBlockView(context, 0)
            ContainerViewTypes.Project -> ProjectCardView(context)
            // InboxUser and Row share ContainerRowView, with variants 1 and 0.
            ContainerViewTypes.InboxUser -> ContainerRowView(context, 1)
            ContainerViewTypes.User -> TextBlockView(context, 1)
            ContainerViewTypes.Row -> ContainerRowView(context, 0)
        }
    }

    /**
     * Separators (top, bottom) of the entry at index in containers. Rows never draw a top line; a
     * bottom line separates a row from the next entry when that entry is a row of the same kind,
     * so section headers, spacers and the last row of a run stay without one.
     */
    @JvmStatic
    fun separatorVisibility(index: Int, container: Container, containers: List<*>): Pair<Boolean, Boolean> {
        val type = viewTypeOf(container)
        // Headers and spacers draw no line, whatever follows them.
        if (type == ContainerViewTypes.Section || type == ContainerViewTypes.Spacer) {
            return Pair(false, false)
        }
        // The last entry gets no bottom line. So does an entry followed by something that is not a
        // Container.
        val next = containers.getOrNull(index + 1) as? Container ?: return Pair(false, false)
        // For example, a message followed by a chat message gets no line, since their kinds
        // differ.
        return Pair(false, viewTypeOf(resolve(next)) == type)
    }
}
