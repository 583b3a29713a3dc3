/*
 * Link container whose linked containers sit in an insertion-ordered map keyed by LinkKey.
 * getContainer returns the entry under LinkKey.container, or null when that entry is absent or not
 * a Container.
 */
package com.alsator.template.valueObjects;

import container.Container;
import com.alsator.template.valueObjects.LinkKey;
import com.alsator.template.valueObjects.LinkType;

import java.util.LinkedHashMap;

public class ContainerLink extends Container
{
    public final Container getContainer()
    {
        Object value = containers.get(LinkKey.container);

        return value instanceof Container ? (Container)value : null;
    }

    public LinkType linkType = LinkType.Unknown;

    public boolean selected;

    public final LinkedHashMap containers = new LinkedHashMap();
}
