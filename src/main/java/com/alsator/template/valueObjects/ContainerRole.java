/*
 * Maps the server's numeric role codes to enum constants. Each constant stores its code, and a
 * static block fills the public byCode map from values() once, when the class loads.
 */
package com.alsator.template.valueObjects;

import app.core.ImageHelper;

import java.util.HashMap;

/**
 * User roles with the server's RoleId codes (0 attendees, 3 feed, 6 concierge, 8 chatbot).
 */
public enum ContainerRole
{
    Unknown(-1),
    User(0),
    Feed(3),
    Container(5),
    Concierge(6),
    Chatbot(8);

    /**
     * Keyed by code. The codes are distinct, so each constant gets exactly one entry.
     */
    public static final HashMap<Integer, ContainerRole> byCode = new HashMap<>();

    static
    {
        for (ContainerRole role : values())
        {
            byCode.put(role.code, role);
        }
    }

    public final int code;

    private ContainerRole(final int code)
    {
        this.code = code;
    }

    public static ContainerRole fromCode(final Integer code)
    {
        return ImageHelper.fromCode(code);
    }
}
