/*
 * Beacon location identified by nullable major and minor numbers.
 */
package com.alsator.template.valueObjects;

public final class ContainerLocationBeacon extends ContainerLocationBase
{
    public Integer major;
    public Integer minor;
}
