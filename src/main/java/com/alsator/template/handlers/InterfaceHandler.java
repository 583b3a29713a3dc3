/*
 * Groups the batch request type RequestList, a RequestBase, and its nested FTResponse subtype
 * ResponseList; neither adds members.
 */
package com.alsator.template.handlers;

import com.alsator.template.valueObjects.RequestBase;

import ftcore.FTResponse;

/**
 * Holder of the batch request type.
 */
public final class InterfaceHandler
{
public static final class RequestList extends RequestBase
{
    public static final class ResponseList extends FTResponse
    {

    }
}
}
