package com.alsator.template.valueObjects;

import java.util.Date;

/**
 * A parsed date; hasValue tells whether it carries a time of day or only a date.
 */
public final class DateValue
{
    public final Date value;
    public final boolean hasValue;

    public DateValue(final Date value, final boolean hasValue)
    {
        // When hasValue is false, only the date part of value counts.
        this.value = value;
        this.hasValue = hasValue;
    }
}
