/*
 * Base class for handlers that listen to the signed-in user and to the collection of answered
 * requests, and turn those events into overridable hooks. Calling register attaches the handler to
 * both sources. Then an isAuthenticated change or onResume runs checkAuthentication, and each
 * added or removed request reaches onBeforeRequest or onAfterRequest. It also offers shared
 * helpers: loadUser and saveUser mirror each other across the Users table and its two relation
 * tables, settings are stored as key/value rows, and link targets, URL placeholders, dialogs and
 * outgoing intents are resolved through the stored Android context.
 */
package app.sync

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import app.core.AnalyticsEvent
import app.core.AppUtils
import com.alsator.template.valueObjects.ContainerRole
import app.core.ProfileField
import app.core.SettingKey
import app.project.ContainerHelper
import app.storage.AppState
import app.storage.DatabaseHelper
import app.storage.ValuesBuilder
import app.core.Command
import app.storage.RequestCollection
import app.storage.RequestListener
import container.Container
import com.alsator.template.valueObjects.FileType
import com.alsator.template.valueObjects.LinkKey
import com.alsator.template.valueObjects.LinkType
import app.storage.Listener
import app.storage.CommandHandler
import androidx.core.net.toFile
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerSpeaker
import com.alsator.template.valueObjects.ContainerUser
import com.alsator.template.valueObjects.RequestBase
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.io.File
import java.net.URI
import java.net.URL
import java.util.SortedMap
import java.util.UUID
import java.util.regex.Pattern
import app.core.AppBootstrap
import com.alsator.template.R

/**
 * Most listener callbacks are empty or return fixed values, so subclasses only override the hooks
 * they need. getContainers and onContainerRemoved are final and cannot be overridden.
 */
abstract class SyncHandler(model: AppState, database: DatabaseHelper, context: Context, dataSource: ContainerListener) : ContainerListener, RequestListener, Listener, PropertyChangeListener, CommandHandler {

	@JvmField
	val model: AppState
	@JvmField
	val database: DatabaseHelper
	/**
	 * Used by loadUser to wrap a freshly built photo file before it is stored on the user.
	 */
	@JvmField
	val dataSource: ContainerListener
	/**
	 * Used to build dialogs, resolve string resources, grant FileProvider access and start
	 * activities, so it must be able to show UI and launch activities.
	 */
	@JvmField
	val context: Context


   init {
        this.model = model
        this.database = database
        this.dataSource = dataSource
        this.context = context
    }


	/**
	 * Always returns null; being final, subclasses cannot supply containers through this listener.
	 */
	final override fun getContainers(): MutableList<Any?>? {
			return null
		}


	override fun onCommand(command: Command, parameter: Any?, checkOnly: Boolean): Boolean {
		return true
	}


	override fun wrapContainer(container: Container): Container {
		return container
	}


	open fun onStart() {}


	/**
	 * Re-runs the authentication check each time the screen resumes, so onAuthenticated can fire
	 * again on every resume while the user stays enabled.
	 */
	open fun onResume() {
        this.checkAuthentication()
    }


	open fun onPause() {

	}


	open fun onBeforeRequest(collection: RequestCollection, request: RequestBase) {}


	open fun onAfterRequest(collection: RequestCollection, request: RequestBase?) {}


	/**
	 * Reacts only to the isAuthenticated property of the model's current user object; events from
	 * other sources or properties are ignored.
	 */
	override fun propertyChange(ev: PropertyChangeEvent?) {
        if (ev != null && ev.source === model.user && ev.propertyName == "isAuthenticated") {
            checkAuthentication()
        }
    }


	open fun onAuthenticated() {}


	/**
	 * Shared by onResume and propertyChange, so onAuthenticated can run several times and
	 * overrides should tolerate repeat calls.
	 */
	fun checkAuthentication() {
        if (!model.user.enabled) {
            return
        }

        this.onAuthenticated()
    }


	open fun handleBack(params: HashMap<*, *>?): Boolean {
		return false
	}


	override fun onStateChanged(observable: AppState, propertyName: String?, oldValue: Any?, newValue: Any?) {
	}


	/**
	 * Undoes register; the contains check makes calling it on a handler that is not registered
	 * harmless for the request collection.
	 */
	open fun unregister() {
		model.user.removeListener(this)
		run {
			if (model.answeredRequests.listeners.contains(this)) {
				model.answeredRequests.listeners.remove(this)
			}

		}
	}


	open fun register() {
		model.user.addListener(this)
		run {
			// The contains check keeps this handler from being added twice when register is called
			// more than once.
			if (!model.answeredRequests.listeners.contains(this)) {
				model.answeredRequests.listeners.add(this)
			}

		}
	}


