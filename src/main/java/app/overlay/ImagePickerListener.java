package app.overlay;

import java.io.File;

/**
 * Receives the image picker's answer: a picked or captured file, or the "remove" choice.
 */
public interface ImagePickerListener {
    /**
     * With dry true only tells whether there is a file to remove; with dry false removes it.
     */
    boolean removeFile(boolean dry);

    /** Called with the picked or captured file. */
    void attachFile(File file);
}
