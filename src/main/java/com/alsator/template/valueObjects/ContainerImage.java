/*
 * Image type, extended by ContainerPicture; adds no fields.
 */
package com.alsator.template.valueObjects;

import container.Container;

public class ContainerImage extends Container
{

}
