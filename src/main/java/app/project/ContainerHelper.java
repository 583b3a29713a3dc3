/*
 * Parses the XML files of a project folder with SAX into a tree of property nodes and a system
 * model of types and property definitions. One handler object serves two modes, chosen by the
 * parsingSystem and parsingProject flags that the parse entry points set before each parse. In
 * system mode, Type and Property elements are collected into lists that endDocument turns into
 * arrays on systemModel. In project mode, Container elements become nodes held on a stack.
 * loadProject reads project.xml, then system.xml, then data.xml, so the system model is ready
 * before data.xml containers and properties are matched against it.
 */
package app.project;

import app.core.Command;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ContainerHelper Klasse zum parsen von Container Definitionen im XML Format
 */
public final class ContainerHelper extends DefaultHandler implements NodeFactory {
	/**
	 * Root node of the most recent project parse; it is the first Container seen, and parseFile
	 * returns it.
	 */
	public PropertyNode rootNode;
	/**
	 * Container currently being filled; during a project parse it is the top of nodeStack, or null
	 * outside any Container.
	 */
	public PropertyNode currentNode;
	public Stack nodeStack;
	/**
	 * Model built from system.xml, or null when that file is absent; project parsing reads its
	 * typeDefs and properties arrays.
	 */
	public Command systemModel;
	/**
	 * Must be set before a project parse, since each Container element calls it to create its
	 * node.
	 */
	public NodeFactory nodeFactory;

	/**
	 * Mode flags; startDocument, startElement and endDocument branch on them, so they must be set
	 * before the parse starts.
	 */
	public boolean parsingProject;
	public boolean parsingSystem;

    /**
     * Lists used only during a system parse; endDocument copies them into systemModel and sets
     * them to null.
     */
    public ArrayList globalProperties;
    public ArrayList types;
    /**
     * Top-level Type being read, and the Type nested inside it; a nested Type only becomes a name
     * stub in subTypes.
     */
    public TypeDef currentType;
    public TypeDef currentSubType;
    public ArrayList typeProperties;
    public ArrayList subTypes;

