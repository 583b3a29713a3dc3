/*
 * Message model extended by chat and chatbot messages. It holds a kind (Regular by default),
 * sender, recipient, send time, text, like and comment state with their counts, string extras, and
 * the commands a message view triggers. Assigning these public fields notifies no listener.
 */
package com.alsator.template.valueObjects;

import app.core.Command;

import container.Container;
import com.alsator.template.valueObjects.MessageType;

import java.util.Date;
import java.util.LinkedHashMap;

public class ContainerMessage extends Container
{
    public MessageType kind = MessageType.Regular;

    public int commentCount;

    public ContainerUser sender;
    public ContainerUser recipient;

    public Date sentAt;

    /**
     * The map is final, so its entries change but the map itself is never replaced.
     */
    public final LinkedHashMap<String, String> extras = new LinkedHashMap<>();


    public Command userCommand, linkCommand, likeCommand, header, footer, contactCommand, vCardCommand;

    /**
     * Edit menu and close (dismiss) commands of a shown message.
     */
    public Command menuCommand, redrawCommand;

    public String text;

    public boolean liked, commented;

    public int likeCount;
}
