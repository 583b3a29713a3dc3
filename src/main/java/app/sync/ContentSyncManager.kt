/*
 * Keeps the project's content in sync with the server and rebuilds the displayed container tree
 * from it. Once the user is authenticated, a single content request is queued. onBeforeRequest
 * reads the answered requests: it either adopts a timestamp folder that is already on disk, or
 * queues a zip download and extracts it into that folder. reloadContent then loads the project
 * from the folder, using this class as the node factory. It prunes and flattens the tree, picks a
 * language, fills in fields for each container type, starts background downloads and replaces the
 * home page. The two date formats, lastCategories and the throttling handler are shared between
 * reloadContent, parseDate, propertyChange and onPause.
 */
package app.sync

import app.storage.RequestCollection
import app.core.Command
import app.core.AppUtils
import app.core.BuildMode
import app.core.LoadState
import app.core.ProfileField
import app.core.SettingKey
import app.core.ValueComparator
import app.project.ContainerHelper
import app.project.DropZonePropertyDef
import app.project.NodeFactory
import app.project.PropertyDef
import app.project.PropertyNode
import app.providers.ThemeHelpers
import app.storage.AppState
import app.storage.DatabaseHelper
import app.theme.TextStyle
import container.Container
import container.NavigationMode
import container.LayoutDirection
import com.alsator.template.R
import com.alsator.template.valueObjects.*
import android.app.AlertDialog
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.beans.PropertyChangeEvent
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The constructor arguments are passed straight to SyncHandler. Implementing NodeFactory lets
 * reloadContent set this object as the ContainerHelper's factory, so every node read from the
 * project goes through createNode.
 */
