/*
 * Downloads, uploads and caches the files behind containers in one mode, and sets up push
 * notifications in the other, with the mode fixed at construction. In file mode, queueDownload
 * groups containers by file name in storage and posts one RequestFile per name. When the answered
 * request arrives through onRequestAdded and onBeforeRequest, each waiting container is marked
 * succeeded or failed, and finishDownload points it at the local file or a width-scaled copy.
 * Uploads take the same route back, and their temporary file is renamed to hash.extension inside
 * the files directory. In notification mode, storage and index hold a preferences name and key,
 * onStart cancels stored alarms and then reports or schedules, and push tokens leave as
 * RequestPush. Commands built in wrapContainer and applySupportFlag come back through onCommand.
 */
package app.sync

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.view.WindowManager
import app.core.Command
import app.core.AnalyticsEvent
import app.core.AppBootstrap
import app.core.AppUtils
import app.core.ImageHelper
import app.core.LoadState as OnboardingState
import app.core.SettingKey
import androidx.core.app.ActivityCompat
import androidx.exifinterface.media.ExifInterface
import container.Container
import com.alsator.template.valueObjects.DownloadMode
import com.alsator.template.valueObjects.FileType
import com.alsator.template.valueObjects.LoadState
import com.alsator.template.valueObjects.Priority
import com.alsator.template.valueObjects.SizeMode
import app.overlay.Size
import androidx.core.content.ContextCompat
import app.storage.RequestCollection
import app.storage.AppState
import app.storage.DatabaseHelper
import com.alsator.template.MainActivity
import com.alsator.template.PermissionResultListener
import com.alsator.template.NotificationsReceiver
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerWizardNotifications
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestFile
import com.alsator.template.valueObjects.RequestPush
import com.google.firebase.messaging.FirebaseMessaging
import ftcore.valueObjects.FTResponseResource
import java.beans.PropertyChangeEvent
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.Serializable
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Every override branches on mode, and storage and index change type with it. The casts in each
 * branch therefore hold only when mode matches: 1 gives strings, and any other value gives the map
 * and set.
 */
@Suppress("UNCHECKED_CAST")
class DownloadHandler(model: AppState, database: DatabaseHelper, context: Context, dataSource: ContainerListener, val mode: Int) : SyncHandler(model, database, context, dataSource) {
    // Preferences name in notification mode, download queues per file otherwise.
    val storage: Serializable = if (mode == 1) {
        "b6d3b1f9-2492-4937-8565-7b473f4eac59"
    }
    else {
        // Keys are file names, taken from container.mimeType and sent as the request's
        // HashWithExtension. Each list keeps its insertion order, because queueDownload compares a
        // new container with the entry added just before it.
        LinkedHashMap<String, MutableList<ContainerFile>>()
    }

    // Preferences key in notification mode, names of already resolved files otherwise.
    val index: Serializable = if (mode == 1) {
        "eb3bb3b1-c94f-4c78-a9ec-69bffecaa197"
    }
    else {
        // resolveLocalFile adds each name here on its first call, and nothing in this class
        // removes names. So a bundled asset is copied at most once per handler for each name.
        LinkedHashSet<String>()
    }

    /**
     * In mode 1 the push token is sent right after base registration, but only if the
     * IsPushAllowed setting is "1".
     */
    override fun register() {
        when (mode) {
            1 -> {
                super.register()

                scheduleNotificationsOnStart()
            }
            else -> super.register()
        }
    }

