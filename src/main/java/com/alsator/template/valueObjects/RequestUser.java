package com.alsator.template.valueObjects;

import ftcore.FTResponse;
import ftcore.valueObjects.FTResponseResource;

/**
 * The user's profile: a fetch, or a save of User (RequestUserUpdate).
 */
public class RequestUser extends RequestBase
{
    /**
     * The User property cast to ResponseUser. Null when User is absent; a stored value of another
     * type throws ClassCastException.
     */
    public ResponseUser user()
    {
        return (ResponseUser) get("User");
    }

    public static final class ResponseUser extends FTResponse
    {
        public FTResponseResource photo()
        {
            // Photo is resource metadata, read the same way; null when the profile has no Photo.
            return (FTResponseResource) get("Photo");
        }
    }

    /** Id, Name, Value. */
    public static final class ResponseMetadata extends FTResponse
    {

    }

    /** Identifier, IsMandatory, Text, TypeId, Answer, Answers. */
    public static final class ResponseQuestion extends FTResponse
    {

    }

    public static final class ResponseQuestionAnswer extends FTResponse
    {

    }

    /** Id, Identifier, Name, Location, StartsOn, EndsOn, Settings. */
    public static final class ResponseProject extends FTResponse
    {

    }
}
