/*
 * Ties the owner's camera to a SurfaceView's lifecycle. On creation it opens the camera matching
 * selectedFacing, computes and applies the display rotation, resizes the surface to the preview's
 * aspect ratio and attaches the preview. surfaceChanged starts the preview, and surfaceDestroyed
 * stops and releases the camera. The camera, displayRotation and cameraContainer live on
 * PhotoboothView, which PictureCallback also reads when rotating and mirroring captures.
 */
package app.template;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.alsator.template.MainActivity;

import app.overlay.BaseView;
import app.overlay.FrameParams;

import java.io.IOException;

public final class SurfaceCallback implements SurfaceHolder.Callback {

    // Constants.
    public final PhotoboothView cameraView;
    public final SurfaceView surface;

    public SurfaceCallback(PhotoboothView cameraView, SurfaceView surface) {
        this.cameraView = cameraView;
        this.surface = surface;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (this.cameraView.camera != null) {
            // The preview starts only here, after surfaceCreated has attached the holder; if
            // opening failed, camera is null and nothing starts.
            this.cameraView.camera.startPreview();
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

            // Takes the first camera whose facing matches; the break at the end of the body stops
            // after it, even if opening it threw.
            for (int i = 0, count = Camera.getNumberOfCameras(); i < count; i++) {
                Camera.getCameraInfo(i, cameraInfo);

                // Guard: Facing.
                int facing = cameraInfo.facing;

                // Only cameras facing selectedFacing are considered. A null selectedFacing skips
                // them all, so the default camera is opened below.
                if (this.cameraView.selectedFacing == null || facing != this.cameraView.selectedFacing) {
                    continue;
                }

                try {
                    Activity activity = MainActivity.instance;
                    WindowManager windowManager = activity != null ? activity.getWindowManager() : null;
                    Display display = windowManager != null ? windowManager.getDefaultDisplay() : null;
                    Integer rotation = display != null ? display.getRotation() : null;

                    // Maps the display's rotation constant to degrees; a missing activity, window
                    // manager or display counts as 0.
                    int degrees = 0;

                    if (rotation == null || rotation != Surface.ROTATION_0) {
                        if (rotation != null && rotation == Surface.ROTATION_90) {
                            degrees = 90;
                        } else if (rotation != null && rotation == Surface.ROTATION_180) {
                            degrees = 180;
                        } else if (rotation != null && rotation == Surface.ROTATION_270) {
                            degrees = 270;
                        }
                    }

                    if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        // Front camera: a sensor orientation of 270 with the display at 90 gives
                        // (360 - (360 % 360)) % 360 = 0.
                        this.cameraView.displayRotation = (360 - (cameraInfo.orientation + degrees) % 360) % 360;
                    } else {
                        // Back camera: a sensor orientation of 90 with degrees 0 gives 90.
                        this.cameraView.displayRotation = (cameraInfo.orientation - degrees + 360) % 360;
                    }

                    this.cameraView.camera = Camera.open(i);

                    assert this.cameraView.camera != null;

                    this.cameraView.camera.setDisplayOrientation(this.cameraView.displayRotation);

                    assert this.cameraView.camera != null;

                    Camera.Size resolution = this.cameraView.camera.getParameters().getPreviewSize();

                    //Resize the SurfaceView to maintain aspect ratio with the new width and height.
                    FrameParams frame = BaseView.getViewFrame(surface);
                    // The surface keeps its width and takes its height from the preview's
                    // width-to-height ratio: a 1920 by 1080 preview on a 1080-wide surface gives
                    // 1920.
                    frame.height = (int) ((float) resolution.width / resolution.height * frame.width);

                    assert this.cameraView.cameraContainer != null;

                    // Centres the surface vertically in cameraContainer: a 1600-high container
                    // gives (1600 - 1920) / 2 = -160, so the surface overflows equally above and
                    // below.
                    frame.topMargin = (this.cameraView.cameraContainer.getBounds().height - frame.height) / 2;
                    BaseView.setViewFrame(surface, frame);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        // Guard.
        if (this.cameraView.camera == null) {
            // With no matching camera, or when opening it failed, Camera.open() is used, which
            // returns null when the device has no back-facing camera.
            this.cameraView.camera = Camera.open();
        }

        // Assign camera.
        try {
            if (this.cameraView.camera == null) {
                return;
            }
            this.cameraView.camera.setPreviewDisplay(this.surface.getHolder());
        } catch (IOException e) {
            e.printStackTrace();

            assert this.cameraView.camera != null;
            // If the holder cannot be attached, the camera is released and cleared so nothing
            // later uses it.
            this.cameraView.camera.release();
            this.cameraView.camera = null;
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        if (this.cameraView.camera != null) {
            this.cameraView.camera.stopPreview();
        }

        if (this.cameraView.camera != null) {
            this.cameraView.camera.release();
        }

        // Cleared so a later surfaceCreated opens a camera again instead of reusing a released
        // one.
        this.cameraView.camera = null;
    }
}
