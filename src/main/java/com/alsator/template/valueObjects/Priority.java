package com.alsator.template.valueObjects;

/**
 * Priority of a file request: height goes in the normal slot, low in the separate single slot.
 */
public enum Priority
{
    /**
     * low has ordinal 0 and height 1, and compareTo follows that order.
     */
    low,
    height
}
