/*
 * Tests of how outside events enter the app: link and notification intents redelivered to the
 * activity, push messages handed straight to PushService, region events handed straight to
 * LocationReceiver, and scanner results given to the document view's result handler. Each test
 * then checks the container on top of the model's stack, dialog texts, started intents or the
 * trackings on the fake server. The reopen helper keeps the order Android uses when a paused
 * activity receives a new intent.
 */
package com.alsator.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alsator.template.valueObjects.ContainerChat;
import com.alsator.template.valueObjects.ContainerWebsite;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

/** Jobs 25-27, 29 and 30: scanned codes, deep links, push notifications, a discovered location and the analytics sent to the server. */
public class LinksTest extends OnboardedTest
{
    /** The app comes back to the front with this intent, as when a link or a notification is tapped. */
    private void reopen(Intent intent)
    {
        // A new intent reaches a running activity while it is paused, and resume follows, so the
        // calls keep that order.
        app.controller.pause();
        app.controller.newIntent(intent);
        app.controller.resume();
        app.settle();
    }

    @Test
    public void webLinkOpensAsAPage()
    {
        // An https link becomes a website container that keeps the exact URL.
        reopen(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/programme")));

        assertTrue(app.model().containerStack.peek() instanceof ContainerWebsite);
        assertEquals("https://example.com/programme", ((ContainerWebsite)app.model().containerStack.peek()).url);
    }

    @Test
    public void pushMessageIsShownAndItsTapOpensTheChat()
    {
        final RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .setData(Map.of("title", "Bob Builder", "text", "See you at the keynote", "sender", "bob@example.com", "senderRoleId", "0"))
                .build();
        // setupService creates the service and runs its onCreate; the message handler is then
        // called directly.
        Robolectric.setupService(PushService.class).onMessageReceived(message);

        final NotificationManager manager = (NotificationManager)app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("See you at the keynote", notification.extras.getString(Notification.EXTRA_TEXT));

        // Replaying the notification's saved content intent plays the user tapping it.
        reopen(shadowOf(notification.contentIntent).getSavedIntent());

        assertTrue(app.model().containerStack.peek() instanceof ContainerChat);
        // The chat that opens belongs to the message's sender.
        assertEquals("bob@example.com", ((ContainerChat)app.model().containerStack.peek()).user.nodeId);
    }

    @Test
    public void tapOnTheOlderOfTwoPushesOpensItsOwnChat()
    {
        // Both messages go through one service instance, so the second arrives while the first
        // notification is still shown.
        final PushService service = Robolectric.setupService(PushService.class);
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .setData(Map.of("title", "Bob Builder", "text", "First", "sender", "bob@example.com", "senderRoleId", "0")).build());
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .setData(Map.of("title", "Carla", "text", "Second", "sender", "carla@example.com", "senderRoleId", "0")).build());

        final NotificationManager manager = (NotificationManager)app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The older notification is picked by its text, not by its position in the manager's list.
        final Notification older = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "First".equals(n.extras.getString(Notification.EXTRA_TEXT))).findFirst().get();
        reopen(shadowOf(older.contentIntent).getSavedIntent());

        // Even after a newer push, the older notification still opens its own sender's chat.
        assertEquals("bob@example.com", ((ContainerChat)app.model().containerStack.peek()).user.nodeId);
    }

    @Test
    public void regionEnteredWhileNoActivityRunsIsDropped()
    {
        // The broadcast can start the process before any activity is created.
        MainActivity.instance = null;
        // There is no assertion: the test passes when onReceive returns without throwing while no
        // activity is set.
        new LocationReceiver().onReceive(app.activity.getApplicationContext(), new Intent().putExtra("entering", true).putExtra("identifier", "beacon-hall"));
        // Puts the activity back so the rest of the test run sees it again.
        MainActivity.instance = app.activity;
    }

    @Test
    public void beaconRegionShowsItsTextAndOpenStartsTheVenueNavigation()
    {
        final Intent entered = new Intent(app.activity, LocationReceiver.class).putExtra("entering", true).putExtra("identifier", "beacon-hall");
        // The receiver gets the entering flag and the region's identifier, then shows that
        // region's text in a dialog.
        new LocationReceiver().onReceive(app.activity, entered);
        app.settle();
        assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("You are in the main hall."));

        // The dialog's Open button is found through its string resource rather than a literal.
        app.tapDialog(app.activity.getString(R.string.static_open));

        final Intent navigation = shadowOf(app.activity).getNextStartedActivity();
        // Open starts navigation to the venue's coordinates, written with six decimals.
        assertEquals("google.navigation:q=52.520000,13.405000", navigation.getDataString());
    }

    @Test
    public void scannedCodeOpensTheContainerItNames()
    {
        app.tapTab(2);
        app.tap("Scan a code");

        // What the camera reads is handed to the scanner view's result handler.
        app.all(app.template.DocumentView.class).get(0).handleResult(new com.google.zxing.Result("attendees", null, null, com.google.zxing.BarcodeFormat.QR_CODE));
        app.settle();

        // Plain scanned text is used as the node id of the container that opens.
        assertEquals("attendees", app.model().containerStack.peek().nodeId);
        assertNotNull(app.find("Bob Builder"));
    }

    @Test
    public void scannedQrCodeLinkOpensAndUnlocksItsHiddenEntry()
    {
        app.tapTab(2);
        // The hidden entry is not listed before its code is scanned.
        assertNull(app.find("Treasure hunt"));
        app.tap("Scan a code");

        // A link of the app's qrcode form, standing in for what the camera read.
        app.all(app.template.DocumentView.class).get(0).handleResult(new com.google.zxing.Result("https://app.events.example/qrcode/current/treasure", null, null, com.google.zxing.BarcodeFormat.QR_CODE));
        app.settle();

        assertNotNull(app.find("You found the first clue."));
        app.tapTab(2);
        // After the scan, the entry is listed on the tab.
        assertNotNull(app.find("Treasure hunt"));
    }

    @Test
    public void sellerScanOpensTheSellerPageWithTheScannedText()
    {
        app.tapTab(2);
        app.tap("Scan at a stand");

        app.all(app.template.DocumentView.class).get(0).handleResult(new com.google.zxing.Result("stand 7", null, null, com.google.zxing.BarcodeFormat.QR_CODE));
        app.settle();

        // The scanned text is URL-encoded into the scan parameter, so the space in "stand 7"
        // becomes "stand+7".
        assertEquals("https://app.events.example/Seller?scan=stand+7", ((ContainerWebsite) app.model().containerStack.peek()).url);
    }

    @Test
    public void pageViewsAndAppStateAreSentAsTrackings()
    {
        // Opening and leaving the feed records a page view; the pause and resume record app state
        // changes.
        app.tap("News feed");
        app.back();
        app.controller.pause();
        app.controller.resume();
        app.settle();

        // Action is read through Number.intValue, so the check holds whatever numeric type the
        // server record stores.
        assertTrue(app.server.trackings.toString(), app.server.trackings.stream().anyMatch(row -> ((Number)row.get("Action")).intValue() == 1001 && "ContainerFeed".equals(row.get("Data"))));
        assertTrue(app.server.trackings.toString(), app.server.trackings.stream().anyMatch(row -> ((Number)row.get("Action")).intValue() == 1002));
    }
}
