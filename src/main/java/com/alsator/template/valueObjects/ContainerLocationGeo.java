/*
 * Geographic location with nullable latitude, longitude and altitude.
 */
package com.alsator.template.valueObjects;

public final class ContainerLocationGeo extends ContainerLocationBase
{
    public Double latitude, longitude, altitude;
}
