/*
 * Mirrors like toggles to a server and caches per-message like counts in two tables: LikesSyncs
 * holds unsent toggles, and Likes holds each identifier's count plus a createdOn that is non-null
 * only while the user likes it. onCommand flips a message's like, writes both tables and calls
 * onAuthenticated, which queues one RequestLikes per unsent toggle followed by one with no Like.
 * onBeforeRequest deletes sync rows whose toggle the server accepted and, once none remain,
 * rebuilds Likes from a ResponseLikes. applySupportFlag creates the like command that
 * updateContainer disposes, and refreshContainer fills the liked list and message counters from
 * Likes.
 */
package app.sync

import android.content.Context
import app.core.Command
import container.Container
import com.alsator.template.valueObjects.ContainerRole
import app.theme.Icons
import com.alsator.template.valueObjects.LinkType
import app.storage.RequestCollection
import app.storage.AppState
import app.storage.DatabaseHelper
import app.storage.ValuesBuilder
import com.alsator.template.R
import com.alsator.template.valueObjects.ContainerLikes
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerMessage
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestLikes
import java.util.Date

class LikesSync(model: AppState, database: DatabaseHelper, context: Context, private val binder: ContainerListener
): SyncHandler(model, database, context, binder) {
    override fun onAuthenticated() {
        // Only one likes request is queued at a time
        val pendingRequest = model.pendingRequests.firstOrNull { it is RequestLikes }
        if (pendingRequest != null) {
            return
        }

        // Each unsent row becomes its own request tagged with that row's identifierSync, so its
        // answer can delete exactly that row.
        val rows = database.query("LikesSyncs", null)

        val pendingRequests = model.pendingRequests

        if (rows.isNotEmpty()) {
            for (row in rows) {
                val like = RequestLikes.ResponseLike()
                like.set(row.getAsString("identifier"), "TargetIdentifier")
                like.set(row.getAsDouble("createdOn"), "CreatedOn")

                val isLike: Boolean = row.getAsBoolean("isLiked")
                like.set(isLike, "IsLike")

                val requestLike = RequestLikes()
                requestLike.set(like, "Like")
                requestLike.identifierSync = row.getAsString("identifierSync")
                pendingRequests.add(requestLike)
            }
        }
        
        // The trailing request carries no Like field, so onBeforeRequest skips the per-like
        // deletion for it.
        pendingRequests.add(RequestLikes())
    }

    /**
     * Handles RequestLikes only once answered; the request is removed from answeredRequests before
     * any status check, so a failed one is not kept there.
     */
    override fun onBeforeRequest(collection: RequestCollection, element: RequestBase) {
        if (collection != model.answeredRequests) {
            return
        }


        when (element) {
            is RequestLikes -> {
                collection.remove(element)

                val like = element["Like"] as? RequestLikes.ResponseLike
                if (like != null) {
                    val response = element.response
                    if (response != null) {
                        val statusCode = response.getInt("StatusCode")
                        if (statusCode != 0) {
                            // A non-zero status also returns before the ResponseLikes branch
                            // below, so a failed single-like answer changes nothing locally.
                            return
                        }

                        val whereBuilder = ValuesBuilder()
                        whereBuilder.where(element.identifierSync, "identifierSync")
                        database.deleteRows("LikesSyncs", whereBuilder)
                    }
                }

                // This branch runs for any RequestLikes whose response is a ResponseLikes, whether
                // or not it carried a Like.
                val responseLikes = element.response as? RequestLikes.ResponseLikes
                if (responseLikes != null) {
                    val statusCode = responseLikes.getInt("StatusCode")
                    if (statusCode != 0) {
                        return
                    }

                    // Keep local likes while unsent changes are pending
                    if (database.countRows("LikesSyncs", null) > 0) {
                        return
                    }

                    // Likes is rebuilt from scratch, which also drops locally written counts for
                    // identifiers the server no longer reports.
                    database.deleteRows("Likes", null)

                    val likesGlobal = LinkedHashMap<String, Int>()
                    run {
                        val globalCounts = responseLikes["LikesGlobal"] as? Map<String, Double>
                        globalCounts?.forEach { (identifier, totalLikes) ->
                            likesGlobal[identifier] = totalLikes.toInt()
                        }
                    }

                    val likesSelf = LinkedHashMap<String, Double?>()
                    run {
                        val ownLikes = responseLikes["Likes"] as? List<RequestLikes.ResponseLike>
                        ownLikes?.forEach { item ->
                            val identifier = item["TargetIdentifier"] as String
                            val createdOn = item.getDouble("CreatedOn")!!
                            likesSelf[identifier] = createdOn
                        }
                    }

                    // The user's own likes add one to each global count, e.g. LikesGlobal {"a": 3}
                    // with own likes "a" and "b" gives a = 4 and b = 1; LinkedHashMap keeps global
                    // identifiers first and appends new ones.
                    likesSelf.forEach { (identifier, _) ->
                        val count = likesGlobal[identifier] ?: 0
                        likesGlobal[identifier] = count + 1
                    }

                    likesGlobal.forEach { (identifier, count) ->
                        val valuesBuilder = ValuesBuilder()
                        valuesBuilder.put(identifier, "identifier")
                        valuesBuilder.put(count, "count")
                        // createdOn is set only for identifiers in the user's own likes and stays
                        // null for the rest, which is what marks a row as liked.
                        valuesBuilder.put(likesSelf[identifier], "createdOn")
                        database.upsert("Likes", valuesBuilder)
                    }
                }
            }
        }
    }

    override fun updateContainer(container: Container, isSupported: Boolean) {
        when (container) {
            is ContainerMessage -> {
                container.likeCommand?.dispose()
            }
        }
    }

    /**
     * Only message screens with a nodeId and a recipient whose role is Feed offer the like
     * command; other commands fall through to true.
     */
    override fun onCommand(command: Command, arg: Any?, checkOnly: Boolean): Boolean {
        val container = command.target
        when (container) {
            is ContainerMessage -> {
                when (command) {
                    container.likeCommand -> {
                        val identifier = container.nodeId
                               ?: return false

                        if (container.recipient?.role != ContainerRole.Feed) {
                            return false
                        }

                        if (!checkOnly) {
                            container.liked = !container.liked

                            val whereBuilder = ValuesBuilder()
                            whereBuilder.where(identifier, "identifier")
                            val row = database.findFirst("Likes", whereBuilder)
                            val status = row?.getAsInteger("count") ?: 0
                            // The count is taken from the stored row, not the screen, and clamped
                            // at zero, e.g. a stored 0 with an unlike gives maxOf(0, -1) = 0.
                            container.likeCount = maxOf(0, status + (if (container.liked) 1 else -1))

                            val createdOn = Date().time / 1000.0

                            val valuesBuilder = ValuesBuilder()
                            valuesBuilder.put(container.nodeId, "identifier")
                            valuesBuilder.put(container.likeCount, "count")
                            // Clearing createdOn on unlike removes the message from the liked
                            // list, which filters on createdOn IS NOT NULL.
                            valuesBuilder.put(if (container.liked) createdOn else null, "createdOn")
                            valuesBuilder.where(container.nodeId, "identifier")
                            database.upsert("Likes", valuesBuilder)

                            val syncValues = ValuesBuilder()
                            // A fresh identifierSync is generated on each toggle, while the where
                            // clause on identifier points the upsert at this message's sync row.
                            syncValues.put(generateUuid(), "identifierSync")
                            syncValues.put(container.nodeId, "identifier")
                            syncValues.put(container.liked, "isLiked")
                            syncValues.put(createdOn, "createdOn")
                            syncValues.where(container.nodeId, "identifier")
                            database.upsert("LikesSyncs", syncValues)

                            onAuthenticated()

                            // The second argument is true when this message is not the screen on
                            // top of containerStack.
                            refreshContainer(container, model.containerStack.peek() != container)
                        }
                    }
                }
            }
        }
        return true
    }

    override fun refreshContainer(container: Container, isSupported: Boolean) {
        when (container) {
            is ContainerLikes -> {
                val items = ArrayList<ContainerMessage>()

                val whereBuilder = ValuesBuilder()
                // Only liked identifiers are listed, and grouping by identifier yields one entry
                // per message.
                whereBuilder.where("createdOn IS NOT NULL")
                whereBuilder.orderBy("createdOn", false)
                whereBuilder.groupBy("identifier")
                val rows = database.query("Likes", whereBuilder)

                for (row in rows) {
                    val message = ContainerMessage()
                    items.add(message)

                    message.nodeId = row.getAsString("identifier")

                    binder.wrapContainer(message)
                }

                container.items = items
                container.notifyChange("containers", null, null)
            }

            is ContainerMessage -> {
                // Counters are reset first so a message with no nodeId or no Likes row shows zero
                // and not liked.
                container.likeCount = 0
                container.liked = false

                val identifier = container.nodeId
                if (identifier != null) {
                    val whereBuilder = ValuesBuilder()
                    whereBuilder.where(identifier, "identifier")
                    val row = database.findFirst("Likes", whereBuilder)
                    if (row != null) {
                        container.likeCount = row.getAsInteger("count")
                        container.liked = row.get("createdOn") != null
                    }
                }
            }
        }
    }

    override fun handleEvent(container: Container?, arg: Any?, checkOnly: Boolean): Boolean {
        when (container) {
            is ContainerLink -> {
                when (container.linkType) {
                    LinkType.Likes -> {
                        // Reports true for a likes link in both modes; the screen is pushed only
                        // when checkOnly is false.
                        if (!checkOnly) {
                            val target = ContainerLikes()
                            target.owner = container.owner
                            model.containerStack.push(binder.wrapContainer(target))
                        }
                        return true
                    }
                    else -> {}
                }
            }
        }
        return false
    }

    /**
     * Gives the liked screen its empty icon and title, and each message its like command;
     * isSupported is not used here.
     */
    override fun applySupportFlag(container: Container, isSupported: Boolean) {
        when (container) {
            is ContainerLikes -> {
                container.emptyIcon = Icons.Heart
                container.title = context.resources.getString(R.string.menuLiked)
            }
            is ContainerMessage -> {
                container.likeCommand = Command(this, container)
            }
        }
    }
}
