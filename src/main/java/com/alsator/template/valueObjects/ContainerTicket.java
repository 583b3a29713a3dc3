/*
 * Ticket linking an owner to a project, both final and set at construction; the null checks are
 * asserts, active only when assertions are enabled.
 */
package com.alsator.template.valueObjects;

import container.Container;

public final class ContainerTicket extends Container
{
    public final ContainerProject project;
    public final ContainerUser owner;


    public ContainerTicket(final ContainerUser user, final ContainerProject project)
    {
        super();

        assert user != null;
        assert project != null;

        this.owner = user;
        this.project = project;
    }
}
