package com.alsator.template.valueObjects;

import E0.DateValue;

import container.Container;

import java.util.ArrayList;

/**
 * Chatbot data: conversations holding messages, which hold answer links.
 */
public final class ContainerChatbot extends Container
{
    public final ArrayList conversations = new ArrayList();


    public final static class Answer extends ContainerLink
    {
        /**
         * Cell this answer belongs to, fixed at construction.
         */
        public final CellView host;

        /**
         * Message this answer replies to.
         */
        public Message message;

        public Answer(final CellView host)
        {
            this.host = host;
        }
    }

    public final static class Conversation extends Container
    {
        public final ArrayList messages = new ArrayList();

        public DateValue createdAt, updatedAt;

        /**
         * A closed conversation takes no further messages.
         */
        public boolean closed;
    }

    public final static class Message extends ContainerLink
    {
        public final ArrayList answers = new ArrayList();

        public Conversation conversation;
    }
}
