package com.alsator.template.valueObjects;

/**
 * A profile metadata field: its ProfileField code and the label from UsersMetadatas.
 */
public final class FieldEntry
{
    /**
     * The ProfileField code is kept as given, with no check here.
     */
    public final int type;
    public final String title;

    public FieldEntry(final int type, final String title)
    {
        this.type = type;
        this.title = title;
    }
}
