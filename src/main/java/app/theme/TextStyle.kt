package app.theme

/**
 * Text styles. The server's names: Headline1..5 = h1..h5, CopyMedium/Small/Tiny; Text is the
 * plain label text, Section a list section title. ThemeHelpers gives each its face and size.
 */
enum class TextStyle {
    Text,
    /**
     * The names keep the server's casing, and renaming one changes what name() returns.
     */
    copyMedium,
    copySmall,
    copyTiny,
    Section,
    h1,
    h2,
    h3,
    h4,
    h5
}
