/*
 * Chat type: a ContainerMessages subtype that adds nothing.
 */
package com.alsator.template.valueObjects;

public class ContainerChat extends ContainerMessages
{

}
