package com.alsator.template.valueObjects;

import ftcore.FTResponse;

/**
 * One agenda change (Event, RequestEvent), or a fetch of the agenda (RequestEvents).
 */
public class RequestSessions extends RequestBase
{
    /** The local sync row of the change; not sent. */
    public String identifierSync;

    /** Events: the sessions in the user's agenda. */
    public static final class ResponseSessions extends FTResponse
    {

    }

    /**
     * A single session, as against the ResponseSessions list; it declares no typed getters.
     */
    public static final class ResponseSession extends FTResponse
    {

    }
}
