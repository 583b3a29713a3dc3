package app.theme

/** Tab bar look: Light is a white bar with a separator, Transparent shows the page beneath. */
enum class TabStyle {
    /**
     * Dimens.tabStyle starts as Light.
     */
    Light,
    Transparent
}
