package com.alsator.template.valueObjects;

import app.core.Command;
import container.Container;

/**
 * A container shown as a modal dialog (AppState.dialog); closeCommand dismisses it.
 */
public abstract class DialogBase extends Container
{
    /**
     * This is null until assigned, and the dialog has no close command before then.
     */
    public Command closeCommand;
}
