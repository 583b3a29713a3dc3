/*
 * Folder that carries a search string and a name sort mode, NameFirst by default.
 */
package com.alsator.template.valueObjects;

import com.alsator.template.valueObjects.NameOrder;

public class ContainerAttendees extends ContainerFolder
{
    public String searchText;
    public NameOrder sortMode = NameOrder.NameFirst;
}
