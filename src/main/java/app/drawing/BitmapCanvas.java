/*
 * Wraps an ARGB_8888 bitmap of the given size with a Canvas that draws into it, and fills
 * rectangles on it with Paint objects reused per color. The constructor creates the bitmap and
 * canvas once. Each fillRect call then looks up or creates the paint for its color and draws
 * straight onto the bitmap.
 */
package app.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

import kotlin.jvm.internal.Intrinsics;

public final class BitmapCanvas {
	public final int width;
	public final Bitmap bitmap;
	public final Canvas canvas;
	// Paints cached by their color.
	public final LinkedHashMap paints;

	static {
		// Collects the names of all compress formats; the resulting array is not used further.
		Bitmap.CompressFormat[] formats = Bitmap.CompressFormat.values();
		Collection collection = new ArrayList<>(formats.length);
		for (Bitmap.CompressFormat format : formats) {
			collection.add(format.name());
		}
		String[] formatNames = (String[]) collection.toArray(new String[0]);
	}

	public BitmapCanvas(int width, int height) {
		this.width = width;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");
		this.bitmap = bitmap;
		// The canvas is bound to this bitmap, so every draw call changes the bitmap's pixels
		// directly.
		this.canvas = new Canvas(this.bitmap);
		this.paints = new LinkedHashMap<>();
	}

	public final void fillRect(int x, int y, int width, int height, int color) {
		Canvas canvas = this.canvas;
		// Rect takes right and bottom edges, so x=10, y=5, width=20, height=8 gives Rect(10, 5,
		// 30, 13).
		Rect rect = new Rect(x, y, width + x, height + y);
		Paint.Style style = Paint.Style.FILL;
		Intrinsics.checkNotNullParameter(style, "paintStyle");
		LinkedHashMap paints = this.paints;
		Integer key = color;
		Object cached = paints.get(key);
		if (cached == null) {
			Paint paint = new Paint();
			cached = paint;
			paint.setColor(color);
			paints.put(key, cached);
		}
		Paint fillPaint = (Paint) cached;
		// Style and stroke width are set on every call, so a reused paint fills the same way
		// however it was last set.
		if (fillPaint.getStyle() != style) {
			fillPaint.setStyle(style);
		}
		fillPaint.setStrokeWidth(0.0f);
		canvas.drawRect(rect, fillPaint);
	}
}
