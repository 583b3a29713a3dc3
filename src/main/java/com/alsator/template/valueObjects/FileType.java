package com.alsator.template.valueObjects;

/**
 * Kind of media a file holds.
 */
public enum FileType
{
    /**
     * The constants carry no codes, so anything storing ordinals depends on this order.
     */
    Unknown,
    Image,
    Video,
    Audio
}
