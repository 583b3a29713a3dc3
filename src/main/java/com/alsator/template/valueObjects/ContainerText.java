package com.alsator.template.valueObjects;

import container.Container;

import Z.Styles2;

/**
 * Text block with a style, default unless set.
 */
public final class ContainerText extends Container
{
    public Styles2 style = Styles2.Default;
}