	/**
	 * The cast requires a non-null RequestBase; any other payload throws before the hook runs.
	 */
	override fun onRequestAdded(collection: RequestCollection, request: Any?) {
		this.onBeforeRequest(collection, request as RequestBase)
	}


	/**
	 * Unlike onRequestAdded, the nullable cast lets a null request reach onAfterRequest.
	 */
	override fun onRequestRemoved(collection: RequestCollection, request: Any?) {
		this.onAfterRequest(collection, request as RequestBase?)
	}


	/**
	 * Returning null gives no answer either way about enabling.
	 */
	override fun canEnable(checkOnly: Boolean): Boolean? {
		return null
	}


	override fun updateContainer(container: Container, flag: Boolean) {}


	override fun refreshContainer(container: Container, flag: Boolean) {}


	override fun bindContainer(container: Container, arg: Boolean) {}


	override fun applySupportFlag(container: Container, flag: Boolean) {}


	override fun handleEvent(container: Container?, payload: Any?, checkOnly: Boolean): Boolean {
		return false
	}


	override fun removeContainer(container: Container) {}


	final override fun onContainerRemoved(container: Container) {}


	override fun onContainerChanged(container: Container, flag: Boolean) {}


	/**
	 * A null, blank or whitespace-only value deletes the key's row, so getSetting then returns
	 * null. Any other value is stored trimmed; for example, "  on " is saved as "on".
	 */
	fun saveSetting(key: SettingKey, value: String?) {
        val trimmed = AppUtils.trimOrNull(value)
        if (trimmed == null || trimmed.isEmpty()) {
            val where = ValuesBuilder()
            where.where(key.code, "key")
            this.database.deleteRows("Settings", where)
        } else {
            val values = ValuesBuilder()
            values.put(key.code, "key")
            values.put(if (value != null) value.trim() else null, "value")
            values.where(key.code, "key")
            // The where clause on the key makes upsert replace the existing row, so each key holds
            // one value.
            this.database.upsert("Settings", values)
        }
    }


	/**
	 * Returns true only when a Users row is found. Role, confirmation and photo are reset first,
	 * so no stale values from an earlier load survive a miss.
	 */
	fun loadUser(user: ContainerUser): Boolean {
        user.role = ContainerRole.Unknown
        user.confirmed = false
        user.photo = null

        val userId = user.id
        // With neither id nor nodeId there is nothing to look up; only the metadatas clear is
        // announced through notifyChange.
        if (userId == null && user.nodeId == null) {
            user.metadatas.clear()
            user.notifyChange("metadatas", null, null)

            user.questions.clear()
            return false
        }

        val where = ValuesBuilder()
        // A numeric id takes precedence; nodeId is the lookup key only when id is null.
        if (userId != null) {
            where.where(userId, "id")
        } else {
            where.where(user.nodeId, "identifier")
        }

        val dbUser = this.database.findFirst("Users", where)
        if (dbUser != null) {
            user.id = dbUser.getAsInteger("id")
            user.nodeId = dbUser.getAsString("identifier")

            val roleID = dbUser.getAsInteger("roleId")
            user.role = ContainerRole.fromCode(roleID) ?: ContainerRole.Unknown

            user.confirmed = dbUser.getAsBoolean("isConfirmed")

            // A photo is rebuilt only when a photoHash is stored; the hash goes into mimeType,
            // mirroring what saveUser writes.
            if (dbUser.get("photoHash") != null) {
                user.photo = ContainerFile()
                user.photo!!.source = FileType.Image
                user.photo!!.mimeType = dbUser.getAsString("photoHash")
                user.photo!!.width = dbUser.getAsInteger("photoWidth")
                user.photo!!.height = dbUser.getAsInteger("photoHeight")

                this.dataSource.wrapContainer(user.photo!!)
            }

            //
            //Metadatas
            //
            var items = LinkedHashMap<Int, String>()

            var filter = ValuesBuilder()
            filter.select("metadataId", "value")
            filter.where(user.id, "userId")

            val metadataRows = this.database.query("UsersMetadatasRelations", filter)
            for (item in metadataRows) {
                items.put(item.getAsInteger("metadataId"), item.getAsString("value"))
            }

            // saveUser skips a mail entry equal to nodeId, so mail is restored from nodeId here
            // when no row holds it.
            if (items.get(ProfileField.Mail.code) == null) {
                items.put(ProfileField.Mail.code, user.nodeId)
            }

            user.setMetadatas(items)

            //
            //Questions
            //
            var questions = LinkedHashMap<String, String>()

            filter = ValuesBuilder()
            filter.select("identifierQuestion", "value")
            filter.where(user.id, "userId")

            val questionRows = this.database.query("UsersQuestionsRelations", filter)
            for (item in questionRows) {
                questions.put(item.getAsString("identifierQuestion"), item.getAsString("value"))
            }

            user.setQuestions(questions)

            return true
        } else {
            // An unknown speaker still gets a first name, taken from its title, even though false
            // is returned.
            if (user is ContainerSpeaker) {
                user.setMetadata(ProfileField.FirstName.code, user.title)
            }
            return false
        }
    }


