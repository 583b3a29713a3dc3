package com.alsator.template.valueObjects;

import container.Container;

import Z.Icons;

import java.util.List;

import k2.EmptyList;

/**
 * Base list; items start as a shared empty list and are replaced, not added to.
 */
public class ContainerList extends Container
{
    public List items = EmptyList.INSTANCE;

    public String title;

    public Icons sortOrder = Icons.Unknown;


    public static final class Section extends ContainerFolder
    {

    }
}
