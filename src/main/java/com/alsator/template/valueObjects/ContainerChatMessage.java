/*
 * Chat message: a ContainerMessage with one extra pinned flag.
 */
package com.alsator.template.valueObjects;

public class ContainerChatMessage extends ContainerMessage
{
    public boolean pinned;
}
