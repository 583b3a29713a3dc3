package com.alsator.template.valueObjects;

import V.Container;

/**
 * Blank space of a given height.
 */
public final class ContainerSpacer extends Container
{
    public double height;
}
