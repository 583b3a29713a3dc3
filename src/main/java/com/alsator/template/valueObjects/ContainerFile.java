/*
 * Media file model. It holds load state, requested quality, size mode, dimensions, duration, size,
 * cache and temporary files, the server response, and the commands a view invokes. Only setState
 * notifies listeners; the other setters assign silently. clone copies quality, MIME type,
 * dimensions, duration and source onto the base clone and sets no other field.
 */
package com.alsator.template.valueObjects;

import app.core.Command;

import app.project.PropertyNode;

import container.Container;
import com.alsator.template.valueObjects.DownloadMode;
import com.alsator.template.valueObjects.FileType;
import com.alsator.template.valueObjects.LoadState;
import com.alsator.template.valueObjects.SizeMode;

import ftcore.valueObjects.FTResponseResource;

import java.io.File;

public final class ContainerFile extends Container
{
    public LoadState loadState = LoadState.Idle;

    /**
     * Looks the DownloadMode constant up by its name, "default", each time a file is created.
     */
    public DownloadMode quality = DownloadMode.valueOf("default");

    public SizeMode sizeMode = SizeMode.Height;

    public Integer width;
    public Integer height;
    public Integer duration;
    public Integer size;
    public File cacheFile;
    public File tempFile;
    public FTResponseResource response;
    public Command fetchCommand, uploadCommand, uploadedCommand;

    /**
     * Shares the downloaded file.
     */
    public Command downloadCommand;

    /**
     * Cancels the load the view asked for; no handler sets it, so it is a no-op when unset.
     */
    public Command cancelCommand;

    public String mimeType;

    public FileType source = FileType.Unknown;


    @Override
    public final PropertyNode clone()
    {
        // The base clone supplies the instance; only the six assignments below are copied here.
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
        // Changes sizeMode, not quality, and sends no change notification.
        sizeMode = SizeMode.Low;
    }

    public final void setState(final LoadState value)
    {
        // An equal value returns early, so listeners hear only real changes; setState(Idle) on a
        // new file sends nothing.
        if (loadState != value)
        {
            loadState = value;

            notifyChange("state", null, null);
        }
    }

    public final DownloadMode getQuality() { return quality; }
    public final void setQuality(final DownloadMode value) { quality = value; }
    public final void setMimeType(final String value) { mimeType = value; }
    public final void setWidth(final Integer value) { width = value; }
    public final void setHeight(final Integer value) { height = value; }
    public final void setDuration(final Integer value) { duration = value; }
    public final void setSource(final FileType value) { source = value; }
}
