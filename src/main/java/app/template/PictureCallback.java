/*
 * Turns a raw camera capture into a JPEG that combines the photo with the owner's selected
 * overlay, then hands the saved file to the owner container's capture command. The photo is
 * decoded, rotated, mirrored for the front camera, scaled to a common width and cropped to the
 * overlay's height, and the overlay is drawn on top. On each early failure, or when no command
 * accepts the file, the owner's capturing flag is reset to false.
 */
package app.template;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;

import com.alsator.template.valueObjects.ContainerImage;

import app.core.AppUtils;
import app.core.ImageHelper;
import app.overlay.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class PictureCallback implements Camera.PictureCallback {

    // Variables.
    public final PhotoboothView owner;

    public PictureCallback(PhotoboothView owner) {
        this.owner = owner;
    }

    @Override
    public final void onPictureTaken(byte[] data, Camera camera) {
        if (data == null) {
            owner.capturing = false;
            return;
        }

        // Evaluate.
        int dimension = 1000 > owner.getBounds().width ? owner.getBounds().width : 1000;

        // Decode.
        Bitmap photo = ImageHelper.decodeSampled(ImageHelper.shared, this.owner.getContext(), new Size(dimension, dimension), null, data, 12);
        // dimension is the view width capped at 1000, so a 720-wide view gives 720 and a 1200-wide
        // view gives 1000. A failed decode ends the capture.
        if (photo == null) {
            owner.capturing = false;
            return;
        }

        // Decode (again).
        Bitmap overlay = owner.decodeImage((ContainerImage) owner.photoboothContainer.photos.get(owner.selectedIndex), new Size(dimension, dimension));
        // The overlay is the selected photo entry. If it cannot be decoded, the already decoded
        // photo is recycled before returning.
        if (overlay == null) {
            photo.recycle();
            owner.capturing = false;
            return;
        }

        // Guard: Rotation.
        if (owner.displayRotation != 0) {
            Matrix matrix = new Matrix();
            // Rotates around the photo's centre by the displayRotation worked out when the camera
            // was opened.
            matrix.setRotate(owner.displayRotation, photo.getWidth() / 2f, photo.getHeight() / 2f);

            Bitmap work = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);

            photo.recycle();
            photo = work;
        }

        // Guard: Mirror.
        if (owner.selectedFacing != null && owner.selectedFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            Matrix matrix = new Matrix();
            // For the front camera the image is flipped by scaling y by -1 about its centre.
            matrix.postScale(1, -1, photo.getWidth() / 2f, photo.getHeight() / 2f);

            Bitmap work = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);

            photo.recycle();
            photo = work;
        }

        // Guard: Size.
        if (overlay.getWidth() != dimension) {
            // Both bitmaps are scaled to width dimension, keeping aspect ratio and rounding
            // heights up: a 1500 by 2000 photo at dimension 1000 becomes 1000 by 1334.
            float scale = dimension / (float) overlay.getWidth();
            overlay = Bitmap.createScaledBitmap(overlay, (int) Math.ceil(overlay.getWidth() * scale), (int) Math.ceil(overlay.getHeight() * scale), true);
        }

        if (photo.getWidth() != dimension) {
            float scale = dimension / (float) photo.getWidth();

            Bitmap work = Bitmap.createScaledBitmap(photo, (int) Math.ceil(photo.getWidth() * scale), (int) Math.ceil(photo.getHeight() * scale), true);

            photo.recycle();
            photo = work;
        }

        // Guard: Crop.
        if (photo.getHeight() > overlay.getHeight()) {
            // Cuts a band of the overlay's height from the vertical middle: with heights 1334 and
            // 1000 it starts at y 167.
            Bitmap work = Bitmap.createBitmap(photo, 0, (photo.getHeight() - overlay.getHeight()) / 2, photo.getWidth(), overlay.getHeight());

            photo.recycle();
            photo = work;
        }

        // Merge.
        Bitmap result = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), photo.getConfig());

        // The result has the photo's size and config. The photo is drawn first, then the overlay
        // over it at the origin with bitmap filtering.
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(photo, new Matrix(), null);
        canvas.drawBitmap(overlay, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

        // Dispose.
        photo.recycle();
        overlay.recycle();

        File path = new File(AppUtils.getDirectoryShares(), "photobooth.jpg");

        {
            FileOutputStream stream = null;

            try {
                stream = new FileOutputStream(path);
                result.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            } catch (Exception e) {
                e.printStackTrace();
                // A failed write clears path, so the capture command receives null.
                path = null;
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Dispose.
        result.recycle();

        // Broadcast!
        if (owner.photoboothContainer.captureCommand == null || !owner.photoboothContainer.captureCommand.execute(path, false)) {
            // capturing stays set only when a capture command exists and returns true for the
            // path.
            owner.capturing = false;
        }
    }
}
