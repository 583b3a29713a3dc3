package com.alsator.template.valueObjects;

/**
 * Welcome page of the onboarding wizard.
 */
public final class ContainerWizardWelcome extends ContainerWizardBase
{
}
