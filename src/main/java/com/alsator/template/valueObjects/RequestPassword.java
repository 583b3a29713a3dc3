package com.alsator.template.valueObjects;

/**
 * Asks for a password reset of Mail.
 */
public class RequestPassword extends RequestBase
{

}
