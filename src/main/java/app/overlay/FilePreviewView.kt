/*
 * Shows a preview of one file, which can be an image or a video, by switching between a
 * placeholder icon, a tap-to-download overlay, a processing spinner, a decoded bitmap and an
 * inline VideoView. Setting file, load and reload all go through rebind, which detaches the
 * previous file and attaches the current one, then calls updateState to decide which layer is
 * visible. While a file is bound, the view listens for its "state" property changes and runs
 * updateState again. onStateChanged places every layer from the view's bounds and the file's width
 * and height. Button taps and video completion drive playback, fullscreen, sharing and
 * downloading, plus a play analytics event sent at most once per assigned file.
 */
package app.overlay

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.VideoView
import app.core.AnalyticsEvent
import app.core.AppUtils
import app.core.ImageHelper
import app.providers.ThemeHelpers
import app.providers.ThemeHelpers.Companion.withAlpha
import com.alsator.template.R
import com.alsator.template.valueObjects.ContainerFile
import com.alsator.template.valueObjects.ContainerVideo
import com.alsator.template.valueObjects.DownloadMode
import com.alsator.template.valueObjects.FileType
import com.alsator.template.valueObjects.LoadState
import app.theme.Dimens
import app.theme.Icons
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.max
import app.core.AppBootstrap

class FilePreviewView : BaseView, PropertyChangeListener, MediaPlayer.OnCompletionListener {
    constructor(context: Context, frame: FrameParams, icon: Icons) : super(context, frame, icon)

    constructor(context: Context, frame: FrameParams?, item: Any?) : super(context, frame, item)

    private lateinit var imageView: ImageView
    /**
     * Every assignment goes through rebind, even when the new value is the same file, which
     * removes and re-adds the listener. playReported is then cleared, so the first play or
     * successful fullscreen open reports again for the new file.
     */
    var file: ContainerFile? = null
        set(value) {
            val old = field
            field = value
            rebind(old)
            playReported = false
        }
    /**
     * Created only in updateVideo(true) and released in updateVideo(false). Null means no player
     * exists, and every playback call here uses safe calls to allow for that.
     */
    private var videoView: VideoView? = null
    private lateinit var pauseButton: CustomButton
    private lateinit var playButton: CustomButton
    private lateinit var playButtonHolder: BaseView
    private lateinit var fullscreenButton: CustomButton
    private lateinit var shareButton: CustomButton
    private lateinit var playerHolder: RelativeLayout
    /**
     * Read only in onCompletion: when true, the video restarts from 0 instead of pausing on the
     * poster frame.
     */
    var looped = false
    private lateinit var placeholder: Icons
    /**
     * Checked only when a new VideoView is created, so changing it afterwards does not affect a
     * player that already exists.
     */
    var autoPlay = false
    /**
     * Only combined with the downloadCommand check in updateVideo, which decides whether the share
     * button shows.
     */
    var shareable = false
    /**
     * Set by the play button or a successful fullscreen open, so the play event is tracked once
     * until file is assigned again.
     */
    private var playReported = false
    private lateinit var placeholderView: LabelView
    private lateinit var downloadButton: CustomButton
    private lateinit var downloadFormatter: NumberFormat
    private lateinit var downloadView: BaseView
    private lateinit var downloadingView: BaseView
    private lateinit var downloadingIndicator: CustomLoading
    private lateinit var downloadingLabel: LabelView

    /**
     * Reads and writes imageView directly, so it can only be used after setupViews has created the
     * image view.
     */
    var viewImageContentMode: ImageView.ScaleType
        get() = imageView.scaleType
        set(value) {
            imageView.scaleType = value
        }

    override fun bind(item: Any?) {
        // bind expects an Icons value here; any other item makes this cast throw.
        placeholder = item as Icons

        // Number formatter (for file sizes)
        downloadFormatter = NumberFormat.getNumberInstance()
        // With one integer digit and one fraction digit as minimums, 0 formats as 0.0 and 2
        // formats as 2.0.
        downloadFormatter.setMinimumIntegerDigits(1)
        downloadFormatter.minimumFractionDigits = 1
    }


    /**
     * Passes null as the old file, so nothing is detached. rebind then attaches the current file
     * only if loaded is already true at this point.
     */
    override fun load() {
        super.load()
        rebind(null)
    }

