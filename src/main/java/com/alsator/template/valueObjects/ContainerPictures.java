/*
 * Picture gallery whose list starts as Kotlin's shared empty list; assign a new list to fill it.
 */
package com.alsator.template.valueObjects;

import container.Container;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ContainerPictures extends Container
{
    public List<ContainerPicture> pictures = CollectionsKt.emptyList();
}
