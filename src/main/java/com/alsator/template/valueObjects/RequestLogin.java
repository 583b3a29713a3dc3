package com.alsator.template.valueObjects;

/**
 * Log in with Identifier and Password, or with Identifier and Token; answered by a ResponseUser.
 */
public class RequestLogin extends RequestBase
{

}
