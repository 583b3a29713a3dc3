/*
 * Spacer holding only a height, which is zero until set.
 */
package com.alsator.template.valueObjects;

import container.Container;

public final class ContainerSpacer extends Container
{
    public double height;
}
