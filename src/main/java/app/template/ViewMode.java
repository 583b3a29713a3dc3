/*
 * Lists two view modes, Fullscreen and Interaction, in declared order.
 */
package app.template;

public enum ViewMode {
    Fullscreen,
    Interaction
}
