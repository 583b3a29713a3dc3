package com.alsator.template.valueObjects;

/**
 * One stored tracking row (RequestAction).
 */
public class RequestTracking extends RequestBase
{
    /** The local row; not sent. */
    public String identifier;
}
