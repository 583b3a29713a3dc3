/*
 * Base folder type: a ContainerList that adds nothing; several containers extend it.
 */
package com.alsator.template.valueObjects;

public class ContainerFolder extends ContainerList
{

}
