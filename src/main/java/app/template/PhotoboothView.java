/*
 * Shows a photobooth page: a square live camera preview over the selected photo's slot, a
 * horizontal strip of photo thumbnails under it, and a bar with a capture button and a button that
 * cycles the camera facing. bind collects the device's camera facings and setupViews builds and
 * lays out every view. onAppear and onDisappear start and stop the preview. Photo bitmaps are
 * decoded from each file's cache; while a file has no cache the view listens to it, and
 * propertyChange redraws the thumbnails and selected image when its state changes. selectedIndex
 * ties one entry of the photos list to the thumbnail button at the same position.
 */
package app.template;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import app.core.Command;
import app.providers.ThemeHelpers;
import app.core.ImageHelper;
import support.ble.Frames;
import container.Container;
import app.project.PropertyNode;
import app.overlay.BaseView;
import app.overlay.CustomButton;
import app.overlay.FrameParams;
import app.overlay.Point;
import app.overlay.ShapeStyle;
import app.overlay.ShapeType;
import app.overlay.Size;
import app.sync.TaskRunnable;
import app.theme.Dimens;
import app.theme.Icons;
import kotlin.collections.CollectionsKt;
import com.alsator.template.MainActivity;
import com.alsator.template.valueObjects.ContainerFile;
import com.alsator.template.valueObjects.ContainerImage;
import com.alsator.template.valueObjects.ContainerPhotobooth;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;

public final class PhotoboothView extends TemplatePageView {

    public Camera camera;

    /**
     * Set when a picture is requested and cleared again in onAppear; while true, further capture
     * clicks are ignored.
     */
    public boolean capturing;

    public int displayRotation;

    /**
     * A Camera.CameraInfo facing value, not a camera index; null when the device reports no
     * cameras.
     */
    public Integer selectedFacing;

    /**
     * Distinct facing values in the order the cameras were enumerated; its size decides whether
     * the device button is shown.
     */
    public ArrayList facings;

    public ContainerPhotobooth photoboothContainer;

    public ImageView viewImageSelected;

    /**
     * Non-null exactly while a preview is set up, so it doubles as the started flag for
     * startCamera and stopCamera.
     */
    public BaseView cameraContainer;

    public HorizontalScrollView imagesScrollView;

    public BaseView imagesScrollViewContent;

    /**
     * One button per photo, at the same index as the photo it shows; filled by setupViews.
     */
    public ArrayList imagesButtons;

    /**
     * Index into both the photos list and imagesButtons; updateSelectedImage ignores values
     * outside the list.
     */
    public int selectedIndex;

    public CustomButton buttonCapture;

    public CustomButton buttonDevice;

