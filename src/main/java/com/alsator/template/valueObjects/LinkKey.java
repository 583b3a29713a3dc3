package com.alsator.template.valueObjects;

/**
 * Keys of a link's parameter map.
 */
public enum LinkKey
{
    /**
     * The lowercase names are the keys, so renaming one changes its name().
     */
    container,
    projectId,
    containerIdentifier,
    qrCode
}
