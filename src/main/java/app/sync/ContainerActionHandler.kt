package app.sync

import app.core.Command
import app.storage.RequestCollection
import container.Container
import com.alsator.template.valueObjects.FileType
import com.alsator.template.valueObjects.LinkKey
import com.alsator.template.valueObjects.LinkType
import container.NavigationMode
import com.alsator.template.valueObjects.ScannerMode
import android.content.Context
import android.net.Uri
import app.core.AnalyticsEvent
import app.core.AppUtils
import app.core.LoadState
import app.project.ContainerHelper
import app.storage.AppState
import app.storage.DatabaseHelper
import app.storage.ValuesBuilder
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerLink
import com.alsator.template.valueObjects.ContainerList
import com.alsator.template.valueObjects.ContainerMessages
import com.alsator.template.valueObjects.ContainerPdf
import com.alsator.template.valueObjects.ContainerPhotobooth
import com.alsator.template.valueObjects.ContainerPhotoboothShare
import com.alsator.template.valueObjects.ContainerScanner
import com.alsator.template.valueObjects.ContainerWebsite
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestTracking
import java.io.File
import java.net.URLEncoder
import java.util.Collections
import app.core.AppBootstrap

/**
 * One handler whose behaviour is picked by kind: 0 drives the photobooth, 1 drives scanning,
 * QR-code links and scan-gated list items, and 2 uploads stored trackings and logs analytics. In
 * most overrides, a kind with no branch falls through to the SyncHandler implementation. The
 * commands created in applySupportFlag are later matched by identity in onCommand and disposed in
 * updateContainer.
 */
class ContainerActionHandler(private val appState: AppState, database: DatabaseHelper, context: Context, private val binder: ContainerListener, private val kind: Int) : SyncHandler(appState, database, context, binder) {
    /**
     * Only kind 2 acts here, forcing a tracking upload whatever the row count; other kinds do
     * nothing and do not call the superclass.
     */
    override fun onAuthenticated() {
        when (kind) {
            2 -> loadTrackings(true)
        }
    }

    /**
     * For kind 2, answered tracking requests are removed from the answered group here. On success
     * the local row is deleted and the next batch is queued. The return below means kind 2 never
     * passes any request, tracking or not, on to the superclass.
     */
    override fun onBeforeRequest(group: RequestCollection, request: RequestBase) {
        when (kind) {
            2 -> {
                if (group === appState.answeredRequests && request is RequestTracking) {
                    group.remove(request)

                    // A missing response or a non-zero status leaves the row in Trackings, so
                    // loadTrackings will send it again later; only StatusCode 0 deletes it.
                    if (request.response?.getInt("StatusCode")?.toInt() == 0) {
                        //success
                        val contentValues = ValuesBuilder()
                        // ValuesBuilder takes the value first and the column name second; the
                        // filter matches the row this request was built from.
                        contentValues.where(request.identifier, "identifier")

                        database.deleteRows("Trackings", contentValues)

                        // Not forced, so more rows are queued only if at least five are still
                        // stored.
                        loadTrackings(false)
                    }
                }
                return
            }
        }

        return super.onBeforeRequest(group, request)
    }

    /**
     * Turns each stored Trackings row into one RequestTracking on pendingRequests. Nothing is
     * added while any tracking request is already pending, so rows are not queued twice. force
     * skips the batch threshold: with 3 rows, force true queues 3 requests and force false queues
     * none; with 5 or more rows, both queue them all.
     */
    fun loadTrackings(force: Boolean) {
        var found = false;
        for (item in appState.pendingRequests) {
            if (item is RequestTracking) {
                found = true;
                break;
            }
        }

        if (found) {
            return;  //Already loading
        }

        // A null filter counts every row in the table.
        val count = database.countRows("Trackings", null)
        if (count == 0) {
            return;
        }

        if (!force && count < 5) {
            return;
        }

        for (item in database.query("Trackings", null)) {
            val tracking = RequestTracking()
            // This identifier is how onBeforeRequest finds and deletes the row once the server
            // confirms it.
            tracking.identifier = item.getAsString("identifier")
            tracking.set(item.getAsInteger("projectId"), "ProjectId")
            tracking.set(item.getAsDouble("createdOn"), "CreatedOn")
            tracking.set(item.getAsInteger("action"), "Action")
            tracking.set(item.getAsString("target"), "TargetIdentifier")
            tracking.set(item.getAsString("data"), "Data")

            appState.pendingRequests.add(tracking);
        }
    }

