/*
 * Named property holding a string value; a node falls back to these values when no explicit value
 * is set, and clone keeps the runtime subclass.
 */
package app.project;

import java.util.HashMap;

public class PropertyDef {
	public String name;
	public String value;

	public PropertyDef() {
		new HashMap();
	}

	@Override
	public PropertyDef clone()
	{
		PropertyDef d;
        try {
        	d = getClass().newInstance();
        } catch (Exception e) {
        	return null;
        }
        d.name = name;
        d.value = value;
        return d;
	}

	public final String getName() {
		return name;
	}

	public final String getValue() {
		return value;
	}
}
