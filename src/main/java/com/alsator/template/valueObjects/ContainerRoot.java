/*
 * Root type with no fields beyond those of Container.
 */
package com.alsator.template.valueObjects;

import container.Container;

public final class ContainerRoot extends Container
{

}
