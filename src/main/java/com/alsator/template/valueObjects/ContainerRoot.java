package com.alsator.template.valueObjects;

import V.Container;

/**
 * Root container with no fields of its own.
 */
public final class ContainerRoot extends Container
{

}
