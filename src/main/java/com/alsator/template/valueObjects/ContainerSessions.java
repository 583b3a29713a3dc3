/*
 * Sessions folder whose display mode defaults to SessionKind.Content.
 */
package com.alsator.template.valueObjects;

import com.alsator.template.valueObjects.SessionKind;

public final class ContainerSessions extends ContainerFolder
{
    public SessionKind displayMode = SessionKind.Content;
}
