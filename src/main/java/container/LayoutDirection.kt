package container

/**
 * Layout direction of a container.
 */
enum class LayoutDirection {
    /**
     * Declaration order fixes ordinal(), so new directions go at the end.
     */
    Standard,
    RightToLeft,
    None
}
