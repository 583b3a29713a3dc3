package com.alsator.template.valueObjects;

import V.Container;

/**
 * PDF container with no fields of its own.
 */
public final class ContainerPdf extends Container
{

}
