/*
 * Wraps message requests and responses, reading typed values out of the generic property map by
 * key.
 */
package com.alsator.template.valueObjects;

import ftcore.FTResponse;
import ftcore.valueObjects.FTResponseResource;

/**
 * Sends or deletes one Message (RequestMessage), or polls the messages changed since Timestamp.
 */
public class RequestMessages extends RequestBase
{
    public ResponseMessage getMessage()
    {
        // A missing Message gives null. A value of another type throws ClassCastException.
        return (ResponseMessage) get("Message");
    }

    /** Timestamp and Messages. */
    public static final class ResponseMessages extends FTResponse
    {

    }

    public static final class ResponseMessage extends FTResponse
    {
        public String getIdentifier()
        {
            // getString calls toString on whatever is stored, so a non-string value still comes
            // back as text.
            return getString("Identifier");
        }

        public String getReceiver()
        {
            return getString("Receiver");
        }

        public FTResponseResource getResource()
        {
            // Same cast rule as getMessage: absent gives null, any other type throws.
            return (FTResponseResource) get("Resource");
        }
    }
}
