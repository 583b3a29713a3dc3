/*
 * Photobooth holding a capture command and an untyped, initially empty, mutable photo list.
 */
package com.alsator.template.valueObjects;

import app.core.Command;

import container.Container;

import java.util.ArrayList;
import java.util.List;

public final class ContainerPhotobooth extends Container
{
    public Command captureCommand;

    public List photos = new ArrayList();
}
