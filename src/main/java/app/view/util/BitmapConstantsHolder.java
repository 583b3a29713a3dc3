package app.view.util;

import app.graphics.BitmapConstants;

/**
 * Shared BitmapConstants instance, created once when the interface is initialized.
 */
public interface BitmapConstantsHolder {
    BitmapConstants constants = new BitmapConstants(6);
}
