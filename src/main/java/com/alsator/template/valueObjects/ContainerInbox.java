/*
 * Inbox list with a new-chat command plus its icon, Unknown by default, and its text.
 */
package com.alsator.template.valueObjects;

import app.core.Command;
import app.theme.Icons;

public final class ContainerInbox extends ContainerList
{
    public Command newChatCommand;
    public Icons newIcon = Icons.Unknown;
    public String newText;
}