	/**
	 * Writes the user row, then replaces both relation tables. Metadatas and questions are deleted
	 * and re-inserted, so entries removed from the user also disappear from storage.
	 */
	fun saveUser(user: ContainerUser) {
        val values = ValuesBuilder()
        values.put(user.id, "id")
        values.put(user.nodeId, "identifier")
        values.put(user.role.code, "roleId")
        values.put(user.confirmed, "isConfirmed")
        // With no photo, the three photo columns are written as null, which makes loadUser leave
        // photo unset later.
        values.put(user.photo?.mimeType, "photoHash")
        values.put(user.photo?.width, "photoWidth")
        values.put(user.photo?.height, "photoHeight")
        values.put(user.getMetadata(ProfileField.FirstName), "nameFirst")
        values.put(user.getMetadata(ProfileField.LastName), "nameLast")
        values.where(user.id, "id")
        this.database.upsert("Users", values)

        //
        //Metadatas
        //
        val delWhere = ValuesBuilder()
        delWhere.where(user.id, "userId")
        this.database.deleteRows("UsersMetadatasRelations", delWhere)

        for (item in user.metadatas.entries) {
            if (item.key == ProfileField.Mail.code && item.value == user.nodeId) {
                continue //Do not save mail, it will be stored on nodeId!
            }
            val relationValues = ValuesBuilder()
            relationValues.put(user.id, "userId")
            relationValues.put(item.key, "metadataId")
            relationValues.put(item.value, "value")

            this.database.upsert("UsersMetadatasRelations", relationValues)
        }

        //
        //Questions
        //
        val delWhereQuestions = ValuesBuilder()
        delWhereQuestions.where(user.id, "userId")
        this.database.deleteRows("UsersQuestionsRelations", delWhereQuestions)

        for (item in user.questions.entries) {
            val relationValues = ValuesBuilder()
            relationValues.put(user.id, "userId")
            relationValues.put(item.key, "identifierQuestion")
            relationValues.put(item.value, "value")

            this.database.upsert("UsersQuestionsRelations", relationValues)
        }
    }


	companion object {
	/**
	 * Returns a random UUID in its 36-character textual form.
	 */
	@JvmStatic
	fun generateUuid(): String {
		return UUID.randomUUID().toString()
	}
	}


	/**
	 * Returns null both when no row exists for the key and when the stored value is null.
	 */
	fun getSetting(key: SettingKey): String? {
        val where = ValuesBuilder()
        where.where(key.code, "key")
        where.select("value")

        val item = this.database.findFirst("Settings", where)
        if (item != null) {
            val value = item.getAsString("value")
            if (value != null) {
                return value
            }
        }

        return null
    }


	/**
	 * Button map keys are passed as string resource ids for the labels, and entries are visited in
	 * ascending key order. The entry at position 1 becomes the positive button, position 2 the
	 * negative one, and every other position the neutral one. A null or empty map gives a single
	 * OK button with no listener.
	 */
	fun showDialog(title: String?, body: String?, buttons: SortedMap<Int, DialogInterface.OnClickListener?>?) {
        val builder = AlertDialog.Builder(this.context)
        if (title != null) {
            builder.setTitle(title)
        }
        if (body != null) {
            builder.setMessage(body)
        }

        if (buttons != null && buttons.isNotEmpty()) {
            var index = 0
            for (button in buttons.entries) {
                if (index == 1) {
                    builder.setPositiveButton(button.key, button.value)
                } else if (index == 2) {
                    builder.setNegativeButton(button.key, button.value)
                } else {
                    builder.setNeutralButton(button.key, button.value)
                }
                index++
            }
        } else {
            builder.setPositiveButton(R.string.ok, null)
        }

        builder.show()
    }


