/*
 * PDF type with no fields beyond those of Container.
 */
package com.alsator.template.valueObjects;

import container.Container;

public final class ContainerPdf extends Container
{

}
