/*
 * Inbox entry user carrying the last message and an unread count.
 */
package com.alsator.template.valueObjects;

public final class ContainerInboxUser extends ContainerUser
{
    public ContainerMessage lastMessage;

    public int unreadCount;
}
