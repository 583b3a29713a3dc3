/*
 * Pairs the game-points request with its response type, which is nested inside it.
 */
package com.alsator.template.valueObjects;

import ftcore.FTResponse;

/**
 * The user's game points.
 */
public class RequestGames extends RequestBase
{
    public static final class ResponseGames extends FTResponse
    {

    }
}
