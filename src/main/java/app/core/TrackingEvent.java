package app.core;

import java.util.Date;

/**
 * Analytics record AppUtils.trackEvent stores as a Trackings row: project, creation time, event,
 * target identifier and free data.
 */
public final class TrackingEvent {
    public Integer projectId;
    public Date createdOn = new Date();
    public AnalyticsEvent action = AnalyticsEvent.Unknown;
    public String target;
    public String data;
}