    /**
     * Builds the preview only when none exists and a facing has been chosen; a missing permission
     * ends the call after the request, so the preview is not built on that call.
     */
    public final void startCamera() {
        if (cameraContainer != null) {
            return;
        }
        if (selectedFacing == null) {
            return;
        }
        // Request the camera permission first
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            MainActivity instance = MainActivity.instance;
            ContainerListener callback = new ContainerListener(23, this);
            // The handler is installed before the request so the permission result has somewhere
            // to go.
            instance.resultHandler = callback;
            ActivityCompat.requestPermissions(MainActivity.instance, new String[] {Manifest.permission.CAMERA}, 0);

            return;
        }
        // The preview sits behind the image view, so the image view's background is cleared to let
        // it show through.
        viewImageSelected.setBackgroundColor(Color.TRANSPARENT);
        Context context = getContext();
        cameraContainer = new BaseView(context, Frames.emptyRect(), null);
        // Index 0 puts the preview container first among the children, underneath the thumbnails
        // and buttons added later.
        addView(cameraContainer, 0);
        // The preview takes the selected image's current frame, so any shrinking done in
        // setupViews carries over.
        cameraContainer.setFrame(BaseView.getViewFrame(viewImageSelected));
        cameraContainer.setClipChildren(true);
        cameraContainer.setClipToOutline(true);
        SurfaceView surfaceView = new SurfaceView(getContext());
        cameraContainer.addView(surfaceView);
        FrameParams surfaceFrame = cameraContainer.getBounds();
        BaseView.setViewFrame(surfaceView, surfaceFrame);
        // The surface is created asynchronously; the callback receives it together with this view.
        surfaceView.getHolder().addCallback(new SurfaceCallback(this, surfaceView));
    }

    /**
     * Does nothing, and does not run completion, when no preview exists; the completion only runs
     * after a teardown.
     */
    public final void stopCamera(Runnable completion) {
        if (cameraContainer == null) {
            return;
        }
        while (true) {
            // Children are removed one at a time from the front until the container is empty, then
            // the container itself goes.
            if (cameraContainer.getChildCount() <= 0) break;
            cameraContainer.removeViewAt(0);
        }
        cameraContainer.removeSelf();
        // Clearing the field lets the next startCamera call build a fresh preview.
        cameraContainer = null;
        viewImageSelected.setBackgroundColor(Dimens.backgroundColor);
        if (completion != null) {
            completion.run();
            return;
        }
    }

    /**
     * Returns a bitmap scaled for displaySize from the file's cache, or null when there is no file
     * or no cache yet. The listener is removed first and re-added only while no cache exists, so
     * the view listens just to files it is still waiting on.
     */
    public final Bitmap decodeImage(ContainerImage image, Size displaySize) {
        PropertyNode propertyNode = image.file;
        if (propertyNode == null) {
            return null;
        }
        propertyNode.removeListener(this);
        if (image.file.cacheFile == null) {
            // The requested size is the selected image's width, so thumbnails reuse the same
            // cached file as the large view.
            image.file.size = BaseView.getViewFrame(viewImageSelected).width;
            Command command = image.file.refreshCommand;
            if (command != null) {
                command.execute(null, false);
            }
            image.file.addListener(this);
        }
        if (image.file.cacheFile != null) {
            return ImageHelper.shared.decodeSampledFile(getContext(), image.file.cacheFile, displaySize);
        }
        return null;
    }

    /**
     * Assumes imagesButtons has at least as many entries as photos, which setupViews provides by
     * creating one button per photo.
     */
    public final void updateImageButtons() {
        ContainerPhotobooth container = photoboothContainer;
        int first = 0;
        int n = container.photos.size();

        for (int index = first; index < n; index++) {
            Object photo = photoboothContainer.photos.get(index);
            ContainerImage image = (ContainerImage) photo;
            ArrayList buttons = imagesButtons;
            Object item = buttons.get(index);
            CustomButton button = (CustomButton) item;
            // While loaded, only empty buttons are decoded, so a bitmap already shown is not
            // decoded again; when not loaded, bitmaps and file listeners are dropped.
            if (loaded) {
                if (button.getImage() == null) {
                    button.setImage(decodeImage(image, button.getFrame().size()));
                }
            } else {
                PropertyNode propertyNode = image.file;
                if (propertyNode != null) {
                    propertyNode.removeListener(this);
                }
                button.setImage(null);
            }
        }
    }

    /**
     * Clears the image when not loaded; with an empty list or an out-of-range index the current
     * drawable is left as it is.
     */
    public final void updateSelectedImage() {
        if (!loaded) {
            viewImageSelected.setImageDrawable(null);

            return;
        }
        ContainerPhotobooth container = photoboothContainer;

        if (!container.photos.isEmpty()) {
            int selIdx = selectedIndex;
            if (selIdx >= 0) {
                if (selIdx < container.photos.size()) {

                    ContainerImage image = (ContainerImage) container.photos.get(selectedIndex);

                    Size size = BaseView.getViewFrame(viewImageSelected).size();
                    Bitmap decodedImage = decodeImage(image, size);

                    if (decodedImage != null) {
                        viewImageSelected.setImageBitmap(decodedImage);
                        return;
                    } else {
                        viewImageSelected.setImageDrawable(null);
                        return;
                    }
                }
            }
            return;
        }
    }

    @Override
    public final void onButtonClick(View button) {
        super.onButtonClick(button);

        CustomButton buttonDevice;
        if (button == this.buttonCapture) {
            // A second click during a capture, or a click while hidden, is ignored.
            if (this.capturing || !this.getVisible()) {
                return;
            }
            if (camera != null) {
                capturing = true;
                camera.takePicture(null, null, new PictureCallback(this));
                return;
            }

            return;
        }
        else {
            buttonDevice = this.buttonDevice;
            if (button == buttonDevice) {
                // indexOf returns -1 when selectedFacing is not in the list, so the next index
                // becomes 0 and the first facing is picked.
                int nextIndex = this.facings.indexOf(this.selectedFacing);
                int i = nextIndex + 1;
                // Wraps around, so with facings [front, back] and back selected, i becomes 2,
                // equals the size, and resets to 0.
                if (i == this.facings.size()) {
                    i = 0;
                }

                this.selectedFacing = (Integer) this.facings.get(i);
                // The camera is stopped with a completion task; stopCamera runs that task only if
                // a preview existed.
                this.stopCamera(new TaskRunnable(10, this));
            }
            else {
                boolean contains = CollectionsKt.contains(this.imagesButtons, button);
                if (contains) {
                    // After a thumbnail is chosen, onLoaded disables that button and re-enables
                    // the others.
                    selectedIndex = this.imagesButtons.indexOf(button);
                    updateSelectedImage();
                    onLoaded();
                }
            }
        }
    }

    @Override
    public final void propertyChange(PropertyChangeEvent event) {
        // Only "state" changes from ContainerFile sources matter; other sources and property names
        // are ignored.
        Object source = event != null ? event.getSource() : null;
        if (source instanceof ContainerFile) {
            if ("state".equals(event.getPropertyName())) {
                updateImageButtons();
                // The large image is reloaded only while it is empty, so a shown photo is not
                // decoded again on every file change.
                if (viewImageSelected.getDrawable() == null) {
                    updateSelectedImage();
                }
            }
        }
    }

    @Override
    public final boolean usesScrollView() {
        return false;
    }

    @Override
    public final void bind(Object value) {
        super.bind(value);

        photoboothContainer = (ContainerPhotobooth) value;
        imagesButtons = new ArrayList();
        facings = new ArrayList();

        Camera.CameraInfo info = new Camera.CameraInfo();
        int first = 0;
        int n = Camera.getNumberOfCameras();

        // Collect the distinct camera facings, preferring the front camera
        for (int i = first; i < n; ++i) {
            Camera.getCameraInfo(i, info);

            // facings holds facing values, not camera indices, so two cameras with the same facing
            // count once and the device toggle only switches between facings.
            if (!facings.contains(info.facing)) {
                facings.add(info.facing);
            }

            int facing = info.facing;
            // When several front cameras exist, the facing value is the same, so which one matched
            // does not matter.
            if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                selectedFacing = facing;
            }
        }

        // With no front camera, the first collected facing is used; on a device with no cameras
        // selectedFacing stays null and startCamera does nothing.
        if (selectedFacing == null) {
            selectedFacing = (Integer) CollectionsKt.firstOrNull(this.facings);
        }

        return;
    }

    @Override
    public final void load() {
        super.load();
        updateImageButtons();
        updateSelectedImage();
    }

    @Override
    public final void onLoaded() {
        ArrayList buttons = imagesButtons;

        int count = buttons.size();
        int selected = selectedIndex;
        for (int index = 0; index < count; ++index) {
            buttons = imagesButtons;

            CustomButton button = (CustomButton) buttons.get(index);

            boolean enabled = index != selected;
            button.setEnabled(enabled);
        }

        CustomButton deviceButton = buttonDevice;

        int visibility;
        // With one facing or none there is nothing to switch to, so the device button is removed
        // from the layout.
        if (facings.size() < 2) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }

        deviceButton.setVisibility(visibility);
    }

    @Override
    public final void setupViews() {
        super.setupViews();
        setBackgroundColor(Color.BLACK);

        Context context = getContext();

        viewImageSelected = new ImageView(context);
        addView(viewImageSelected);

        ImageView imgView = viewImageSelected;

        int imageWidth = getBounds().width;
        // Width is used for both sides, making the selected image and the preview square at full
        // page width.
        int imageHeight = getBounds().width;
        FrameParams frame = new FrameParams(0, 0, imageWidth, imageHeight);
        BaseView.setViewFrame(imgView, frame);

        imgView.setBackgroundColor(Dimens.backgroundColor);

        ContainerPhotobooth container = photoboothContainer;

        if (!container.photos.isEmpty()) {
            // Thumbnail size so that 5.5 thumbnails with 2px spacing fit in a row
            double thumbSec = 5.5;
            double sizeCorr = thumbSec - 1;
            double remainder = Math.floor(sizeCorr * 2);
            // With width 1080 and margin 16: remainder is floor(4.5 * 2) = 9, so (1080 - 32 - 9) /
            // 5.5 = 188.9, cast to 188 below.
            double thumbSize = (getBounds().width - Dimens.margin - Dimens.margin - remainder) / thumbSec;

            int thumbSizeInt = (int) thumbSize;
            HorizontalScrollView scrollView = new HorizontalScrollView(context);
            imagesScrollView = scrollView;
            addView(scrollView);

            int scrollViewX = Dimens.margin + Dimens.spacing;

            // The strip starts two spacings below the square image.
            int scrollViewY = BaseView.getViewFrame(imgView).bottom() + (Dimens.spacing * 2);

            int scrollViewWidth = getBounds().width - Dimens.margin - Dimens.margin - (Dimens.spacing * 2);

            FrameParams scrollFrame = new FrameParams(scrollViewX, scrollViewY, scrollViewWidth, thumbSizeInt);
            BaseView.setViewFrame(scrollView, scrollFrame);

            BaseView scrollViewContent = new BaseView(context, Frames.emptyRect(), null);

            imagesScrollViewContent = scrollViewContent;
            scrollView.addView(scrollViewContent);

            int thumbsWidth = container.photos.size() * thumbSizeInt;

            // Adds a 2 px gap between neighbours, so three 188 px thumbnails give 3 * 188 + 2 * 2
            // = 568.
            int contentWidth = thumbsWidth + (container.photos.size() - 1) * 2;

            int scrollViewHeight = BaseView.getViewFrame(scrollView).height;

            int contentTop = 0;
            FrameParams contentFrame = new FrameParams(0, contentTop, contentWidth, scrollViewHeight);
            scrollViewContent.setFrame(contentFrame);

            int visibleWidth = BaseView.getViewFrame(scrollView).width;

            int scrollWidth = scrollViewContent.getFrame().width;
            // Centres a strip narrower than the scroll view: with visible width 1032 and content
            // 568, xOffset is (1032 - 568) / 2 = 232; wider content gets 0 and scrolls.
            int xOffset = Math.max(0, (visibleWidth - scrollWidth) / 2);
            int n = container.photos.size();

            for (int i = 0; i < n; i++) {
                ShapeStyle style = new ShapeStyle();

                style.container = scrollViewContent;

                style.setShape(ShapeType.Image);
                CustomButton button = createButton(style);
                ArrayList imageButtons = imagesButtons;

                imageButtons.add(button);

                // Each thumbnail is placed one thumbnail plus the 2 px gap after the previous one,
                // shifted by the centring offset.
                int frameX = (thumbSizeInt + 2) * i + xOffset;

                button.setFrame(new FrameParams(frameX, 0, thumbSizeInt, thumbSizeInt));

                int color = Dimens.backgroundColor;
                Context frameContext = getContext();

                int strokeColor = Color.BLACK;

                float density = 1.0F;
                // A 1 dp outline drawn around each thumbnail.
                int stroke = ThemeHelpers.dpToPx(frameContext, density);

                BaseView.applyBackground(button, color, stroke, strokeColor, 0);
            }
        }

        ShapeStyle captureStyle = new ShapeStyle();
        captureStyle.setShape(ShapeType.Icon);
        captureStyle.icon = Icons.CameraFull;
        captureStyle.inset = Dimens.spacing;
        captureStyle.fontSize = Dimens.fontSizeXxl;
        captureStyle.color = Color.WHITE;

        View captureButton = this.createButton(captureStyle);
        this.buttonCapture = (CustomButton) captureButton;
        ShapeStyle deviceStyle = new ShapeStyle();

        deviceStyle.setShape(ShapeType.Icon);
        deviceStyle.icon = Icons.ArrowsRotate;

        CustomButton capButtonRef = this.buttonCapture;
        // The device button copies the capture button's inset and colour, so both icons match.
        int capGravity = capButtonRef.getParameters().inset;

        deviceStyle.inset = capGravity;
        deviceStyle.fontSize = Dimens.fontSizeXl;
        int capColor = capButtonRef.getParameters().color;

        deviceStyle.color = capColor;
        View deviceButton = this.createButton(deviceStyle);
        this.buttonDevice = (CustomButton) deviceButton;
        HorizontalScrollView imagesScroll = this.imagesScrollView;

        int imagesScrollBottom = BaseView.getViewFrame(imagesScroll).bottom();
        int frameTopMargin = imagesScrollBottom + (Dimens.spacing * 2);

        int boundsWidth = getBounds().width;
        int frameHeight = 0;
        // Height starts at 0 and is set below once the button sizes are known.
        FrameParams buttonBarFrame = new FrameParams(0, frameTopMargin, boundsWidth, frameHeight);

        CustomButton captureRef = this.buttonCapture;
        int captureButtonHeight = captureRef.getFrame().height;

        CustomButton deviceRef = this.buttonDevice;
        int deviceButtonHeight = deviceRef.getFrame().height;
        int maxBtnHeight = Math.max(captureButtonHeight, deviceButtonHeight);

        // Space left between the bar's top and the bottom bar of height Dimens.buttonHeight; the
        // bar takes this or the tallest button, whichever is larger.
        int heightCalc = getBounds().height - buttonBarFrame.topMargin - Dimens.buttonHeight;
        buttonBarFrame.height = Math.max(maxBtnHeight, heightCalc);

        // Rearrange the scroll view and the selected image when the button bar reaches past the bottom bar
        if (buttonBarFrame.bottom() > getBounds().height - Dimens.buttonHeight) {
            // overlap is negative here, so adding it moves the bar up and translating by overlap
            // moves the thumbnails up by the same amount.
            int overlap = getBounds().height - Dimens.buttonHeight - buttonBarFrame.bottom();

            // With overlap -60 the bar top moves from 1600 to 1540.
            buttonBarFrame.topMargin += overlap;

            FrameParams imagesScrollFrame = BaseView.getViewFrame(imagesScroll);

            FrameParams imagesScrollMovedFrame = imagesScrollFrame.translate(0, overlap);

            BaseView.setViewFrame(imagesScroll, imagesScrollMovedFrame);

            ImageView imageViewRef = this.viewImageSelected;
            FrameParams imageSelectedFrame = BaseView.getViewFrame(imageViewRef);

            // Adding the negative overlap shrinks the selected image's width and height.
            imageSelectedFrame.height += overlap;
            imageSelectedFrame.width += overlap;

            int imageSelectedCenterX = BaseView.getViewCenter(imageViewRef).x;
            int imageSelectedWidth = imageSelectedFrame.width;
            int newLeftMargin = imageSelectedCenterX - imageSelectedWidth / 2;

            // The image keeps its top edge, so its bottom rises by the same amount as the strip;
            // recentring on the old centre keeps it horizontally centred.
            imageSelectedFrame.leftMargin = newLeftMargin;

            BaseView.setViewFrame(imageViewRef, imageSelectedFrame);
        }

        BaseView buttonBarView = new BaseView(context, Frames.emptyRect(), null);
        this.addView(buttonBarView);

        buttonBarView.setFrame(buttonBarFrame);

        buttonBarView.addView(captureRef);

        int xCoord = buttonBarView.getBounds().center().x;
        // Both buttons are centred vertically in the bar height minus the bottom bar height.
        int yCoord = (buttonBarView.getFrame().height - Dimens.buttonHeight) / 2;
        captureRef.setCenter(new Point(xCoord, yCoord));

        buttonBarView.addView(deviceRef);

        int rightEdge = buttonBarView.getBounds().width - Dimens.spacing;
        // Keeps the device button one spacing in from the bar's right edge.
        int xCoordDevice = rightEdge - this.buttonDevice.getFrame().width / 2;
        int yCoordDevice = (buttonBarView.getFrame().height - Dimens.buttonHeight) / 2;

        deviceRef.setCenter(new Point(xCoordDevice, yCoordDevice));

        return;
    }

    @Override
    public final void onAppear() {
        super.onAppear();
        // Reset here so a capture left in progress before the page was hidden cannot block new
        // captures.
        capturing = false;
        startCamera();
    }

    @Override
    public final void onDisappear() {
        super.onDisappear();
        Runnable completion = null;
        // No completion is needed; the preview is simply torn down.
        stopCamera(completion);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // The same refresh as load; when loaded is false, these calls release the thumbnail
        // bitmaps, the large image and the file listeners.
        updateImageButtons();
        updateSelectedImage();
    }

    public PhotoboothView(Container container, FrameParams frame, Context context) {
        super(container, frame, context);
    }
}
