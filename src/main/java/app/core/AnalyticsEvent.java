/*
 * Defines analytics event kinds, each tied to a fixed integer code held in code; codes are not
 * consecutive, so use code rather than ordinal().
 */
package app.core;

public enum AnalyticsEvent {
    Unknown(0),
    LoginSucceeded(2),
    ContainerView(1001),
    ApplicationState(1002),
    ContainerShare(1003),
    BeaconBluetooth(1011),
    ScanQRCode(1012),
    PdfOpen(1013),
    NotificationAuthorization(1020),
    LocationAuthorization(1021),
    VideoPlay(1022);
    
    public final int code;

    private AnalyticsEvent(int code) {
        this.code = code;
    }
}
