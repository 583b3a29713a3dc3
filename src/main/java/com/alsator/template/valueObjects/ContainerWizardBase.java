package com.alsator.template.valueObjects;

import app.core.Command;

import container.Container;

/**
 * Onboarding wizard page: the page's own action (handleCommand, set by the handler owning the
 * page), next, and skip (the inherited backCommand).
 */
public class ContainerWizardBase extends Container
{
    /**
     * Both commands start null, and nothing here assigns them.
     */
    public Command nextCommand;
    public Command handleCommand;
}
