package com.alsator.template.valueObjects;

/**
 * Registers the push Token of this device.
 */
public class RequestPush extends RequestBase
{

}