    /**
     * Views added here with addView stack in call order. The download and processing overlays are
     * added last, so they draw above the image, the video holder and the play overlay.
     */
    override fun setupViews() {
        super.setupViews()

        // Clipping matters because the player holder's height comes from the file's aspect ratio
        // and can be taller than this view.
        clipChildren = true

        // Image
        imageView = ImageView(context)
        addView(imageView)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP

        // Video
        playerHolder = RelativeLayout(context)
        addView(playerHolder)

        // Pause button
        pauseButton = CustomButton(context, ShapeStyle().apply {
            container = this@FilePreviewView
            shape = ShapeType.Empty
        })
        // In onStateChanged the pause button gets the whole player frame, so a tap anywhere on the
        // video pauses it.
        pauseButton.setOnClickListener(this)

        // Play
        playButtonHolder = BaseView(context)
        addView(playButtonHolder)
        playButtonHolder.setBackgroundColor(withAlpha(Color.BLACK, 0.5f))
        val playLabel = LabelView(context, LabelConfig().apply {
            setIcon(Icons.Play)
            fontSize = Dimens.fontSizeL
            textColor = Color.WHITE
        })

        // Play button
        playButton = CustomButton(context, ShapeStyle().apply {
            container = playButtonHolder
            shape = ShapeType.Empty
        })
        // Width and height use the same formula, so the play button is square. For example, a
        // 40x30 label with an 8px margin gives 64x64. applyBackground then receives half that
        // side, 32, as its last argument.
        val width = max(playLabel.frame.width, playLabel.frame.height) + 3 * Dimens.margin
        val height = max(playLabel.frame.width, playLabel.frame.height) + 3 * Dimens.margin
        playButton.frame = FrameParams(0, 0, width, height)
        applyBackground(playButton, 0, ThemeHelpers.dpToPx(context, 1f), Color.WHITE, playButton.frame.width / 2)
        playButton.setOnClickListener(this)
        playButton.addView(playLabel)
        // Centers the icon within the button's own bounds, not within the holder.
        playLabel.center = Point(playButton.bounds.center().x, playButton.bounds.center().y)

        // Fullscreen button
        fullscreenButton = CustomButton(context, ShapeStyle().apply {
            container = this@FilePreviewView
            shape = ShapeType.Icon
            icon = Icons.Expand
            fontSize = Dimens.fontSizeM
            color = Color.WHITE
            inset = Dimens.margin
        })
        fullscreenButton.setOnClickListener(this)

        // Share button
        shareButton = CustomButton(context, ShapeStyle().apply {
            container = this@FilePreviewView
            shape = ShapeType.Icon
            icon = Icons.ShareFromSquare
            fontSize = Dimens.fontSizeM
            color = Color.WHITE
            inset = Dimens.margin
        })
        shareButton.setOnClickListener(this)

        // Placeholder
        placeholderView = LabelView(context, LabelConfig().apply {
            container = this@FilePreviewView
            setIcon(placeholder)
            fontSize = Dimens.fontSizeM
            gravity = Gravity.CENTER
        })

        // Downloading
        downloadView = BaseView(context)
        addView(downloadView)
        downloadView.setBackgroundColor(withAlpha(Color.WHITE, 0.8f))
        val shape = ShapeStyle()
        shape.container = downloadView
        shape.shape = ShapeType.Text
        shape.color = Color.BLACK
        downloadButton = createButton(shape)

        // Processing
        downloadingView = BaseView(context)
        addView(downloadingView)
        downloadingView.setBackgroundColor(withAlpha(Color.WHITE, 0.8f))
        val indicatorSize = NullableInt()
        // The spinner is sized at twice the standard margin.
        indicatorSize.value = Dimens.margin * 2
        downloadingIndicator = CustomLoading(context, indicatorSize)
        downloadingView.addView(downloadingIndicator)
        downloadingLabel = LabelView(context, LabelConfig().apply {
            container = downloadingView
            text = context.resources.getString(R.string.processing_video)
            gravity = Gravity.CENTER
            lineSpacing = 1f
        })
    }

