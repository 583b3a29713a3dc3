/*
 * Session folder with add and remove commands, start and end times, untyped speaker and room
 * lists, and a bookmarked flag.
 */
package com.alsator.template.valueObjects;

import app.core.Command;

import com.alsator.template.valueObjects.DateValue;

import java.util.ArrayList;

public final class ContainerSession extends ContainerFolder
{
    public Command addCommand, removeCommand;

    public DateValue startTime, endTime;

    public final ArrayList speakers = new ArrayList();
    public final ArrayList rooms = new ArrayList();

    public boolean bookmarked;
}
