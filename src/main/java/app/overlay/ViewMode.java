package app.overlay;

import java.util.HashMap;
import java.util.Map;

/**
 * Where the image picker takes a photo from; each source has its own request code, which the
 * permission and activity results are matched by.
 */
public enum ViewMode {
    Camera(7001),
    PhotoLibrary(7002);

    public static final Map<Integer, ViewMode> byCode = new HashMap<>();

    static {
        for (ViewMode mode : values()) {
            byCode.put(mode.requestCode, mode);
        }
    }

    public final int requestCode;

    ViewMode(int requestCode) {
        this.requestCode = requestCode;
    }
}
