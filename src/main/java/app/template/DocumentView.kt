/*
 * Shows one of several page types chosen by kind: 0 displays a cached PDF file, 1 lays out picture
 * thumbnails in a scroll view, 2 runs a ZXing barcode camera scanner, and other values show a
 * bundled HTML terms or privacy text. Each lifecycle override switches on kind and calls the base
 * class first, then adds that kind's own work. bind must run before setupViews, load and
 * onStateChanged, because it assigns the lateinit container those methods read. The PDF kind
 * reloads itself through property-change events from its file, and the picture kind loads previews
 * only for buttons inside the scrolled viewport.
 */
package app.template

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Handler
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.alsator.template.MainActivity
import com.alsator.template.PermissionResultListener
import com.alsator.template.R
import com.alsator.template.valueObjects.ContainerPdf
import com.alsator.template.valueObjects.ContainerPicture
import com.alsator.template.valueObjects.ContainerPictures
import com.alsator.template.valueObjects.ContainerScanner
import com.alsator.template.valueObjects.ContainerTerms
import com.alsator.template.valueObjects.TermsType
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.source.FileSource
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView
import app.overlay.BaseView
import app.overlay.CustomButton
import app.overlay.FilePreviewView
import app.overlay.FrameParams
import app.overlay.LabelConfig
import app.overlay.LabelView
import app.overlay.LayoutPass
import app.overlay.ObservableScrollView
import app.overlay.Point
import app.overlay.ShapeStyle
import app.overlay.ShapeType
import app.overlay.Size
import app.overlay.StackLayoutView
import app.providers.ThemeHelpers
import container.Container
import app.theme.Dimens
import app.theme.Icons
import app.theme.TextStyle
import java.beans.PropertyChangeEvent

/**
 * kind is fixed at construction, and only the fields for that kind are ever assigned, so reading
 * another kind's lateinit field throws UninitializedPropertyAccessException.
 */
class DocumentView(container: Container, frame: FrameParams, context: Context, val kind: Int) : TemplatePageView(container, frame, context), ZXingScannerView.ResultHandler {
    private lateinit var _pdfContainer: ContainerPdf
    private lateinit var _viewPdf: PDFView

    private lateinit var _picturesContainer: ContainerPictures
    /**
     * Holds the thumbnail buttons in grid order; onStateChanged reuses them by index and appends
     * new ones only when there are more pictures than buttons.
     */
    private lateinit var _buttonsPictures: MutableList<CustomButton>

    private lateinit var _scannerContainer: ContainerScanner
    /**
     * Stays null until load runs for kind 2, so startCamera does nothing before then.
     */
    private var _viewScanner: ZXingScannerView? = null

    private lateinit var _termsContainer: ContainerTerms
    /**
     * Created only when the terms command returns true in setupViews; onStateChanged and
     * onButtonClick skip it while it is null.
     */
    private var _buttonClose: CustomButton? = null

    override fun onHide() {
        when (kind) {
            0 -> {
                super.onHide()

                // Releases the loaded document when the page is hidden; loadPdf loads it again on
                // the next appear.
                _viewPdf.recycle()
            }
            else -> super.onHide()
        }
    }

    override fun onDisappear() {
        when (kind) {
            0 -> {
                super.onDisappear()

                // Because the page is no longer visible, loadPdf here only detaches the listener
                // and cancels the file's pending command before returning.
                loadPdf()
            }
            2 -> {
                super.onDisappear()

                val scanner = _viewScanner
                if (scanner != null) {
                    // stop the camera preview and release the camera
                    scanner.stopCamera()
                }
            }
            else -> super.onDisappear()
        }
    }

    override fun onAppear() {
        when (kind) {
            0 -> {
                super.onAppear()

                loadPdf()
            }
            2 -> {
                super.onAppear()

                startCamera()
            }
            else -> super.onAppear()
        }
    }

    override fun onDetach() {
        when (kind) {
            1 -> {
                super.onDetach()

                // Unregisters the scroll listener that load set, so scrolling no longer drives
                // updateButtons.
                _viewScroll!!.setListener(null)

                onStateChanged(LayoutPass.BoundsChanged)
            }
            else -> super.onDetach()
        }
    }

