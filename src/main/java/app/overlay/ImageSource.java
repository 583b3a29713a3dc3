package app.overlay;

import java.util.HashMap;
import java.util.Map;

/**
 * Where the image picker takes a photo from; each source has its own request code, which the
 * permission and activity results are matched by.
 */
public enum ImageSource {
    Camera(7001),
    PhotoLibrary(7002);

    /**
     * Map a request code back to its source; a code from any other request gives null.
     */
    public static final Map<Integer, ImageSource> byCode = new HashMap<>();

    static {
        for (ImageSource mode : values()) {
            // Request codes must stay distinct, or only the later source remains in byCode.
            byCode.put(mode.requestCode, mode);
        }
    }

    public final int requestCode;

    ImageSource(int requestCode) {
        this.requestCode = requestCode;
    }
}
