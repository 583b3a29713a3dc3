package com.alsator.template.valueObjects;

import app.core.Command;

/**
 * Home list with the unread notification count, notifications command and language.
 */
public final class ContainerHome extends ContainerList
{
    public int unreadCount;

    public Command notificationsCommand;
    public ContainerLanguage language;
}
