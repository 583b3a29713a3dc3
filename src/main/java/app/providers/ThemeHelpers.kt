/*
 * Converts display units and color strings, picks a typeface and font size for each text style,
 * and renders a string as a square QR code bitmap. makeQrBitmap encodes the text with
 * QRCodeProcessor and paints each module as an equal square cell on a BitmapCanvas, centering that
 * grid when the requested size leaves a remainder. selectQrVersion picks the QR data mode from the
 * characters of the text before asking QRCodeProcessor for a version. Each instance carries a kind
 * code that decides which collection newCollection creates, and the companion holds three nullable
 * shared instance slots.
 */
package app.providers

import android.content.Context
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.util.Log
import app.core.AppUtils
import java.io.Serializable
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.regex.Pattern
import kotlin.math.ceil
import app.drawing.BitmapCanvas
import app.theme.Dimens
import app.theme.TextStyle
import qrcode.internals.QRCodeSquareType
import qrcode.raw.ErrorCorrectionLevel
import qrcode.raw.QRCodeDataType
import qrcode.raw.QRCodeProcessor

class ThemeHelpers {

    @JvmField
    val kind: Int

    constructor(kind: Int) {
        this.kind = kind
    }

    /**
     * The string argument is ignored; kind 7 falls into the default branch of newCollection, so
     * such an instance yields a LinkedHashMap.
     */
    constructor(unused: String) {
        this.kind = 7
    }

    fun logAll(vararg values: Any?) {
        joinWithSpaces(1, *values)
    }

    fun b(value: Int, data: Serializable?) {
    }

    fun d() {
    }

    /**
     * Kind 13 gives an insertion-ordered set, 14 a sorted map that allows concurrent access, and
     * every other kind an insertion-ordered map.
     */
    fun newCollection(): Any? {
        return when (kind) {
            13 -> LinkedHashSet<Any?>()
            14 -> ConcurrentSkipListMap<Any?, Any?>()
            else -> LinkedHashMap<Any?, Any?>()
        }
    }

