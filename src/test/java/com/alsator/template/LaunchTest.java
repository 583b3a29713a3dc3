/*
 * Robolectric tests that launch a fresh app driver before each test and close it after, then check
 * the first screens or the notification alarms. The screen tests tap through the privacy, login
 * and reset pages. The alarm tests call the notification receiver directly with a built intent, or
 * arm an alarm and store its identifier in the app's preferences before a restart. They then read
 * Robolectric's shadows of the notification and alarm managers to see what was shown, armed or
 * cleared.
 */
package com.alsator.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

/** Jobs 1-3 and 28: launch on a fresh install, the privacy page, accepting it, and back; a scheduled notification's alarm and the alarms a start clears. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
public class LaunchTest
{
    /**
     * A new driver per test, so no screen, preference or alarm state is shared between tests.
     */
    private AppDriver app;

    @Before
    public void start() throws Exception
    {
        app = new AppDriver();
        // Every test starts from this launch: a fresh install showing the privacy page.
        app.launch();
    }

    @After
    public void stop()
    {
        app.close();
    }

    @Test
    public void freshInstallShowsThePrivacyPageWithItsText()
    {
        final String shown = String.join("\n", app.texts());
        assertTrue(shown, shown.contains("Privacy policy"));
        assertTrue(shown, shown.contains("Accept to continue."));
        assertNotNull(shown, app.find("Accept and continue"));
    }

    @Test
    public void acceptingThePrivacyPageMovesToTheLoginPage()
    {
        app.tap("Accept and continue");

        assertNotNull(String.join("\n", app.texts()), app.find("Login"));
        // The accept button is gone, so the login page took the privacy page's place.
        assertNull(app.find("Accept and continue"));
    }

    @Test
    public void backFromThePasswordPageReturnsToTheLoginPage()
    {
        app.tap("Accept and continue");
        app.tap("Reset password");
        assertNotNull(String.join("\n", app.texts()), app.find("Reset"));

        // Back must return to the login page rather than leave the app.
        app.back();

        assertNotNull(String.join("\n", app.texts()), app.find("Login"));
        assertNull(app.find("Reset"));
    }

    @Test
    public void dailyAlarmShowsTheNotificationAndArmsTheNextDay()
    {
        // A fixed start time makes the expected next trigger exact: 1,800,000,000,000 plus one day
        // of 86,400,000 ms is 1,800,086,400,000.
        final long start = 1_800_000_000_000L;
        // Besides the title and text, the intent carries three extras whose values are an
        // identifier string, the start time and a one-day repeat interval.
        final Intent alarm = new Intent(app.activity, NotificationsReceiver.class)
                .putExtra("title", "Keynote").putExtra("text", "The keynote starts in 15 minutes.")
                .putExtra("aded4b6e", "keynote-reminder").putExtra("9af6bc92", start).putExtra("2f4dbe89", AlarmManager.INTERVAL_DAY);

        // The receiver is called directly, as the alarm's broadcast would call it.
        new NotificationsReceiver().onReceive(app.activity, alarm);

        final NotificationManager notifications = (NotificationManager)app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("The keynote starts in 15 minutes.", shown.extras.getString(Notification.EXTRA_TEXT));
        final AlarmManager alarms = (AlarmManager)app.activity.getSystemService(Context.ALARM_SERVICE);
        // A repeating notification must re-arm itself one interval after its start.
        assertEquals(start + AlarmManager.INTERVAL_DAY, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void startCancelsTheAlarmsArmedBefore()
    {
        final Intent alarm = new Intent(app.activity, NotificationsReceiver.class);
        // The test arms an alarm whose request code is the identifier's hash code; the identifier
        // stored below is what links the preferences to this alarm.
        final PendingIntent armed = PendingIntent.getBroadcast(app.activity, "keynote-reminder".hashCode(), alarm, PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager alarms = (AlarmManager)app.activity.getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, armed);
        // commit writes synchronously, so the identifier is in the preferences before the restart
        // reads them.
        app.activity.getSharedPreferences("b6d3b1f9-2492-4937-8565-7b473f4eac59", Context.MODE_PRIVATE).edit()
                .putStringSet("eb3bb3b1-c94f-4c78-a9ec-69bffecaa197", Collections.singleton("keynote-reminder")).commit();

        // Pausing, stopping and restarting the activity plays the app being started again.
        app.controller.pause().stop().restart();

        // After the restart, both the alarm and the stored identifier set must be gone.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertFalse(app.activity.getSharedPreferences("b6d3b1f9-2492-4937-8565-7b473f4eac59", Context.MODE_PRIVATE).contains("eb3bb3b1-c94f-4c78-a9ec-69bffecaa197"));
    }
}
