/*
 * Dashboard folder holding the current user, which getUser returns, and a profile command.
 */
package com.alsator.template.valueObjects;

import app.core.Command;

public final class ContainerDashboard extends ContainerFolder
{
    public ContainerUser user;

    public Command profileCommand;


    public final ContainerUser getUser()
    {
        return this.user;
    }
}
