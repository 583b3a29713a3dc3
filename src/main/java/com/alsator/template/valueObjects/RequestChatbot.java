package com.alsator.template.valueObjects;

import ftcore.FTResponse;

/**
 * Chatbot sessions and answers to store (RequestChatbotUpdate), or a plain fetch of the sessions.
 */
public class RequestChatbot extends RequestBase
{
    /**
     * ResponseChatbot adds no fields, so its values are FTResponse properties.
     */
    public static final class ResponseChatbot extends FTResponse
    {

    }

    /**
     * syncId is a plain Java field, not a property, and it ties the session to its local row.
     */
    public static final class ResponseChatbotSession extends FTResponse
    {
        /** The local sync row this session came from; not sent. */
        public String syncId;
    }

    public static final class ResponseChatbotAnswer extends FTResponse
    {
        /** The local sync row this answer came from; not sent. */
        public String syncId;
    }
}
