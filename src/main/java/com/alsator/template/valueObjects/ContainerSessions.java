package com.alsator.template.valueObjects;

import V.SessionKind;

/**
 * Session list whose display mode defaults to content.
 */
public final class ContainerSessions extends ContainerFolder
{
    public SessionKind displayMode = SessionKind.Content;
}
