package com.alsator.template.valueObjects;

import container.Container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The app's navigation: the tab bar (tabs, which are the entries of the navigation container,
 * selected tab, badge texts per tab). Opening goes through openCommand, back to the root through
 * resetCommand.
 */
public final class Navigation extends Container
{
    public final ArrayList<Container> tabs = new ArrayList<>();
    public Container selectedTab;
    /**
     * setBadges stores the caller's map itself, so later changes to that map show up here.
     */
    public LinkedHashMap<Container, String> badges = new LinkedHashMap<>();

    public final ArrayList<Container> getTabs()
    {
        return tabs;
    }

    public final void setSelectedTab(final Container selectedTab)
    {
        // This setter and setBadges notify no listeners; only setItems does.
        this.selectedTab = selectedTab;
    }

    public final void setBadges(final LinkedHashMap<Container, String> badges)
    {
        this.badges = badges;
    }

    /** Replaces the tabs and tells the listeners ("tabs"). */
    public final void setItems(final List<Container> items)
    {
        // tabs is final and refilled in place, so holders of getTabs() see the new items; passing
        // tabs itself empties it before addAll.
        tabs.clear();
        tabs.addAll(items);
        // Listeners get only the name; both old and new values are null.
        notifyChange("tabs", null, null);
    }
}