    /**
     * Kinds 0 and 1 only dispose the command that applySupportFlag attached, and skip the
     * superclass update.
     */
    override fun updateContainer(container: Container, force: Boolean) {
        when (kind) {
            0 -> {
                if (container is ContainerPhotobooth) {
                    container.captureCommand?.dispose()
                }
                return
            }

            1 -> {
                if (container is ContainerScanner) {
                    container.result?.dispose()
                }
                return
            }
        }

        return super.updateContainer(container, force);
    }

    override fun onCommand(command: Command, parameter: Any?, checkOnly: Boolean): Boolean {
        when (kind) {
            0 -> {
                // The target is the container passed to Command(this, container) in
                // applySupportFlag.
                val photobooth = command.target
                // Only the capture command of a photobooth is handled. Other kind-0 commands are
                // still reported as handled by returning true.
                if (photobooth is ContainerPhotobooth && command === photobooth.captureCommand) {
                    // The capture command expects a File; any other parameter makes the result
                    // false.
                    val imageFile = parameter as? File?

                    if (imageFile == null) {
                        return false
                    }

                    // A checkOnly call only checks whether the command applies. A real run opens a
                    // share screen for the captured image file.
                    if (!checkOnly) {
                        // post a new container
                        val file = ContainerFile()

                        // The plain ContainerFile is wrapped first and its fields are set on the
                        // wrapped instance, which is what the share container holds.
                        val wrappedFile = binder.wrapContainer(file) as ContainerFile
                        wrappedFile.source = FileType.Image
                        wrappedFile.tempFile = imageFile

                        val detail = ContainerPhotoboothShare()
                        detail.file = wrappedFile
                        detail.owner = photobooth.owner

                        val element = this.binder.wrapContainer(detail)

                        // The share container keeps the photobooth's owner and is pushed onto the
                        // container stack.
                        appState.containerStack.push(element)
                    }
                }
                return true
            }

            // For kind 1, only the scanner's result command is processed. Its parameter is the
            // scanned text.
            1 -> {
                val scanner = command.target
                if (scanner is ContainerScanner && command === scanner.result) {
                    // Scans are acted on only while this scanner is the top of the container
                    // stack; otherwise the result is false.
                    if (scanner === appState.containerStack.peek()) {
                        var result = parameter as? String?
                        result = if (AppUtils.isBlank(result)) null else AppUtils.trimOrNull(result);
                        if (result != null) {
                            if (checkOnly) {
                                return true;
                            }

                            // Check if this is a seller scan
                            if (scanner.mode == ScannerMode.Seller) {
                                val container = ContainerWebsite()
                                // The scanned text is URL-encoded as a UTF-8 query value, so "A B"
                                // is sent as "A+B".
                                container.url = "https://app.events.example/Seller?scan=" + URLEncoder.encode(
                                    result,
                                    Charsets.UTF_8.name()
                                )
                                container.opensExternally = false

                                // The result of execute is ignored, so a seller scan always
                                // reports handled, with no scan analytics event.
                                appState.navigation.openCommand?.execute(binder.wrapContainer(container), false)

                                return true;
                            }

                            // Try the scanned text as a link first, then as a container identifier
                            var shouldTrackScan = false
                            var handled = false
                            if (result.startsWith("http") || result.startsWith("www")) {
                                shouldTrackScan = true;
                                val navigator = appState.navigation.openCommand
                                if (navigator != null && navigator.execute(Uri.parse(result), false)) {
                                    handled = true;
                                }
                            }

                            // Fallback: every container node in the current language tree is
                            // compared to the scanned text by nodeId; the first match the
                            // navigator accepts ends the search.
                            if (!handled) {
                                val language = appState.language
                                if (language != null) {
                                    val items = ContainerHelper.collectNodes(language, Container::class.java)
                                    for (node in items) {
                                        if (node.nodeId == result) {
                                            val navigator = appState.navigation.openCommand
                                            if (navigator != null && navigator.execute(node, false)) {
                                                handled = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // Unhandled text drops through to return false without any analytics.
                            if (handled) {
                                // A link scan whose URL contains "/qrcode/" is not logged here,
                                // while identifier matches are always logged because
                                // shouldTrackScan stays false for them.
                                if (shouldTrackScan && result.contains("/qrcode/")) {
                                    return true;
                                }

                                val event = AppBootstrap()
                                event.third = AnalyticsEvent.ScanQRCode
                                event.items = result
                                AppUtils.trackEvent(event)
                                return true;
                            }
                        }
                    }
                    return false
                }
                // Commands of kind 1 other than the scanner result are reported as handled.
                return true
            }
        }

        return super.onCommand(command, parameter, checkOnly);
    }

    /**
     * Kind 1 only handles synchronous refreshes of a ContainerList. It unhides items marked
     * hiddenUntilScanned whose nodeId or LinkName value was recorded in Scans for the current
     * project.
     */
    override fun refreshContainer(container: Container, asynchronous: Boolean) {
        when (kind) {
            1 -> {
                if (asynchronous || container !is ContainerList) {
                    return
                }

                if (container.items.isEmpty()) {
                    return
                }

                var dirty = false;
                var identifiers: MutableSet<String>? = null

                for (node in container.items) {
                    // Only nodes that are both hidden and hiddenUntilScanned are candidates.
                    if (!node.hidden || !node.hiddenUntilScanned) {
                        continue;
                    }

                    // lazy init
                    if (identifiers == null) {
                        // Scans is queried at most once per refresh, and only if a candidate node
                        // exists.
                        identifiers = LinkedHashSet()
                        val values = ValuesBuilder();
                        values.where(appState.project.nodeId, "identifierProject")
                        values.select("identifierContainer")

                        val rows = database.query("Scans", values);
                        for (row in rows) {
                            identifiers.add(row.getAsString("identifierContainer"));
                        }
                    }

                    if (identifiers.contains(node.nodeId) || (node.getValue("LinkName") != null && identifiers.contains(node.getValue("LinkName")))) {
                        dirty = true;
                        node.hidden = false;
                    }
                }

                if (dirty) {
                    // A single change notification covers every node unhidden in the loop.
                    container.notifyChange("containers", null, null)
                }

                return
            }
        }

        return super.refreshContainer(container, asynchronous);
    }

    /**
     * For kind 2, a non-forced bind logs a ContainerView event, and also a PdfOpen event for PDFs;
     * forced binds log nothing.
     */
    override fun bindContainer(container: Container, force: Boolean) {
        when (kind) {
            2 -> {
                if (!force) {
                    run {
                        val event = AppBootstrap()
                        event.third = AnalyticsEvent.ContainerView
                        // first non-blank candidate, trimmed
                        var label: String? = null
                        // The label is the container's nodeId, else the user nodeId of a messages
                        // container, else "???". A blank nodeId with user "u1" gives "u1".
                        for (candidate in arrayOf(container.nodeId, (container as? ContainerMessages)?.user?.nodeId, "???")) {
                            if (!AppUtils.isBlank(candidate)) {
                                label = AppUtils.trimOrNull(candidate)
                                break
                            }
                        }
                        event.items = label
                        // The simple class name records which kind of container was viewed.
                        event.fourth = container.javaClass.getSimpleName();
                        AppUtils.trackEvent(event)
                    }

                    if (container is ContainerPdf) {
                        val event = AppBootstrap()
                        event.third = AnalyticsEvent.PdfOpen
                        var label: String? = null
                        for (candidate in arrayOf(container.nodeId, "???")) {
                            if (!AppUtils.isBlank(candidate)) {
                                label = AppUtils.trimOrNull(candidate)
                                break
                            }
                        }
                        event.items = label
                        AppUtils.trackEvent(event)
                    }
                }

                return
            }
        }

        return super.bindContainer(container, force);
    }

    override fun handleEvent(container: Container?, parameter: Any?, checkOnly: Boolean): Boolean {
        when (kind) {
            0 -> {
                // A photobooth link is handled only if the language defines a photobooth;
                // otherwise the result is false.
                if (container is ContainerLink && container.linkType === LinkType.Photobooth) {
                    if (appState.language?.photobooth != null) {
                        if (!checkOnly) {
                            val detail = ContainerPhotobooth()
                            detail.navigationMode = NavigationMode.NavigationTop
                            detail.owner = container.owner
                            // applySupportFlag shuffles a copy of this list for photobooth
                            // containers.
                            detail.photos = appState.language!!.photobooth!!.photos

                            val element = binder.wrapContainer(detail)

                            appState.containerStack.push(element)
                        }
                        return true
                    }
                }
                return false
            }

            1 -> {
                if (container is ContainerLink) {
                    if (container.linkType === LinkType.Scan || container.linkType === LinkType.ScanSeller) {
                        val mode = if (container.linkType === LinkType.ScanSeller) ScannerMode.Seller else ScannerMode.Regular

                        // No second scanner of the same mode is pushed over one already on top,
                        // which returns false. A Regular scanner on top with a ScanSeller link
                        // still pushes a seller scanner.
                        if ((appState.containerStack.peek() as? ContainerScanner)?.mode != mode) {
                            if (!checkOnly) {
                                val detail = ContainerScanner(mode)
                                detail.owner = container.owner

                                val element = binder.wrapContainer(detail)

                                appState.containerStack.push(element)
                            }
                            return true
                        }
                        return false
                    } else if (container.linkType === LinkType.QRCode && appState.user.state === LoadState.Completed) {
                        val rawSource = container.containers.get(LinkKey.qrCode) as? String?
                        if (rawSource == null) {
                            return false
                        }

                        // "<project>/<container>"
                        val parts = rawSource.split("/")
                        var source: String? = parts[0].trim()
                        if (source == "local" || source == "current") {
                            source = appState.project.nodeId
                        }
                        val values = ValuesBuilder()
                        values.where(source, "identifier")
                        values.select("id")
                        // The project must exist locally. An unknown project gives false, even for
                        // a checkOnly call.
                        val projectRow = database.findFirst("Projects", values)
                        if (projectRow == null) {
                            return false;
                        }

                        val projectId = projectRow.getAsInteger("id")
                        if (projectId == null) {
                            return false;
                        }

                        if (!checkOnly) {
                            val containerIdentifier = if (parts.size > 1) parts[1].trim() else null
                            if (containerIdentifier != null) {
                                val event = AppBootstrap()
                                event.first = projectId
                                event.third = AnalyticsEvent.ScanQRCode
                                event.items = rawSource
                                AppUtils.trackEvent(event)

                                val scanFilter = ValuesBuilder()
                                scanFilter.where(source, "identifierProject")
                                scanFilter.where(containerIdentifier, "identifierContainer")

                                // Each project/container pair is recorded once; refreshContainer
                                // reads these rows to reveal items that are hidden until scanned.
                                if (database.countRows("Scans", scanFilter) == 0) {
                                    val scanValues = ValuesBuilder()
                                    scanValues.put(source, "identifierProject")
                                    scanValues.put(containerIdentifier, "identifierContainer")
                                    database.upsert("Scans", scanValues)
                                }
                            }

                            // Navigation goes through a Project link that carries the project and
                            // container identifiers, which may be null.
                            val detail = ContainerLink()
                            detail.linkType = LinkType.Project
                            detail.containers.put(LinkKey.projectId, source)
                            detail.containers.put(LinkKey.containerIdentifier, containerIdentifier)

                            val navigator = appState.navigation.openCommand
                            // If navigation fails the result is false, although the scan and event
                            // above were already recorded.
                            if (navigator == null || !navigator.execute(detail, false)) {
                                return false
                            }
                        }
                        return true;
                    }
                }

                return false
            }
        }
        return super.handleEvent(container, parameter, checkOnly);
    }

    /**
     * Creates the commands that onCommand matches by identity; kinds 0 and 1 skip the superclass.
     */
    override fun applySupportFlag(container: Container, asynchronous: Boolean) {
        when (kind) {
            0 -> {
                if (container is ContainerPhotobooth) {
                    container.captureCommand = Command(this, container)
                    // The list is copied, shuffled and assigned back, so the photo order changes
                    // on each call.
                    val shuffled = container.photos.toMutableList()
                    Collections.shuffle(shuffled)
                    container.photos = shuffled.toList()
                }
                return
            }

            1 -> {
                if (container is ContainerScanner) {
                    container.result = Command(this, container)
                }
                return
            }
        }

        return super.applySupportFlag(container, asynchronous);
    }

    /**
     * For kind 2, each added request is handled as in onBeforeRequest. The cast requires the
     * payload to be a RequestBase.
     */
    override fun onRequestAdded(group: RequestCollection, payload: Any?) {
        when (kind) {
            2 -> {
                onBeforeRequest(group, payload as RequestBase)
                return
            }
        }

        return super.onRequestAdded(group, payload);
    }

    /**
     * For kind 2, authentication is checked first, then an ApplicationState event is logged; the
     * superclass is not called.
     */
    override fun onResume() {
        when (kind) {
            2 -> {
                checkAuthentication()
                val event = AppBootstrap()
                event.third = AnalyticsEvent.ApplicationState
                event.fourth = "applicationDidBecomeActive"
                AppUtils.trackEvent(event)
                return
            }
        }

        return super.onResume();
    }
}
