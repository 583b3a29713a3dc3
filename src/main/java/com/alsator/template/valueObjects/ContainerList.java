/*
 * Base list container. items starts as Kotlin's shared empty list, so assign a new list instead of
 * adding to it. Section is a nested folder type.
 */
package com.alsator.template.valueObjects;

import container.Container;

import app.theme.Icons;

import java.util.List;

import kotlin.collections.CollectionsKt;

public class ContainerList extends Container
{
    public List<Container> items = CollectionsKt.emptyList();

    public String title;

    public Icons emptyIcon = Icons.Unknown;


    public static final class Section extends ContainerFolder
    {

    }
}
