package com.alsator.template.valueObjects;

/**
 * Wizard page asking to allow notifications.
 */
public final class ContainerWizardNotifications extends ContainerWizardBase
{
}
