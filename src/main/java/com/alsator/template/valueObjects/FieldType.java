/*
 * Maps the server's numeric question-type codes to constants through a private map that is built
 * once, when the class loads.
 */
package com.alsator.template.valueObjects;

import java.util.HashMap;

/**
 * Profile question types with the server's TypeId codes.
 */
public enum FieldType
{
    Unknown(0),
    Input(1),
    SelectSingle(2),
    SelectMulti(3);

    private static final HashMap<Integer, FieldType> byCode = new HashMap<>();

    static
    {
        for (FieldType type : values())
        {
            byCode.put(type.code, type);
        }
    }

    public final int code;

    private FieldType(final int code)
    {
        this.code = code;
    }

    public static FieldType fromCode(final Integer code)
    {
        // A null code returns null, and so does any code other than 0 to 3. For example,
        // fromCode(7) returns null, not Unknown.
        return code != null ? byCode.get(code) : null;
    }
}
