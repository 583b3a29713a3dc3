package app.view.util;

import app.media.AppBitmapUtils;

/**
 * Shared AppBitmapUtils instance, created once when the interface is initialized.
 */
public interface AppBitmapUtilsHolder {
    AppBitmapUtils constants = new AppBitmapUtils(6);
}
