package com.alsator.template.valueObjects;

import container.Container;

/**
 * Video with playing and muted flags.
 */
public final class ContainerVideo extends Container
{
    public boolean playing;
    public boolean muted;
}
