package com.alsator.template.valueObjects;

import A0.Command;

import container.Container;

/**
 * Login form with code and confirmation, email and password commands.
 */
public final class ContainerLogin extends Container
{
    public String code;

    public Command confirmation;
    public Command email;
    public Command password;
}
