/*
 * Shared helpers for copying files and unpacking zip archives, posting push notifications, turning
 * projects, sessions, users and timestamps into display strings, and storing tracking rows. The
 * date, time and name formatters all go through joinParts, so a blank part is dropped and an
 * all-blank result becomes null. State is kept in mutable fields: the directory references, the
 * running notification counter, and the tracker that trackEvent writes through.
 */
package app.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import androidx.core.app.NotificationCompat.BigTextStyle
import androidx.core.app.NotificationCompat
import app.storage.ValuesBuilder
import app.sync.SyncHandler
import app.sync.ContainerActionHandler
import com.alsator.template.MainActivity
import com.alsator.template.R
import com.alsator.template.valueObjects.ContainerProject
import com.alsator.template.valueObjects.ContainerSession
import com.alsator.template.valueObjects.ContainerUser
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object AppUtils {
    /**
     * The directory fields start as null. Of the helpers here, only getDirectoryShares refuses a
     * null value, by throwing.
     */
    @JvmField
    var directoryContent: File? = null
    @JvmField
    var directoryProjects: File? = null
    var tempDirectory: File? = null

    @JvmField
    var directoryCache: File? = null

    @JvmField
    var directoryShares: File? = null
    @JvmField
    var directoryFiles: File? = null
    /**
     * Used as both the PendingIntent request code and the notify id, then advanced, so the first
     * notification gets id 1 and the next gets 2.
     */
    var notificationId = 1
    /**
     * While this is null, trackEvent silently does nothing.
     */
    @JvmField
    var tracker: ContainerActionHandler? = null
    @JvmField
    var environment = BuildMode.Live

    @JvmStatic
    fun copyFile(currentFile: File?, newFile: File): Boolean {
        // Any existing target is removed before the new stream is opened.
        if (newFile.exists()) {
            newFile.delete()
        }

        // If the output cannot be opened, the method returns before the source is ever touched.
        val output: FileOutputStream = try {
            FileOutputStream(newFile)
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        var input: FileInputStream? = null
        var copied = true
        try {
            // copy the file
            input = FileInputStream(currentFile)

            // Copies in 1 KB chunks until read reports no more bytes; read returns -1 at end of
            // stream.
            val buffer = ByteArray(1024)
            var done = false
            while (!done) {
                val read = input.read(buffer);
                if (read > 0) {
                    output.write(buffer, 0, read)
                } else {
                    done = true
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            copied = false
        }
        // Each stream is closed in its own try, so a failed close of one does not stop the other
        // from closing or change the result.
        if (input != null) {
            try {
                input.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        try {
            output.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Returns false when the output could not be opened or the source could not be read.
        return copied
    }

    @JvmStatic
    fun showNotification(context: Context, pushInfo: Map<String, String>?) {
        // A null or empty map posts nothing and leaves notificationId unchanged.
        if (pushInfo?.isNotEmpty() == true) {
            val channelId = context.resources.getString(R.string.default_notification_channel_id)

            val mainScreen = Intent(context, MainActivity::class.java)

            var title: String? = null
            var text: String? = null
            // Only "title" and "text" fill the notification itself. The three listed hex keys are
            // dropped, and every other key becomes a string extra on the MainActivity intent that
            // the notification opens.
            for (key in pushInfo.keys) {
                when (key) {
                    "title" ->
                        title = pushInfo[key]
                    "text" ->
                        text = pushInfo[key]
                    "2f4dbe89",
                    "aded4b6e",
                    "9af6bc92" -> {
                    }
                    else ->
                        mainScreen.putExtra(key, pushInfo[key])
                }
            }

            val builder = NotificationCompat.Builder(context, channelId)
            builder.setSmallIcon(R.drawable.ic_notification)
            builder.setContentTitle(title)
            builder.setContentText(text)
            builder.setTicker(text)
            val style = BigTextStyle()
            style.bigText(text)
            builder.setStyle(style)
            builder.setAutoCancel(true)
            // The request code is the notification's id, so each notification keeps its own extras.
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, mainScreen, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            // DEFAULT_ALL includes the lights, so the built notification carries FLAG_SHOW_LIGHTS.
            builder.setDefaults(Notification.DEFAULT_ALL)

            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is built only when no channel with this id exists yet, so its badge,
            // vibration, lights and sound settings are applied only on that first creation.
            if (manager.getNotificationChannel(channelId) == null) {
                val name = context.resources.getString(R.string.default_notification_channel_name)
                val priority = NotificationManager.IMPORTANCE_DEFAULT
                val channel = NotificationChannel(channelId, name, priority)
                channel.setShowBadge(true)
                channel.enableVibration(true)
                channel.enableLights(true)

                val audioAttributes = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
                channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes)

                manager.createNotificationChannel(channel)
            }

            builder.setChannelId(channelId)

            // Post-increment: the notification is posted under the same id used as the
            // PendingIntent request code, and the counter then moves on for the next one.
            manager.notify(notificationId++, builder.build())
        }
    }

    @JvmStatic
    fun formatProjectDates(project: ContainerProject): String? {
        // The end date is left out when it is null or equal to the start. For example, a start and
        // end on the same day give a single date, while a null start with a set end gives only the
        // end date.
        return joinParts(if (project.startsOn != null) DateFormat.getDateInstance().format(project.startsOn!!) else null, if (project.endsOn != project.startsOn && project.endsOn != null) DateFormat.getDateInstance().format(project.endsOn!!) else null, " - ")
    }

    @JvmStatic
    fun formatSessionTimes(session: ContainerSession): String? {
        // Returns null unless the start time has a value. The end is appended after " - " only
        // when it is present and has a value, and both values are cast to Date.
        return if (session.startTime?.hasValue == true) {
            joinParts(DateFormat.getTimeInstance(DateFormat.SHORT).format(session.startTime!!.value as java.util.Date), if (session.endTime != null && session.endTime!!.hasValue) DateFormat.getTimeInstance(DateFormat.SHORT).format(session.endTime!!.value as java.util.Date) else null, " - ")
        } else {
            null
        }
    }

    @JvmStatic
    fun formatUserName(user: ContainerUser?): String? {
        // A null user yields two null parts, so the result is null. With only one name present,
        // that name is returned with no separator.
        return joinParts(user?.getMetadata(ProfileField.FirstName), user?.getMetadata(ProfileField.LastName), " ")
    }

    @JvmStatic
    fun formatRelativeTime(context: Context, date: java.util.Date?): String? {
        if (date != null) {
            // Elapsed whole seconds, truncated. A future date gives a negative count and therefore
            // takes the first branch.
            val seconds = ((java.util.Date().time - date.time) / 1000.0).toInt()
            return if (seconds < 5 * 60) {
                context.resources.getString(R.string.relative_time_less_5_minutes)
            } else if (seconds < 60 * 60) {
                String.format(Locale.getDefault(), context.resources.getString(R.string.relative_time_minutes), seconds / 60)
            } else if (seconds < 24 * 60 * 60) {
                // Integer division. For example, 90 minutes is 5400 s, which gives 1 hour and the
                // singular string, while 10800 s gives 3 hours through the formatted string.
                val hours = seconds / (60 * 60)
                if (hours == 1) {
                    context.resources.getString(R.string.relative_time_hours_one)
                } else {
                    String.format(Locale.getDefault(), context.resources.getString(R.string.relative_time_hours), hours)
                }
            } else {
                // Anything a day old or older is shown as a short absolute date and time instead
                // of a relative phrase.
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date)
            }
        } else {
            return null
        }
    }

    @JvmStatic
    fun getDirectoryShares(): File {
        return directoryShares ?: throw UninitializedPropertyAccessException("lateinit property directoryShares has not been initialized")
    }

    @JvmStatic
    fun getResourceString(context: Context, resId: Int): String {
        return context.resources.getString(resId)
    }

    @JvmStatic
    fun trackEvent(trackingEvent: AppBootstrap) {
		// Copying the field into a local lets the null check hold for the rest of the method, even
		// if the field is reassigned meanwhile.
		val tracker = tracker
        if (tracker != null) {
            val dbTracking = ValuesBuilder()
            dbTracking.put(SyncHandler.generateUuid(), "identifier")
            dbTracking.put(trackingEvent.first, "projectId")
            // Stored in seconds as a double, so 1500 ms becomes 1.5.
            dbTracking.put((trackingEvent.second as java.util.Date).time / 1000.0, "createdOn")
            dbTracking.put((trackingEvent.third as AnalyticsEvent).code, "action")
            dbTracking.put(trackingEvent.items, "target")
            dbTracking.put(trackingEvent.fourth, "data")

            tracker.database!!.insert("Trackings", dbTracking)
            // The flag passed is true for every action except ContainerView.
            tracker.loadTrackings(trackingEvent.third !== AnalyticsEvent.ContainerView)
        }
    }

    private fun joinParts(firstPart: String?, secondPart: String?, separator: String?): String? {
        var value: String? = null

        // Trimming is used only to test for blankness; the original, untrimmed parts are what get
        // appended. For example, " a " and "b" with " " give " a  b".
        val trimmedFirst = trimOrNull(firstPart)
        val trimmedSecond = trimOrNull(secondPart)

        val sb = StringBuilder()
        if (trimmedFirst?.isNotEmpty() == true) {
            sb.append(firstPart)
        }
        if (trimmedSecond?.isNotEmpty() == true) {
            // The separator is added only when both parts are non-blank.
            if (sb.isNotEmpty()) {
                sb.append(separator)
            }
            sb.append(secondPart)
        }

        // If both parts are blank, the result is null rather than an empty string.
        if (sb.isNotEmpty()) {

            value = sb.toString()
        }

        return value
    }

    @JvmStatic
    fun isBlank(value: String?): Boolean {
        val trimmedValue = trimOrNull(value)
        // True for null, empty or whitespace-only input.
        return trimmedValue == null || trimmedValue.isEmpty()
    }

    @JvmStatic
    fun trimOrNull(value: String?): String? {
        return value?.trim()
    }

    @JvmStatic
    fun extractZip(context: Context, sourceFile: File, targetDirectory: File?): Boolean {
        val buffer = ByteArray(1024)
        try {
            // The source file is opened through the ContentResolver using a file Uri.
            val fis = context.contentResolver.openInputStream(Uri.fromFile(sourceFile))
            val zis = ZipInputStream(BufferedInputStream(fis))

            var zipEntry: ZipEntry?

            zipEntry = zis.nextEntry
            while ((zipEntry != null)) {
                // Each entry name is resolved against the target directory, and the canonical-path
                // prefix check that follows uses the separator so that a sibling directory sharing
                // the same name prefix does not match.
                val file = File(targetDirectory, zipEntry.name)

                // entries resolving outside the target directory are skipped
                if (!file.canonicalPath.startsWith(targetDirectory!!.canonicalPath + File.separator)) {
                    zipEntry = zis.nextEntry
                    continue
                }

                if (zipEntry.isDirectory) {
                    file.mkdirs()
                } else {
                    // Missing parent directories are created first, so entries whose names contain
                    // nested paths can still be written even when the archive lists no directory
                    // entry for them.
                    file.parentFile.also {
                        if (!(it != null && it.exists())) {
                            file.parentFile?.mkdirs()
                        }
                    }

                    val fos = FileOutputStream(file)
                    var len: Int
                    // Copies until the current entry is exhausted; read returns -1 at the end of
                    // each entry, not only at the end of the archive.
                    while (zis.read(buffer).also { len = it } != -1) {
                        fos.write(buffer, 0, len)
                    }
                    fos.close()
                    zis.closeEntry()
                }
                zipEntry = zis.nextEntry
            }
            // Closing the zip stream also closes the buffered and underlying streams it wraps.
            zis.close()
            return true
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }
}
