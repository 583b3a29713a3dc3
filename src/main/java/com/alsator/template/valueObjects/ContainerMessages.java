package com.alsator.template.valueObjects;

import A0.Command;

/**
 * Message list with search, paging and mute flags.
 */
public class ContainerMessages extends ContainerList
{
    public ContainerUser user;

    public ContainerFile attachment;

    public Command banner;

    public String searchText;

    public boolean hasMore, muted;
}
