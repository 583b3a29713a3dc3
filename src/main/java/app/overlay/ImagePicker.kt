/*
 * Lets the user pick an image from the camera or the gallery and hands the resulting file to an
 * ImagePickerListener; the object also holds two static view helpers. showPicker offers the
 * choices in a dialog. launchSource either fires the intent or first asks for a missing
 * permission, and the activity then calls back handlePermissionResult or handleActivityResult with
 * the source's request code. The listener and the capture file stay in the object between those
 * calls, so only one pick is tracked at a time.
 */
package app.overlay

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.core.AppUtils
import app.core.ImageHelper
import app.sync.PayloadDialogClickListener
import com.alsator.template.MainActivity
import com.alsator.template.PermissionResultListener
import com.alsator.template.R
import java.io.File

object ImagePicker : PermissionResultListener {
    /**
     * Listener of the pick in progress; launchSource sets it, and it is read when permission or
     * activity results arrive.
     */
    private var listener: ImagePickerListener? = null
    /**
     * Camera output target, always capture.jpg in the shares directory, so each capture overwrites
     * the last one.
     */
    private var capturedFile: File? = null

    /** Moves every sibling of [view] in front of it, keeping the siblings' order. */
    @JvmStatic
    fun bringToFront(view: View?) {
        if (view != null && view.getParent() != null) {
            if (view.getParent() !is ViewGroup) {
                return
            }

            val parent = view.getParent() as ViewGroup
            // index of the next sibling to move; becomes 1 once [view] sits at the start
            var offset = 0
            val childCount = parent.getChildCount()

            var index = 0
            while (index < childCount) {
                // Example: children [A, V, B, C] with V as view. A moves to the end, giving [V, B,
                // C, A]. V is then found and offset becomes 1. B and then C move, ending with [V,
                // A, B, C], so V is drawn behind its siblings and they keep their old order.
                val child = parent.getChildAt(offset)
                if (child === view) {
                    offset = 1
                } else {
                    parent.bringChildToFront(child)
                }

                ++index
            }
        }
    }

    @JvmStatic
    fun applyBackground(view: View, color: Int, strokeWidth: Int = 0, strokeColor: Int = 0, cornerRadius: Int) {
        // No stroke and no rounding gives a plain colour, and a colour of 0 leaves the existing
        // background untouched. Otherwise a GradientDrawable carries the colour, the stroke and
        // the corners.
        if (strokeWidth == 0 && cornerRadius == 0) {
            if (color != 0) {
                view.setBackgroundColor(color)
            }
        } else {
            val background = GradientDrawable()
            if (cornerRadius > 0) {
                background.setCornerRadius(cornerRadius.toFloat())
                // The view's drawing is clipped to the rounded shape of the drawable.
                view.setClipToOutline(true)
            }

            background.setColor(color)
            background.setStroke(strokeWidth, strokeColor)
            view.setBackground(background)
        }
    }

    fun showPicker(context: Context, listener: ImagePickerListener) {
        val modes = listOf(ImageSource.Camera, ImageSource.PhotoLibrary)
        // When removeFile(true) is false and a single source is listed, that source is launched
        // directly with no dialog.
        if (!listener.removeFile(true)) {
            if (modes.isEmpty()) {
                return
            }

            if (modes.size == 1) {
                launchSource(context, modes.first(), listener)
                return
            }
        }

        val builder = AlertDialog.Builder(context)
        // Resolve localized labels for each picker option
        val cameraLabel    = context.getResources().getString(R.string.label16)
        val galleryLabel   = context.getResources().getString(R.string.label17)
        val documentsLabel = context.getResources().getString(R.string.label15)
        val cancelLabel    = context.getResources().getString(R.string.button55)

        // The remove entry is offered only when there is something to remove.
        val items = if (listener.removeFile(true)) arrayOf(cameraLabel, galleryLabel, documentsLabel, cancelLabel)
            else arrayOf(cameraLabel, galleryLabel, cancelLabel)

        // The click listener gets the tapped index in this array's order, so the two arrays agree
        // on the first two positions only.
        builder.setItems(items, PayloadDialogClickListener(
            context,
            listener,
            1
        ))
        builder.setCancelable(true)
        // Dismissing the dialog by back or an outside tap goes to CancelHandler with the listener.
        builder.setOnCancelListener(CancelHandler(listener))
        builder.show()
    }

