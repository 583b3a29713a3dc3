package com.alsator.template.valueObjects;

import ftcore.FTResponse;

/**
 * The project's pictures.
 */
public class RequestPictures extends RequestBase
{
    /** Pictures: FTResponseResource. */
    public static final class ResponsePictures extends FTResponse
    {

    }
}
