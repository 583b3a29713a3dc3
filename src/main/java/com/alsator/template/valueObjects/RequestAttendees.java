package com.alsator.template.valueObjects;

import ftcore.FTResponse;

/**
 * Attendees changed since Timestamp (RequestUsers).
 */
public class RequestAttendees extends RequestBase
{
    /** Timestamp and Users (ResponseUser, deleted ones with IsDeleted). */
    public static final class ResponseAttendees extends FTResponse
    {

    }
}
