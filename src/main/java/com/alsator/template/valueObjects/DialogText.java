package com.alsator.template.valueObjects;

import app.project.PropertyNode;

import java.util.ArrayList;

/**
 * A text dialog with a row of buttons; each button shows its title.
 */
public final class DialogText extends DialogBase
{
    /**
     * The list is final, so it is filled in place and never replaced.
     */
    public final ArrayList<Button> buttonList = new ArrayList<>();

    public static final class Button extends PropertyNode
    {

    }
}