    override fun onStateChanged(event: LayoutPass) {
        // Frames
        setViewFrame(imageView, super.bounds)

        // Player
        val frame = FrameParams(0, 0, super.bounds.width, 0)
        // The player keeps the view's width and takes its height from the file's aspect ratio. A
        // 300px-wide view with a 1920x1080 file gives 300 / 1920 * 1080 = 168. If width is null or
        // 0, or height is null, the height stays 0.
        val width = file?.width ?: 0
        if (width > 0) {
            if (file?.height != null) {
                frame.height = (frame.width.toFloat() / file!!.width!!.toFloat() * file!!.height!!).toInt()
            }
        }
        setViewFrame(playerHolder, frame)

        // Fullscreen
        fullscreenButton.frame = fullscreenButton.bounds.translate(getViewFrame(playerHolder).right() - fullscreenButton.frame.width, getViewFrame(playerHolder).bottom() - fullscreenButton.frame.height)

        // Share
        shareButton.frame = shareButton.bounds.translate(getViewFrame(playerHolder).right() - shareButton.frame.width, getViewFrame(playerHolder).topMargin)

        // Pause
        pauseButton.frame = getViewFrame(playerHolder)

        // Play
        playButtonHolder.frame = getViewFrame(playerHolder)
        // Centers the play button within the semi-transparent overlay, which has the same frame as
        // the player.
        playButton.center = Point(playButtonHolder.bounds.center().x, playButtonHolder.bounds.center().y)

        // Text: shrink the placeholder font until it fits into the view
        if (super.bounds.width > 0 && super.bounds.height > 0) {
            val minSizeFactor = if (super.bounds.width > Dimens.breakpointWidth) 0.75f else 0.85f
            var fontSize = Dimens.fontSizeL
            // Step the font down 5px per pass until the label fits within 75% of both sides (85%
            // when the view is no wider than the breakpoint), or until the font would reach 0.
            while (fontSize > 0f) {
                // A huge frame lets sizeToFit measure the label at its natural size for this font.
                // If no size fits, the label keeps the last size tried, the smallest positive
                // step.
                placeholderView.frame = FrameParams(0, 0, 99999, 99999)
                placeholderView.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
                placeholderView.sizeToFit()
                if (placeholderView.frame.width < super.bounds.width * minSizeFactor &&
                    placeholderView.frame.height < super.bounds.height * minSizeFactor
                ) {
                    break
                }
                fontSize -= 5f
            }
        }
        // Centering happens after sizing, so the label is centered at its final size. It is also
        // centered when bounds are empty and no sizing ran.
        placeholderView.center = super.bounds.center()

        // Downloading
        layoutDownloadButton()

        // Processing
        downloadingView.frame = super.bounds
        // Moves the spinner to the origin, so the label's position and contentHeight are measured
        // from a top of 0 before both are shifted together.
        downloadingIndicator.frame = downloadingIndicator.bounds
        val horizontalMargin = StackLayoutView.defaultSpacing
        downloadingLabel.frame = downloadingView.frame.inset(horizontalMargin, 0)
        downloadingLabel.sizeToFit()
        downloadingLabel.frame = downloadingLabel.bounds.translate(0, downloadingIndicator.frame.bottom() + Dimens.margin * 2)
        val contentHeight = downloadingLabel.frame.bottom() - downloadingIndicator.frame.topMargin
        // Example: view height 200, spinner height 16, margin 8 and label height 20. The label
        // sits at 32 to 52, so contentHeight is 52. With a spacing of 10, 52 + 20 = 72 is not
        // above 200, so the label stays visible. Both views then move down by (200 - 52) / 2 = 74.
        downloadingLabel.visibility = if (contentHeight + horizontalMargin * 2 > downloadingView.bounds.height) View.GONE else View.VISIBLE
        if (downloadingLabel.visibility != View.VISIBLE) {
            downloadingIndicator.center = Point(downloadingView.bounds.width / 2, downloadingView.bounds.height / 2)
        } else {
            val contentYOffset = (downloadingView.bounds.height - contentHeight) / 2
            downloadingIndicator.center = Point(downloadingView.bounds.width / 2, downloadingIndicator.center.y + contentYOffset)
            downloadingLabel.center = Point(downloadingView.bounds.width / 2, downloadingLabel.center.y + contentYOffset)
        }
    }

    /**
     * loaded is cleared before rebind, so the current file is only detached (its listener removed
     * and its cancelCommand run) and not attached again. updateState then shows the placeholder. A
     * later load attaches the file again.
     */
    fun reload() {
        loaded = false
        rebind(file)
    }

