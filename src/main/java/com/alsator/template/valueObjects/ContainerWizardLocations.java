package com.alsator.template.valueObjects;

/**
 * Wizard page asking to allow locations.
 */
public final class ContainerWizardLocations extends ContainerWizardBase
{
}