    /**
     * Reacts to requests entering model.answeredRequests. The request is removed from that
     * collection before its result is applied. In mode 0, a RequestFile is handled only if this
     * handler is among its listeners, so requests posted by other handlers are left alone.
     */
    override fun onBeforeRequest(collection: RequestCollection, request: RequestBase) {
        when (mode) {
            0 -> {
                when {
                    collection === model.answeredRequests && request is RequestFile && request.changes.propertyChangeListeners?.any { it === this } == true -> {
                        collection.remove(request)

                        // Upload requests made by onCommand set file. queueDownload sets only
                        // localFile and the HashWithExtension key, so its requests take the else
                        // branch and are matched by name.
                        if (request.file != null) {
                            val container = request.container as ContainerFile
                            container.response = request.response as? FTResponseResource

                            // Builds the file name from the response. For example, Hash "ab12"
                            // with Extension "jpg" gives "ab12.jpg", and with a blank Extension it
                            // gives just "ab12".
                            if (container.response?.get("Hash") != null) {
                                // Joins hash and extension with a dot, skipping blank parts.
                                var fileName: StringBuilder? = null

                                for (part in arrayOf(container.response!!["Hash"] as String?, container.response!!["Extension"] as String?)) {
                                    if (!AppUtils.isBlank(part)) {
                                        if (fileName == null) {
                                            fileName = StringBuilder()
                                        }

                                        if (fileName.length > 0) {
                                            fileName.append(".")
                                        }

                                        fileName.append(part)
                                    }
                                }

                                val targetFile = resolveLocalFile(fileName?.toString()!!)

                                // An existing file with that name is kept, and the uploaded
                                // temporary file is deleted instead. A name that resolves outside
                                // the files directory is also dropped rather than moved there.
                                if (targetFile.exists() || !isInsideFilesDirectory(targetFile)) {
                                    try {
                                        request.file!!.delete()
                                    }
                                    catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                                else {
                                    try {
                                        request.file!!.renameTo(targetFile)
                                    }
                                    catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }

                            // Runs for every answered upload, whether or not the rename happened
                            // or a Hash came back.
                            container.uploadedCommand?.execute(null, false)
                        }
                        else {
                            // Download result: every container that queued this name gets the same
                            // outcome.
                            val queues = storage as LinkedHashMap<String, MutableList<ContainerFile>>
                            val queue = queues[request["HashWithExtension"] as String]

                            if (queue != null) {
                                for (container in queue) {
                                    val response = request.response

                                    if (response != null) {
                                        // Only StatusCode 0 counts as success. A missing response
                                        // or any other code falls through and marks the container
                                        // Failed. The continue skips that Failed marking for
                                        // successful containers.
                                        val code = response.getInt("StatusCode")

                                        if (code != null && (code == 0)) {
                                            container.notifyChange("downloadProgress", null, null)
                                            container.setState(LoadState.Succeeded)
                                            finishDownload(container)
                                            continue
                                        }
                                    }

                                    container.notifyChange("downloadProgress", null, null)
                                    container.setState(LoadState.Failed)
                                }
                            }

                            // Dropping the queue lets a later queueDownload for the same name
                            // start a new request instead of joining a finished one.
                            queues.remove(request["HashWithExtension"] as String)
                        }
                    }
                }
            }
            else -> {
                when {
                    // Mode 1 takes only answered push requests out of the collection and does
                    // nothing with their results.
                    collection === model.answeredRequests && request is RequestPush -> {
                        collection.remove(request)
                    }
                }
            }
        }
    }

    /**
     * On Android 13 and later, without POST_NOTIFICATIONS and with requestPermission set, this
     * asks for the permission and returns. The result handler then calls it again with
     * requestPermission false, so one call leads to at most one prompt.
     */
    fun scheduleNotifications(requestPermission: Boolean, manager: AlarmManager, code: Int) {
        if (requestPermission && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            val activity = MainActivity.instance

            if (activity != null) {
                // Continue once the permission prompt has been answered.
                activity.resultHandler = PermissionResultListener { _, _, _ ->
                    scheduleNotifications(false, manager, code)
                }
            }

            ActivityCompat.requestPermissions(activity!!, arrayOf("android.permission.POST_NOTIFICATIONS"), 0)
            return
        }

        val containers = dataSource.getContainers() ?: return

        if (containers.isEmpty()) {
            return
        }

        val requestCodes = LinkedHashSet<String>()
        val iterator = containers.iterator()

        if (!iterator.hasNext()) {
            context.getSharedPreferences(storage as String, Context.MODE_PRIVATE).edit().putStringSet(index as String, requestCodes).apply()
            return
        }

        checkNotNull(iterator.next())
        val requestCode = generateUuid()

        // Each scheduled entry gets its own generated code. onStart later rebuilds a matching
        // PendingIntent from code.hashCode() to cancel it.
        requestCodes.add(requestCode)

        Intent(context, NotificationsReceiver::class.java).putExtra("aded4b6e", requestCode)

        // Scheduling stored entries is not supported; this path always fails.
        throw NullPointerException()
    }

    /**
     * Returns false when the container has no name, when the file is already local, or when the
     * name resolves outside the files directory. refreshContainer then finishes the container
     * directly, and onCommand reports fetch as unavailable. Otherwise it marks the container
     * Running and adds it to that name's queue.
     */
    fun queueDownload(container: ContainerFile): Boolean {
        val targetFile = resolveLocalFile(container.mimeType ?: return false)

        if (targetFile.exists() || !isInsideFilesDirectory(targetFile)) {
            return false
        }

        container.notifyChange("downloadProgress", null, null)
        container.setState(LoadState.Running)

        val queues = storage as LinkedHashMap<String, MutableList<ContainerFile>>
        val containers = queues[container.mimeType!!] ?: mutableListOf()

        if (!containers.contains(container)) {
            containers.add(container)

            queues[container.mimeType!!] = containers

            // A request goes out for the first container on a name. A second one goes out when a
            // Height container follows a Low one, at a higher priority. Example: queue [A(Low)]
            // plus B(Height) sends a second request, and a later C(Low) sends none.
            if (containers.size == 1 || container.sizeMode == SizeMode.Height && containers[containers.size - 2].sizeMode == SizeMode.Low) {
                val windowManager = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                val screenSize = Point()

                // Width is the longer screen side, so a 1080×2340 screen asks for 2340.0 in either
                // orientation.
                windowManager.defaultDisplay.getSize(screenSize)

                val request = RequestFile()
                request.priority = if (container.sizeMode == SizeMode.Height) Priority.height else Priority.low
                request.set(container.mimeType, "HashWithExtension")
                request.localFile = targetFile
                request.set(max(screenSize.x, screenSize.y).toDouble(), "Width")
                // Being a listener is how onBeforeRequest, onContainerChanged and propertyChange
                // later recognise this request as one of this handler's.
                request.changes.addPropertyChangeListener(this)
                this.model.pendingRequests.add(request)
            }
        }

        return true
    }

    /**
     * Always returns a File for name inside directoryFiles. Only the first call for a name that
     * has no local file yet, and that stays inside the directory, tries to copy the bundled asset
     * "files/<name>". A missing asset is ignored, and the returned file then does not exist.
     */
    fun resolveLocalFile(name: String): File {
        val targetFile = File(AppUtils.directoryFiles, name)
        val resolvedNames = index as LinkedHashSet<String>

        // add returns false for a name seen before, so later calls skip the copy attempt.
        if (!resolvedNames.add(name)) {
            return targetFile
        }

        // An existing file is never overwritten. A name such as "../x" that escapes the directory
        // gets no copy.
        if (targetFile.exists() || !isInsideFilesDirectory(targetFile)) {
            return targetFile
        }

        // Copy a bundled asset of the same name, if there is one.
        val assets = context.assets
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null

        try {
            // If the asset is missing, open throws before the output stream is created, so no
            // empty file is left behind.
            inputStream = assets.open("files/$name")
            outputStream = FileOutputStream(targetFile)

            // Copies in 1024-byte chunks until read returns -1.
            val buffer = ByteArray(1024)
            var read: Int

            while (inputStream.read(buffer).also { read = it } != -1) {
                outputStream.write(buffer, 0, read)
            }

            outputStream.flush()
        }
        catch (ex: FileNotFoundException) {
        }
        catch (ex: IOException) {
            ex.printStackTrace()
        }

        // Each stream is closed on its own, so a failing close on one still lets the other close.
        if (inputStream != null) {
            try {
                inputStream.close()
            }
            catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        if (outputStream != null) {
            try {
                outputStream.close()
            }
            catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        return targetFile
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. Example:
     * "../shared_prefs/x" ends up outside and gives false, and an empty name resolves to the
     * directory itself and also gives false. Path.startsWith matches whole path components, so a
     * sibling such as "files2/x" does not count as inside "files". A failed canonicalization
     * counts as outside.
     */
    private fun isInsideFilesDirectory(file: File): Boolean {
        return try {
            val base = File(AppUtils.directoryFiles, "").canonicalFile
            val target = file.canonicalFile
            target != base && target.toPath().startsWith(base.toPath())
        }
        catch (ex: IOException) {
            false
        }
    }

    /**
     * Sends the push token only when the IsPushAllowed setting is "1". The token arrives
     * asynchronously, and no failure listener is attached, so a failed fetch sends nothing.
     */
    fun scheduleNotificationsOnStart() {
        if (!(getSetting(SettingKey.IsPushAllowed) == "1")) {
            return
        }

        FirebaseMessaging.getInstance().getToken().addOnSuccessListener { token ->
            // Hand the push token over to the server.
            val request = RequestPush()
            request.set(token, "Token")
            model.pendingRequests.add(request)
        }
    }

    /**
     * Resets the container to Idle and then settles its final state and cacheFile. Non-image
     * files, and images with no size or size 0, use the local file as it is. Other images use a
     * copy named "<name>.<size>", for example "ab12.jpg.320", which is reused if it already
     * exists.
     */
    fun finishDownload(container: ContainerFile) {
        container.setState(LoadState.Idle)

        if (container.mimeType == null) {
            container.setState(LoadState.Failed)
            return
        }

        // resolveLocalFile may copy a bundled asset here, so a file can finish without any
        // download.
        val file = resolveLocalFile(container.mimeType!!)

        if (!file.exists() || !isInsideFilesDirectory(file)) {
            container.setState(LoadState.Failed)
            return
        }

        if (container.source != FileType.Image) {
            container.cacheFile = file
            container.setState(LoadState.Succeeded)
            return
        }

        val size = container.size

        if (size == null || (size == 0)) {
            container.cacheFile = file
            container.setState(LoadState.Succeeded)
            return
        }

        val targetWidth = container.size?.toDouble()
        val fileName = container.mimeType!!
        val scaledFile = File(AppUtils.directoryFiles, "${fileName}.${size}")

        // The scaled name is built from data as well, so it gets its own directory check.
        if (!isInsideFilesDirectory(scaledFile)) {
            container.setState(LoadState.Failed)
            return
        }

        if (scaledFile.exists()) {
            container.cacheFile = scaledFile
            container.setState(LoadState.Succeeded)
            return
        }

        container.setState(LoadState.Running)

        var scaled = false

        if (file.exists() && scaleAndSave(file, scaledFile, targetWidth)) {
            scaled = true
        }

        // cacheFile points at the scaled path even when scaling failed. In that case the Failed
        // state is what tells callers not to use it.
        container.cacheFile = scaledFile
        container.setState(if (scaled) LoadState.Succeeded else LoadState.Failed)
    }

    /**
     * Writes an image at most size pixels wide to target and never upscales. It returns false if
     * the dimensions cannot be read, the decode fails or writing fails.
     */
    private fun scaleAndSave(source: File, target: File, size: Double?): Boolean {
        val correctedFile = ImageHelper.correctOrientation(source)
        var width = 0
        var height = 0

        // The width and height are read from EXIF first, and an exception here ends the call with
        // false.
        try {
            val exifInterface = ExifInterface(correctedFile.absolutePath)
            width = exifInterface.getAttributeInt("ImageWidth", 0)
            height = exifInterface.getAttributeInt("ImageLength", 0)
        }
        catch (ex: Exception) {
            return false
        }

        // If EXIF gives no width, only the bounds are decoded, without loading pixels.
        if (width == 0) {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true

            BitmapFactory.decodeFile(correctedFile.absolutePath, options)

            width = options.outWidth
            height = options.outHeight
        }

        // Example: a width of 4000 with size 1000 gives ratio 0.25, so the decode asks for 1000 by
        // (height × 0.25). A size larger than the width clamps to 1, so the request never asks for
        // more than the original.
        val ratio = if (size != null) size / width.toDouble() else 1.0
        val scale = min(ratio, 1.0)
        val sampleSize = Size((width * scale).toInt(), (height * scale).toInt())

        val sampledBitmap = ImageHelper.shared.decodeSampledFile(context, correctedFile, sampleSize) ?: return false
        val bitmapWidth = sampledBitmap.width
        val bitmapHeight = sampledBitmap.height

        // The decoded bitmap's own width is checked again, so the saved width never goes above
        // size, whatever sampling produced. Example: a 2000-wide bitmap with size 1000 gives 0.5
        // and becomes 1000 wide.
        val widthRatio = if (size != null) size / bitmapWidth.toDouble() else 1.0

        val sizeRatio = if (widthRatio > 1.0) 1.0 else widthRatio
        val scaledBitmap: Bitmap

        if (sizeRatio < 1.0) {
            // The height is kept at least 1, so a very wide image cannot scale to zero rows.
            scaledBitmap = Bitmap.createScaledBitmap(sampledBitmap, (bitmapWidth * sizeRatio).toInt(), (bitmapHeight * sizeRatio).toInt().coerceAtLeast(1), true)
        }
        else {
            scaledBitmap = sampledBitmap
        }

        try {
            val fileOutputStream = FileOutputStream(target)

            val sourcePath = source.path.lowercase(Locale.ROOT)

            // The format follows the original file's extension, since target's name ends with the
            // size. Quality 100 keeps the most detail; PNG ignores it.
            scaledBitmap.compress(
                if (sourcePath.endsWith(".png")) {
                    Bitmap.CompressFormat.PNG
                }
                else {
                    Bitmap.CompressFormat.JPEG
                },
                100,
                fileOutputStream
            )

            fileOutputStream.close()
        }
        catch (ex: Exception) {
            return false
        }

        return true
    }

    /**
     * Mode 1 first cancels every alarm whose code was stored earlier. FLAG_NO_CREATE returns null
     * for intents that no longer exist, so only live ones are cancelled. The request code hashCode
     * is what tells them apart, because intent matching ignores extras.
     */
    override fun onStart() {
        when (mode) {
            1 -> {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val preferences = context.getSharedPreferences(storage as String, Context.MODE_PRIVATE)
                val key = index as String
                val requestCodes = preferences.getStringSet(key, null)

                if (requestCodes != null) {
                    for (item in requestCodes) {
                        val intent = Intent(context, NotificationsReceiver::class.java)
                        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
                        val pendingIntent = PendingIntent.getBroadcast(context, item.hashCode(), intent, flags)

                        if (pendingIntent != null) {
                            pendingIntent.cancel()
                            alarmManager.cancel(pendingIntent)
                        }
                    }
                }

                // Clears the stored codes, so the next scheduling run starts from an empty set.
                preferences.edit().remove(key).apply()

                // Three outcomes: report incomplete onboarding, report that the app setting is
                // off, or schedule with a permission prompt allowed.
                if (model.user.state != OnboardingState.Completed) {
                    val record = AppBootstrap()
                    record.third = AnalyticsEvent.NotificationAuthorization
                    record.fourth = "onboardingIncomplete"
                    AppUtils.trackEvent(record)
                }
                else if ("1" != getSetting(SettingKey.IsPushAllowed)) {
                    val record = AppBootstrap()
                    record.third = AnalyticsEvent.NotificationAuthorization
                    record.fourth = "deniedApp"
                    AppUtils.trackEvent(record)
                }
                else {
                    scheduleNotifications(true, alarmManager, PendingIntent.FLAG_IMMUTABLE)
                }
            }
            else -> return
        }
    }

    /**
     * Disposes the commands that applySupportFlag created: the upload command in mode 0 and the
     * handle command otherwise.
     */
    override fun updateContainer(container: Container, flag: Boolean) {
        when (mode) {
            0 -> {
                when (container) {
                    is ContainerFile -> {
                        container.uploadCommand?.dispose()
                    }
                }
            }
            else -> {
                when (container) {
                    is ContainerWizardNotifications -> {
                        container.handleCommand?.dispose()
                    }
                }
            }
        }
    }

    /**
     * With checkOnly set, this only reports whether the command is available and starts nothing.
     * The fetch command stays available only while a download can be queued.
     */
    override fun onCommand(command: Command, parameter: Any?, checkOnly: Boolean): Boolean {
        when (mode) {
            0 -> {
                when (val container = command.target) {
                    is ContainerFile -> {
                        // Fetch is always reported available when checkOnly is set. When it runs,
                        // the result comes from queueDownload, and a refusal falls through to
                        // return false.
                        if (command === container.fetchCommand) {
                            if (checkOnly || queueDownload(container)) {
                                return true
                            }
                        }
                        else if (command === container.uploadCommand) {
                            // Upload is available only while a temporary file exists. The request
                            // carries the container, so onBeforeRequest can fill in its response
                            // and run uploadedCommand.
                            if (container.tempFile != null) {
                                if (!checkOnly) {
                                    val request = RequestFile()
                                    request.priority = Priority.height
                                    request.file = container.tempFile
                                    request.container = container
                                    request.changes.addPropertyChangeListener(this)
                                    model.pendingRequests.add(request)
                                }

                                return true
                            }
                        }
                        else if (command !== container.downloadCommand) {
                            return true
                        }
                        else if (container.mimeType != null || container.tempFile != null) {
                            var file = if (container.mimeType != null || container.tempFile == null) {
                                resolveLocalFile(container.mimeType!!)
                            }
                            else {
                                container.tempFile!!
                            }

                            if (container.id != null) {
                                // Hand out a copy named after the container.
                                try {
                                    // The copy is named after the container id and keeps the
                                    // file's extension, so id 42 with "ab12.jpg" gives "42.jpg" in
                                    // the cache directory, replacing any older copy. If copying
                                    // fails, the original file is opened instead.
                                    val outputFile = File(AppUtils.directoryCache, "${container.id}.${file.extension}")

                                    if (outputFile.exists()) {
                                        outputFile.delete()
                                    }

                                    if (!outputFile.exists()) {
                                        file.copyTo(outputFile)
                                    }

                                    if (outputFile.exists()) {
                                        file = outputFile
                                    }
                                }
                                catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                            return openUri(Uri.fromFile(file), true, checkOnly)
                        }

                        return false
                    }
                }

                // Targets that are not file containers are always reported available in mode 0.
                return true
            }
            else -> {
                when (val container = command.target) {
                    is ContainerWizardNotifications -> {
                        if (command === container.handleCommand && !checkOnly) {
                            // The setting is saved before the prompt, so
                            // scheduleNotificationsOnStart's check passes when the result arrives.
                            saveSetting(SettingKey.IsPushAllowed, "1")

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                                // Continue once the permission prompt has been answered.
                                MainActivity.instance!!.resultHandler = PermissionResultListener { _, _, _ ->
                                    scheduleNotificationsOnStart()
                                    // Runs after the prompt whatever the answer, because the
                                    // listener ignores its arguments.
                                    container.nextCommand?.execute(null, false)
                                }
                                ActivityCompat.requestPermissions(MainActivity.instance!!, arrayOf("android.permission.POST_NOTIFICATIONS"), 0)
                            }
                            else {
                                scheduleNotificationsOnStart()
                                container.nextCommand?.execute(null, false)
                            }
                        }
                    }
                }

                // Mode 1 reports every command as available.
                return true
            }
        }
    }

    override fun refreshContainer(container: Container, flag: Boolean) {
        when (mode) {
            0 -> {
                when (container) {
                    is ContainerFile -> {
                        // Idle first, then automatic download unless the quality is manual. If
                        // queueDownload refuses, finishDownload settles the state at once. For
                        // example, a manual container whose file is not local ends as Failed.
                        container.setState(LoadState.Idle)

                        if (container.quality != DownloadMode.manual && queueDownload(container)) {
                        }
                        else {
                            finishDownload(container)
                        }
                    }
                }
            }
            else -> super.refreshContainer(container, flag)
        }
    }

    override fun applySupportFlag(container: Container, flag: Boolean) {
        when (mode) {
            0 -> {
                when (container) {
                    is ContainerFile -> {
                        // Commands created here target this handler, so executing them comes back
                        // to onCommand. updateContainer disposes them.
                        container.uploadCommand = Command(this, container)
                    }
                }
            }
            else -> {
                if (container is ContainerWizardNotifications) {
                    container.handleCommand = Command(this, container)
                }
            }
        }
    }

    /**
     * When a container's file changes, our pending requests for its name are withdrawn unless
     * another container still waits on that name. The container also leaves that name's queue so
     * it gets no stale results.
     */
    override fun onContainerChanged(container: Container, flag: Boolean) {
        when (mode) {
            0 -> {
                when (container) {
                    is ContainerFile -> {
                        // Only named containers can be in a queue or have pending requests.
                        if (container.mimeType != null) {
                            val toRemove = mutableListOf<RequestFile>()

                            for (request in this.model.pendingRequests) {
                                // A pending request is withdrawn when it belongs to this handler,
                                // carries this container's name, and no other container waits in
                                // that name's queue. A missing queue also counts as no other
                                // container.
                                if (request is RequestFile && (request.changes.propertyChangeListeners?.any { it === this } == true) && request["HashWithExtension"] as String? == container.mimeType!! && (storage as LinkedHashMap<String, MutableList<ContainerFile>>)[container.mimeType!!]?.any { it !== container } != true) {
                                    toRemove.add(request)
                                }
                            }

                            // Removal is done after the scan so pendingRequests is not changed while
                            // it is being iterated.
                            for (request in toRemove) {
                                this.model.pendingRequests.remove(request)
                            }

                            (storage as LinkedHashMap<String, MutableList<ContainerFile>>)[container.mimeType!!]?.remove(container)
                        }
                    }
                }
            }
            else -> super.onContainerChanged(container, flag)
        }
    }

    /**
     * Every added request goes to onBeforeRequest, which itself checks which collection it was
     * added to.
     */
    override fun onRequestAdded(collection: RequestCollection, request: Any?) {
        onBeforeRequest(collection, request as RequestBase)
    }

    override fun wrapContainer(container: Container): Container {
        when (mode) {
            0 -> {
                when (container) {
                    is ContainerFile -> {
                        // Mode 0 creates the fetch and download commands here without calling the
                        // base wrapContainer. removeContainer disposes both.
                        container.fetchCommand = Command(this, container)
                        container.downloadCommand = Command(this, container)
                    }
                }

                return container
            }
            else -> {
                super.wrapContainer(container)
                return container
            }
        }
    }

    override fun propertyChange(event: PropertyChangeEvent?) {
        when (mode) {
            0 -> {
                super.propertyChange(event)

                when (val request = event?.source) {
                    is RequestFile -> {
                        // Progress on a download request is passed to every container queued under
                        // its name as a downloadProgress change.
                        if ("progress" == event?.propertyName) {
                            val containers = (storage as LinkedHashMap<String, MutableList<ContainerFile>>)[request.get("HashWithExtension") as String?]

                            if (containers != null) {
                                for (container in containers) {
                                    container.notifyChange("downloadProgress", null, null)
                                }
                            }
                        }
                    }
                }
            }
            else -> {
                super.propertyChange(event)

                // When the user's isAuthenticated property changes and the user is enabled, the
                // push token is sent again.
                if (event?.source == this.model.user && "isAuthenticated" == event?.propertyName && this.model.user.enabled) {
                    scheduleNotificationsOnStart()
                }
            }
        }
    }

    override fun removeContainer(container: Container) {
        when (mode) {
            0 -> {
                when (container) {
                    is ContainerFile -> {
                        // Mode 0 disposes the two commands from wrapContainer and does not call
                        // the base removeContainer.
                        container.fetchCommand?.dispose()
                        container.downloadCommand?.dispose()
                    }
                }
            }
            else -> super.removeContainer(container)
        }
    }
}
