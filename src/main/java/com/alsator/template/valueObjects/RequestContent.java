package com.alsator.template.valueObjects;

import ftcore.FTResponse;

/**
 * The project package (RequestProjectPackage): without IsFileRequest it asks for the latest
 * Timestamp; with IsFileRequest and a localFile it downloads that version's zip.
 */
public class RequestContent extends RequestFile
{
    /**
     * This adds nothing to FTResponse; its values are message properties.
     */
    public static final class ResponseContent extends FTResponse
    {

    }
}
