/*
 * Keeps a local Pictures table in step with the server and builds picture containers from it. Once
 * authenticated, it queues a single pictures request. When that request shows up among answered
 * requests, a successful response replaces every stored row, and a gallery on top of the container
 * stack is rebuilt. refreshContainer fills a gallery from the table and gives each picture its
 * size from the matching row. handleEvent opens a gallery from a pictures link, or opens the file
 * viewer at the tapped picture.
 */
package app.sync

import android.content.Context
import android.content.Intent
import app.storage.RequestCollection
import app.core.AppUtils
import container.Container
import com.alsator.template.valueObjects.FileType
import com.alsator.template.valueObjects.LinkType
import app.storage.AppState
import app.storage.DatabaseHelper
import app.storage.ValuesBuilder
import com.alsator.template.FileViewActivity
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerPicture
import com.alsator.template.valueObjects.ContainerPictures
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestPictures
import ftcore.valueObjects.FTResponseResource
import java.util.Date

class PicturesSync(private val appState: AppState, database: DatabaseHelper, context: Context, private val listener: ContainerListener) : SyncHandler(appState, database, context, listener) {
    override fun onAuthenticated() {
        // At most one pictures request is queued at a time, so calling this again while one is
        // pending does nothing.
        if (appState.pendingRequests.any { it is RequestPictures }) {
            return
        }

        appState.pendingRequests += RequestPictures()
    }

    override fun onBeforeRequest(collection: RequestCollection, element: RequestBase) {
        // Only answered requests are handled here; calls for any other request collection return
        // at once.
        if (collection != appState.answeredRequests) {
            return
        }

        if (element is RequestPictures) {
            // The request leaves the answered collection before its response is read, so it is
            // processed once even when the status code is not zero.
            collection.remove(element)
            (element.response as? RequestPictures.ResponsePictures)?.also { response ->
                if (response.getInt("StatusCode") == 0) {
                    // Deleting every row first makes the table a copy of the response, so pictures
                    // the server no longer lists disappear. A status other than zero leaves the
                    // old rows as they were.
                    database.deleteRows("Pictures", null)
                    (response["Pictures"] as? List<Any?>)?.forEach {
                        val picture = it as FTResponseResource
                        val values = ValuesBuilder()
                        // Joins the non-blank hash and extension with a dot
                        values.put(listOf(
                                picture["Hash"] as String?,
                                picture["Extension"] as String?
                        ).foldIndexed(null) { index: Int, builder: StringBuilder?, part: String? ->
                            if (AppUtils.isBlank(part)) {
                                // A blank part is skipped and the builder passes through
                                // unchanged, so with both parts blank the fold stays null and
                                // fileHash is stored as null.
                                builder
                            } else {
                                // The builder is created only at the first non-blank part, and a
                                // dot goes in only when it already holds text: hash "h" with
                                // extension "png" gives "h.png", and a blank hash with "png" gives
                                // "png".
                                val newBuilder = builder ?: StringBuilder()
                                if (newBuilder.length > 0) {
                                    newBuilder.append(".")
                                }

                                newBuilder.append(part)
                                newBuilder
                            }
                        }?.toString(), "fileHash")

                        values.put(picture.getInt("Size"), "size")
                        values.put(picture.getInt("PixelWidth"), "pixelWidth")
                        values.put(picture.getInt("PixelHeight"), "pixelHeight")
                        values.put(picture.getString("TakenOn"), "takenOn")
                        values.put(picture["Name"] as String?, "name")

                        database.upsert("Pictures", values)
                    }

                    (appState.containerStack.peek() as? ContainerPictures)?.apply {
                        // Only a gallery that is on top of the stack is refreshed, with preview
                        // false so its list is actually rebuilt.
                        refreshContainer(this, false)
                    }
                }
            }
        }
    }

