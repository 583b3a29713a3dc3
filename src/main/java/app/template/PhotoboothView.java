package app.template;

import android.content.Context;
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

    public boolean capturing;

    public int pendingCount;

    public Integer selectedDevice;

    public ArrayList devices;

    public ContainerPhotobooth photoboothContainer;

    public ImageView viewImageSelected;

    public BaseView cameraContainer;

    public HorizontalScrollView imagesScrollView;

    public BaseView imagesScrollViewContent;

    public ArrayList imagesButtons;

    public int selectedIndex;

    public CustomButton buttonCapture;

    public CustomButton buttonDevice;

    public final void startCamera() {
        // A non-null cameraContainer means a preview is already set up, so a second call does not
        // stack another surface.
        if (cameraContainer != null) {
            return;
        }
        if (selectedDevice == null) {
            return;
        }
        // Request the camera permission first
        if (ContextCompat.checkSelfPermission(getContext(), "android.permission.CAMERA") != 0) {
            MainActivity instance = MainActivity.instance;
            ContainerListener callback = new ContainerListener(23, this);
            instance.resultHandler = callback;
            ActivityCompat.requestPermissions(MainActivity.instance, new String[] {"android.permission.CAMERA"}, 0);

            return;
        }
        // The selected image's background is cleared so the preview inserted behind it at index 0
        // shows through.
        viewImageSelected.setBackgroundColor(Color.TRANSPARENT);
        Context context = getContext();
        cameraContainer = new BaseView(context, Frames.emptyRect(), null);
        addView(cameraContainer, 0);
        BaseView viewCameraCont = cameraContainer;
        // The preview container takes the selected image's frame, so the camera preview covers the
        // same square.
        viewCameraCont.setFrame(BaseView.getViewFrame(viewImageSelected));
        ViewGroup cont = cameraContainer;
        cont.setClipChildren(true);
        View view = cameraContainer;
        view.setClipToOutline(true);
        SurfaceView surfaceView = new SurfaceView(getContext());
        ViewGroup cont2 = cameraContainer;
        cont2.addView(surfaceView);
        BaseView viewCameraCont2 = cameraContainer;
        FrameParams surfaceFrame = viewCameraCont2.getBounds();
        BaseView.setViewFrame(surfaceView, surfaceFrame);
        // The camera is opened from the surface callback, once the surface exists, not here.
        surfaceView.getHolder().addCallback(new SurfaceCallback(this, surfaceView));
        return;
    }

    public final void stopCamera(Runnable completion) {
        if (cameraContainer == null) {
            return;
        }
        // Children are removed one by one from the front until the container is empty, before the
        // container leaves its parent.
        while (true) {
            ViewGroup viewCameraCont = cameraContainer;
            if (viewCameraCont.getChildCount() <= 0) break;
            ViewGroup viewCameraCont2 = cameraContainer;
            viewCameraCont2.removeViewAt(0);
        }
        BaseView viewCameraCont3 = cameraContainer;
        viewCameraCont3.removeSelf();
        cameraContainer = null;
        // Restores the background cleared in startCamera, once the preview is gone.
        viewImageSelected.setBackgroundColor(Dimens.backgroundColor);
        // The completion runs only when a preview existed; with no camera container the early
        // return skips it.
        if (completion != null) {
            completion.run();
            return;
        }
    }

    /**
     * Returns null when the image has no file or the file has no cache yet; in that case a load is
     * started and this view listens for the file's change.
     */
    public final Bitmap decodeImage(ContainerImage image, Size displaySize) {
        PropertyNode propertyNode = image.file;
        if (propertyNode == null) {
            return null;
        }
        // The listener is removed before any re-add, so repeated calls leave at most one
        // registration from this view.
        propertyNode.removeListener(this);
        ContainerFile containerFile = image.file;
        if (containerFile.cacheFile == null) {
            ContainerFile containerFile2 = image.file;
            ImageView viewImageSel = viewImageSelected;
            // The target width is the selected image's width, so the cached file is produced at
            // the large display size and thumbnails reuse it.
            containerFile2.size = BaseView.getViewFrame(viewImageSel).width;
            Container container = image.file;
            Command command = image.file.refreshCommand;
            if (command != null) {
                command.execute(null, false);
            }
            PropertyNode propertyNode2 = image.file;
            propertyNode2.addListener(this);
        }
        ContainerFile containerFile3 = image.file;
        if (containerFile3.cacheFile != null) {
            ImageHelper shared = ImageHelper.shared;
            Context context = getContext();
            ContainerFile containerFile4 = image.file;
            return shared.decodeSampledFile(context, containerFile4.cacheFile, displaySize);
        }
        return null;
    }

    /**
     * Assumes imagesButtons has one button per photo in the same order, as built in setupViews.
     */
    public final void updateImageButtons() {
        ContainerPhotobooth container = photoboothContainer;
        int i = 0;
        int n = container.photos.size();

        for (int i2 = i; i2 < n; i2++) {
            Object obj = photoboothContainer.photos.get(i2);
            ContainerImage image = (ContainerImage) obj;
            ArrayList imagesButtonsNotNull = imagesButtons;
            Object btnObj = imagesButtonsNotNull.get(i2);
            CustomButton button = (CustomButton) btnObj;
            if (loaded) {
                // Only empty buttons are decoded, so repeated state changes do not decode a
                // thumbnail again.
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

    public final void updateSelectedImage() {
        if (!loaded) {
            ImageView notNull = viewImageSelected;
            notNull.setImageDrawable(null);

            return;
        }
        ContainerPhotobooth container = photoboothContainer;

        // With no photos, or an index outside the list, the current image is left as it is.
        if (!container.photos.isEmpty()) {
            int selIdx = selectedIndex;
            if (selIdx >= 0) {
                ContainerPhotobooth container2 = photoboothContainer;
                if (selIdx < container2.photos.size()) {

                    ContainerPhotobooth container3 = photoboothContainer;
                    Object obj2 = container3.photos.get(selectedIndex);
                    ContainerImage image = (ContainerImage) obj2;

                    ImageView imageSel = viewImageSelected;
                    Size size = BaseView.getViewFrame(imageSel).size();
                    Bitmap decodedImage = decodeImage(image, size);

                    // A null result means the file is not cached yet; the view is cleared and
                    // filled later on the file's state change.
                    if (decodedImage != null) {
                        ImageView imgSel = viewImageSelected;
                        imgSel.setImageBitmap(decodedImage);
                        return;
                    } else {
                        ImageView imgSel = viewImageSelected;
                        imgSel.setImageDrawable(null);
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
            // Ignores taps while a picture is being taken or the page is hidden, so takePicture is
            // not called twice.
            if (this.capturing || !this.getVisible()) {
                return;
            }
            if (camera != null) {
                // Set before takePicture; onAppear resets it to false.
                capturing = true;
                camera.takePicture(null, null, new PictureCallback(this));
                return;
            }

            return;
        }
        else {
            buttonDevice = this.buttonDevice;
            if (button == buttonDevice) {
                ArrayList devices2 = this.devices;
                // indexOf returns -1 when selectedDevice is not in the list, so the next index
                // becomes 0 and the first facing is picked.
                int nextIndex = devices2.indexOf(this.selectedDevice);
                int i = nextIndex + 1;
                ArrayList devices3 = this.devices;
                // Wraps to the first facing after the last one, so repeated taps cycle through all
                // facings.
                if (i == devices3.size()) {
                    i = 0;
                }
                ArrayList devices4 = this.devices;

                this.selectedDevice = (Integer) devices4.get(i);
                // The camera is torn down first and the completion restarts it with the newly
                // selected facing; startCamera returns early while cameraContainer is still set.
                this.stopCamera(new TaskRunnable(10, this));
            }
            else {
                ArrayList buttons6 = this.imagesButtons;
                boolean contains = CollectionsKt.contains(buttons6, button);
                if (contains) {
                    ArrayList buttons7 = this.imagesButtons;
                    // The tapped thumbnail becomes the selection, and onLoaded then disables just
                    // that button.
                    selectedIndex = buttons7.indexOf(button);
                    updateSelectedImage();
                    onLoaded();
                }
            }
        }
    }

    @Override
    public final void propertyChange(PropertyChangeEvent event) {
        Object source = event != null ? event.getSource() : null;
        if (source instanceof ContainerFile) {
            if ("state".equals(event.getPropertyName())) {
                updateImageButtons();
                // The large image is only retried while it is still empty, to avoid redecoding a
                // shown picture.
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
        devices = new ArrayList();

        Camera.CameraInfo info = new Camera.CameraInfo();
        int pos = 0;
        int n = Camera.getNumberOfCameras();

        // Collect the distinct camera facings, preferring the front camera
        for (int i = pos; i < n; ++i) {
            Camera.getCameraInfo(i, info);
            ArrayList devices2 = devices;

            // devices holds facing values, not camera indices, so two cameras with the same facing
            // count once and the device toggle only switches between facings.
            if (!devices2.contains(info.facing)) {
                devices2 = devices;
                devices2.add(info.facing);
            }

            int facing = info.facing;
            if (facing == 1) {
                selectedDevice = facing;
            }
        }

        // With no front camera, the first collected facing is used; on a device with no cameras
        // selectedDevice stays null and startCamera does nothing.
        if (selectedDevice == null) {
            ArrayList devices2 = this.devices;
            selectedDevice = (Integer) CollectionsKt.firstOrNull(devices2);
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
        ArrayList imgButtons2 = imagesButtons;

        int i = imgButtons2.size();
        int i2 = selectedIndex;
        for (int i3 = 0; i3 < i; ++i3) {
            imgButtons2 = imagesButtons;

            CustomButton btn = (CustomButton) imgButtons2.get(i3);

            // Every thumbnail is enabled except the selected one.
            boolean enabled = i3 != i2;
            btn.setEnabled(enabled);
        }

        CustomButton devBtn = buttonDevice;

        int visibility;
        // The device toggle is hidden unless at least two distinct facings exist.
        if (devices.size() < 2) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }

        devBtn.setVisibility(visibility);
    }

    @Override
    public final void setupViews() {
        super.setupViews();
        setBackgroundColor(Color.BLACK);

        Context context = getContext();

        viewImageSelected = new ImageView(context);
        addView(viewImageSelected);

        ImageView imgView = viewImageSelected;

        int bounds2 = getBounds().width;
        int bounds3 = getBounds().width;
        // The selected image is a square whose side is the full view width.
        FrameParams frame = new FrameParams(0, 0, bounds2, bounds3);
        BaseView.setViewFrame(imgView, frame);

        ImageView imgView2 = viewImageSelected;
        imgView2.setBackgroundColor(Dimens.backgroundColor);

        ContainerPhotobooth container = photoboothContainer;

        if (!container.photos.isEmpty()) {
            // Thumbnail size so that 5.5 thumbnails with 2px spacing fit in a row
            double thumbSec = 5.5;
            double sizeCorr = thumbSec - 1;
            double remainder = Math.floor(sizeCorr * 2);
            double thumbSize = (getBounds().width - Dimens.margin - Dimens.margin - remainder) / thumbSec;

            int thumbSizeInt = (int) thumbSize;
            Context context2 = getContext();

            HorizontalScrollView scrollView = new HorizontalScrollView(context2);
            imagesScrollView = scrollView;
            addView(scrollView);

            HorizontalScrollView scrollView2 = imagesScrollView;

            int scrollViewX = Dimens.margin + Dimens.spacing;

            ImageView imgView3 = viewImageSelected;

            int scrollViewY = BaseView.getViewFrame(imgView3).bottom() + (Dimens.spacing * 2);

            int scrollViewWidth = getBounds().width - Dimens.margin - Dimens.margin - (Dimens.spacing * 2);

            FrameParams frame5 = new FrameParams(scrollViewX, scrollViewY, scrollViewWidth, thumbSizeInt);
            BaseView.setViewFrame(scrollView2, frame5);

            Context context3 = getContext();
            BaseView scrollViewContent = new BaseView(context3, Frames.emptyRect(), null);

            imagesScrollViewContent = scrollViewContent;
            scrollView2.addView(scrollViewContent);

            BaseView scrollViewContent2 = imagesScrollViewContent;

            int thumbsWidth = container.photos.size() * thumbSizeInt;
            ContainerPhotobooth container2 = photoboothContainer;

            // Content width is the thumbnails plus 2 px between each pair, e.g. 5 photos of 58 px
            // give 290 + 8 = 298.
            int contentWidth = thumbsWidth + (container2.photos.size() - 1) * 2;

            HorizontalScrollView scrollView3 = imagesScrollView;

            int scrollViewHeight = BaseView.getViewFrame(scrollView3).height;

            int container2ParentYorHeight = 0;
            FrameParams frame6 = new FrameParams(0, container2ParentYorHeight, contentWidth, scrollViewHeight);
            scrollViewContent2.setFrame(frame6);
            HorizontalScrollView scrollView4 = imagesScrollView;

            int visibleWidth = BaseView.getViewFrame(scrollView4).width;
            BaseView scrollViewContent4 = imagesScrollViewContent;

            int scrollWidth = scrollViewContent4.getFrame().width;
            // Content narrower than the scroll view is centered; wider content starts at 0 and
            // scrolls.
            int xOffset = Math.max(0, (visibleWidth - scrollWidth) / 2);
            ContainerPhotobooth container3 = photoboothContainer;
            int n = container3.photos.size();

            for (int i = 0; i < n; i++) {
                ShapeStyle style = new ShapeStyle();

                BaseView scrollViewContent5 = imagesScrollViewContent;

                style.container = scrollViewContent5;

                style.setShape(ShapeType.Image);
                CustomButton button = createButton(style);
                ArrayList imageButtons = imagesButtons;

                imageButtons.add(button);

                // Each thumbnail starts at its index times size plus the 2 px gap, shifted by the
                // centering offset.
                int frameX = (thumbSizeInt + 2) * i + xOffset;

                button.setFrame(new FrameParams(frameX, 0, thumbSizeInt, thumbSizeInt));

                int color = Dimens.backgroundColor;
                Context frameContext = getContext();

                int colorInt = Color.BLACK;

                float density = 1.0F;
                int stroke = ThemeHelpers.dpToPx(frameContext, density);

                BaseView.applyBackground(button, color, stroke, colorInt, 0);
            }
        }

        ShapeStyle style2 = new ShapeStyle();
        style2.setShape(ShapeType.Icon);
        style2.icon = Icons.CameraFull;
        style2.inset = Dimens.spacing;
        style2.fontSize = Dimens.fontSizeXxl;
        style2.color = Color.WHITE;

        View button4 = this.createButton(style2);
        this.buttonCapture = (CustomButton) button4;
        ShapeStyle style3 = new ShapeStyle();

        style3.setShape(ShapeType.Icon);
        style3.icon = Icons.ArrowsRotate;
        ShapeStyle deviceStyle = style3;

        CustomButton capButtonRef = this.buttonCapture;
        int capGravity = capButtonRef.getParameters().inset;

        deviceStyle.inset = capGravity;
        deviceStyle.fontSize = Dimens.fontSizeXl;
        int capColor = capButtonRef.getParameters().color;

        deviceStyle.color = capColor;
        View deviceButton = this.createButton(deviceStyle);
        this.buttonDevice = (CustomButton) deviceButton;
        HorizontalScrollView imagesScroll = this.imagesScrollView;

        // With no photos imagesScrollView is never created here, so this lookup relies on BaseView
        // handling that case.
        int imagesScrollBottom = BaseView.getViewFrame(imagesScroll).bottom();
        int frameTopMargin = imagesScrollBottom + (Dimens.spacing * 2);

        int boundsWidth = getBounds().width;
        int frameHeight = 0;
        FrameParams buttonBarFrame = new FrameParams(0, frameTopMargin, boundsWidth, frameHeight);

        CustomButton captureRef = this.buttonCapture;
        int captureButtonHeight = captureRef.getFrame().height;

        CustomButton deviceRef = this.buttonDevice;
        int deviceButtonHeight = deviceRef.getFrame().height;
        int maxBtnHeight = Math.max(captureButtonHeight, deviceButtonHeight);

        int heightCalc = getBounds().height - buttonBarFrame.topMargin - Dimens.buttonHeight;
        // The bar fills the space down to the bottom bar, but never less than the tallest button.
        buttonBarFrame.height = Math.max(maxBtnHeight, heightCalc);

        // Rearrange the scroll view and the selected image when the button bar reaches past the bottom bar
        if (buttonBarFrame.bottom() > getBounds().height - Dimens.buttonHeight) {
            // overlap is negative here, so adding it moves the bar up and translating by overlap
            // moves the thumbnails up by the same amount.
            int overlap = getBounds().height - Dimens.buttonHeight - buttonBarFrame.bottom();

            buttonBarFrame.topMargin += overlap;

            HorizontalScrollView imagesScroll2 = this.imagesScrollView;
            FrameParams imagesScrollFrame = BaseView.getViewFrame(imagesScroll2);

            FrameParams imagesScrollMovedFrame = imagesScrollFrame.translate(0, overlap);

            BaseView.setViewFrame(imagesScroll2, imagesScrollMovedFrame);

            ImageView imageViewRef = this.viewImageSelected;
            FrameParams imageSelectedFrame = BaseView.getViewFrame(imageViewRef);

            // Adding the negative overlap shrinks the selected image's width and height.
            imageSelectedFrame.height += overlap;
            imageSelectedFrame.width += overlap;

            ImageView imageSelectedViewRef3 = this.viewImageSelected;

            int imageSelectedCenterX = BaseView.getViewCenter(imageSelectedViewRef3).x;
            int imageSelectedWidth = imageSelectedFrame.width;
            int newLeftMargin = imageSelectedCenterX - imageSelectedWidth / 2;

            FrameParams imageSelectedFrame2 = imageSelectedFrame;

            imageSelectedFrame2.leftMargin = newLeftMargin;

            ImageView imageSelectedViewRef5 = this.viewImageSelected;
            BaseView.setViewFrame(imageSelectedViewRef5, imageSelectedFrame2);
        }

        Context context4 = this.getContext();

        BaseView buttonBarView = new BaseView(context4, Frames.emptyRect(), null);
        this.addView(buttonBarView);

        buttonBarView.setFrame(buttonBarFrame);
        CustomButton captureRef2 = this.buttonCapture;

        buttonBarView.addView(captureRef2);
        CustomButton captureRef3 = this.buttonCapture;

        int xCoord = buttonBarView.getBounds().center().x;
        // Both buttons are centered vertically in the part of the bar above the bottom bar's
        // height.
        int yCoord = (buttonBarView.getFrame().height - Dimens.buttonHeight) / 2;
        captureRef3.setCenter(new Point(xCoord, yCoord));
        CustomButton deviceRef2 = this.buttonDevice;

        buttonBarView.addView(deviceRef2);

        CustomButton deviceRef3 = this.buttonDevice;

        int rightEdge = buttonBarView.getBounds().width - Dimens.spacing;
        // The device button sits with its right edge one gap from the bar's right side.
        int xCoordDevice = rightEdge - this.buttonDevice.getFrame().width / 2;
        int yCoordDevice = (buttonBarView.getFrame().height - Dimens.buttonHeight) / 2;

        deviceRef3.setCenter(new Point(xCoordDevice, yCoordDevice));

        return;
    }

    @Override
    public final void onAppear() {
        super.onAppear();
        // A capture flag left over from before the page was hidden is cleared so the capture
        // button works again.
        capturing = false;
        startCamera();
    }

    @Override
    public final void onDisappear() {
        super.onDisappear();
        Runnable completion = null;
        stopCamera(completion);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        updateImageButtons();
        updateSelectedImage();
    }

    public PhotoboothView(Container container, FrameParams frame, Context context) {
        super(container, frame, context);
    }
}
