/*
 * Recommendations holding an untyped list of tiles; each Tile is a link with start and end times.
 */
package com.alsator.template.valueObjects;

import com.alsator.template.valueObjects.DateValue;

import container.Container;

import java.util.ArrayList;

public final class ContainerRecommendations extends Container
{
    public final ArrayList tiles = new ArrayList();


    public static final class Tile extends ContainerLink
    {
        public DateValue startTime, endTime;
    }
}
