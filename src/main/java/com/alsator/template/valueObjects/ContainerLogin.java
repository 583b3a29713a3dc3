package com.alsator.template.valueObjects;

import app.core.Command;

import container.Container;

/**
 * Login form: the typed email (identifier) and code (password); commands privacyCommand (privacy
 * link), submitCommand (log in) and forgotPasswordCommand.
 */
public final class ContainerLogin extends Container
{
    public String code;

    public Command privacyCommand;
    public String email;
    public Command submitCommand;
    public Command forgotPasswordCommand;
}
