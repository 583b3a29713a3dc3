/*
 * Base for beacon and geo locations, holding only an enabled flag.
 */
package com.alsator.template.valueObjects;

import container.Container;

public class ContainerLocationBase extends Container
{
    public boolean enabled;
}
