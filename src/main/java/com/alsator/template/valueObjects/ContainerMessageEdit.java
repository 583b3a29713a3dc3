/*
 * Edit state for one message, fixed at construction, with draft, original and delete commands; the
 * null check on the message is only an assert.
 */
package com.alsator.template.valueObjects;

import app.core.Command;

import container.Container;

public final class ContainerMessageEdit extends Container
{
    public final ContainerMessage message;

    public ContainerMessageEdit(final ContainerMessage message)
    {
        super();

        assert message != null;

        this.message = message;
    }

    public Command draft, original;
    public Command deleteCommand;
}
