package com.alsator.template.valueObjects;

import A0.Command;

import app.project.PropertyNode;

import container.Container;
import V.DownloadMode;
import V.FileType;
import V.LoadState;
import V.SizeMode;

import ftcore.valueObjects.FTResponseResource;

import java.io.File;

/**
 * File resource with load state, size details, cache locations and derived commands.
 */
public final class ContainerFile extends Container
{
    public LoadState loadState = LoadState.Idle;

    public DownloadMode quality = DownloadMode.default_;

    public SizeMode sizeMode = SizeMode.Height;

    public Integer width;
    public Integer height;
    public Integer duration;
    public Integer size;
    public File cacheFile;
    public File tempFile;
    public FTResponseResource response;
    public Command thumbnail, preview, original;

    public String mimeType;

    public FileType source = FileType.Unknown;


    @Override
    public final PropertyNode clone()
    {
        // Only descriptive fields are copied; load state, files, response and commands are left as
        // super.clone gives them.
        final var clone = (ContainerFile)super.clone();

        clone.quality = quality;
        clone.mimeType = mimeType;
        clone.width = width;
        clone.height = height;
        clone.duration = duration;
        clone.source = source;

        return clone;
    }

    public final void lowerQuality()
    {
        sizeMode = SizeMode.Low;
    }

    /**
     * Listeners are notified only on an actual change, so setting the same state twice fires once.
     */
    public final void setState(final LoadState value)
    {
        if (loadState != value)
        {
            loadState = value;

            notifyChange("state", null, null);
        }
    }
}
