package container

/**
 * How a page sits under the navigation bars.
 */
enum class NavigationMode {
    /**
     * Declaration order fixes ordinal(), so new modes go at the end.
     */
    NavigationFull,
    NavigationFullBehindTop,
    NavigationFullBehindBottom,
    NavigationFullBehindTopBottom,
    NavigationTop,
    FullscreenWithoutStatus
}
