package com.alsator.template.valueObjects;

import com.alsator.template.valueObjects.DateValue;

import container.Container;

import java.util.ArrayList;

/**
 * Chatbot data: conversations holding messages, which hold answer links.
 */
public final class ContainerChatbot extends Container
{
    public final ArrayList<Conversation> conversations = new ArrayList<>();


    public final static class Answer extends ContainerLink
    {
        /**
         * Kind of this answer (option or input), fixed at construction.
         */
        public final AnswerType type;

        /**
         * Message this answer replies to.
         */
        public Message message;

        public Answer(final AnswerType type)
        {
            this.type = type;
        }
    }

    public final static class Conversation extends Container
    {
        public final ArrayList<Message> messages = new ArrayList<>();

        public DateValue createdAt, updatedAt;

        /**
         * A closed conversation (PlayMultiple) may be played again; an open one is offered once.
         */
        public boolean closed;

        /**
         * An excluded conversation is not started.
         */
        public boolean excluded;
    }

    public final static class Message extends ContainerLink
    {
        public final ArrayList<Answer> answers = new ArrayList<>();

        public Conversation conversation;
    }
}
