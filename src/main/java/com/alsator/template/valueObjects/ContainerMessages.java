package com.alsator.template.valueObjects;

import app.core.Command;

/**
 * Message list with its composer (new text, new file, send command), order and mute flag.
 */
public class ContainerMessages extends ContainerList
{
    public ContainerUser user;

    public ContainerFile newFile;

    public Command newCommand;

    public String newText;

    public boolean viewPrevious, muted;
}
