package com.alsator.template.valueObjects;

import A0.Command;

/**
 * Feed list with one attached command.
 */
public final class ContainerFeed extends ContainerList
{
    public Command command;
}
