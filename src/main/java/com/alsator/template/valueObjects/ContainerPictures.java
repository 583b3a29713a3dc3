package com.alsator.template.valueObjects;

import container.Container;

import java.util.List;

import k2.EmptyList;

/**
 * Picture collection, starting as a shared empty list.
 */
public final class ContainerPictures extends Container
{
    public List pictures = EmptyList.INSTANCE;
}
