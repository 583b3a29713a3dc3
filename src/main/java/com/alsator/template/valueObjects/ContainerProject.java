package com.alsator.template.valueObjects;

import app.core.AppUtils;

import container.Container;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * Project with named files and dates, stored in its own directory.
 */
public final class ContainerProject extends Container
{
    public final LinkedHashMap files = new LinkedHashMap();

    public String name;

    public String code;

    public Date createdAt;
    public Date updatedAt;

    public final File getDirectory()
    {
        final File dir = AppUtils.directoryProjects;

        assert dir != null;

        final Integer id = this.id;

        // A project without an id falls back to directory "0", so all such projects share it.
        return new File(dir, id != null ? id.toString() : "0");
    }
}
