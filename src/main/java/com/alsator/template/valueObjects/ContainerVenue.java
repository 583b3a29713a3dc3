/*
 * Venue position as nullable longitude and latitude, null until set.
 */
package com.alsator.template.valueObjects;

import container.Container;

public final class ContainerVenue extends Container
{
    public Double longitude;
    public Double latitude;
}
