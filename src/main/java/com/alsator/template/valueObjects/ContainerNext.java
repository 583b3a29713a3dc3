/*
 * Next-up entry: a start time with the previous and next sessions.
 */
package com.alsator.template.valueObjects;

import com.alsator.template.valueObjects.DateValue;

import container.Container;

public final class ContainerNext extends Container
{
    public DateValue startTime;

    public ContainerSession previous, next;
}
