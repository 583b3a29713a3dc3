package com.alsator.template.valueObjects;

import app.core.Command;

/**
 * Home list with the selected tab index, notifications command and language.
 */
public final class ContainerHome extends ContainerList
{
    public int selectedTab;

    public Command notificationsCommand;
    public ContainerLanguage language;
}
