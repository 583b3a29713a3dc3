package com.alsator.template.valueObjects;

import V.Container;

/**
 * Phone container with no fields of its own.
 */
public final class ContainerPhone extends Container
{

}
