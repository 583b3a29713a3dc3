/*
 * Chat participant: a ContainerAttendee subtype with no extra fields.
 */
package com.alsator.template.valueObjects;

public final class ContainerChatUser extends ContainerAttendee
{

}
