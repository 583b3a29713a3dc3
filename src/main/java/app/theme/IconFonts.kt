package app.theme

import android.graphics.Typeface

/** The icon faces AppBootstrap loads from assets. */
object IconFonts {
    /**
     * Each face stays Typeface.DEFAULT until AppBootstrap loads it from assets.
     */
    @JvmField var iconRegular: Typeface = Typeface.DEFAULT
    @JvmField var iconSolid: Typeface = Typeface.DEFAULT
    @JvmField var iconBrand: Typeface = Typeface.DEFAULT
    @JvmField var iconBrandActive: Typeface = Typeface.DEFAULT
}
