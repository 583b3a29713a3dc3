package com.alsator.template.valueObjects;

/**
 * Attendee ordering by first name, last name or company.
 */
public enum NameOrder
{
    /**
     * These match KeyboardType names but are a separate, unrelated enum.
     */
    NameFirst,
    NameLast,
    Company
}
