package app.project;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Tree node whose property values resolve from its own map first, then from its definitions; it
 * also relays change events to registered listeners.
 */
public class PropertyNode implements PropertyChangeListener {
	public String nodeId;
	public String title;
	public TypeDef typeDef;
	public boolean hidden;
	public PropertyNode parent;
	public final PropertyChangeSupport changeSupport;
	public final HashMap values;
	public final ArrayList<PropertyNode> children;
	public ArrayList<PropertyDef> definitions;

	public PropertyNode() {
		// Listener support for change events of this node's properties.
		this.changeSupport = new PropertyChangeSupport(this);
		// Explicitly set values. If a value is not in this map, the definitions are searched.
		this.values = new HashMap();
		// Contains all Child Nodes
		this.children = new ArrayList();
		// Contains all Property Definitions for this Node
		this.definitions = new ArrayList();
	}

	@Override
	public PropertyNode clone() {
		PropertyNode result;
        try {
        	// Create a new Instance of the Curent object. So You get an object from the inherented type.
        	result = getClass().newInstance();
        } catch (Exception e) {
        	return null;
        }
        // Fill up the fields with Values from this instance
        result.nodeId = nodeId;
        result.setTitle(title);
        result.typeDef = typeDef;
        // The copy keeps the same parent as the original, so a cloned subtree root is not attached
        // to that parent's children list.
        result.parent = parent;

        // Copy the definitons
        if (definitions != null && definitions.size() > 0) {
	        final ArrayList defs = new ArrayList();
	        PropertyDef d;
        	for (Iterator it = definitions.iterator(); it.hasNext();) {
	        	d = ((PropertyDef)it.next()).clone();
	        	defs.add(d);
	        }
        	result.definitions = defs;
        }
    	// Copy the values from this object
        Set keys = values.keySet();
        Object key;
        for(Iterator it = keys.iterator() ; it.hasNext(); ) {
        	key = it.next();
        	// Goes through setValue, so listeners on the new instance are notified and values
        	// equal to a definition's value are skipped.
        	result.setValue((String)key, (String)values.get(key));
        }
        // Deep-copy the child nodes and attach them to the new instance
        PropertyNode child;
        if (children != null) {
			for (Iterator it = children.iterator(); it.hasNext();) {
				child = (PropertyNode)it.next();
				// Each child is cloned recursively and re-parented to the copy, giving a separate
				// subtree.
				child = child.clone();
				child.parent = result;
				result.children.add(child);
			}
        }
        return result;
	}
	public final void removeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}
	public final void addListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}
	/**
	 * The event is fired through this node's own support, so only listeners of this node hear it.
	 */
	public final void notifyChange(String name, String oldValue, Object newValue) {
		propertyChange(new PropertyChangeEvent(this, name, oldValue, newValue));
	}
	// Forwards the event to all registered listeners.
	@Override
	public final void propertyChange(final PropertyChangeEvent ev) {
		changeSupport.firePropertyChange(ev);
	}
	/**
	 * An explicit value wins over definitions; among definitions the first one with a matching
	 * name wins. Returns null if neither has the name.
	 */
	public final String getValue(String name) {
		if (values.containsKey(name)) {
			return (String) values.get(name);
		}
		PropertyDef def;
		for (Iterator it = definitions.iterator(); it.hasNext();) {
			if ((def = (PropertyDef)it.next()).name.equals(name)) {
				return def.value;
			}
		}
		return null;
	}
	/**
	 * Does nothing if the effective value is unchanged, including null to null. Passing null
	 * removes the explicit value, which lets a definition's value show again.
	 */
	public final void setValue(String name, String value) {
		String oldValue = getValue(name);
		if (oldValue == null && value == null) {
			return;
		}
		if (oldValue != null && oldValue.equals(value)) {
			return;
		}
		if (value == null) {
			values.remove(name);
		} else {
			values.put(name, value);
		}
		notifyChange(name, oldValue, value);
	}
	/**
	 * Compares by reference, so an equal but distinct string still fires. The event carries no old
	 * or new value.
	 */
	public final void setTitle(String t)
	{
		if (t != title) {
			title = t;
			notifyChange("title", null, null);
		}
	}
	public final String getTitle() {
		return title;
	}
	public final PropertyNode getParent() {
		return parent;
	}
	public final void setParent(PropertyNode p) {
		parent = p;
	}
	public final ArrayList<PropertyNode> getChildren() {
		return children;
	}
	public final ArrayList<PropertyDef> getDefinitions() {
		return definitions;
	}
}