    fun startCamera() {
        if (_viewScanner == null) {
            return
        }

        // Without camera permission it asks for it and installs a one-shot retry: a grant calls
        // startCamera again, while a denial leaves the camera off. Each call replaces the
        // activity's current resultHandler.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // retry once the permission has been answered
            MainActivity.instance!!.resultHandler = PermissionResultListener { _, grantResult, _ -> if (grantResult == PackageManager.PERMISSION_GRANTED) startCamera() }
            ActivityCompat.requestPermissions(MainActivity.instance!!, arrayOf(Manifest.permission.CAMERA), 0)
            return
        }

        val scanner = _viewScanner!!

        val numberOfCameras = Camera.getNumberOfCameras()
        val info = Camera.CameraInfo()

        // prefer the back camera, otherwise take the last camera found
        var cameraID = -1
        // cameraID takes each index in turn and the loop stops at the first back-facing camera.
        // For example, with 0 = front and 1 = back the result is 1; with only front cameras it is
        // the last index; with no cameras it stays -1.
        for (index in 0 until numberOfCameras) {
            Camera.getCameraInfo(index, info)
            cameraID = index

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break
            }
        }

        // The scanner opens the camera on its own handler thread, off the main thread.
        scanner.startCamera(cameraID)
    }

    fun loadPdf() {
        // The listener is removed before anything else so that repeated calls never register it
        // twice. Any earlier command is cancelled before the visibility check decides whether to
        // start a new one.
        _pdfContainer.file?.removeListener(this)

        _pdfContainer.file?.cancelCommand?.execute(null, false)

        if (!visible) {
            return
        }

        // Starts a refresh of the file and then listens for its "state" changes. propertyChange
        // calls loadPdf again once the refresh changes the state.
        _pdfContainer.file?.refreshCommand?.execute(null, false)

        _pdfContainer.file?.addListener(this)

        // With no cache file yet, or a file not yet written, nothing is shown. The later "state"
        // event brings the code back here.
        val file = _pdfContainer.file?.cacheFile ?: return

        if (!file.exists()) {
            return
        }

        val source = FileSource(file)

        val configurator = _viewPdf.fromSource(source)
        // Gap between pages is half the theme spacing, using integer division: a spacing of 16
        // gives 8.
        configurator.spacing(Dimens.spacing / 2)
        configurator.load()
    }

    override fun bind(value: Any?) {
        when (kind) {
            0 -> {
                super.bind(value)

                _pdfContainer = value as ContainerPdf
            }
            1 -> {
                super.bind(value)

                _picturesContainer = value as ContainerPictures
                // Each binding starts with an empty button list, so layout creates fresh buttons
                // for the new pictures.
                _buttonsPictures = mutableListOf()
            }
            2 -> {
                super.bind(value)

                _scannerContainer = value as ContainerScanner
            }
            else -> {
                super.bind(value)

                _termsContainer = value as ContainerTerms
            }
        }
    }

    override fun getLabelText() = when (kind) {
        // The inner when covers both TermsType values, so it needs no else branch.
        3 -> when (_termsContainer.type) {
            TermsType.Privacy -> context.resources.getString(R.string.label_privacy)
            TermsType.Terms -> context.resources.getString(R.string.label_terms)
        }
        else -> super.getLabelText()
    }

    override fun onStateChanged(pass: LayoutPass) {
        when (kind) {
            0 -> {
                super.onStateChanged(pass)

                val frame = computeBounds()

                // The PDF view is inset by the margin on both sides and fills the full height. For
                // example, a width of 400 with a margin of 16 gives x = 16 and width = 368.
                BaseView.setViewFrame(_viewPdf, FrameParams(
                    Dimens.margin,
                    0,
                    frame.width - Dimens.margin - Dimens.margin,
                    frame.height
                ))
            }
            1 -> {
                super.onStateChanged(pass)

                if (pass == LayoutPass.BoundsChanged) {
                    // The forced pass unloads every loaded preview before the buttons move, so no
                    // preview keeps a file meant for an old position.
                    updateButtons(true)

                    for (button in _buttonsPictures) {
                        button.onLoaded()
                    }
                    if (loaded && _picturesContainer.pictures.isNotEmpty()) {
                        val defaultSpacing = ThemeHelpers.dpToPx(context, 2.0f)
                        // four pictures per row
                        val buttonSize = (_viewScrollContent!!.bounds.width - Dimens.margin * 2 - 3 * defaultSpacing) / 4
                        var left = Dimens.margin
                        var top = 0
                        var maxBottom = 0
                        var index = 0
                        for (picture in _picturesContainer.pictures) {
                            // Existing buttons are reused in order before new ones are made, so
                            // the list grows only when there are more pictures than buttons.
                            val button = _buttonsPictures.getOrNull(index++) ?: run {
                                createButton(ShapeStyle().apply {
                                    container = _viewScrollContent
                                    setShape(ShapeType.Empty)
                                }).apply {
                                    _buttonsPictures.add(this)

                                    addView(
                                        FilePreviewView(context,
                                            FrameParams(
                                                Point(0, 0),
                                                Size(buttonSize, buttonSize)
                                            ),
                                            Icons.Image))
                                }
                            }
                            button.frame = FrameParams(left, top, buttonSize, buttonSize)
                            button.item = picture
                            (button.getChildAt(0) as FilePreviewView).frame = button.bounds

                            left += buttonSize + defaultSpacing
                            maxBottom = maxOf(maxBottom, button.frame.bottom())

                            // Wraps to a new row once the next button would pass the right margin.
                            // With 89-pixel buttons and a gap of 4, the fourth button ends at 384,
                            // the next left of 388 + 89 exceeds 384, so top grows by 93.
                            if (left + buttonSize > _viewScrollContent!!.bounds.width - Dimens.margin) {
                                top += buttonSize + defaultSpacing
                                left = Dimens.margin
                            }
                        }
                        // Content height is the lowest button bottom, so the scroll range reaches
                        // exactly the last row.
                        _viewScrollContent!!.frame = FrameParams(
                            0,
                            0,
                            BaseView.getViewBounds(_viewScroll!!).width,
                            maxBottom
                        )

                        // Now that the frames are final, an unforced pass loads previews for the
                        // buttons in view.
                        updateButtons(false)
                    }
                }
            }
            3 -> {
                super.onStateChanged(pass)

                val button = _buttonClose
                if (button != null) {
                    val frame = computeBounds()

                    // Centres the close button horizontally and sits its bottom on the bottom of
                    // the computed bounds.
                    button.center = Point(
                        bounds.width / 2,
                        frame.bottom() - button.frame.height / 2
                    )

                    // The scroll view's height is set to the button's top margin minus two
                    // spacings, leaving a gap above the button.
                    frame.height = button.frame.topMargin - Dimens.spacing * 2

                    BaseView.setViewFrame(_viewScroll!!, frame)
                }
            }
            else -> super.onStateChanged(pass)
        }
    }

    override fun usesScrollView() = when (kind) {
        // The PDF view does its own scrolling, so kind 0 gets no scroll view.
        0 -> false
        else -> super.usesScrollView()
    }

    override fun setupViews() {
        when {
            kind == 0 -> {
                super.setupViews()

                _viewPdf = PDFView(context, null)

                addView(_viewPdf)

                _viewPdf.setBackgroundColor(Dimens.backgroundColor)
                _viewPdf.useBestQuality(true)
                _viewPdf.clipToOutline = true
            }
            kind == 3 -> {
                super.setupViews()

                // The terms command's result for true decides whether a close button exists; a
                // click on that button runs the same command with false.
                if (_termsContainer.command?.execute(null, true) == true) {
                    _buttonClose = createButton(ShapeStyle().apply {
                        container = this@DocumentView
                        setShape(ShapeType.Solid)
                        label = context.resources.getString(R.string.label_exit)
                        padding = StackLayoutView.defaultSpacing
                    })
                }

                val stack = StackLayoutView(_viewScrollContent!!)

                val fileName = when (_termsContainer.type) {
                    TermsType.Terms -> "terms.html"
                    TermsType.Privacy -> "privacy.html"
                }

                LabelView(context, LabelConfig().apply {
                    container = stack
                    textStyle = TextStyle.copyMedium
                    lineSpacing = 1.5f
                    visible = true
                    // The document is the HTML asset of that name.
                    text = context.assets.open(fileName).bufferedReader().use { it.readText() }
                    isHtml = true
                    marginHorizontal = StackLayoutView.defaultSpacing
                })
                stack.relayout()

                // Content height follows the laid-out text so that the whole document can be
                // scrolled.
                _viewScrollContent!!.frame = FrameParams(
                    0,
                    0,
                    BaseView.getViewBounds(_viewScroll!!).width,
                    stack.frame.bottom()
                )
            }
            else -> super.setupViews()
        }
    }

    override fun propertyChange(event: PropertyChangeEvent?) {
        when (kind) {
            0 -> {
                // Compares by identity against the current file and reacts only to its "state"
                // property.
                if (event?.source === _pdfContainer.file) {
                    if (event!!.propertyName == "state") {
                        loadPdf()
                    }
                }
            }
            1 -> {
                // A changed picture list triggers a full relayout of the grid.
                if (event?.source == _picturesContainer && event?.propertyName == "pictures") {
                    onStateChanged(LayoutPass.BoundsChanged)
                }
            }
            else -> {}
        }
    }

    override fun load() {
        when (kind) {
            1 -> {
                super.load()

                // Lays out the grid before listening, so the first scroll events see positioned
                // buttons.
                onStateChanged(LayoutPass.BoundsChanged)

                _viewScroll!!.setListener(this)
            }
            2 -> {
                super.load()

                // Any scanner from an earlier load is removed, so repeated loads never stack
                // scanner views.
                _viewScanner?.let {
                    BaseView.removeFromParent(it)
                }

                _viewScanner = ZXingScannerView(context)
                addView(_viewScanner)

                // The scanner covers the whole page. handleResult receives each decoded code.
                BaseView.setViewFrame(_viewScanner!!, bounds)
                _viewScanner!!.setResultHandler(this)
            }
            else -> super.load()
        }
    }

    /**
     * A scanned code is handed to the scanner's result command; the preview then resumes so the
     * next code can be scanned.
     */
    override fun handleResult(result: Result?) {
        _scannerContainer.result?.execute(result?.text, false)

        _viewScanner?.resumeCameraPreview(this)
    }

    fun updateButtons(force: Boolean) {
        // Iteration ends at the first button that is not VISIBLE, so later buttons are left as
        // they are.
        for (button in _buttonsPictures) {
            if (button.visibility != View.VISIBLE) {
                break
            }

            val picture = button.item as ContainerPicture

            val preview = button.getChildAt(0) as FilePreviewView

            val buttonBounds = button.bounds

            // offset of the button relative to the scroll view
            var offsetX = 0
            var offsetY = 0
            val scroll = _viewScroll
            if (scroll != null) {
                var view: View = button
                // Adds up each ancestor's frame origin until it reaches the scroll view or a
                // parent that is not a View, which gives the button's position in scroll-view
                // coordinates.
                while (view != scroll && view.parent is View) {
                    val origin = BaseView.getViewFrame(view).topLeft()
                    offsetX += origin.x
                    offsetY += origin.y

                    view = view.parent as View
                }
            }

            val translated = buttonBounds.translate(offsetX, offsetY)

            if (!force && loaded) {
                // A button counts as on screen when the scroll view's frame, shifted down by
                // scrollY, overlaps it. For example, with scrollY 300 and height 500, a button at
                // y 700 to 789 is in view.
                if (BaseView.getViewFrame(_viewScroll!!).translate(0, _viewScroll!!.scrollY).intersects(translated)) {
                    if (!preview.loaded) {
                        // enterCommand runs once per load; the matching exitCommand runs when the
                        // preview is later unloaded.
                        picture.enterCommand?.execute(null, false)

                        preview.file = picture.file
                        preview.load()
                    }
                    continue
                }
            }

            // Reached on forced passes, before the page has loaded, or for buttons out of view.
            // Only previews that are loaded are reset, so exitCommand never runs without an
            // earlier load.
            if (preview.loaded) {
                preview.reload()
                preview.file = null

                picture.exitCommand?.execute(null, false)
            }
        }
    }

    override fun onScrollChanged(scroll: ObservableScrollView) {
        when (kind) {
            1 -> {
                if (scroll === _viewScroll) {
                    updateButtons(false)
                }
            }
            else -> {}
        }
    }

    override fun onButtonClick(button: View) {
        when (kind) {
            1 -> {
                super.onButtonClick(button)

                // Clicks on buttons that carry no ContainerPicture, such as other base-class
                // buttons, open nothing.
                val picture = (button as? CustomButton)?.item as? ContainerPicture
                if (picture != null) {
                    _picturesContainer.openCommand?.execute(picture, false)
                }
            }
            3 -> {
                super.onButtonClick(button)

                if (button === _buttonClose) {
                    _termsContainer.command?.execute(null, false)
                }
            }
            else -> super.onButtonClick(button)
        }
    }
}