    /**
     * Detaching always comes first, so a file that is being replaced stops sending state changes
     * before the new one starts.
     */
    private fun rebind(old: ContainerFile?) {
        // Unbind old
        old?.let {
            it.removeListener(this)
            old.cancelCommand?.execute(null, false)
        }

        // The new file is bound only when the view is loaded. Its size is set to the current view
        // width before refreshCommand runs, and the listener is added after that.
        if (loaded && file != null) {
            file!!.size = super.bounds.width

            // Bind new
            file!!.refreshCommand?.execute(null, false)
            file!!.addListener(this)
        }

        // Update UI
        updateState()
    }

    /**
     * Called from both layout and updateState, so a changed download title is laid out and
     * centered straight away, without waiting for the next layout pass.
     */
    private fun layoutDownloadButton() {
        downloadView.frame = super.bounds
        downloadButton.frame = downloadView.bounds.inset(Dimens.margin, Dimens.margin)
        downloadButton.layoutTitle()
        downloadButton.center = Point(downloadView.bounds.width / 2, downloadView.bounds.height / 2)
    }

    /**
     * First resets every layer to hidden and the view to not clickable, then shows exactly one
     * outcome: placeholder, download prompt, spinner, or media. Each early return leaves the rest
     * hidden.
     */
    private fun updateState() {
        super.setClickable(false)
        updateImage(false) // Hide prev image
        updateVideo(false) // Hide prev video
        placeholderView.visibility = View.GONE
        downloadView.visibility = View.GONE
        downloadingView.visibility = View.GONE
        downloadingIndicator.setAnimating(false)

        // File
        if (!loaded) {
            placeholderView.visibility = View.VISIBLE
            return
        }
        val localFile = file
        if (localFile == null) {
            placeholderView.visibility = View.VISIBLE
            return
        }

        // Downloading
        val fileState = localFile.loadState
        val quality = localFile.quality
        // A manual-quality file in any state other than Running or Succeeded shows the download
        // prompt over the placeholder and makes the view clickable.
        if (fileState != LoadState.Running && fileState != LoadState.Succeeded && quality == DownloadMode.manual) {
            // The size shown is localFile.duration divided by 1024 * 1024 as a fraction, in
            // megabytes, with 0 when it is null. The formatter shows at least one digit and one
            // decimal place, so 1.5 MB shows as 1.5.
            downloadButton.setTitle(String.format(Locale.getDefault(), context.resources.getString(R.string.tap_to_download), downloadFormatter.format((localFile.duration ?: 0) / (1024.0 * 1024.0)) ?: ""))
            layoutDownloadButton()
            placeholderView.visibility = View.VISIBLE
            downloadView.visibility = View.VISIBLE
            setClickable(true)
            return
        }

        // Downloading ActivityIndicator
        if (fileState == LoadState.Running) {
            // While running, a non-manual image only shows the placeholder. Manual files and
            // non-image sources show the processing spinner instead.
            if (quality != DownloadMode.manual && localFile.source == FileType.Image) {
                placeholderView.visibility = View.VISIBLE
            } else {
                downloadingView.visibility = View.VISIBLE
                downloadingIndicator.setAnimating(true)
            }
            return
        }

        // Update image or video
        setViewHidden(placeholderView, updateImage(true) || updateVideo(true))
    }

    /**
     * Returns whether the image layer is handled. Hiding clears the bitmap and always returns
     * true.
     */
    private fun updateImage(show: Boolean): Boolean {
        // Hide
        if (!show) {
            imageView.setImageDrawable(null)
            setViewHidden(imageView, true)
            return true
        }

        // File
        val localFile = file!!

        // Loading placeholder
        placeholderView.visibility = View.VISIBLE

        // Image
        var imagePath = localFile.tempFile
        // tempFile is used for any source type. cacheFile is a fallback only when the source is an
        // image.
        if (imagePath == null) {
            if (localFile.source != FileType.Image) {
                return false
            }
            imagePath = localFile.cacheFile
            if (imagePath == null) {
                return false
            }
        }
        // Decodes at the image view's current frame size, so the bitmap matches the laid-out area.
        val image = ImageHelper.shared.decodeSampledFile(context, imagePath, getViewFrame(imageView).size())
        if (image == null) {
            return false
        }
        imageView.setImageBitmap(image)
        setViewHidden(imageView, false)
        return true
    }

