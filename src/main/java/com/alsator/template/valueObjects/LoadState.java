package com.alsator.template.valueObjects;

/**
 * Download state of a file.
 */
public enum LoadState
{
    /**
     * Succeeded and Failed are the two end states of a download.
     */
    Idle,
    Running,
    Succeeded,
    Failed
}
