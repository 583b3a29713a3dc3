package com.alsator.template.valueObjects;

/**
 * A predefined answer of a profile question.
 */
public final class FieldOption
{
    /**
     * Both start null until assigned.
     */
    public String id;
    public String title;
}
