package com.alsator.template.valueObjects;

/**
 * Size a file is fetched in: the full height or the low quality.
 */
public enum SizeMode
{
    /**
     * Declaration order fixes ordinal(), so new sizes go at the end.
     */
    Height,
    Low
}
