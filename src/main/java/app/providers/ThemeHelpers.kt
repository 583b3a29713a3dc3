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
import theme.Dimens
import theme.Styles

class ThemeHelpers : I.e_2, i2.a_2, w1.n_2 {

    @JvmField
    val kind: Int

    constructor(kind: Int) {
        this.kind = kind
    }

    constructor(s: String) {
        // The string argument is not used. This constructor always sets kind 7.
        this.kind = 7
    }

    constructor(source: J2.d_2) {
        this.kind = 8
        CopyOnWriteArrayList<Any?>()
    }

    fun logAll(vararg os: Any?) {
        // Level 1 is below the threshold in joinWithSpaces, so this always produces an empty
        // string.
        joinWithSpaces(1, *os)
    }

    override fun b(value: Int, data: Serializable?) {
    }

    override fun d() {
    }

    override fun get(): Any? {
        return when (kind) {
            11 -> "com.google.android.datatransport.events"
            else -> w0.b_2(1)
        }
    }

    override fun j(): Any? {
        // Each call returns a new empty collection chosen by kind.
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
            // Rounding up keeps small positive dp values from collapsing to 0 px. For example, 1
            // dp at density 1.5 becomes 2 px.
            return ceil(dp.toDouble() * density).toInt()
        }

        @JvmStatic
        fun parseColor(colorString: String?): Int? {
            if (colorString == null) {
                return null
            }
            if (colorString.startsWith("#")) {
                // Hex input goes straight to Color.parseColor, which throws on malformed strings
                // instead of returning null.
                return Color.parseColor(colorString)
            }

            // Accepts "r,g,b" or "a,r,g,b" with decimal parts, and alpha defaults to 255. For
            // example, "128,255,0,0" is half-transparent red. Non-numeric parts throw
            // NumberFormatException from toInt.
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
        fun findMatchingSignature(
            packageInfo: PackageInfo,
            vararg knownSignatures: B0.l_2
        ): B0.l_2? {
            // A null signatures array returns null before the size check.
            val signatures = packageInfo.signatures ?: return null

            // Exactly one signature is required. Any other count returns null, even when one of
            // the signatures would match.
            if (packageInfo.signatures.size != 1) {
                Log.w("GoogleSignatureVerifier", "Package has more than one signature.")
                return null
            }

            val packageSignature = B0.m_2(packageInfo.signatures[0].toByteArray())
            for (i in 0 until knownSignatures.size) {
                if (knownSignatures[i] == packageSignature) {
                    return knownSignatures[i]
                }
            }

            return null
        }

        @JvmStatic
        fun isTrustedPackage(packageInfo: PackageInfo?): Boolean {
            // For the two listed package names, all known signatures are tried only when one of
            // the 0x81 flag bits is set. Otherwise only the first known signature is tried. Other
            // packages always try all of them, and a null package returns false.
            var shouldCheckAllSignatures = true
            if (packageInfo == null) {
                shouldCheckAllSignatures = true
            } else if ("com.android.vending" == packageInfo.packageName || "com.google.android.gms" == packageInfo.packageName) {
                shouldCheckAllSignatures =
                    packageInfo.applicationInfo != null && packageInfo.applicationInfo.flags and 0x81 != 0
            }

            return packageInfo != null && packageInfo.signatures != null &&
                (if (shouldCheckAllSignatures) {
                    findMatchingSignature(packageInfo, *B0.n_2.a)
                } else {
                    findMatchingSignature(packageInfo, B0.n_2.a[0])
                }) != null
        }

        @JvmStatic
        fun makeQrBitmap(maxSize: Int, str: String?): Bitmap? {
            val trimOrNull: String = AppUtils.trimOrNull(str) ?: return null
            if (trimOrNull.length == 0 || maxSize <= 0) {
                return null
            }
            val data = str!!

            val marginRange = 0..25 / 2
            if (marginRange.isEmpty()) {
                throw IllegalArgumentException("Cannot coerce value to an empty range: $marginRange.")
            }

            val errorLevel = R2.a_2.VERY_HIGH
            val qrCode = R2.d_2(data, E0.h_2(5))
            val version = selectQrVersion(data, errorLevel)

            val imageSize = R2.d_2.a(qrCode, if (version < 6) 6 else version, 2).size * 25 + 50
            S2.a_2(imageSize, imageSize)
            val requestedWidth = R2.d_2.a(qrCode, 0, 3)
            // The cell size is maxSize divided by the module count, rounded down, so the grid is
            // the largest multiple of the module count that fits. For example, maxSize 100 with 33
            // modules gives 3 px cells and a 99 px grid.
            val gridSize = (maxSize / requestedWidth.size) * requestedWidth.size

            val blankBitmap = S2.a_2(gridSize, gridSize)
            for (nextList in requestedWidth) {
                for (nextBit in nextList) {
                    if (!nextBit.i) {
                        val left = (maxSize / requestedWidth.size) * nextBit.c_2
                        val top = (maxSize / requestedWidth.size) * nextBit.b
                        // Margin modules get a zero-size white fill, so only non-margin modules
                        // paint black or white cells.
                        if (nextBit.e.a != Q2.g_2.MARGIN) {
                            val paint = if (nextBit.a) Color.BLACK else Color.WHITE
                            blankBitmap.a(left, top, maxSize / requestedWidth.size, maxSize / requestedWidth.size, paint)
                        } else {
                            blankBitmap.a(left, top, 0, 0, Color.WHITE)
                        }
                        // Setting this flag makes the check above skip the module if it comes up
                        // again.
                        nextBit.i = true
                    }
                }
            }
            // Center the grid when the requested size is not a multiple of the module count
            if (blankBitmap.a != maxSize) {
                val finalQr = S2.a_2(maxSize, maxSize)
                // Offset example: maxSize 100 and a 99 px grid give 50 - 49 = 1 px on each axis.
                // Integer division can make the two sides differ by a pixel.
                finalQr.c.drawBitmap(blankBitmap.b as Bitmap, (maxSize / 2 - blankBitmap.a / 2).toFloat(), (maxSize / 2 - blankBitmap.a / 2).toFloat(), null)
                return finalQr.b as? Bitmap
            }

            return blankBitmap.b as? Bitmap
        }

        @JvmStatic
        fun spToPx(context: Context, sp: Float): Float {
            var scaledDensity = context.resources.displayMetrics.scaledDensity
            return sp * scaledDensity
        }

        @JvmStatic
        fun withAlpha(color: Int, alpha: Float): Int {
            // The alpha fraction replaces the top byte of the color. For example, 0.5 gives (0.5 *
            // 255).toInt() = 127, so 0xFF0000 becomes 0x7FFF0000.
            return color and 0x00FFFFFF or ((alpha * 255).toInt() shl 24)
        }

        @JvmStatic
        fun getTypeface(type: Styles): Typeface {
            // The mapping keys on enum ordinals, so reordering or inserting Styles constants
            // changes which font each style gets.
            return when (type.ordinal) {
                5 -> getBoldTypeface()
                7, 8, 9, 10, 11 -> Dimens.fontExtendedBold
                else -> Dimens.fontDefault
            }
        }

        @JvmStatic
        fun getBoldTypeface(): Typeface {
            return Dimens.fontBold
        }

        @JvmStatic
        fun getFontSize(type: Styles): Float {
            // Same ordinal dependency as getTypeface: the sizes follow the declaration order of
            // Styles.
            return when (type.ordinal) {
                1, 5 -> Dimens.valueTextSize
                4 -> Dimens.sectionSize
                3 -> Dimens.titleBigSize
                7 -> Dimens.textMediumSize
                8 -> Dimens.textSmallSize
                9 -> Dimens.textTinySize
                11 -> Dimens.textSuperSize
                12 -> Dimens.textBigSize
                13 -> Dimens.textHugeSize
                else -> Dimens.defaultTextSize
            }
        }

        // Values are only joined when the level is at least 3
        @JvmStatic
        fun joinWithSpaces(level: Int, vararg os: Any?): String {
            if (3 > level) {
                return ""
            }
            val sb = StringBuilder()
            sb.append("")

            var count = 0
            for (obj in os) {
                count++
                if (count > 1) {
                    sb.append(" ")
                }
                sb.append(obj)
            }
            sb.append("")
            return sb.toString()
        }

        @JvmStatic
        fun selectQrVersion(data: String, eccLevel: R2.a_2): Int {
            val mode: R2.c
            // Digits-only data uses the numeric mode. Data limited to uppercase letters, digits
            // and " $%*+-./:" uses the alphanumeric mode. Anything else uses the default mode.
            if (Pattern.compile("^[0-9A-Z $%*+\\-./:]+$").matcher(data).matches()) {
                mode = if (Pattern.compile("^\\d+$").matcher(data).matches()) {
                    R2.c.NUMBERS
                } else {
                    R2.c.UPPER_ALPHA_NUM
                }
            } else {
                mode = R2.c.DEFAULT
            }

            val encoderResult: Q2.h_2 =
                when (mode) {
                    R2.c.NUMBERS -> Q2.b_2(1, data)
                    R2.c.UPPER_ALPHA_NUM -> Q2.b_2(0, data)
                    R2.c.DEFAULT -> Q2.a_2(data)
                }

            val bits = encoderResult.a()
            for (version in 1 until eccLevel.b) {
                // Returns the first version whose capacity entry, indexed by version - 1, error
                // level ordinal and mode ordinal, holds the bit count. If no version below
                // eccLevel.b fits, the result falls back to 40.
                if (bits <= Q2.j_2.b[version - 1][eccLevel.ordinal][mode.ordinal]) {
                    return version
                }
            }

            return 40
        }
    }
}
