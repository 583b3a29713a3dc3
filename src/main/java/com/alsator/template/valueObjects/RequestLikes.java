package com.alsator.template.valueObjects;

import ftcore.FTResponse;

/**
 * One like change (Like, RequestLike), or a fetch of the likes.
 */
public class RequestLikes extends RequestBase
{
    /** The local sync row of the change; not sent. */
    public String identifierSync;

    /** LikesGlobal (counts by target) and Likes (this user's). */
    public static final class ResponseLikes extends FTResponse
    {

    }

    /**
     * ResponseLike answers one change, while ResponseLikes carries the fetched lists.
     */
    public static final class ResponseLike extends FTResponse
    {

    }
}
