/*
 * Chats list that reuses ContainerAttendees' search text and sort mode unchanged.
 */
package com.alsator.template.valueObjects;

public final class ContainerChats extends ContainerAttendees
{

}
