/*
 * Robolectric UI tests that run on an already onboarded app and drive it only through the
 * inherited app driver: they tap visible texts, tabs and dialog buttons, then check the model's
 * container stack, the texts on screen, the intents the activity started or the records on the
 * fake server. Several tests depend on the order of their steps, because later assertions read the
 * state that earlier steps leave behind. Examples are publishing a package before the pause and
 * resume, and sending a post before editing and deleting it. The QR helper reads the ticket code
 * back from a screen snapshot, the same way a scanner would.
 */
package com.alsator.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import app.core.AppUtils;

import com.alsator.template.valueObjects.ContainerHome;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;

import java.io.File;

/** Jobs 10-18 after onboarding: content package, home rows, ticket, attendees, agenda, chat and feed. */
public class ContentTest extends OnboardedTest
{
    @Test
    public void homeIsBuiltFromTheContentPackageWithTheUsersName()
    {
        // Joining every text with newlines gives one string to search, and it also serves as the
        // failure message, so a failing assert prints everything on screen.
        final String shown = String.join("\n", app.texts());
        assertTrue(shown, shown.contains("Welcome to Sample Conference, Anna! Two days of talks, workshops and people."));
        assertTrue(shown, shown.contains("Network: Event, password: welcome"));
        // The content package is expected to define exactly four navigation tabs.
        assertEquals(4, app.model().navigation.tabs.size());
    }

