/*
 * Password form whose only field is its submit command.
 */
package com.alsator.template.valueObjects;

import app.core.Command;

import container.Container;

public final class ContainerPassword extends Container
{
    public Command submitCommand;
}
