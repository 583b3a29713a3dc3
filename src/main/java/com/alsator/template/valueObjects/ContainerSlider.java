/*
 * Slider folder with an untyped list of slides and a current index.
 */
package com.alsator.template.valueObjects;

import java.util.ArrayList;

public final class ContainerSlider extends ContainerFolder
{
    public final ArrayList slides = new ArrayList();

    public int currentIndex;

}
