/*
 * Picture type: a ContainerImage subtype that adds nothing.
 */
package com.alsator.template.valueObjects;

public final class ContainerPicture extends ContainerImage
{

}
