/*
 * Project record with an insertion-ordered settings map, name, location and date range.
 * getDirectory derives the project's folder under AppUtils.directoryProjects from its id.
 */
package com.alsator.template.valueObjects;

import app.core.AppUtils;

import container.Container;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Project with its settings, location and dates, stored in its own directory.
 */
public final class ContainerProject extends Container
{
    public final LinkedHashMap settings = new LinkedHashMap();

    public String name;

    public String location;

    public Date startsOn;
    public Date endsOn;

    public final File getDirectory()
    {
        final File dir = AppUtils.directoryProjects;

        assert dir != null;

        final Integer id = this.id;

        // The folder is named after the id, so id 42 gives directoryProjects/42; a project without
        // an id maps to "0".
        return new File(dir, id != null ? id.toString() : "0");
    }
}
