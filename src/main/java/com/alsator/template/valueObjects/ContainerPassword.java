package com.alsator.template.valueObjects;

import A0.Command;

import container.Container;

/**
 * Password form holding one command.
 */
public final class ContainerPassword extends Container
{
    public Command password;
}
