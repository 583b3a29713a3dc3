package com.alsator.template.valueObjects;

import container.Container;

import app.theme.Styles2;

/**
 * Text block with a style, default unless set.
 */
public final class ContainerText extends Container
{
    public Styles2 style = Styles2.Text;
}
