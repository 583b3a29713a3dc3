package com.alsator.template.valueObjects;

/**
 * Sessions list kind: the content's sessions or the personal agenda.
 */
public enum SessionKind
{
    /**
     * Declaration order fixes ordinal(), so new kinds go at the end.
     */
    Content,
    Personal
}
