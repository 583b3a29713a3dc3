/*
 * Photobooth share screen whose only field is a post command.
 */
package com.alsator.template.valueObjects;

import app.core.Command;

import container.Container;

public final class ContainerPhotoboothShare extends Container
{
    public Command postCommand;
}
