/*
 * Marker subclass produced for containers whose type is Project.
 */
package app.project;

public final class ProjectNode extends PropertyNode {}
