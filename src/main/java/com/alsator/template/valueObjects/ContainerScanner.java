package com.alsator.template.valueObjects;

import A0.Command;

import container.Container;
import V.ScannerMode;

/**
 * Scanner whose mode is fixed at construction, producing a result command.
 */
public final class ContainerScanner extends Container
{
    public final ScannerMode mode;

    public Command result;

    public ContainerScanner(final ScannerMode mode)
    {
        this.mode = mode;
    }
}