class ContentSyncManager(
      model: AppState,
      database: DatabaseHelper,
      context: android.content.Context,
      dataSource: ContainerListener
) : SyncHandler(model, database, context, dataSource), NodeFactory {

   /**
    * Holds the categories string from the last reload that got as far as reading the user.
    * reloadContent resets it to null first, so an early return leaves it null. propertyChange
    * skips a reload only when the new categories equal this value.
    */
   private var lastCategories: String? = null
   /**
    * Created on the first categories change. Its pending callbacks are cleared before each new
    * post, so quick successive profile edits lead to a single delayed task.
    */
   private var handler: Handler? = null

   /**
    * reloadContent sets both formats to the device time zone. onPause compares this format's zone
    * with the current default to detect a zone change. parseDate switches both formats to another
    * zone for one call and then restores them.
    */
   private val dateTimeFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
   private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

   /**
    * Adds at most one content request: if a RequestContent is already pending, nothing is added,
    * so repeated authentication callbacks do not queue duplicates.
    */
   public override fun onAuthenticated() {
      val requests = this.model.getPendingRequests()
      if (requests.any { it is RequestContent }) {
         return
      }

      requests.add(RequestContent())
   }

   /**
    * Reloading right after registration shows content that was already extracted on disk before
    * any server answer arrives.
    */
   public override fun register() {
      super.register()

      // Force loading of current data
      this.reloadContent()
   }

   /**
    * Reacts only to requests in the answered collection. A RequestContent is removed from it
    * before it is handled, so the removal also happens when a later check returns early. There are
    * two kinds: a file request that carries the downloaded zip, and a plain request whose response
    * names the current content timestamp.
    */
   override fun onBeforeRequest(collection: RequestCollection, request: RequestBase) {
      if (collection != this.model.getAnsweredRequests()) {
         return
      }

      val project = this.model.getProject()
      if (request is RequestContent) {
         collection.remove(request)

         // Only a status code of 0 leads to extraction. A missing or different code leaves the
         // zip, the folders and the saved timestamp untouched.
         if (request.getBoolean("IsFileRequest")) {
            val statusCode = request.response.getInt("StatusCode")
            if (statusCode != null && statusCode.toInt() == 0) {
               // The timestamp was stored on this request when it was queued further down, and it
               // names the target folder inside the project directory.
               val timestamp = request.get("Timestamp") as String
               val projectFolder = File(project.getDirectory(), timestamp)
               // The folder must lie strictly inside the project directory after canonicalisation.
               // For example, a timestamp of "../x" resolves outside it and the method returns
               // before anything is deleted or extracted.
               if (!isInsideDirectory(project.getDirectory(), projectFolder)) {
                  return
               }

               // The folder is emptied first, so extraction never mixes new files with leftovers
               // from an earlier attempt for the same timestamp.
               projectFolder.deleteRecursively()
               AppUtils.extractZip(this.context, request.localFile!!, projectFolder)
               request.localFile!!.delete()

               // The previous folder is deleted only when its name differs. Downloading the same
               // timestamp again therefore cannot delete the folder that was just extracted.
               val oldTimestamp = super.getSetting(SettingKey.ContentTimestamp)
               if (oldTimestamp != null && oldTimestamp != timestamp) {
                  File(project.getDirectory(), oldTimestamp).deleteRecursively()
               }

               // The setting is saved only after extraction succeeds, so the reload below finds
               // the new folder.
               super.saveSetting(SettingKey.ContentTimestamp, timestamp)
               this.reloadContent()
            }
         } else if (request.getResponse() is RequestContent.ResponseContent) {
            // A plain content response: if the named folder already exists, the app only switches
            // to it. Otherwise it queues a file request to download it.
            val response = request.getResponse() as RequestContent.ResponseContent
            if (response.get("Timestamp") != null) {
               val timestamp = response.get("Timestamp").toString()
               // The same containment check runs before exists(), so a timestamp that points
               // outside the project directory is never probed or downloaded.
               if (!isInsideDirectory(project.getDirectory(), File(project.getDirectory(), timestamp))) {
                  return
               }
               if (File(project.getDirectory(), timestamp).exists()) {
                  val oldTimestamp = super.getSetting(SettingKey.ContentTimestamp)
                  // No reload happens when the saved timestamp already matches, so repeated
                  // answers with the same timestamp do not rebuild the tree.
                  if (oldTimestamp != timestamp) {
                     super.saveSetting(SettingKey.ContentTimestamp, timestamp)
                     this.reloadContent()
                  }
               } else {
                  // The follow-up request is marked as a file request and carries the timestamp.
                  // When it comes back answered, the branch above extracts data.zip into that
                  // timestamp folder and then deletes the zip.
                  val requestFile = RequestContent()
                  requestFile.set(true, "IsFileRequest")
                  requestFile.localFile = File(project.getDirectory(), "data.zip")
                  requestFile.set(timestamp, "Timestamp")
                  this.model.getPendingRequests().add(requestFile)
               }
            }
         }
      }
   }

   /**
    * Both paths are canonicalised, which resolves ".." and symbolic links before comparing.
    * Path.startsWith compares whole name elements, so "/p/ab" does not count as inside "/p/a". The
    * base directory itself returns false. Example: base "/d/p" and child "/d/p/../q" becomes
    * "/d/q", which gives false.
    */
   private fun isInsideDirectory(base: File, child: File): Boolean {
      val basePath = base.canonicalFile.toPath()
      val childPath = child.canonicalFile.toPath()
      return childPath != basePath && childPath.startsWith(basePath)
   }

   /**
    * Rebuilds everything from the extracted project. Language, tabs, selected tab and badges are
    * cleared first and listeners are notified. Each early return below (no project id, no
    * timestamp, unreadable project, no language) therefore leaves an empty state rather than stale
    * content.
    */
   fun reloadContent() {
      this.lastCategories = null

      val model = this.model
      if (model.getLanguage() != null) {
         model.setLanguage(null)
         AppState.notifyListeners(model, "language")
      }

      val navigation = model.getNavigation()
      navigation.getTabs().clear()
      navigation.setSelectedTab(null)
      navigation.notifyChange("tabSelected", null, null)

      navigation.setBadges(LinkedHashMap())
      navigation.notifyChange("tabsBadges", null, null)

      val project = model.getProject()
      if (project.id == null) {
         return
      }

      // The formats are reset to the device zone here, so that onPause can tell later whether the
      // zone has changed since this reload.
      this.dateTimeFormat.setTimeZone(TimeZone.getDefault())
      this.dateFormat.setTimeZone(TimeZone.getDefault())

      // Fetch timestamp
      var timestamp = super.getSetting(SettingKey.ContentTimestamp)
      // With no saved timestamp, the newest subfolder is chosen by its numeric name. Example:
      // folders "17", "120" and "data" give 120; a text comparison would have picked "17". Names
      // that are not numbers or do not fit in an Int are ignored. The choice is saved so that
      // later reloads skip this scan.
      if (timestamp == null) {
         var latestTimestamp: Int? = null
         val projectFiles = project.getDirectory().listFiles()
         if (projectFiles != null) {
            for (file in projectFiles) {
               if (file.isDirectory()) {
                  val folderTimestamp = file.getName().toIntOrNull()
                  if (folderTimestamp != null) {
                     val timestampInt = folderTimestamp.toInt()
                     if (latestTimestamp == null || latestTimestamp < timestampInt) {
                        latestTimestamp = timestampInt
                     }
                  }
               }
            }
         }

         if (latestTimestamp != null) {
            timestamp = latestTimestamp.toString()
            super.saveSetting(SettingKey.ContentTimestamp, timestamp)
         }
      }

      if (timestamp == null) {
         return
      }

      // Load project file
      val helper = ContainerHelper()
      helper.nodeFactory = this
      // loadProject builds nodes through createNode. A result that is not a ContainerRoot,
      // including null, ends the reload.
      val projectRoot = helper.loadProject(File(project.getDirectory(), timestamp)) as? ContainerRoot
      if (projectRoot == null) return

      // Unspecified default download logic falls back to on-demand
      var defaultDownloadLogic = parseDownloadLogic(projectRoot.getValue("DownloadLogicDefault"))
      // Resolves the project-wide default once. It replaces the quality of every media file below
      // that has no explicit logic of its own, and a project without a default gives onDemand.
      if (defaultDownloadLogic === DownloadMode.default) {
         defaultDownloadLogic = DownloadMode.onDemand
      }

      // Strip nodes that are not containers
      val incompatibleContainers = ContainerHelper.collectNodes(projectRoot, PropertyNode::class.java)
      // Anything that is not a Container is detached here. This includes the plain
      // PropertyNode returned by createNode for unknown types, so later passes only see
      // containers.
      for (container in incompatibleContainers) {
         if (container is Container) {
            continue
         }

         // The root is a Container and is skipped, so every node detached here has a parent.
         // Clearing the parent as well keeps the detached node from pointing back into the tree.
         container.getParent()!!.getChildren().remove(container)
         container.setParent(null)
      }

      // Strip containers not matching the user's categories
      val user = model.getUser()
      // Stored only after the project has loaded successfully. propertyChange uses it to ignore
      // metadata events that leave the categories unchanged.
      lastCategories = user.getMetadata(ProfileField.Categories)

      // Categories are stored as one string separated by "###", so "A###B" gives {A, B}. Missing
      // metadata gives an empty set, and then every container that has categories is removed
      // below.
      val userCategories: MutableSet<String> = LinkedHashSet<String>()
      val categories = user.getMetadata(ProfileField.Categories)
      if (categories != null) {
         for (category in categories.split("###")) {
            userCategories.add(category)
         }
      }

      // Containers without categories are always kept. Others are kept when they share at least
      // one category with the user. Example: container {B, C} with user {A, B} is kept, and with
      // user {A} it is detached together with its whole subtree.
      for (container in ContainerHelper.collectNodes(projectRoot, Container::class.java)) {
         val containerCategories: MutableSet<String> = container.getCategories()
         if (containerCategories.isEmpty()) {
            continue
         }

         var skipContainer = true
         for (containerCategory in userCategories) {
            if (containerCategories.contains(containerCategory)) {
               skipContainer = false
               break
            }
         }

         if (skipContainer) {
            val parent = container.getParent()
            parent!!.getChildren().remove(container)
            container.setParent(null)
         }
      }

      // Flatten groups into their parent
      for (container in ContainerHelper.collectNodes(projectRoot, ContainerGroup::class.java)) {
         // Each group is replaced by its children at its own position, in order. Example: a parent
         // with [X, G(a, b), Y] becomes [X, a, b, Y]. The cast to Container is valid because the
         // strip pass above left only containers in the tree.
         var index = container.getParent()!!.getChildren().indexOf(container)
         for (child in container.getChildren()) {
            container.getParent()!!.getChildren().add(index, child)
            (child as Container).setParent(container.getParent())
            index++
         }

         container.getParent()!!.getChildren().remove(container)
         container.setParent(null)
      }

      // Only direct children of the root are considered. The first language is taken, and a later
      // one replaces it only if its TwoDigitISOCode matches the app's resource code. Example:
      // children [en, de, fr] with code "de" give en, then de; fr does not match, so de stays.
      // Without any match the first language is used.
      var language: ContainerLanguage? = null
      if (!projectRoot.getChildren().isEmpty()) {
         val twoDigitCode = this.context.resources.getString(R.string.TWO_DIGIT_CODE)
         for (child in projectRoot.getChildren()) {
            val projectLanguage = child as? ContainerLanguage
            if (projectLanguage != null && (language == null || projectLanguage.getValue("TwoDigitISOCode") == twoDigitCode)) {
               language = projectLanguage
            }
         }
      }

      // A project without a language child ends the reload here, with the model's language still
      // cleared from the start.
      if (language == null) return

      // Photobooth is moved into the active language
      val photobooth = ContainerHelper.collectNodes(projectRoot, ContainerPhotobooth::class.java).firstOrNull()
      if (photobooth != null) {
         val parent = photobooth.getParent()
         parent!!.getChildren().remove(photobooth)
         language.getChildren().add(photobooth)
         photobooth.setParent(language)
      }

      // The root plus every container under the chosen language. Containers under other languages
      // are not processed or wrapped.
      val allContainers: MutableList<Container> = ArrayList<Container>()
      allContainers.add(projectRoot)

      // Collect containers and index speakers by user id
      val speakerLookup: MutableMap<String?, ContainerSpeaker> = LinkedHashMap<String?, ContainerSpeaker>()
      val containers = ContainerHelper.collectNodes(language, Container::class.java)
      for (container in containers) {
         allContainers.add(container)

         val speaker = container as? ContainerSpeaker
         if (speaker != null && speaker.getValue("UserId") != null) {
            val userId = speaker.getValue("UserId")!!
            speakerLookup.put(userId, speaker)
         }
      }

      // Prepare files for use
      val mediaFiles: MutableList<ContainerFile> = ArrayList<ContainerFile>()
      for (container in allContainers) {
         val properties = container.getDefinitions()
         if (properties != null) {
            for (property in properties) {
               val mediaProperty = property as? DropZonePropertyDef ?: continue

               val file = ContainerFile()
               file.setQuality(DownloadMode.default)

               when (mediaProperty.getName()) {
                  "PreviewFileHash" -> {
                     container.previewFile = file
                  }
                  "IconActiveFileHash" -> {
                     container.activeIcon = file
                  }
                  "FileHash" -> {
                     container.file = file

                     file.setQuality(parseDownloadLogic(container.getValue("DownloadLogic")))
                  }
                  "IconFileHash" -> {
                     container.icon = file
                  }
                  else -> continue
               }

               if (file.getQuality() === DownloadMode.default) {
                  file.setQuality(defaultDownloadLogic)
               }

               file.setMimeType(mediaProperty.getValue())
               file.setWidth(mediaProperty.getWidth())
               file.setHeight(mediaProperty.getHeight())
               file.setDuration(mediaProperty.getSize())

               // A missing media type is treated as an empty string and so becomes
               // FileType.Unknown.
               file.setSource(
                     when (mediaProperty.getMediaType() ?: "") {
                        "Audio" -> FileType.Audio
                        "Image" -> FileType.Image
                        "Video" -> FileType.Video
                        else -> FileType.Unknown
                     }
               )

               // Each file is wrapped and recorded in mediaFiles, which the background download
               // step at the end reads.
               dataSource.wrapContainer(file)
               mediaFiles.add(file)
            }
         }

         // These flags are true only for the exact string "1". A missing or any other value gives
         // false.
         container.shareable = container.getValue("Shareable") == "1"
         container.linkedOnly = container.getValue("LinkedOnly") == "1"
         container.hideTitle = container.getValue("HideTitle") == "1"
         container.hiddenUntilScanned = container.getValue("IsHiddenUntilScanned") == "1"
         // An already hidden container stays hidden, and hiddenUntilScanned hides it as well.
         container.hidden = container.hidden || container.hiddenUntilScanned

         if (container.getValue("IconCode") != null) {
            // The icon code is read as hexadecimal and turned into a single character, for example
            // "41" gives 0x41, which is 'A'. A value that is not hexadecimal throws
            // NumberFormatException out of reloadContent.
            val iconCodePoint = container.getValue("IconCode")!!.toInt(16).toChar()
            container.setIconCode(java.lang.String.format("%s", iconCodePoint))

            container.iconColor = ThemeHelpers.parseColor(container.getValue("IconCodeColor"))
            container.iconBackgroundColor = ThemeHelpers.parseColor(container.getValue("IconCodeColorBackground"))
         }

         // This first list still contains linkedOnly children and any locations or links that are
         // removed later. The second pass below builds the final list for folders.
         if (container is ContainerFolder) {
            val folderItems: MutableList<Container> = ArrayList<Container>()
            for (child in container.getChildren()) {
               folderItems.add(child as Container)
            }
            container.items = folderItems
            container.notifyChange("containers", null, null)
         }

         if (container is ContainerLink) {
            // The preview is on unless the value is exactly "0", so a missing value turns it on.
            container.selected = container.getValue("ShowTargetPreview") != "0"
            this.resolveLinkTarget(container, allContainers)

            // For project links, the navigation's open command runs with force set. If there is no
            // command or it returns false, the link is detached, but it is still wrapped at the
            // end of this iteration.
            when (container.linkType) {
               LinkType.Project, LinkType.Projects -> {
                  val command = model.navigation.openCommand
                  if (command == null || !command.execute(container, true)) {
                     container.getParent()!!.getChildren().remove(container)
                     container.setParent(null)
                  }
               }
               else -> {}
            }
         }

         if (container is ContainerText) {
            // Unknown or missing style names fall back to copyMedium.
            container.style = (
               when (container.getValue("TextStyle")) {
                  "Headline1" -> TextStyle.h1
                  "Headline2" -> TextStyle.h2
                  "Headline3" -> TextStyle.h3
                  "Headline4" -> TextStyle.h4
                  "Headline5" -> TextStyle.h5
                  "CopySmall" -> TextStyle.copySmall
                  "CopyTiny" -> TextStyle.copyTiny
                  else -> TextStyle.copyMedium
               }
            )
         }

         if (container is ContainerImage) {
            // Images reuse their main file as the preview, replacing any file assigned from
            // PreviewFileHash above.
            container.previewFile = container.file
         }

         // These containers leave the visible tree, but they remain in allContainers. The second pass can
         // therefore still read the navigation's children.
         if (container is ContainerNavigation) {
            container.getParent()!!.getChildren().remove(container)
            container.setParent(null)
         } else if (container is ContainerDashboard) {
            container.getParent()!!.getChildren().remove(container)
            container.setParent(null)
         } else if (container is ContainerPhotobooth) {
            // The language keeps a direct reference to the photobooth before it leaves the tree.
            // Only ContainerImage children are collected as photos.
            language.setPhotobooth(container)

            container.getParent()!!.getChildren().remove(container)
            container.setParent(null)

            for (photo in container.getChildren()) {
               if (photo is ContainerImage) {
                  container.photos.add(photo)
               }
            }
         } else if (container is ContainerWebsite) {
            container.personalized = container.getValue("IsPersonalized") == "1"
            container.opensExternally = container.getValue("OpensExternally") == "1"

            if (container.getValue("Path") != null) {
               var url = container.getValue("Path")!!.replace(" ", "%20")
               url = url.trim()

               if (!url.startsWith("http")) { // covers https too
                  url = "http://$url"
               }
               container.url = url
            }
         } else if (container is ContainerVideo) {
            container.autoplay = container.getValue("Autoplay") == "1"
            container.looped = container.getValue("Looped") == "1"
         } else if (container is ContainerSpeaker) {
               container.nodeId = container.getValue("UserId")
         } else if (container is ContainerSession) {
            // Session times are parsed in the device time zone, because no zone id is given.
            container.startTime = parseDate(container.getValue("StartsOn"), null)
            container.endTime = parseDate(container.getValue("EndsOn"), null)
            container.bookmarked = container.getValue("IsMyAgendaEnabled") == "1"

            // The comma-separated Topics value is split, and each trimmed entry is appended to the
            // session's speakers list in order.
            var topics = AppUtils.trimOrNull(container.getValue("Topics"))
            if (topics != null && !topics.isEmpty()) {
               for (topic in container.getValue("Topics")!!.split(",")) {
                  topics = topic.trim()
                  container.speakers.add(topics)
               }
            }

            // Comma-separated UserIds are resolved through speakerLookup without trimming, so " 9"
            // does not match "9". An unknown id creates a wrapped placeholder speaker, which is
            // stored so later sessions share it. Example: "7,9" with only 7 known links speaker 7
            // plus a new speaker 9. Placeholders are not in allContainers, so the sorting pass
            // does not reorder their sessions.
            val userIds = AppUtils.trimOrNull(container.getValue("UserId"))
            if (userIds != null && !userIds.isEmpty()) {
               for (userId in container.getValue("UserId")!!.split(",")) {
                  var speaker = speakerLookup.get(userId)
                  if (speaker != null) {
                     container.rooms.add(speaker)
                  } else {
                     speaker = ContainerSpeaker()
                     speakerLookup.put(userId, speaker)
                     container.rooms.add(speaker)

                     speaker.nodeId = userId
                     dataSource.wrapContainer(speaker)
                  }
                  speaker.sessions.add(container)
               }
            }
         } else if (container is ContainerChatbot) {
            // The language keeps the chatbot while the chatbot leaves the tree. Conversation,
            // Message and Answer children are collected level by level, with back-references set.
            // Children of other types are ignored at each level.
            language.setChatbot(container)

            container.getParent()!!.getChildren().remove(container)
            container.setParent(null)

            for (conversation in container.getChildren()) {
               if (conversation is ContainerChatbot.Conversation) {
                  container.conversations.add(conversation)
                  conversation.closed = conversation.getValue("PlayMultiple") == "1"
                  conversation.createdAt =
                     parseDate(conversation.getValue("TriggeredAfter"), null)
                  conversation.updatedAt =
                     parseDate(conversation.getValue("TriggeredUntil"), null)

                  for (message in conversation.getChildren()) {
                     if (message is ContainerChatbot.Message) {
                        conversation.messages.add(message)
                        message.conversation = conversation

                        for (answer in message.getChildren()) {
                           if (answer is ContainerChatbot.Answer) {
                              message.answers.add(answer)
                              answer.message = message
                           }
                        }
                     }
                  }
               }
            }
         } else if (container is ContainerSlider) {
            // Only image children become slides, in their tree order.
            for (slide in container.getChildren()) {
               if (slide is ContainerImage) {
                  container.slides.add(slide)
               }
            }
         } else if (container is ContainerRecommendations) {
            for (tile in container.getChildren()) {
               if (tile is ContainerRecommendations.Tile) {
                  container.tiles.add(tile)
                  // The validity window of each tile uses the device time zone. A text that cannot
                  // be parsed leaves the bound null.
                  tile.startTime =
                     this.parseDate(tile.getValue("ValidFrom"), null)

                  tile.endTime =
                     this.parseDate(tile.getValue("ValidTo"), null)
               }
            }
         } else if (container is ContainerSpacer) {
            // Example: "12,5" becomes 12.5. A missing or unparsable size becomes 0.0.
            container.height = parseDouble(container.getValue("Size")) ?: 0.0
         } else if (container is ContainerNext) {
            // This start time is parsed in the fixed zone Europe/Lisbon, not in the device zone.
            container.startTime = parseDate(container.getValue("StartsOn"), "Europe/Lisbon")
         } else if (container is ContainerLocationBase) {
            container.enabled = container.getValue("IsHidingParentUntilRegionIsEntered") == "1"

            if (container is ContainerLocationGeo) {
               container.latitude = parseDouble(container.getValue("Latitude"))
               container.longitude = parseDouble(container.getValue("Longitude"))
               container.altitude = parseDouble(container.getValue("Radius"))
            } else if (container is ContainerLocationBeacon) {
               // Major and minor are trimmed and parsed as integers. A missing or non-numeric
               // value becomes null.
               container.major = container.getValue("Major")?.let { it.trim().toIntOrNull() }
               container.minor = container.getValue("Minor")?.let { it.trim().toIntOrNull() }
            }

            // Move the location into its parent's region list
            val parent = container.getParent()
            // The location leaves its parent's children and goes into the parent's locations list.
            // Because this happens before the second pass, folders never list locations as items.
            if (parent is Container) {
               parent.locations.add(container)
               parent.getChildren().remove(container)
            }
         } else if (container is ContainerVenue) {
            container.latitude = parseDouble(container.getValue("Latitude"))
            container.longitude = parseDouble(container.getValue("Longitude"))
         }

         // Every container in allContainers is wrapped here, including those detached from the
         // tree earlier in this iteration.
         dataSource.wrapContainer(container)
      }

      // Recreate all children lists
      for (container in allContainers) {
         if (container is ContainerNavigation) {
            val containers: MutableList<Container> = ArrayList<Container>()
            for (child in container.getChildren()) {
               containers.add(child as Container)
            }
            model.getNavigation().setItems(containers)
         } else if (container is ContainerFolder) {
            // Folders in NavigationFull mode are switched to NavigationFullBehindBottom.
            if (container.navigationMode === NavigationMode.NavigationFull && container.navigationMode === NavigationMode.NavigationFull) {
               container.navigationMode = NavigationMode.NavigationFullBehindBottom
            }

            val containers: MutableList<Container> = ArrayList<Container>()
            for (child in container.getChildren()) {
               // linkedOnly children stay in the tree but are left out of the folder's visible
               // items.
               if (child is Container && !child.linkedOnly) {
                  containers.add(child)
               }
            }
            container.items = containers
            container.notifyChange("containers", null, null)
         }

         // A sessions folder keeps only ContainerSession items, sorted with ValueComparator(0).
         // Each speaker's session list is sorted with the same comparator.
         if (container is ContainerSessions) {
            val sessions: MutableList<Container> = ArrayList<Container>()
            for (session in container.items) {
               if (session is ContainerSession) {
                  sessions.add(session)
               }
            }
            container.items = sessions.sortedWith(ValueComparator(0))

            container.notifyChange("containers", null, null)
         } else if (container is ContainerSpeaker) {
            val sessions = container.sessions
            container.sessions = sessions.sortedWith(ValueComparator(0)).toMutableList()
         }
      }

      // Start background downloads, one per file hash
      val backgroundFilesHigh: MutableList<ContainerFile> =
         mediaFiles.filter { it.quality === DownloadMode.backgroundFirst }.toMutableList()
      val backgroundFilesLow: MutableList<ContainerFile> =
         mediaFiles.filter { it.quality === DownloadMode.backgroundSecond }.toMutableList()

      if (backgroundFilesLow.size > 1) {
         backgroundFilesLow.sortWith(FileOrder(1))
      }
      if (backgroundFilesHigh.size > 1) {
         backgroundFilesHigh.sortWith(FileOrder(2))
      }

      // Keyed by the value stored with setMimeType. A null key is skipped, and only the first file
      // with a given key is fetched, so a file already queued from the high list is not queued
      // again from the low list.
      val queuedHashes: MutableSet<String> = LinkedHashSet<String>()
      for (file in backgroundFilesHigh + backgroundFilesLow) {
         val hash = file.mimeType
         if (hash == null || queuedHashes.contains(hash)) {
            continue
         }
         queuedHashes.add(hash)

         // The fetch works on a wrapped clone whose quality has been lowered, not on the file held
         // by the container.
         val backgroundFile = file.clone() as ContainerFile
         backgroundFile.lowerQuality()

         dataSource.wrapContainer(backgroundFile)
         backgroundFile.fetchCommand?.execute(null, false)
      }

      // Trigger root load
      if (model.getLanguage() !== language) {
         model.setLanguage(language)
         AppState.notifyListeners(model, "language")
      }

      // Replace the home page, or offer a reload on any other page
      if (model.getContainerStack().peek() is ContainerHome) {
         model.getContainerStack().pop()

         val home = ContainerHome()
         home.style = LayoutDirection.None
         model.getContainerStack().push(dataSource.wrapContainer(home))
      } else if (!model.getContainerStack().isEmpty() && model.getUser().state === LoadState.Completed) {
         AlertDialog.Builder(this.context)
               .setMessage(R.string.MESSAGE_CONTENT_UPDATED)
               .setPositiveButton(R.string.GENERAL_RELOAD, DialogClickListener(0, this))
               .setNegativeButton(R.string.GENERAL_CANCEL, null)
               .show()
      }
   }

   /**
    * Maps a node type name to a container instance. Several names share a class: three answer
    * names give Option answers, two give Input answers, and two message names give Message. A null
    * or unknown name gives a plain PropertyNode, logged only in debug builds, which reloadContent
    * later detaches. The result is never null.
    */
   override fun createNode(name: String?): PropertyNode? {
      var node: PropertyNode? = null
      when (name) {
         "ChatbotAnswerOption" -> node = ContainerChatbot.Answer(AnswerType.Option)
         "ChatbotAnswerSeller" -> node = ContainerChatbot.Answer(AnswerType.Option)
         "ChatbotAnswerSurvey" -> node = ContainerChatbot.Answer(AnswerType.Option)
         "ChatbotMessage" -> node = ContainerChatbot.Message()
         "ChatbotMessageSurvey" -> node = ContainerChatbot.Message()
         "Chatbot" -> node = ContainerChatbot()
         "GeoFencing" -> node = ContainerLocationGeo()
         "Dashboard" -> node = ContainerDashboard()
         "Text" -> node = ContainerText()
         "Notifications" -> node = ContainerNotifications()
         "Group" -> node = ContainerGroup()
         "Folder" -> node = ContainerFolder()
         "Beacon" -> node = ContainerLocationBeacon()
         "Location" -> node = ContainerVenue()
         "Root" -> node = ContainerRoot()
         "Image" -> node = ContainerImage()
         "Slider" -> node = ContainerSlider()
         "Recommendations" -> node = ContainerRecommendations()
         "RecommendationsTile" -> node = ContainerRecommendations.Tile()
         "Navigation" -> node = ContainerNavigation()
         "Language" -> node = ContainerLanguage()
         "SessionFolder" -> {
            node = ContainerSessions()
            (node as ContainerSessions).displayMode = SessionKind.Content
         }
         "ChatbotConversation" -> node = ContainerChatbot.Conversation()
         "ChatbotAnswerInput" -> node = ContainerChatbot.Answer(AnswerType.Input)
         "ChatbotAnswerQuestion" -> node = ContainerChatbot.Answer(AnswerType.Input)
         "Video" -> node = ContainerVideo()
         "Next" -> node = ContainerNext()
         "Website" -> node = ContainerWebsite()
         "Speaker" -> node = ContainerSpeaker()
         "Session" -> node = ContainerSession()
         "Spacer" -> node = ContainerSpacer()
         "Link" -> node = ContainerLink()
         "Photobooth" -> node = ContainerPhotobooth()
         "Phone" -> node = ContainerPhone()
         "PDF" -> node = ContainerPdf()
         "Users" -> node = ContainerAttendees()
      }

      if (node == null && AppUtils.environment === BuildMode.Debug) {
         Log.d("DEBUG", java.lang.String.format(Locale.US, "Ignored container type: %s", name))
      }

      if (node == null) {
         node = PropertyNode()
      }

      return node
   }

   /**
    * A home page is brought in line with the model's language whenever the two differ by identity:
    * its title, hideTitle and items are copied over. A null language gives empty items. Websites
    * and PDFs get a new share command when force is false, which updateContainer disposes of under
    * the same condition.
    */
   override fun applySupportFlag(node: Container, force: Boolean) {
      if (node is ContainerHome) {
         val home = node
         val language = home.language
         val model = this.model

         val currentLanguage = model.getLanguage()
         if (language !== currentLanguage) {
            home.language = currentLanguage
            home.setTitle(currentLanguage?.getTitle())

            val activeLanguage = model.getLanguage()
            home.hideTitle = activeLanguage != null && activeLanguage.hideTitle
            home.items = activeLanguage?.items ?: emptyList()
            home.notifyChange("containers", null, null)
         }
      } else if (node is ContainerWebsite || node is ContainerPdf) {
         if (!force) {
            node.commandShare = Command(this, node)
         }
      }
   }

   /**
    * This is the counterpart of the share command that applySupportFlag creates: it is disposed of
    * only when force is false, the same case in which it was created.
    */
   override fun updateContainer(node: Container, force: Boolean) {
      if (node is ContainerWebsite || node is ContainerPdf) {
         if (!force) {
            node.commandShare?.dispose()
         }
      }
   }

   /**
    * Uses the first definition named "Text". Its value is passed through
    * replaceMetadataPlaceholders and the result is stored under the same name on the node. A
    * missing definition or null value leaves the node unchanged.
    */
   override fun refreshContainer(node: Container, force: Boolean) {
      if (node is ContainerText) {
         val definitions = node.getDefinitions()
         var content: PropertyDef? = null
         if (definitions != null) {
            for (property in definitions) {
               if (property.getName() == "Text") {
                  content = property
                  break
               }
            }
         }

         if (content != null && content.getValue() != null) {
            node.setValue(content.getName(), this.replaceMetadataPlaceholders(content.getValue()!!))
         }
      }
   }

   /**
    * A target that is not a container returns true, and a container that is not shareable returns
    * false. For a PDF, the title is copied to the file when force is false, and the result is that
    * of the file's download command, where a missing file or command gives false. Websites open
    * their url, and any other shareable container gives false.
    */
   override fun onCommand(command: Command, property: Any?, force: Boolean): Boolean {
      val container = command.target
      if (container is Container) {
         if (!container.shareable) {
            return false
         }

         if (container is ContainerPdf) {
            if (!force) {
               if (container.file != null) {
                  container.file!!.setTitle(container.title)
               }
            }
            return container.file?.downloadCommand?.execute(null, force) == true
         } else if (container is ContainerWebsite) {
            return this.openUrl(container.url, true, force)
         }
         return false
      }

      return true
   }

   /**
    * For a PDF the complete flag is returned as given. A video opens its cached file when one
    * exists. Every other case returns false.
    */
   override fun handleEvent(node: Container?, source: Any?, complete: Boolean): Boolean {
      if (node is ContainerPdf) {
         return complete
      } else if (node is ContainerVideo) {
         val file = node.file
         if (file != null) {
            val cacheFile = file.cacheFile
            if (cacheFile != null) {
               return this.openUri(Uri.fromFile(cacheFile), false, complete)
            }
         }
      }

      return false
   }

   override fun onRequestAdded(collection: RequestCollection, request: Any?) {
      // Forwards to onBeforeRequest. A null argument, or one that is not a RequestBase, throws
      // from the cast.
      this.onBeforeRequest(collection, request as RequestBase)
   }

   /**
    * Returns the same instance it receives. reloadContent pushes this result onto the container
    * stack, so the home page's navigation mode is set before it is shown.
    */
   override fun wrapContainer(container: Container): Container {
      if (container is ContainerHome) {
         container.navigationMode = NavigationMode.NavigationFullBehindTopBottom
      }
      return container
   }

   /**
    * Only events from the current user are handled. A change to isAuthenticated reloads at once. A
    * metadata change first cancels any pending delayed task and then compares the categories with
    * lastCategories, so switching back to the last loaded categories also cancels a reload that
    * was queued. Otherwise a new task is posted on the main looper after 100 ms.
    */
   override fun propertyChange(event: PropertyChangeEvent?) {
      super.propertyChange(event)

      val model = this.model
      if (event?.getSource() === model.getUser()) {
         if (event?.getPropertyName() == "isAuthenticated") {
            this.reloadContent()
         } else if (event?.getPropertyName() == "metadatas") {
            if (this.handler != null) {
               this.handler!!.removeCallbacksAndMessages(null)
            }

            val metadata = model.getUser().getMetadata(ProfileField.Categories)
            if (lastCategories == metadata) {
               return
            }

            // Just throttle it a bit if the user messes around in the profile
            this.handler = Handler(Looper.getMainLooper())
            this.handler!!.postDelayed(TaskRunnable(1, this), 100)
         }
      }
   }

   public override fun onPause() {
      // Nothing happens while the device zone id matches the one set at the last reload. After a
      // zone change, a completed user's stack is popped down to one entry and the content is
      // reloaded. That reload sets the new zone, so later pauses return here until the zone
      // changes again.
      if (dateTimeFormat.getTimeZone().getID() == TimeZone.getDefault().getID()) {
         return
      }

      val model = this.model
      if (model.getUser().state === LoadState.Completed) {
         while (model.getContainerStack().size > 1) {
            model.getContainerStack().pop()
         }
      }
      this.reloadContent()
   }

   /**
    * Tries "yyyy-MM-dd HH:mm" first and then "yyyy-MM-dd". Only a match on the first pattern sets
    * hasTime. Parse errors are swallowed, so a null or unparsable text gives null. A given zone is
    * applied to both formats for this call, and both are then reset to the zone the date-time
    * format had before. The formats are shared fields, so this is not meant for concurrent calls.
    */
   fun parseDate(dateText: String?, zoneId: String?): DateValue? {
      if (dateText == null) {
         return null
      }

      val originalZone = dateTimeFormat.getTimeZone()

      if (zoneId != null) {
         dateTimeFormat.setTimeZone(TimeZone.getTimeZone(zoneId))
         dateFormat.setTimeZone(dateTimeFormat.getTimeZone())
      }

      var parsed: Date? = null
      try {
         parsed = dateTimeFormat.parse(dateText)
      } catch (ignore: Exception) {
      }

      val hasTime = parsed != null
      if (parsed == null) {
         try {
            parsed = dateFormat.parse(dateText)
         } catch (ignore: Exception) {
         }
      }

      if (zoneId != null) {
         dateTimeFormat.setTimeZone(originalZone)
         dateFormat.setTimeZone(originalZone)
      }

      if (parsed == null) {
         return null
      }

      return DateValue(parsed, hasTime)
   }

   companion object {
      /**
       * Names are matched exactly and case-sensitively. Null or any other text gives
       * DownloadMode.default, which callers replace with a fallback.
       */
      fun parseDownloadLogic(logicMode: String?): DownloadMode {
         when (logicMode) {
            "BackgroundFirst" -> return DownloadMode.backgroundFirst
            "BackgroundSecond" -> return DownloadMode.backgroundSecond
            "OnDemand" -> return DownloadMode.onDemand
            "Manual" -> return DownloadMode.manual
            else -> return DownloadMode.default
         }
      }

      /**
       * Trims the text and turns commas into dots, so "3,5" becomes 3.5. A value with both
       * separators, such as "1,000.5", becomes "1.000.5" and gives null, as does any other
       * non-numeric text.
       */
      fun parseDouble(text: String?): Double? {
         if (text == null) {
            return null
         }

         val normalized = text.trim().replace(",", ".")
         return normalized.toDoubleOrNull()
      }
   }
}

/**
 * Order of the background downloads: smaller files first, so more of them are ready early
 * (mode 1 for the low, mode 2 for the high priority list); files without a size go last.
 */
class FileOrder(val mode: Int) : Comparator<ContainerFile> {
   /**
    * Example: sizes 5, null and 2 sort as 2, 5, null. Two files without a size compare equal, and
    * the sortWith calls above are stable, so those files keep their original relative order.
    */
   override fun compare(file1: ContainerFile, file2: ContainerFile): Int {
      return compareValues(file1.size ?: Int.MAX_VALUE, file2.size ?: Int.MAX_VALUE)
   }
}
