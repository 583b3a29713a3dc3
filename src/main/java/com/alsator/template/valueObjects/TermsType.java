package com.alsator.template.valueObjects;

/**
 * Document a terms page shows.
 */
public enum TermsType
{
    /**
     * Declaration order fixes ordinal(), so new documents go at the end.
     */
    Terms,
    Privacy
}
