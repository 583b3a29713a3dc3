/*
 * Tests of media: files downloaded into the app's files directory, the pictures grid handing off
 * to FileViewActivity, and the photobooth. Each photobooth test picks a ShadowCamera subclass
 * through @Config, which makes the camera deliver a small JPEG, spoil its first shot, or be
 * unavailable. openPhotobooth prepares a camera of the given facing, grants the camera permission
 * and opens the page. It then fires the preview surface's callbacks by hand so the camera can
 * start before the test touches the capture button.
 */
package com.alsator.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import app.core.AppUtils;
import app.template.PhotoboothView;
import app.theme.Dimens;

import com.alsator.template.valueObjects.ContainerPhotobooth;
import com.alsator.template.valueObjects.ContainerPhotoboothShare;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/** Jobs 12, 22, 23 and 24: media files downloaded from the server, the pictures grid, the file viewer and the photobooth. */
public class MediaTest extends OnboardedTest
{
    @Test
    public void homeImagesAreDownloadedIntoTheFilesDirectory() throws Exception
    {
        // File.list returns null when the directory does not exist, hence the not-null check
        // before streaming.
        final String[] files = AppUtils.directoryFiles.list();
        assertNotNull(files);
        assertTrue(Arrays.toString(files), Arrays.stream(files).anyMatch(name -> name.endsWith(".png")));

        // A PNG scaled to its view's width ("name.png.<width>") is still written as a PNG.
        final File[] scaled = AppUtils.directoryFiles.listFiles((dir, name) -> name.matches(".*\\.png\\.\\d+"));
        // The pattern matches names that continue after ".png" with a dot and digits, such as
        // "logo.png.360".
        assertTrue(Arrays.toString(files), scaled.length > 0);
        // Every PNG starts with the signature byte 0x89; a JPEG would start with 0xFF. (byte) 0x89
        // is -119, and both sides widen to long in assertEquals.
        for (final File file : scaled)
            assertEquals(file.getName(), (byte) 0x89, Files.readAllBytes(file.toPath())[0]);
    }

