/*
 * Decodes image files or byte arrays downsampled toward a target Size, rewrites EXIF-rotated
 * photos upright into the shares directory, compares nullable dates, and maps integer codes to
 * ContainerRole. decodeSampled makes two BitmapFactory passes: one reads only the dimensions to
 * pick a power-of-two sample size, and the next decodes pixels with it. decodeSampledFile feeds it
 * a file. correctOrientation returns its input unchanged when the file is missing, the EXIF read
 * fails, no rotation is needed or the write fails.
 */
package app.core;

import app.overlay.Size;
import com.alsator.template.valueObjects.ContainerRole;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Locale;

public final class ImageHelper {
    public static final ImageHelper shared = new ImageHelper();

    // Null dates sort before non-null dates.
    public static int compareDates(Date date1, Date date2) {
        // Starts at -1, which covers the only case the branches leave unchecked: date1 null and
        // date2 non-null.
        int result = -1;
        if (date1 == null && date2 == null) {
            result = 0;
        } else if (date1 != null && date2 == null) {
            result = 1;
        } else if (date1 != null) {
            Intrinsics.checkNotNull(date1);
            Intrinsics.checkNotNull(date2);
            result = date1.compareTo(date2);
        }
        return result;
    }

    // Bits of defaultsMask mark arguments that take their default value (null).
    public static Bitmap decodeSampled(ImageHelper helper, Context context, Size size, File file, byte[] bytes, int defaultsMask) {
        Bitmap bitmap = null;
        if ((defaultsMask & 4) != 0) {
            file = null;
        }
        if ((defaultsMask & 0x10) != 0) {
            bytes = null;
        }
        // Returns null when neither source is given or a given file does not exist; when both are
        // given, the file wins and bytes are ignored.
        if ((file != null || bytes != null) && (file == null || file.exists())) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            int sampleSize = 1;
            // First pass reads only the image dimensions.
            options.inJustDecodeBounds = true;
            if (file != null) {
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            } else if (bytes != null) {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            }
            int outWidth = options.outWidth;
            int outHeight = options.outHeight;
            int maxWidth = size.width;
            int maxHeight = size.height;
            // Doubles the sample size while both halved dimensions, divided by it, still exceed
            // the limits. For example, 4000x3000 into 1000x750 halves to 2000x1500; since 2000/1 >
            // 1000 and 1500/1 > 750, it becomes 2, then 2000/2 is not > 1000, so it stays 2.
            if (outHeight > maxHeight || outWidth > maxWidth) {
                int halfHeight = outHeight / 2;
                int halfWidth = outWidth / 2;
                for (; halfHeight / sampleSize > maxHeight && halfWidth / sampleSize > maxWidth; sampleSize *= 2) {}
            }
            options.inSampleSize = sampleSize;
            // Second pass decodes the pixels at the chosen sample size; the result can still
            // exceed the target, since only powers of two are used.
            options.inJustDecodeBounds = false;
            if (file != null) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            } else if (bytes != null) {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            }
        }
        return bitmap;
    }

    public Bitmap decodeSampledFile(Context context, File file, Size size) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Mask 24 sets bit 0x10, forcing bytes to null, and leaves bit 4 clear so the file is
        // kept.
        return decodeSampled(this, context, size, file, null, 24);
    }

    public static File correctOrientation(File sourceImageFile) {
        if (!sourceImageFile.exists()) {
            return sourceImageFile;
        }
        int orientation;
        try {
            orientation = new ExifInterface(sourceImageFile.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            return sourceImageFile;
        }
        int rotation = 0;
        // Only the three pure-rotation EXIF values map to an angle; normal, flipped or transposed
        // orientations leave 0, and the source is returned.
        if (orientation != ExifInterface.ORIENTATION_ROTATE_180) {
            if (orientation != ExifInterface.ORIENTATION_ROTATE_90) {
                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotation = 270;
                }
            } else {
                rotation = 90;
            }
        } else {
            rotation = 180;
        }
        if (rotation == 0) {
            return sourceImageFile;
        }
        Bitmap fullBitmap = BitmapFactory.decodeFile(sourceImageFile.getPath());
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotatedBitmap = Bitmap.createBitmap(fullBitmap, 0, 0, fullBitmap.getWidth(), fullBitmap.getHeight(), matrix, true);
        Intrinsics.checkNotNullExpressionValue(rotatedBitmap, "createBitmap(...)");
        // The full-size source is freed as soon as the rotated copy exists, so only one large
        // bitmap stays alive.
        fullBitmap.recycle();
        // Output goes to a fixed name per extension in the shares directory, so each call
        // overwrites the previous corrected image of that type.
        File destinationImage = new File(AppUtils.getDirectoryShares(), "corrected.".concat(FilesKt.getExtension(sourceImageFile)));
        try {
            FileOutputStream out = new FileOutputStream(destinationImage);
            String path = destinationImage.getPath();
            Intrinsics.checkNotNullExpressionValue(path, "getPath(...)");
            String lowerPath = path.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerPath, "toLowerCase(...)");
            // Writes PNG when the path ends in .png in any letter case, otherwise JPEG, both at
            // quality 100.
            rotatedBitmap.compress(StringsKt.endsWith(lowerPath, ".png", false) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            return destinationImage;
        } catch (Exception e) {
            // Any failure while opening or writing the file falls back to the uncorrected source.
            return sourceImageFile;
        } finally {
            // The rotated bitmap is recycled on both the success and the failure path.
            rotatedBitmap.recycle();
        }
    }

    public static ContainerRole fromCode(Integer code) {
        // A null code yields null without touching the lookup table.
        if (code != null) {
            return ContainerRole.byCode.get(code);
        }
        return null;
    }
}
