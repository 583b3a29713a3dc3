/*
 * Named container type whose linked types, after a system parse, point to the full definitions of
 * its nested types.
 */
package app.project;

public final class TypeDef {
	public String name;
	public TypeDef[] linkedTypes;
}