	/**
	 * A null title id shows the dialog without a title; the content id is always resolved and gets
	 * the default OK button.
	 */
	fun showResourceDialog(titleResourceId: Int?, contentResourceId: Int) {
        var strTitle: String? = null
        if (titleResourceId != null) {
            strTitle = this.context.getString(titleResourceId)
        }

        val strContent = this.context.getString(contentResourceId)

        showDialog(strTitle, strContent, null)
    }


	/**
	 * Replaces every {metadata_N} token with the current user's metadata value for N. For example,
	 * "x{metadata_3}y" with metadata 3 = "42" becomes "x42y". Null or blank input is returned
	 * unchanged.
	 */
	fun replaceMetadataPlaceholders(url: String?): String? {
        var resolved = url
        val trimmed = AppUtils.trimOrNull(url)
        if (trimmed != null && trimmed.isNotEmpty()) {
            var text: String = resolved!!
            val placeholder = Pattern.compile("\\{metadata_([0-9]+)\\}")
            // Each pass replaces the first placeholder found after the previous value, so the loop
            // ends once none are left. A replacement value that itself contains a placeholder is
            // not matched again.
            var start = 0
            while (true) {
                var matcher = placeholder.matcher(text)
                if (!matcher.find(start)) {
                    break
                }

                // Tokens whose number is 0, does not fit in an Int, or has no stored value are
                // replaced by an empty string, so they are removed rather than left in the text.
                var value = ""
                val replacement = matcher.group()
                val metadata = matcher.group(1)
                var metadataInt = 0
                if (metadata != null) {
                    try {
                        metadataInt = metadata.toInt()
                    } catch (ex: Exception) {
                    }
                }

                if (metadataInt > 0) {
                    if (this.model.user.metadatas.get(metadataInt) != null) {
                        value = this.model.user.metadatas.get(metadataInt)!!
                    }
                }

                text = text.substring(0, matcher.start()) + value + text.substring(matcher.end())
                // Scanning resumes right after the inserted value. In "a{metadata_3}b" with value
                // "x", the next search starts at index 2, past "ax".
                start = matcher.start() + value.length
            }
            resolved = text
        }
        return resolved
    }


	/**
	 * Resolves the link's target type and parameters from its target name.
	 */
	fun resolveLinkTarget(link: ContainerLink, containers: List<Container>?) {
        // Fixed {keyword} names map directly to a link type. Both "{my_photos}" and "{pictures}"
        // give Pictures, and any other name is Unknown so the fallbacks below can try it.
        val target = link.getValue("TargetName")
        link.linkType = when (target) {
            "{chatbot}" -> LinkType.Chatbot
            "{agenda}" -> LinkType.Agenda
            "{feed}" -> LinkType.Feed
            "{home}" -> LinkType.Home
            "{privacy}" -> LinkType.Privacy
            "{logout}" -> LinkType.Logout
            "{feedpost}" -> LinkType.FeedPost
            "{profile}" -> LinkType.Profile
            "{my_photos}" -> LinkType.Pictures
            "{qrcode}" -> LinkType.Ticket
            "{qrscan}" -> LinkType.Scan
            "{pictures}" -> LinkType.Pictures
            "{concierge}" -> LinkType.Concierge
            "{inbox}" -> LinkType.Inbox
            "{moments}" -> LinkType.Photobooth
            "{likes}" -> LinkType.Likes
            "{projects}" -> LinkType.Projects
            "{contacts}" -> LinkType.Contacts
            "{qrscan_seller}" -> LinkType.ScanSeller
            else -> LinkType.Unknown
        }

        val parameters = link.containers
        if (link.linkType == LinkType.Unknown) {
            val name = link.getValue("TargetName")
            if (name != null && name.startsWith("{project:")) {
                // Format: {project:<projectId>[:<containerIdentifier>]}
                val parts = link.getValue("TargetName")!!.trim('{', '}').split(':')
                if (parts.size > 1) {
                    link.linkType = LinkType.Project
                    parameters[LinkKey.projectId] = parts[1].trim()
                    if (parts.size > 2) {
                        parameters[LinkKey.containerIdentifier] = parts[2].trim()
                    }
                }
            }
        }

        if (link.linkType == LinkType.Unknown && link.getValue("TargetName") != null) {
            // Without a container list, all containers of the model's language are collected,
            // which requires model.language to be non-null.
            val items = containers ?: ContainerHelper.collectNodes(model.language!!, Container::class.java) as List<Container>
            for (container in items) {
                // The first container whose LinkName or nodeId equals the target wins, and the
                // method stops there; with no match the link stays Unknown.
                if (link.getValue("TargetName") == container.getValue("LinkName") || link.getValue("TargetName") == container.nodeId) {
                    link.linkType = LinkType.Category
                    parameters[LinkKey.container] = container
                    return
                }
            }
        }
    }


