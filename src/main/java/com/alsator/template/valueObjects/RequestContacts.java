package com.alsator.template.valueObjects;

import ftcore.FTResponse;

/**
 * Contact requests to send (Contacts of ResponseContact) and the confirmed contacts back.
 */
public class RequestContacts extends RequestBase
{
    /** Contacts: the user ids of the confirmed contacts. */
    public static final class ResponseContacts extends FTResponse
    {

    }

    /** One contact request: CreatedOn, UserId. */
    public static final class ResponseContact extends FTResponse
    {

    }
}
