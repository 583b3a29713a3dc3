/*
 * Enumerates three build modes, in declaration order Debug, Test, Live.
 */
package app.core;

public enum BuildMode {
    Debug,
    Test,
    Live
}
