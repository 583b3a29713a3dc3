package com.alsator.template.valueObjects;

import A0.Command;

import E0.DateValue;

import java.util.ArrayList;

/**
 * Session folder with times, speakers, rooms and bookmark flag.
 */
public final class ContainerSession extends ContainerFolder
{
    public Command title3, subtitle;

    public DateValue startTime, endTime;

    public final ArrayList speakers = new ArrayList();
    public final ArrayList rooms = new ArrayList();

    public boolean bookmarked;
}
