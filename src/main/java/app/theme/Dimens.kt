package app.theme

import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface

/**
 * The app's one holder of fonts, sizes, spacing, radii and colours. AppBootstrap fills the fonts
 * and the size scales at start; LayoutTask fills the window insets. Colours are fixed here.
 */
object Dimens {
    // Text faces (AppBootstrap: one variable font, weight/width axes).
    @JvmField var fontRegular: Typeface = Typeface.DEFAULT
    /**
     * Until AppBootstrap replaces them, every face here is a platform default.
     */
    @JvmField var fontBold: Typeface = Typeface.DEFAULT_BOLD
    @JvmField var fontBoldWide: Typeface = Typeface.DEFAULT_BOLD
    @JvmField var fontWideRegular: Typeface = Typeface.DEFAULT
    @JvmField var fontMedium: Typeface = Typeface.DEFAULT
    @JvmField var fontDefault: Typeface = Typeface.DEFAULT

    // Text sizes in px.
    @JvmField var fontSizeXxl: Float = 0f
    /**
     * Every size starts at 0 and only holds a usable value once AppBootstrap has filled it.
     */
    @JvmField var fontSizeXl: Float = 0f
    @JvmField var fontSizeL: Float = 0f
    @JvmField var fontSizeM: Float = 0f
    @JvmField var fontSizeS: Float = 0f
    @JvmField var fontSizeXs: Float = 0f
    @JvmField var fontSizeXxs: Float = 0f
    @JvmField var fontSizeXxxs: Float = 0f

    // Spacing steps in px (10, 12, 14, 16, 20, 24, 28, 48, 54 sp); the steps views place by are whole pixels.
    @JvmField var spacing: Int = 0
    /**
     * The Float steps keep fractions; round them before using one as a pixel position.
     */
    @JvmField var spacingXxs: Float = 0f
    @JvmField var spacingXs: Float = 0f
    @JvmField var margin: Int = 0
    @JvmField var spacingM: Float = 0f
    @JvmField var spacingL: Float = 0f
    @JvmField var spacingXl: Float = 0f
    @JvmField var spacingXxl: Int = 0
    @JvmField var spacingXxxl: Float = 0f

    // Corner radii, button heights and the small icon margin in px.
    @JvmField var radiusL: Int = 0
    @JvmField var radiusM: Int = 0
    @JvmField var radiusS: Int = 0
    @JvmField var radiusXs: Int = 0
    @JvmField var radiusXxs: Int = 0
    @JvmField var buttonHeight: Int = 0
    @JvmField var buttonHeightS: Int = 0
    @JvmField var buttonHeightL: Int = 0
    @JvmField var unit: Int = 0

    // Window insets (LayoutTask).
    @JvmField var statusBarHeight: Int = 0
    /**
     * Both insets read 0 until LayoutTask sets them, so layout done earlier leaves no room for the
     * bars.
     */
    @JvmField var bottomInset: Int = 0

    /** Widths above this many px (600 dp) get the wide layout. */
    @JvmField var breakpointWidth: Int = (600 * Resources.getSystem().displayMetrics.density).toInt()

    /** Bar look of the tab bar. */
    @JvmField var tabStyle: TabStyle = TabStyle.Light

    // Palette: each colour tells one thing or one control state apart; text on
    // backgroundColor stays readable in black, on accentColor/selectedColor in white.
    @JvmField var accentColor: Int = Color.rgb(0x15, 0x65, 0xC0)
    /**
     * Color.rgb sets full alpha, so every palette colour here is opaque.
     */
    @JvmField var backgroundColor: Int = Color.WHITE
    @JvmField var overlayColor: Int = Color.BLACK
    @JvmField var separatorColor: Int = Color.rgb(0xDD, 0xDD, 0xDD)
    @JvmField var errorColor: Int = Color.rgb(0xC6, 0x28, 0x28)
    @JvmField var strokeColor: Int = Color.rgb(0xBD, 0xBD, 0xBD)
    @JvmField var iconColor: Int = Color.rgb(0x42, 0x42, 0x42)
    /**
     * switchTrackColor and disabledColor hold the same grey but are separate fields; setting one
     * leaves the other unchanged.
     */
    @JvmField var switchTrackColor: Int = Color.rgb(0x9E, 0x9E, 0x9E)
    @JvmField var disabledColor: Int = Color.rgb(0x9E, 0x9E, 0x9E)
    @JvmField var selectedColor: Int = Color.rgb(0x2E, 0x7D, 0x32)
    @JvmField var unselectedColor: Int = Color.rgb(0x75, 0x75, 0x75)
}