    override fun refreshContainer(container: Container, preview: Boolean) {
        if (container is ContainerPictures) {
            // A preview refresh leaves the gallery as it is; only a real refresh queries the
            // table.
            if (preview) {
                return
            }

            // The list is replaced as a whole, and listeners then learn of it through the pictures
            // change below.
            container.pictures = ArrayList<ContainerPicture>().apply {
                database.query("Pictures", ValuesBuilder().apply {
                    // Rows are sorted by capture time first, with name as the second key.
                    orderBy("takenOn")
                    orderBy("name", true)
                }).forEach { values ->
                    add(ContainerPicture().apply {
                        // The stored hash, extension included, is kept in the file's mimeType. The
                        // single-picture refresh below and the file viewer both identify the
                        // picture by that value.
                        file = ContainerFile().apply {
                            source = FileType.Image
                            mimeType = values.getAsString("fileHash")
                        }

                        val takenOn = Date(1000 * values.getAsLong("takenOn"))
                        // Each new picture goes to the listener to be wrapped before it joins the
                        // list.
                        listener.wrapContainer(this)
                    })
                }
            }

            container.notifyChange("pictures", null, null)
        } else if (container is ContainerPicture) {
            container.file?.apply {
                val values = ValuesBuilder()
                // The row is found by the hash held in mimeType. When no row matches, width,
                // height and commands stay as they were.
                values.where(mimeType, "fileHash")
                database.findFirst("Pictures", values)?.also {
                    // The safe casts leave width or height null when the column does not come back
                    // as an Int.
                    width = it["pixelWidth"] as? Int
                    height = it["pixelHeight"] as? Int

                    // A null refreshCommand means the file is not wrapped yet. Without this check,
                    // every refresh would wrap it again and run its commands again.
                    if (refreshCommand == null) {
                        listener.wrapContainer(this)
                        enterCommand?.execute(null, false)
                        refreshCommand?.execute(null, false)
                    }
                }
            }
        }
    }

    override fun handleEvent(container: Container?, value: Any?, preview: Boolean): Boolean {
        if (container is ContainerLink) {
            // A pictures link pushes a new gallery titled like the link. In preview nothing is
            // pushed, but true is still returned to report that the event would be handled.
            if (container.linkType == LinkType.Pictures) {
                if (!preview) {
                    appState.containerStack.push(listener.wrapContainer(ContainerPictures().apply {
                        setTitle(container.title)
                    }))
                }

                return true
            }
        } else if (container is ContainerPicture) {
            // Opening a picture needs its file, a gallery on top of the stack and the picture in
            // that gallery's list; otherwise the event is left unhandled.
            container.file ?: return false

            val holder = appState.containerStack.peek() as? ContainerPictures ?: return false
            var initialIndex = holder.pictures.indexOf(container)
            if (initialIndex == -1) {
                return false
            }

            if (!preview) {
                // Example: for pictures A without a hash, then B and C, tapping C gives hashes [B,
                // C] and a start index of 2 - 1 = 1, which still points at C.
                val fileHashes = ArrayList<String?>()
                val fileTitles = ArrayList<String?>()

                holder.pictures.forEach {
                    val mimeType = it.file?.mimeType
                    if (mimeType == null) {
                        // Entries without a hash are left out of both lists, and the start index
                        // moves down for each one before the tapped picture.
                        if (holder.pictures.indexOf(it) < holder.pictures.indexOf(container)) --initialIndex
                        return@forEach
                    }
                    fileHashes.add(mimeType)
                    fileTitles.add(it.file?.title)
                }

                context.startActivity(Intent(context, FileViewActivity::class.java).apply {
                    // Hashes and titles go to the viewer as single strings joined with the same
                    // separator, so the two lists stay aligned by position. The index is sent as
                    // text.
                    putExtra("fileHashes", fileHashes.joinToString("{#}}"))
                    putExtra("fileTitles", fileTitles.joinToString("{#}}"))
                    putExtra("index", initialIndex.toString())
                })
            }

            return true
        }

        return false
    }
}
