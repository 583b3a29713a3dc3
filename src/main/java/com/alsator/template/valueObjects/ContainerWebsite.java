package com.alsator.template.valueObjects;

import container.Container;

/**
 * Website: its URL (from Path), whether user parameters are appended (IsPersonalized) and whether
 * it opens in the external browser (OpensExternally).
 */
public final class ContainerWebsite extends Container
{
    public String url;

    /**
     * Both flags are false when never set.
     */
    public boolean personalized;
    public boolean opensExternally;
}