	/**
	 * Returns false for null or blank input without launching anything; otherwise the result comes
	 * from openUri.
	 */
	fun openUrl(rawUrl: String?, isShare: Boolean, isDisabled: Boolean): Boolean {
        var uri: Uri? = null
        val url = rawUrl?.trim()

        val trimmed = AppUtils.trimOrNull(url)
        if (trimmed != null && trimmed.isNotEmpty()) {
            try {
                // Rebuild through URI so that illegal characters get escaped
                val parsed = URL(rawUrl!!)
                // The multi-argument URI constructor quotes illegal characters in each component.
                // If parsing fails, the trimmed text is parsed as-is below.
                uri = Uri.parse(URI(parsed.protocol, parsed.userInfo, parsed.host, parsed.port, parsed.path, parsed.query, parsed.ref).toString())
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            return openUri(uri ?: Uri.parse(url), isShare, isDisabled)
        }
        return false
    }


	/**
	 * Returns false for a null uri, and true without doing anything when disable is set. Otherwise
	 * it returns true only if an activity was started, and any exception during setup or launch
	 * gives false.
	 */
	fun openUri(uri: Uri?, share: Boolean, disable: Boolean): Boolean {
        var result: Boolean
        if (uri == null) {
            result = false
        } else if (disable) {
            result = true
        } else {
            var file: File? = null
            try {
                // toFile only succeeds for file-scheme URIs, so file stays null for web, mailto or
                // tel links.
                file = uri.toFile()
            } catch (ex: Exception) {
            }

            // Uri.getScheme returns the scheme without a colon.
            val isSystemOpened = (file == null && uri.getScheme() != null && uri.getScheme()!!.lowercase() == "mailto")
            val isSystemDialed = (file == null && uri.getScheme() != null && uri.getScheme()!!.lowercase() == "tel")
            val isSendIntent = (isSystemOpened || isSystemDialed)

            // The order sets priority: tel dials, mailto opens a send-to intent, and otherwise the
            // share flag chooses between SEND and VIEW.
            var action = when {
                isSystemDialed -> Intent.ACTION_DIAL
                isSendIntent == true -> Intent.ACTION_SENDTO
                share == true -> Intent.ACTION_SEND
                else -> Intent.ACTION_VIEW
            }

            var intent: Intent? = null

            try {
                intent = Intent(action)
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
                return false
            }

            val context = this.context

            try {
                //
                //Either file, or url/text will be added
                //
                if (file != null) {
                    // Files are exposed from the shares directory through the FileProvider, so a
                    // file outside it is copied there first, and a failed copy aborts with false.
                    var shareFile = File(AppUtils.getDirectoryShares(), file.name)
                    if (shareFile != file) {
                        if (AppUtils.copyFile(file, shareFile) == false) {
                            return false
                        }
                    }

                    // Only the listed image, PDF and MP4 extensions get a MIME type; other files
                    // are sent without one.
                    when (file.extension.lowercase()) {
                        "jpg", "jpeg", "png", "bmp", "apng", "gif" -> intent!!.setType("image/" + file.extension)
                        "pdf" -> intent!!.setType("application/" + file.extension)
                        "mp4" -> intent!!.setType("video/" + file.extension)
                    }

                    if (action == Intent.ACTION_SEND) {
                        // The content URI's authority is the package name plus ".provider", which
                        // must match the provider declared by the app.
                        intent!!.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.applicationContext.packageName + ".provider", shareFile))
                    } else {
                        intent!!.setData(FileProvider.getUriForFile(context, context.applicationContext.packageName + ".provider", shareFile))
                    }
                    // Grants the receiving app read access to the content URI for this intent.
                    intent!!.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } else if (action == Intent.ACTION_SEND) {
                    intent!!.setType("text/plain")
                    intent!!.putExtra(Intent.EXTRA_TEXT, uri.toString())
                    // Text sharing goes through a chooser, which is started further down.
                    intent = Intent.createChooser(intent, "")
                } else {
                    intent!!.setData(uri)
                }

                //
                //Add analytics event
                //
                if (share == true) {
                    // Each share is tracked as a ContainerShare event carrying the URI's path.
                    val event = AppBootstrap()
                    event.third = AnalyticsEvent.ContainerShare
                    event.items = uri.getPath()
                    AppUtils.trackEvent(event)
                }

                //
                //Start intent
                //
                context.startActivity(intent)
                result = true
            } catch (ex: java.lang.Exception) {
                ex.printStackTrace()
                result = false
            }
        }

        return result
    }

}
