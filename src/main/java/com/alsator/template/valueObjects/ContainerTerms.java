/*
 * Terms whose TermsType is fixed by the constructor; the command field is assigned later.
 */
package com.alsator.template.valueObjects;

import app.core.Command;

import container.Container;
import com.alsator.template.valueObjects.TermsType;

public final class ContainerTerms extends Container
{
    public final TermsType type;

    public Command command;

    public ContainerTerms(final TermsType type)
    {
        super();

        this.type = type;
    }
}
