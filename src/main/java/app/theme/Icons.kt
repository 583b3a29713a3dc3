package app.theme

import android.graphics.Typeface

/**
 * Icon glyphs of the icon font: each constant is a code point; "...Full" ones are drawn with the
 * solid face, the others with the regular face. Unknown has no glyph.
 */
enum class Icons(val code: Int, val solid: Boolean = false) {
    /**
     * Code 0 is the only one giving an empty glyph string.
     */
    Unknown(0),
    FontAwesomeUnknown(0x3F),
    /**
     * All codes from here on are in the private use area, except the plain ASCII 0x3F and 0x2B.
     */
    ArrowLeft(0xF060),
    ArrowsRotate(0xF021),
    Bell(0xF0F3),
    CalendarDays(0xF073),
    CalendarMinusFull(0xF272, true),
    CalendarPlus(0xF271),
    Camera(0xF030),
    /**
     * Camera and CameraFull share one code point and differ only in their typeface, so their glyph
     * strings are equal.
     */
    CameraFull(0xF030, true),
    Check(0xF00C),
    ChevronLeft(0xF053),
    ChevronRight(0xF054),
    Clock(0xF017),
    Comment(0xF075),
    CommentFull(0xF075, true),
    CommentPlus(0xF4B2),
    Edit(0xF044),
    Expand(0xF065),
    Heart(0xF004),
    HeartFull(0xF004, true),
    Image(0xF03E),
    InfoCircle(0xF05A),
    LocationCheck(0xF606),
    PaperClipVertical(0xE3C2),
    PaperPlaneTop(0xE20A),
    Play(0xF04B),
    Plus(0x2B),
    ShareFromSquare(0xF14D),
    User(0xF007),
    UserPlus(0xF234),
    Xmark(0xF00D);

    /** The glyph as text ("" for Unknown). */
    val glyph: String
        get() = if (code == 0) "" else String(Character.toChars(code))

    /** The icon face this glyph is drawn with. */
    val typeface: Typeface
        get() = if (solid) IconFonts.iconSolid else IconFonts.iconRegular
}
