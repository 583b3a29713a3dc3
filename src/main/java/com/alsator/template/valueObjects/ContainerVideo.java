package com.alsator.template.valueObjects;

import container.Container;

/**
 * Video with autoplay and looped flags (Autoplay, Looped).
 */
public final class ContainerVideo extends Container
{
    public boolean autoplay;
    public boolean looped;
}