    companion object {
        @JvmField
        var defaultInstance: ThemeHelpers? = null

        @JvmField
        var altInstance: ThemeHelpers? = null

        @JvmField
        var extraInstance: ThemeHelpers? = null

        @JvmStatic
        fun dpToPx(context: Context, dp: Float): Int {
            var density = context.resources.displayMetrics.density
            // Rounds up, so any fractional pixel becomes a whole one: 10.3 dp at density 1.5 is
            // 15.45, which gives 16.
            return ceil(dp.toDouble() * density).toInt()
        }

        @JvmStatic
        fun parseColor(colorString: String?): Int? {
            if (colorString == null) {
                return null
            }
            if (colorString.startsWith("#")) {
                // Color.parseColor throws IllegalArgumentException for an unknown hex format
                // rather than returning null.
                return Color.parseColor(colorString)
            }

            // Accepts "r,g,b" or "a,r,g,b" in decimal, for example "128,255,0,0" for
            // half-transparent red; toInt throws NumberFormatException on spaces or non-numeric
            // parts.
            val parts = colorString.split(",")
            if (parts.size != 3 && parts.size != 4) {
                return null
            }

            val isAlphaAvailable = parts.size == 4
            val alpha = if (isAlphaAvailable) parts[0].toInt() else 255
            val offset = if (isAlphaAvailable) 1 else 0
            val red = parts[offset].toInt()
            val green = parts[offset + 1].toInt()
            val blue = parts[offset + 2].toInt()
            return Color.argb(alpha, red, green, blue)
        }

        @JvmStatic
        fun makeQrBitmap(maxSize: Int, str: String?): Bitmap? {
            // Returns null when trimming yields null or an empty string, or when maxSize is not
            // positive; the untrimmed string is what gets encoded.
            val trimmed: String = AppUtils.trimOrNull(str) ?: return null
            if (trimmed.length == 0 || maxSize <= 0) {
                return null
            }
            val data = str!!

            val marginRange = 0..25 / 2
            if (marginRange.isEmpty()) {
                throw IllegalArgumentException("Cannot coerce value to an empty range: $marginRange.")
            }

            val errorLevel = ErrorCorrectionLevel.H
            val qrCode = QRCodeProcessor(data)
            val version = selectQrVersion(data, errorLevel)

            val imageSize = qrCode.encode(if (version < 6) 6 else version).size * 25 + 50
            BitmapCanvas(imageSize, imageSize)
            val modules = qrCode.encode()
            // Each cell is maxSize divided by the module count in whole pixels, so maxSize 300
            // with 29 modules gives 10-pixel cells and a 290-pixel grid.
            val gridSize = (maxSize / modules.size) * modules.size

            val gridCanvas = BitmapCanvas(gridSize, gridSize)
            for (moduleRow in modules) {
                for (module in moduleRow) {
                    // The rendered flag keeps each module from being painted more than once.
                    if (!module.rendered) {
                        val left = (maxSize / modules.size) * module.col
                        val top = (maxSize / modules.size) * module.row
                        // Non-margin modules fill their whole cell, black when dark and white
                        // otherwise.
                        if (module.squareInfo.type != QRCodeSquareType.MARGIN) {
                            val color = if (module.dark) Color.BLACK else Color.WHITE
                            gridCanvas.fillRect(left, top, maxSize / modules.size, maxSize / modules.size, color)
                        } else {
                            gridCanvas.fillRect(left, top, 0, 0, Color.WHITE)
                        }
                        module.rendered = true
                    }
                }
            }
            // Center the grid when the requested size is not a multiple of the module count
            if (gridCanvas.width != maxSize) {
                val finalQr = BitmapCanvas(maxSize, maxSize)
                // Continuing the example, the offset is 300 / 2 - 290 / 2 = 5, leaving 5 pixels on
                // each side.
                finalQr.canvas.drawBitmap(gridCanvas.bitmap, (maxSize / 2 - gridCanvas.width / 2).toFloat(), (maxSize / 2 - gridCanvas.width / 2).toFloat(), null)
                return finalQr.bitmap
            }

            return gridCanvas.bitmap
        }

        @JvmStatic
        fun spToPx(context: Context, sp: Float): Float {
            var scaledDensity = context.resources.displayMetrics.scaledDensity
            // Unlike dpToPx, the result is not rounded.
            return sp * scaledDensity
        }

        @JvmStatic
        fun withAlpha(color: Int, alpha: Float): Int {
            // Keeps the RGB bits and replaces the alpha byte, so alpha 0.5 becomes 127 (0x7F) in
            // the top byte.
            return color and 0x00FFFFFF or ((alpha * 255).toInt() shl 24)
        }

        @JvmStatic
        fun getTypeface(type: TextStyle): Typeface {
            // The section title is bold and the five headline styles use the wide bold face.
            return when (type) {
                TextStyle.Section -> getBoldTypeface()
                TextStyle.h1, TextStyle.h2, TextStyle.h3, TextStyle.h4, TextStyle.h5 -> Dimens.fontBoldWide
                else -> Dimens.fontDefault
            }
        }

        @JvmStatic
        fun getBoldTypeface(): Typeface {
            return Dimens.fontBold
        }

        @JvmStatic
        fun getFontSize(type: TextStyle): Float {
            // Headlines step down from h1 (largest) to h5; the copy styles follow their names.
            return when (type) {
                TextStyle.Section, TextStyle.h3 -> Dimens.fontSizeL
                TextStyle.h1 -> Dimens.fontSizeXxl
                TextStyle.h2 -> Dimens.fontSizeXl
                TextStyle.copySmall, TextStyle.h5 -> Dimens.fontSizeS
                TextStyle.copyTiny -> Dimens.fontSizeXs
                else -> Dimens.fontSizeM
            }
        }

        // Values are only joined when the level is at least 3
        @JvmStatic
        fun joinWithSpaces(level: Int, vararg values: Any?): String {
            if (3 > level) {
                return ""
            }
            val sb = StringBuilder()
            sb.append("")

            var count = 0
            for (value in values) {
                count++
                if (count > 1) {
                    // A space goes before every value except the first; nulls are appended as
                    // "null", so (3, "a", null, 2) gives "a null 2".
                    sb.append(" ")
                }
                sb.append(value)
            }
            sb.append("")
            return sb.toString()
        }

        @JvmStatic
        fun selectQrVersion(data: String, eccLevel: ErrorCorrectionLevel): Int {
            val mode: QRCodeDataType
            // Digits only select NUMBERS, and text within the QR alphanumeric set (digits,
            // uppercase letters, space and $%*+-./:) selects UPPER_ALPHA_NUM. Anything else, such
            // as lowercase "hello", selects DEFAULT.
            if (Pattern.compile("^[0-9A-Z $%*+\\-./:]+$").matcher(data).matches()) {
                mode = if (Pattern.compile("^\\d+$").matcher(data).matches()) {
                    QRCodeDataType.NUMBERS
                } else {
                    QRCodeDataType.UPPER_ALPHA_NUM
                }
            } else {
                mode = QRCodeDataType.DEFAULT
            }

            // The first version (1 to 40) whose capacity for this error level and mode holds the
            // data.
            return QRCodeProcessor.typeForDataAndECL(data, eccLevel, mode)
        }
    }
}