    @Test
    public void newContentPackageIsFetchedOnResumeAndReplacesTheOldOne() throws Exception
    {
        // Tab 2 is opened first so the page below the update dialog is not home; the final
        // assertion then shows that Reload brings the stack back to home.
        app.tapTab(2);
        final File contentFolder = new File(AppUtils.directoryProjects, "1");
        // Lists the project's content folder before the new package exists, so its single entry
        // can be compared afterwards.
        final String[] before = contentFolder.list();
        // This only changes the fake server; the app does not see the new package until it
        // resumes.
        app.server.publishPackage(1);

        // The pause and resume give the app its chance to check for a newer package.
        app.controller.pause().resume();
        app.settle();

        assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("The event content has been updated. Reload now?"));
        assertEquals(1, before.length);
        assertEquals(1, contentFolder.list().length);
        // The folder still holds exactly one entry, but under another name, so the new package
        // replaced the old one rather than being added beside it.
        assertNotEquals(before[0], contentFolder.list()[0]);
        app.tapDialog("Reload");
        assertTrue(app.model().containerStack.peek() instanceof ContainerHome);
    }

    @Test
    public void aTabOpensFromTheRootAndIsHighlighted()
    {
        app.tapTab(0);
        app.tapTab(2);

        // Tapping tab 0 and then tab 2 leaves two containers, the root and tab 2, not three, so
        // each tab is opened from the root instead of on top of the tab before it.
        assertEquals(2, app.model().containerStack.size());
        assertSame(app.model().navigation.tabs.get(2), app.model().navigation.selectedTab);
    }

    @Test
    public void linkToAContainerOpensIt()
    {
        app.tap("Where is what");

        // The row leads to a navigation intent whose coordinates are written with six decimals,
        // for example 52.520000.
        assertEquals("google.navigation:q=52.520000,13.405000", shadowOf(app.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void readingAnUnreadChatClearsItsInboxBadges()
    {
        app.tapTab(1);
        // Before the chat is read, the tab shows exactly two badges; opening the chat and going
        // back must bring the count to zero.
        assertEquals(2, app.all(app.overlay.BadgeView.class).size());

        app.tap("Event Concierge");
        app.back();

        assertEquals(0, app.all(app.overlay.BadgeView.class).size());
    }

    @Test
    public void phoneRowStartsTheDialer()
    {
        app.tap("Hotline");

        final Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        // Only the dial action and the tel scheme are checked, not the number itself.
        assertEquals("tel", intent.getData().getScheme());
    }

    @Test
    public void mediaRowsOpenTheirPages()
    {
        // The first video row on the home page is the teaser; touching it has to start inline
        // playback.
        final app.template.VideoItemView teaser = app.all(app.template.VideoItemView.class).get(0);
        app.touch(teaser);
        assertTrue(app.all(android.widget.VideoView.class).get(0).isPlaying());

        app.tap("Floor plan");
        // The cast holds only because the Floor plan row opens a PDF container; the viewer must
        // exist and the downloaded file must be in the cache.
        final com.alsator.template.valueObjects.ContainerPdf pdf = (com.alsator.template.valueObjects.ContainerPdf)app.model().containerStack.peek();
        assertEquals(1, app.all(com.github.barteksc.pdfviewer.PDFView.class).size());
        assertTrue(pdf.file.cacheFile.exists());
        // Going back to home lets the next tap find the offline guide row.
        app.back();

        app.tap("Offline guide");
        final String page = shadowOf(app.all(android.webkit.WebView.class).get(0)).getLastLoadedUrl();
        // Only the ending of the loaded URL is checked: the offline guide must open its index.html
        // page.
        assertTrue(page, page.endsWith("/index.html"));
    }

    @Test
    public void recommendationTileOpensItsSession()
    {
        app.tap("Still a few seats in Room B.");

        assertEquals("Hands-on workshop", app.model().containerStack.peek().title);
        // The tile must open the session page itself, which shows that session's title and its
        // join button.
        assertNotNull(app.find("Join event"));
    }

    @Test
    public void listItemsWrittenOnOneLineShowAsItemsOfTheirOwn()
    {
        app.tapTab(0);
        app.tap("Hands-on workshop");

        // Both list items, written on one line in the content, must each be found as a text of its
        // own.
        assertNotNull(String.join("\n", app.texts()), app.find("Laptop"));
        assertNotNull(app.find("Charger"));
    }

    @Test
    public void dashboardTabAndTicketShowTheUsersQrCode() throws Exception
    {
        // Tab 3 is the dashboard, which shows the user's name and QR code.
        app.tapTab(3);
        assertNotNull(app.find("Anna Attendee"));
        assertEquals("USER-1", qrCodeOnScreen());

        // The ticket page must encode the same user code as the dashboard.
        app.tap("Ticket");
        assertEquals("USER-1", qrCodeOnScreen());
    }

    private String qrCodeOnScreen() throws Exception
    {
        // Snapshots the screen and copies its ARGB pixels row by row with a stride of the width; a
        // 100 by 200 snapshot fills 20,000 ints.
        final Bitmap bitmap = app.snapshot();
        final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        final BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        // ZXing throws NotFoundException when no code is found, so the test fails with an
        // exception instead of comparing against a null text.
        return new QRCodeReader().decode(binary).getText();
    }

    @Test
    public void attendeesListOpensAProfile()
    {
        app.tap("Attendees");
        // The list shows the other attendees before one of them is opened.
        assertNotNull(app.find("Carla Contact"));
        app.tap("Bob Builder");

        assertNotNull(String.join("\n", app.texts()), app.find("bob@example.com"));
        // The profile must show the attendee's mail and a Follow button.
        assertNotNull(app.find("Follow"));
    }

    @Test
    public void chatOnAnAttendeesProfileSendsToThatAttendee()
    {
        app.tap("Attendees");
        app.tap("Anna Attendee");
        // The signed-in user's own profile has no Chat button; the string is the message shown if
        // the assert fails.
        assertNull("no chat with oneself", app.find("Chat"));
        app.back();
        app.tap("Carla Contact");
        app.tap("Chat");
        app.send("Hello Carla");

        // The last value the server's map yields is taken as the message just sent.
        final java.util.Map<String, Object> sent = app.server.messages.values().stream().reduce((first, last) -> last).get();
        assertEquals("Hello Carla", sent.get("Text"));
        // The receiver is the other attendee's mail, not a chat or room id.
        assertEquals("carla@example.com", sent.get("Receiver"));
    }

    @Test
    public void attendeesAreGroupedByLetterAndFilteredBySearch()
    {
        app.tap("Attendees");
        // Section headers are single lower-case letters, one for each initial present in the list.
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("a", "b", "c", "e", "s")));

        // The search ignores case.
        app.fields().get(0).setText("BO");
        app.settle();

        assertNotNull(app.find("Bob Builder"));
        // The upper-case query "BO" still matches, and any name without "bo" drops out of the
        // list.
        assertNull(app.find("Anna Attendee"));
    }

    @Test
    public void searchNarrowsTheNewChatList()
    {
        app.tapTab(1);
        // The navigation button on the chat tab opens the list of people to start a new chat with.
        app.tapNavigationButton();
        assertNotNull(String.join("\n", app.texts()), app.find("Carla Contact"));
        app.fields().get(0).setText("bo");
        app.settle();

        assertNotNull(app.find("Bob Builder"));
        assertNull(app.find("Carla Contact"));
    }

    @Test
    public void attendeeProfileShowsItsStoredMail()
    {
        app.tap("Attendees");
        app.tap("Ben Sample");

        assertNotNull(String.join("\n", app.texts()), app.find("ben.sample@example.org"));
    }

    @Test
    public void agendaSessionJoinsTheUsersAgendaList()
    {
        app.tapTab(0);
        app.tap("Opening keynote");
        // The session page shows the session's description before it is joined.
        assertNotNull(app.find("The keynote looks back at the last year and ahead at the next."));

        app.tap("Join event");

        assertNotNull(app.find("Remove from my agenda"));
        // Joining must reach the fake server: the session's id is added to the user's agenda
        // there.
        assertTrue(app.server.byIdentifier("anna@example.com").agenda.contains("session-opening"));
        app.tapTab(2);
        // My agenda lists only joined sessions, so the workshop, which was never joined, must be
        // absent.
        app.tap("My agenda");
        assertNotNull(app.find("Opening keynote"));
        assertNull(app.find("Hands-on workshop"));
    }

    @Test
    public void conciergeChatSendsTheTypedMessage()
    {
        app.tap("Ask the concierge");
        // The count is taken before sending, so the assertion is exactly one new server message.
        final int before = app.server.messages.size();

        app.send("Where is the cloakroom?");

        assertEquals(before + 1, app.server.messages.size());
        assertNotNull(app.find("Where is the cloakroom?"));
    }

    @Test
    public void feedPostCanBeLiked()
    {
        app.tap("News feed");
        app.tap("2 likes");
        // Tapping the like count raises it by one, from 2 to 3.
        assertNotNull(app.find("3 likes"));
    }

    @Test
    public void postIsSentAndOnlyItsAuthorEditsAndDeletesIt()
    {
        app.tap("Write a post");
        final int before = app.server.messages.size();
        app.send("Great first day!");
        assertEquals(before + 1, app.server.messages.size());
        // The key of the newest message identifies the post, so the same server record can be read
        // after the edit and again after the delete.
        final String post = app.server.messages.keySet().stream().reduce((first, last) -> last).get();
        app.tap("News feed");
        // Only posts by the signed-in user show a visible edit button, so exactly one view must
        // match: the post just sent.
        final java.util.List<app.template.MessageView> editable = app.all(app.template.MessageView.class).stream()
                .filter(message -> message.buttonEdit.getVisibility() == android.view.View.VISIBLE).collect(java.util.stream.Collectors.toList());
        assertEquals(1, editable.size());

        // The edit button opens a field holding the text; saving must write the new text to the
        // same server record.
        app.touch(editable.get(0).buttonEdit);
        app.fields().get(0).setText("Great first day, edited!");
        app.tap("Save");
        assertEquals("Great first day, edited!", app.server.messages.get(post).get("Text"));

        // The message views are looked up again after the save before the edit button is touched a
        // second time, this time to delete.
        app.touch(app.all(app.template.MessageView.class).stream()
                .filter(message -> message.buttonEdit.getVisibility() == android.view.View.VISIBLE).findFirst().get().buttonEdit);
        app.tap("Delete");
        // Deletion only flags the record, since it can still be read through its key, and the post
        // must no longer be shown.
        assertEquals(true, app.server.messages.get(post).get("IsDeleted"));
        assertNull(app.find("Great first day, edited!"));
    }
}
