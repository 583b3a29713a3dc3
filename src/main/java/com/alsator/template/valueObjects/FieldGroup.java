package com.alsator.template.valueObjects;

import java.util.ArrayList;

/**
 * A profile question with its type and predefined answers.
 */
public final class FieldGroup
{
    public String id;
    public boolean isMandatory;
    public String text;
    /**
     * This starts as Unknown, but FieldType.fromCode can return null rather than Unknown.
     */
    public FieldType type = FieldType.Unknown;
    public final ArrayList<FieldOption> options = new ArrayList<>();
}
