package com.alsator.template.valueObjects;

import ftcore.FTMessage;
import ftcore.FTResponse;

/**
 * Base of every request. The fields here are local bookkeeping and are not sent; only the
 * properties are.
 */
public class RequestBase extends FTMessage
{
    /** The response, set by ApiRequestHandler.applyResponses before the request reaches answeredRequests. */
    public FTResponse response;
    /** The object that started the request, if its handler needs it back. */
    public Object container;

    public final FTResponse getResponse()
    {
        // This returns null until applyResponses has set the response.
        return response;
    }
}
