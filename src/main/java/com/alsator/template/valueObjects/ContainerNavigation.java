package com.alsator.template.valueObjects;

import V.Container;

/**
 * Navigation container with no fields of its own.
 */
public final class ContainerNavigation extends Container
{

}
