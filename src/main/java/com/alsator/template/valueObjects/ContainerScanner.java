/*
 * Scanner whose mode is fixed at construction; its result command is set afterwards.
 */
package com.alsator.template.valueObjects;

import app.core.Command;

import container.Container;
import com.alsator.template.valueObjects.ScannerMode;

public final class ContainerScanner extends Container
{
    public final ScannerMode mode;

    public Command result;

    public ContainerScanner(final ScannerMode mode)
    {
        this.mode = mode;
    }
}
