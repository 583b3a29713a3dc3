package app.core;

/**
 * Keys of the Settings table; the code is the stored key.
 */
public enum SettingKey {
    UserId(1),
    UserToken(2),
    UserState(3),
    ProjectId(4),
    ContentTimestamp(5),
    AttendeesTimestamp(6),
    MessagesTimestamp(7),
    IsPushAllowed(8),
    NotificationsClosed(9),
    IsLocationAllowed(10),
    LocationsDiscovered(11),
    LocationsLast(12),
    GamePoints(13);

    /**
     * This is the stored key. Codes must stay unique and unchanged, or saved rows are read under
     * the wrong key.
     */
    public final int code;

    private SettingKey(int code) {
        this.code = code;
    }
}
