/*
 * Decides which node class a container type name produces; the helper passes each Container's Type
 * attribute.
 */
package app.project;

public interface NodeFactory {
	PropertyNode createNode(String name);
}
