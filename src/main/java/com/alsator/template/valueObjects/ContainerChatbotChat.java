package com.alsator.template.valueObjects;

import app.core.Command;

import java.util.LinkedHashSet;

/**
 * Chat with a chatbot, tied to one conversation and an insertion-ordered set of participants.
 */
public final class ContainerChatbotChat extends ContainerChat
{
    public final LinkedHashSet participants = new LinkedHashSet();

    public ContainerChatbot.Conversation conversation;

    public ContainerUser chatbotUser;

    public String sessionIdentifier;

    /**
     * Conversation started and ready for answers; command runs at the conversation's end.
     */
    public boolean started, ready;

    public Command command;
}
