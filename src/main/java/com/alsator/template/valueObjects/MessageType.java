package com.alsator.template.valueObjects;

/**
 * Kind of message: a regular one or a notification preview.
 */
public enum MessageType
{
    /**
     * A notification preview is its own kind, kept apart from regular messages.
     */
    Regular,
    NotificationPreview
}
