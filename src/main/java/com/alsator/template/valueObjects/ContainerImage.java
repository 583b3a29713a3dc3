package com.alsator.template.valueObjects;

import V.Container;

/**
 * Image container; open for subclassing.
 */
public class ContainerImage extends Container
{

}
