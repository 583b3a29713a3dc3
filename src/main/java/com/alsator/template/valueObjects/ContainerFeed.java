/*
 * Feed list that adds a single newCommand to ContainerList.
 */
package com.alsator.template.valueObjects;

import app.core.Command;

public final class ContainerFeed extends ContainerList
{
    public Command newCommand;
}
