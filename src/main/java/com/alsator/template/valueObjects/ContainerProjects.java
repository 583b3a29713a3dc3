/*
 * Projects list type: a ContainerList with no extra fields.
 */
package com.alsator.template.valueObjects;

public final class ContainerProjects extends ContainerList
{

}
