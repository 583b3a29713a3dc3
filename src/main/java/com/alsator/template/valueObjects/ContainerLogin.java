package com.alsator.template.valueObjects;

import app.core.Command;

import container.Container;

/**
 * Login form: the typed email (identifier) and code (password); commands confirmation (privacy
 * link), password (log in) and passwordReset.
 */
public final class ContainerLogin extends Container
{
    public String code;

    public Command confirmation;
    public String email;
    public Command password;
    public Command passwordReset;
}
