package com.alsator.template.valueObjects;

import A0.Command;

/**
 * Inbox list with a mailbox command.
 */
public final class ContainerInbox extends ContainerList
{
    public Command mailbox;
}
