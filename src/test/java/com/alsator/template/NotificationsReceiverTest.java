package com.alsator.template;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 28: a scheduled notification's alarm shows it and arms the next one a day later. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsReceiverTest
{
    private AppDriver app;

    @Before
    public void start() throws Exception
    {
        app = new AppDriver();
        app.launch();
    }

    @After
    public void stop()
    {
        app.close();
    }

    @Test
    public void dailyAlarmShowsTheNotificationAndArmsTheNextDay()
    {
        final long start = 1_800_000_000_000L;
        final Intent alarm = new Intent(app.activity, NotificationsReceiver.class)
                .putExtra("title", "Keynote").putExtra("text", "The keynote starts in 15 minutes.")
                .putExtra("aded4b6e", "keynote-reminder").putExtra("9af6bc92", start).putExtra("2f4dbe89", AlarmManager.INTERVAL_DAY);

        new NotificationsReceiver().onReceive(app.activity, alarm);

        final NotificationManager notifications = (NotificationManager)app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("The keynote starts in 15 minutes.", shown.extras.getString(Notification.EXTRA_TEXT));
        final AlarmManager alarms = (AlarmManager)app.activity.getSystemService(Context.ALARM_SERVICE);
        assertEquals(start + AlarmManager.INTERVAL_DAY, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
    }
}
