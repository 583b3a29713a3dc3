/*
 * Each project setting is paired with its server integer code, and a lookup table built when the
 * class loads resolves a code back to its constant.
 */
package app.core;

import java.util.HashMap;

/**
 * Project settings with the server's setting codes, the keys of ContainerProject.settings.
 */
public enum ProjectSetting {
    supportsGamification(1);

    private static final HashMap<Integer, ProjectSetting> byCode = new HashMap<>();

    static {
        for (ProjectSetting setting : values()) {
            byCode.put(setting.code, setting);
        }
    }

    public final int code;

    private ProjectSetting(int code) {
        this.code = code;
    }

    public static ProjectSetting fromCode(Integer code) {
        // A null or unknown code, such as 2, gives null, so callers must handle an unrecognized
        // setting.
        return code != null ? byCode.get(code) : null;
    }
}
