/*
 * Attendee type: a ContainerUser subtype that adds no fields.
 */
package com.alsator.template.valueObjects;

public class ContainerAttendee extends ContainerUser
{

}
