/*
 * Text whose style defaults to TextStyle.Text.
 */
package com.alsator.template.valueObjects;

import container.Container;

import app.theme.TextStyle;

public final class ContainerText extends Container
{
    public TextStyle style = TextStyle.Text;
}
