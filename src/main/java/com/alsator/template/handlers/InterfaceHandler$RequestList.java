package com.alsator.template.handlers;

import com.alsator.template.valueObjects.RequestBase;

import ftcore.FTResponse;

/**
 * Request type whose response class carries no fields of its own.
 */
public final class InterfaceHandler$RequestList extends RequestBase
{
    public static final class ResponseList extends FTResponse
    {

    }
}