    /**
     * Walks the tree depth first, adding a node before its children. For example, root R with
     * children A (holding B) and C yields R, A, B, C when all of them match the class. Only nodes
     * in children lists are reached, so hidden containers, which are never attached, are skipped.
     */
    public static void collectInto(PropertyNode node, ArrayList result, Class type) {
    	if (node == null) {
    		return;
    	}
        if (type.isInstance(node)) {
        	result.add(type.cast(node));
    	}
        ArrayList list = node.children;
    	if (list != null && list.size() > 0) {
            for (Iterator it = list.iterator(); it.hasNext();) {
            	collectInto((PropertyNode)it.next(), result, type);
            }
    	}
    }
    /**
     * Typed wrapper that returns a new list filled by collectInto.
     */
    public static <T> ArrayList<T> collectNodes(PropertyNode node, Class<T> type)
    {
    	ArrayList<T> r = new ArrayList<>();
    	collectInto(node, r, type);
    	return r;
    }
    /**
     * Builds a definition from a system Property element; Type DropZone selects the
     * DropZonePropertyDef subclass before any attribute is applied.
     */
    public static PropertyDef createProperty(Attributes attributes) {
    	PropertyDef prop;
    	String type = attributes.getValue("Type");
        if (type != null && type.equals("DropZone")) {
        	prop = new DropZonePropertyDef();
        } else {
	        prop = new PropertyDef();
        }
        String value;
        String attrName;
		HashMap constraints = new HashMap();
		for (int i = 0; i < attributes.getLength(); i++) {
        	attrName = attributes.getLocalName(i);
            value = attributes.getValue(i);

            // Name is the only attribute copied onto the returned definition.
            if (attrName.equals("Name")) {
            	prop.name = value;
            } else if (attrName.equals("Title")) {
            } else if (attrName.equals("Description")) {
            } else if (attrName.equals("Type")) {
            	if (value.equals("String")) {
            	} else if (value.equals("DropZone")) {
            	} else if (value.equals("Boolean")) {
            	} else if (value.equals("Integer")) {
            	} else if (value.equals("Color")) {
            	} else if (value.equals("Text")) {
            	} else if (value.equals("Target")) {
            	} else if (value.equals("Information")) {
            	} else if (value.equals("SingleSelection")) {
            	} else if (value.equals("Password")) {
            	}
            } else if (attrName.equals("DefaultValue")) {
            } else if (attrName.equals("MinLength")) {
            	constraints.put(attrName, value);
            } else if (attrName.equals("MaxLength")) {
            	constraints.put(attrName, value);
            } else if (attrName.equals("Regex")) {
            	constraints.put(attrName, value);
            } else if (attrName.equals("Filter")) {
            	constraints.put(attrName, value);
            } else if (attrName.equals("Target")) {
            } else if (attrName.equals("Text")) {
            	constraints.put(attrName, value);
            }
        }
        constraints.size();
        return prop;
    }
	@Override
	public final void startElement(final String uri, final String localName, final String qname, final Attributes attr) {
        // A Container creates a node through nodeFactory, links it to the system type of the same
        // name and pushes it, so nested Containers become its children.
        if (localName.equals("Container")) {
        	final String type = attr.getValue("Type");
        	final PropertyNode node = nodeFactory.createNode(type);
    		// The first type definition whose name equals the Type attribute wins.
    		if (systemModel != null) {
    			TypeDef[] typeDefs = (TypeDef[]) systemModel.typeDefs;
	            for (int i = 0; i < typeDefs.length; i++) {
		            if (typeDefs[i].name.equals(type)) {
		            	node.typeDef = typeDefs[i];
		            	break;
		            }
	            }
    		}
            // Wenn Typdefinition nicht gefunden wurde, erstelle Fake Definition
        	if (node.typeDef == null) {
	        	// Without a system model, every node gets such a name-only stub.
	        	final TypeDef typeDef = new TypeDef();
	        	typeDef.name = type;
	        	node.typeDef = typeDef;
	        }
        	String value;
        	String attrName;
            for (int i = 0; i < attr.getLength(); i++) {
            	attrName = attr.getLocalName(i);
                value = attr.getValue(i);
                if (attrName.equals("Type")) {
                } else if (attrName.equals("Id")) {
                	node.nodeId = value;
                } else if (attrName.equals("IdDB")) {
                	Integer.parseInt(value);
                } else if (attrName.equals("Version")) {
                	Double.parseDouble(value);
                } else if (attrName.equals("IsHidden")) {
                	// Only the exact value 1 hides the node; 0, true or a missing attribute leave
                	// it visible.
                	node.hidden = (value != null && value.equals("1"));
                } else if (attrName.equals("Title")) {
    	            node.setTitle(value);
                }
            }
            // The first Container becomes the root even when hidden. A hidden nested node is still
            // pushed, so its own children attach to it and the whole subtree stays out of the
            // tree.
            if (currentNode == null) {
            	rootNode = node;
            } else if (!node.hidden) {
            	currentNode.children.add(node);
            	node.parent = currentNode;
            }
	        nodeStack.push(node);
			currentNode = node;
        } else if (localName.equals("Property")) {
        	if (parsingSystem) {
        		// Inside a Type, the definition belongs to that type; outside one, it is global.
        		if (currentType != null) {
					typeProperties.add(createProperty(attr));
        		} else {
        			globalProperties.add(createProperty(attr));
        		}
        	} else if (parsingProject) {
        		final String name = attr.getValue("Name");
        		final String value = attr.getValue("Value");
        		// If not system is loaded just add property
        		PropertyDef prop;
        		// Without a system model, the name and value are kept as a plain definition on the
        		// container.
        		if (systemModel == null) {
        			prop = new PropertyDef();
        			prop.name = name;
        			prop.value = value;
	        		currentNode.definitions.add(prop);
        		} else {
        			PropertyDef typeProp;
        			boolean found = false;
        			PropertyDef[] properties = (PropertyDef[]) systemModel.properties;
	        		// Each global property with the same name adds its own copy holding this
	        		// element's value, so duplicate names add several definitions.
	        		for (int i = 0; i < properties.length; i++) {
	        			typeProp = properties[i];
	        			if (typeProp.name.equals(name)) {
	        				if (typeProp instanceof DropZonePropertyDef) {
	        					prop = new DropZonePropertyDef();
	        				} else {
	        					prop = new PropertyDef();
	        				}
		        			prop.name = name;
		        			prop.value = value;
	        				
		        			if (prop instanceof DropZonePropertyDef) {
		        				DropZonePropertyDef d = (DropZonePropertyDef)prop;
		        				// DropZone values are lowercased with German locale rules before
		        				// being stored.
		        				d.value = value.toLowerCase(Locale.GERMANY);
		        				int idx = d.value.lastIndexOf('.');
		        				if (idx >= 0) {
		        					d.value.substring(0, idx);
		        					d.value.substring(idx + 1);
		        				}
								d.mediaType = attr.getValue("MediaType");
								String attrValue;
								// Size, Length, Width and Height are optional; when present they
								// must be decimal integers, otherwise Integer.parseInt throws
								// NumberFormatException.
								if ((attrValue = attr.getValue("Size")) != null) {
									d.size = Integer.parseInt(attrValue);
								}

		            	    	if ((attrValue = attr.getValue("Length")) != null) {
									d.length = Integer.parseInt(attrValue);
								}
		            	    	if ((attrValue = attr.getValue("Width")) != null) {
									d.width = Integer.parseInt(attrValue);
								}
		            	    	if ((attrValue = attr.getValue("Height")) != null) {
									d.height = Integer.parseInt(attrValue);
								}
		        			}

	        				currentNode.definitions.add(prop);
	        				found = true;
	        			}
	        		}
	        		// Names unknown to the system model become explicit values through setValue,
	        		// which fires a change event on the node.
	        		if (!found) {
				        currentNode.setValue(name, value);
	        		}
        		}
        	}
        } else if (localName.equals("Type")) {
        	// Only two levels are tracked: a top-level Type opens a new definition with fresh
        	// lists, and a Type inside it is recorded as a name stub.
        	if (currentType == null) {
				subTypes = new ArrayList();
				typeProperties = new ArrayList();
				types.add(currentType = new TypeDef());
        		currentType.name = attr.getValue("Name");
        	} else {
        		subTypes.add(currentSubType = new TypeDef());
	        	currentSubType.name = attr.getValue("Name");
        	}
        }

    }
	@Override
    public final void endElement(String uri, String localName, String qName) {
        // Popping restores the enclosing container as current, or null after the root closes.
        if (localName.equals("Container")) {
        	nodeStack.pop();
        	currentNode = (!nodeStack.empty() ? (PropertyNode)nodeStack.peek() : null);
        } else if (localName.equals("Type")) {
        	// Closing the outer Type moves its stubs into linkedTypes and clears the per-type
        	// state; closing a nested Type only ends the stub.
        	if (currentSubType == null) {
        		if (subTypes.size() > 0) {
    	        	currentType.linkedTypes = (TypeDef[])subTypes.toArray(new TypeDef[0]);
        		}
        		if (typeProperties.size() > 0) {
    	    		PropertyDef[] props = (PropertyDef[])typeProperties.toArray(new PropertyDef[0]);
        		}
				subTypes = null;
				typeProperties = null;
        		currentType = null;
        	} else {
        		currentSubType = null;
        	}
        }
    }
    /**
     * Prepares the parse state for the current document.
     */
	@Override
    public final void startDocument() {
        // Each project parse starts with an empty stack; rootNode is not cleared here.
        if (parsingProject) {
	        nodeStack = new Stack();
			currentNode = null;
        } else if (parsingSystem) {
			globalProperties = new ArrayList();
			types = new ArrayList();
        }
    }
	@Override
    public final void endDocument() {
        // rootNode survives this cleanup so that parseFile can return it.
        if (parsingProject) {
        	currentNode = null;
			nodeStack = null;
        } else if (parsingSystem) {
        	int i;
        	TypeDef type;
        	TypeDef subType;
        	TypeDef candidate;
        	// Replace the linked type stubs with the full type definitions of the same name
        	for(Iterator it1 = types.iterator() ; it1.hasNext(); ) {
        		type = (TypeDef)it1.next();
        		if (type.linkedTypes != null) {
        			ArrayList linkedTypes = new ArrayList();
		        	// Example: Type A holding stub B, plus a top-level Type B, gives A.linkedTypes
		        	// the full B. A stub with no top-level match is dropped, which can leave an
		        	// empty array.
		        	for (i = 0; i < type.linkedTypes.length; i++) {
		        		subType = type.linkedTypes[i];
		        		for(Iterator it2 = types.iterator() ; it2.hasNext();) {
		        			if (subType.name.equals((candidate=(TypeDef)it2.next()).name)) {
		        				linkedTypes.add(candidate);
		        				break;
		        			}
		        		}
		        	}
	        		type.linkedTypes = (TypeDef[])linkedTypes.toArray(new TypeDef[0]);
        		}
        	}
        	// Arrays are assigned only for non-empty lists, so an empty section leaves that
        	// systemModel field as it was constructed.
        	if (globalProperties.size() > 0) {
	    		systemModel.properties = (PropertyDef[])globalProperties.toArray(new PropertyDef[0]);
        	}
        	if (types.size() > 0) {
	        	systemModel.typeDefs = (TypeDef[])types.toArray(new TypeDef[0]);
        	}
        	globalProperties = null;
        	types = null;
        }
    }
    /**
     * project.xml is parsed with this class as the factory so the "Project" root becomes a
     * ProjectNode. That result is then discarded, and the method returns the root from
     * data.xml.
     */
    public final PropertyNode loadProject(File root) {
    	final File data = new File(root, "project.xml");
    	if (data.exists()) {
    		ProjectNode project;
	    	// The previous factory is restored afterwards, so data.xml is built with the caller's
	    	// factory.
	    	NodeFactory old = nodeFactory;
	    	nodeFactory = this;
	    	project = (ProjectNode)parseFile(data);
	    	nodeFactory = old;
    	}
    	final File system = new File(root, "system.xml");
    	if (!system.exists()) {
	    	systemModel = null;
	    } else {
		    // The flags are set here because startDocument reads them; parseFile switches them
		    // back to project mode.
		    parsingSystem = true;
		    parsingProject = false;

	    	systemModel = new Command(16, false);
	    	// Parse System Description File
	        try (FileInputStream input = new FileInputStream(system)) {
	            final SAXParserFactory spf = SAXParserFactory.newInstance();
	            // Element and attribute names are matched by their local name.
	            spf.setNamespaceAware(true);
	            final SAXParser sp = spf.newSAXParser();
	            final XMLReader xr = sp.getXMLReader();
	            // Never resolve external entities
	            xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
	            xr.setContentHandler(this);
	            xr.parse(new InputSource(input));

	        } catch (ParserConfigurationException pce) {
	            // Parse errors are only logged; data.xml is still read and returned, with whatever
	            // part of the system model was built.
	            Log.e("SAX XML", "sax parse error", pce);
	        } catch (SAXException se) {
	            Log.e("SAX XML", "sax error", se);
	        } catch (IOException ioe) {
	            Log.e("SAX XML", "sax parse io error", ioe);
	        }
	    }

	    // Returns null when data.xml is missing.
	    return parseFile(new File(root, "data.xml"));
    }
    public final PropertyNode parseFile(File data) {
    	// A missing file returns null without touching rootNode.
    	if (!data.exists()) {
    		return null;
    	}
        parsingSystem = false;
        parsingProject = true;
        try (FileInputStream input = new FileInputStream(data)) {
            final SAXParserFactory spf = SAXParserFactory.newInstance();
            // Element and attribute names are matched by their local name.
            spf.setNamespaceAware(true);
            final SAXParser sp = spf.newSAXParser();
            final XMLReader xr = sp.getXMLReader();
            // Never resolve external entities
            xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            xr.setContentHandler(this);
            xr.parse(new InputSource(input));

        } catch (ParserConfigurationException pce) {
            Log.e("SAX XML", "sax parse error", pce);
        } catch (SAXException se) {
            Log.e("SAX XML", "sax error", se);
        } catch (IOException ioe) {
            Log.e("SAX XML", "sax parse io error", ioe);
        }
        // After a logged error, this is the root built so far, or the one left by an earlier
        // parse.
        return rootNode;
    }
	@Override
	public final PropertyNode createNode(String name) {
		if (name.equals("Project")) {
			return new ProjectNode();
		}
		return new PropertyNode();
	}
}
