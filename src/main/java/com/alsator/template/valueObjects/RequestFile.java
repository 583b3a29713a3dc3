package com.alsator.template.valueObjects;

import java.beans.PropertyChangeSupport;
import java.io.File;

/**
 * A file request: a download into localFile (RequestResource, by HashWithExtension) or an upload
 * of file (RequestResourceUpload). The listeners on changes mark whose request it is.
 */
public class RequestFile extends RequestBase
{
    /**
     * This is null unless set, and there is no default here.
     */
    public Priority priority;
    /** Download target; the bytes arrive in a .download file next to it first. */
    public File localFile;
    /** Upload source. */
    public File file;
    /**
     * Each request has its own support object, so listeners added here hear only this request.
     */
    public final PropertyChangeSupport changes = new PropertyChangeSupport(this);
}
