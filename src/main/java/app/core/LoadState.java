/*
 * Each onboarding step is paired with a fixed integer code, and the static block fills byCode from
 * values() once when the class loads, so fromCode is a single map lookup.
 */
package app.core;

import java.util.HashMap;

/**
 * Onboarding state of the user; the code is what the UserState setting stores.
 */
public enum LoadState {
    Unknown(0),
    Terms(1),
    Privacy(2),
    Login(3),
    Password(4),
    Projects(5),
    Welcome(6),
    Notifications(7),
    Locations(8),
    Profile(9),
    Completed(10);

    private static final HashMap<Integer, LoadState> byCode = new HashMap<>();

    static {
        for (LoadState state : values()) {
            byCode.put(state.code, state);
        }
    }

    public final int code;

    private LoadState(int code) {
        this.code = code;
    }

    public static LoadState fromCode(Integer code) {
        // A null code, or one with no step such as 11, gives null rather than throwing.
        return code != null ? byCode.get(code) : null;
    }
}