    fun launchSource(context: Context, source: ImageSource, listener: ImagePickerListener) {
        // The listener is stored before any permission request, so the relaunch after a grant can
        // reuse it.
        this.listener = listener
        capturedFile = File(AppUtils.getDirectoryShares(), "capture.jpg")

        // The same code serves as both the permission and the activity request code, and
        // ImageSource.byCode maps it back to the source.
        val code = source.requestCode

        // launch the camera or photo picker intent
        val intent = if (source === ImageSource.Camera) {
            // Without the permission, the request is made and the launch stops; on a grant,
            // handlePermissionResult repeats launchSource. MainActivity.instance must be set here.
            if (ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                val activity = MainActivity.instance!!
                activity.resultHandler = this
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf<String>("android.permission.CAMERA"),
                    code)
                return
            }

            // The camera app writes the photo to capturedFile through a FileProvider content URI,
            // and the grant flags let it write there.
            val captureIntent = Intent("android.media.action.IMAGE_CAPTURE").apply {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // derive FileProvider authority from package name
                val authority = ViewFactory.concat(context.getApplicationContext().getPackageName(), ".provider")
                // get FileProvider content URI for capture destination
                val uri = FileProvider.getUriForFile(context, authority, capturedFile!!)
                // attach output URI extra
                putExtra("output", uri)
            }
            captureIntent
        } else if (source === ImageSource.PhotoLibrary) {
            // The API 33+ photo picker needs no storage permission, so only older versions check
            // READ_EXTERNAL_STORAGE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // system photo picker on API 33+
                Intent("android.provider.action.PICK_IMAGES")
            } else {
                if (ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    val activity = MainActivity.instance!!
                    activity.resultHandler = this
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf<String>("android.permission.READ_EXTERNAL_STORAGE"),
                        code)
                    return
                }

                val pickIntent = Intent("android.intent.action.PICK")
                pickIntent.setType("image/*")
                pickIntent
            }
        } else {
            // Any other source yields no intent, and nothing is launched.
            null
        }

        if (intent != null) {
            val activity = MainActivity.instance
            // With no activity, the intent is dropped without notice.
            if (activity != null) {
                activity.resultHandler = this
            }

            if (activity != null) {
                activity.startActivityForResult(intent, code)
            }
        }
    }

    override fun handlePermissionResult(requestCode: Int, result: Int, permission: String) {
        // A denial ends the flow without calling the listener.
        if (result != PackageManager.PERMISSION_GRANTED) {
            return
        }

        // The request code selects the source to relaunch. An unknown code, or a missing activity
        // or listener, does nothing.
        val source = ImageSource.byCode.get(requestCode)
        val activity = MainActivity.instance
        if (activity != null && source != null) {
            val currentListener = listener
            if (currentListener != null) {
                launchSource(activity, source, currentListener)
            }
        }
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results end the flow without calling the listener.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        val source = ImageSource.byCode.get(requestCode)
        var file: File? = null
        when {
            // The camera writes to capturedFile, so no data from the intent is needed.
            source === ImageSource.Camera -> {
                // captured camera file
                file = capturedFile
            }

            source === ImageSource.PhotoLibrary -> {
                val ctx = MainActivity.instance!!
                val uri = if (data != null) data.getData() else null
                if (uri != null) {
                    val projection = arrayOf<String>("_data")
                    // Providers without a _data column (the photo picker) may refuse the query.
                    val cursor = runCatching { ctx.getContentResolver().query(uri, projection, null, null, null) }.getOrNull()
                    // resolve the _data path from the cursor
                    var filePath: String? = null
                    if (cursor != null) {
                        val columnIndex = cursor.getColumnIndex("_data")
                        // A cursor without rows or without the column gives no path.
                        if (columnIndex >= 0 && cursor.moveToFirst()) {
                            filePath = cursor.getString(columnIndex)
                        }
                        cursor.close()
                    }

                    // fall back to a copy of the picked content
                    if (filePath == null || !File(filePath).canRead()) {
                        // A content URI (the photo picker, API 33+) is no file path, so its stream
                        // is copied into the shares directory.
                        val copy = File(AppUtils.getDirectoryShares(), "picked.jpg")
                        // Deleting first means a stream that cannot be opened leaves no file, so
                        // filePath becomes null instead of pointing at an earlier pick. Errors
                        // here are swallowed by runCatching.
                        runCatching { copy.delete(); ctx.getContentResolver().openInputStream(uri)?.use { input -> copy.outputStream().use { input.copyTo(it) } } }
                        filePath = if (copy.exists()) copy.path else null
                    }

                    if (filePath != null) {
                        file = File(filePath)
                    }
                }
            }
        }

        if (file != null) {
            val currentListener = listener
            if (currentListener != null) {
                // The file goes through ImageHelper.correctOrientation before the listener
                // receives it.
                currentListener.attachFile(ImageHelper.correctOrientation(file))
            }
        }
    }
}