    @Test
    public void pictureOpensInTheFileViewerWithAllPicturesAndIsShared()
    {
        app.tapTab(2);
        app.tap("Pictures");
        // Only a preview with a width above zero has been laid out on screen, so the first such
        // preview is touched.
        app.touch(app.all(app.overlay.FilePreviewView.class).stream().filter(preview -> preview.getWidth() > 0).findFirst().get());

        final Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(FileViewActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records started activities, so the viewer is built from the captured
        // intent and set up here.
        final FileViewActivity viewer = Robolectric.buildActivity(FileViewActivity.class, intent).setup().get();
        app.settle();
        // The viewer pages through all three pictures and opens at index 0, the picture that was
        // touched.
        assertEquals(3, viewer.viewPager.getAdapter().getCount());
        assertEquals(0, viewer.viewPager.getCurrentItem());

        // Share must start a send intent, and close must finish the viewer.
        viewer.shareButton.performClick();
        assertEquals(Intent.ACTION_SEND, shadowOf(app.activity).getNextStartedActivity().getAction());
        viewer.closeButton.performClick();
        assertTrue(viewer.isFinishing());
    }

    /** A device's back camera: Robolectric's hands the picture callback no bytes, this one a small JPEG. */
    @Implements(Camera.class)
    public static class CameraTakingPictures extends ShadowCamera
    {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
        {
            // A 400 by 300 bitmap filled with blue and compressed as a JPEG at quality 90 goes to
            // the jpeg callback; the shutter and raw callbacks are never called.
            final Bitmap shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            shot.eraseColor(Color.BLUE);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    /** Opens the photobooth with one camera of this facing, as the user allows the camera, and brings up its preview's surface. */
    private PhotoboothView openPhotobooth(final int facing)
    {
        // Registers a single camera with id 0 and the given facing, and grants the camera
        // permission so no permission prompt appears.
        final Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(app.activity.getApplication()).grantPermissions("android.permission.CAMERA");
        app.tap("Moments");
        // The preview's surface comes up, as a device's window does.
        final ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(app.all(SurfaceView.class).get(0)).getFakeSurfaceHolder();
        // The fake holder does not fire its callbacks itself, so each one gets created and then
        // changed with format 0 and a size of 300 by 300.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
        {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 300, 300);
        }
        app.settle();
        return app.all(PhotoboothView.class).get(0);
    }

    @Test
    @Config(shadows = CameraTakingPictures.class)
    public void photoboothShotIsSharedAndPostedToTheFeed()
    {
        // A successful back-camera shot moves the booth on to its share page.
        app.touch(openPhotobooth(Camera.CameraInfo.CAMERA_FACING_BACK).buttonCapture);
        assertTrue(app.model().containerStack.peek() instanceof ContainerPhotoboothShare);

        app.tap("Share");
        final Intent shared = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The shared stream is the saved file photobooth.jpg.
        assertTrue(shared.getExtras().get(Intent.EXTRA_STREAM).toString().endsWith("photobooth.jpg"));

        app.tap("Download");
        // After Download, sending a caption posts one message to the feed, carrying the text and a
        // resource.
        final int before = app.server.messages.size();
        app.send("Our booth picture");
        assertEquals(before + 1, app.server.messages.size());
        final Map<String, Object> post = app.server.messages.values().stream().reduce((first, last) -> last).get();
        assertEquals("Our booth picture", post.get("Text"));
        assertNotNull(post.get("Resource"));
    }

    /** A camera whose first shot comes as bytes that do not decode; later shots are fine. */
    @Implements(Camera.class)
    public static class CameraSpoilingTheFirstShot extends CameraTakingPictures
    {
        /**
         * Per shadow instance: false until the first shot, after which every shot is handed to the
         * parent's JPEG.
         */
        private boolean spoilt;

        @Override
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
        {
            if (spoilt)
            {
                super.takePicture(shutter, raw, jpeg);
                return;
            }
            spoilt = true;
            // Three bytes that no image decoder can read.
            jpeg.onPictureTaken(new byte[] {1, 2, 3}, null);
        }
    }

    @Test
    @Config(shadows = CameraSpoilingTheFirstShot.class)
    public void photoboothTakesAnotherShotAfterOneThatDoesNotDecode()
    {
        final PhotoboothView booth = openPhotobooth(Camera.CameraInfo.CAMERA_FACING_BACK);
        app.touch(booth.buttonCapture);
        // After the spoilt shot the booth stays open, and a second touch moves on to the share
        // page.
        assertTrue(app.model().containerStack.peek() instanceof ContainerPhotobooth);

        app.touch(booth.buttonCapture);
        assertTrue(app.model().containerStack.peek() instanceof ContainerPhotoboothShare);
    }

    /** A device whose only camera, a front one, is in use by another app. */
    @Implements(Camera.class)
    public static class CameraInUse extends ShadowCamera
    {
        /**
         * Opening by id throws, as the platform does when the camera service is busy.
         */
        @Implementation
        protected static Camera open(int cameraId)
        {
            throw new RuntimeException("Fail to connect to camera service");
        }

        /**
         * The no-argument open returns null, as the platform does when there is no back camera.
         */
        @Implementation
        protected static Camera open()
        {
            return null;
        }
    }

    @Test
    @Config(shadows = CameraInUse.class)
    public void photoboothStaysOpenWhenItsCameraIsInUse()
    {
        final PhotoboothView booth = openPhotobooth(Camera.CameraInfo.CAMERA_FACING_FRONT);

        // The booth keeps no camera and still stays on top instead of closing.
        assertNull(booth.camera);
        assertTrue(app.model().containerStack.peek() instanceof ContainerPhotobooth);
    }

    /** A screen too short for its width to hold the square picture, the frames and the capture bar below one another. */
    @Test
    @Config(qualifiers = "w2000dp-h2400dp")
    public void photoboothFitsItsCaptureBarAboveTheBottomBarOnAShortScreen()
    {
        // On this wide screen the Moments row may start off screen, so the list is scrolled half
        // its height at a time, at most 20 times, until the row appears.
        final android.widget.ListView home = app.all(android.widget.ListView.class).get(0);
        for (int i = 0; i < 20 && app.find("Moments") == null; i++)
        {
            home.scrollListBy(home.getHeight() / 2);
            app.settle();
        }
        final PhotoboothView booth = openPhotobooth(Camera.CameraInfo.CAMERA_FACING_BACK);
        final int[] page = new int[2];
        booth.getLocationInWindow(page);
        final int[] capture = new int[2];
        booth.buttonCapture.getLocationInWindow(capture);
        // The capture button's bottom relative to the booth's top: its window y minus the booth's
        // window y, plus the button's height.
        final int captureBottom = capture[1] - page[1] + booth.buttonCapture.getHeight();
        final View picture = booth.viewImageSelected;

        // The capture button must end above the strip of one button height at the booth's bottom.
        assertTrue(captureBottom + " below the bottom bar", captureBottom <= booth.getHeight() - Dimens.buttonHeight);
        assertTrue(picture.getRight() + " > " + booth.getWidth(), picture.getRight() <= booth.getWidth());
        // The picture is centred within 1 px; with a booth 2000 wide, left 400 and right 1600 give
        // the centre 1000.
        assertEquals(booth.getWidth() / 2, (picture.getLeft() + picture.getRight()) / 2, 1);
        // The picture must end above the scroll view of frames.
        assertTrue(picture.getBottom() < booth.imagesScrollView.getTop());
    }
}