    /**
     * Hiding tears the player down completely: the completion listener is removed, playback paused
     * and the view detached, so a later show builds a fresh VideoView from the current file.
     */
    private fun updateVideo(show: Boolean): Boolean {
        // Hide
        if (!show) {
            videoView?.setOnCompletionListener(null)
            videoView?.pause()
            videoView?.removeFromParent()
            videoView = null
            playerHolder.visibility = View.GONE
            fullscreenButton.visibility = View.GONE
            shareButton.visibility = View.GONE
            pauseButton.visibility = View.GONE
            playButtonHolder.visibility = View.GONE

            return true
        }

        // File
        val localFile = file!!

        // Hide
        if (localFile.source != FileType.Video || localFile.cacheFile == null) {
            return false
        }

        // Make holder visible now
        setViewHidden(playerHolder, false)

        // Set video view if needed
        if (videoView == null) {
            videoView = VideoView(context)
            playerHolder.addView(videoView)
            videoView!!.setVideoURI(Uri.fromFile(file!!.cacheFile!!))
            videoView!!.setOnCompletionListener(this)
            videoView!!.layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ).apply {
                addRule(RelativeLayout.ALIGN_PARENT_TOP)
                addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }

            // Bring to life
            if (autoPlay) {
                videoView!!.start()
            } else {
                // Without autoplay, the video seeks to 3000 ms to show a still frame, with the
                // play overlay on top.
                videoView!!.seekTo(3000)
                playButtonHolder.visibility = View.VISIBLE
            }
            setViewHidden(pauseButton, false)
            setViewHidden(fullscreenButton, false)
            // Share shows only when shareable is true and downloadCommand, called with true as its
            // second argument, returns true.
            setViewHidden(shareButton, !shareable || file?.downloadCommand?.execute(null, true) != true)
        }
        return true
    }

    override fun onButtonClick(button: View) {
        // The download button goes through the file's fetch command and does not match any
        // branch below.
        if (button == downloadButton) {
            val localFile = file
            localFile?.fetchCommand?.execute(null, false)
        }
        // The same event type is reported for both play and fullscreen.
        val event = AnalyticsEvent.VideoPlay
        when (button) {
            playButton -> {
                playButtonHolder.visibility = View.GONE
                // Playback restarts from 0 rather than resuming from the poster position at 3000
                // ms.
                videoView?.seekTo(0)
                videoView?.start()
                if (!playReported) {
                    playReported = true
                    val params = AppBootstrap()
                    params.third = event
                    params.items = file?.mimeType
                    AppUtils.trackEvent(params)
                }
            }
            pauseButton -> {
                playButtonHolder.visibility = View.VISIBLE
                videoView?.pause()
            }
            fullscreenButton -> {
                videoView?.pause()
                playButtonHolder.visibility = View.VISIBLE
                val params = ContainerVideo().apply { this.file = this@FilePreviewView.file }
                // The event is tracked only when openCommand reports success. The inline player
                // stays paused behind the play overlay either way.
                if (file?.openCommand?.execute(params, false) == true) {
                    if (!playReported) {
                        playReported = true
                        val trackParams = AppBootstrap()
                        trackParams.third = event
                        trackParams.items = file?.mimeType
                        AppUtils.trackEvent(trackParams)
                    }
                }
            }
            shareButton -> {
                // Share calls downloadCommand with false, unlike the true flag used in updateVideo
                // to decide the button's visibility.
                file?.downloadCommand?.execute(null, false)
            }
        }
    }

    /**
     * Without looping, the video returns to the same 3000 ms poster frame and play overlay as the
     * initial non-autoplay state.
     */
    override fun onCompletion(mp: MediaPlayer?) {
        if (looped) {
            videoView?.seekTo(0)
            videoView?.start()
        } else {
            videoView?.pause()
            videoView?.seekTo(3000)
            playButtonHolder.visibility = View.VISIBLE
        }
    }

    override fun propertyChange(evt: PropertyChangeEvent?) {
        // Only "state" events from the file bound right now are handled. Other properties and
        // other sources are ignored.
        if (evt?.source == file && evt?.propertyName == "state") {
            updateState()
        }
    }

    /**
     * Runs after every property initializer above, so file, videoView and the flags already hold
     * their defaults when create runs.
     */
    init {
        create()
    }
}
