package com.alsator.template.valueObjects;

import A0.Command;

import container.Container;
import V.MessageType;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Message with sender, recipient, text commands and flags.
 */
public class ContainerMessage extends Container
{
    public MessageType kind = MessageType.Regular;

    public int priority;

    public ContainerUser sender;
    public ContainerUser recipient;

    public Date sentAt;

    /**
     * Extra values kept in insertion order.
     */
    public final LinkedHashMap extras = new LinkedHashMap();


    public Command title, body, subtitle, header, footer, caption, note;

    public String text;

    public boolean edited, deleted;

    public int status;
}
