/*
 * Inherits from OnboardedTest a launched app with Anna already onboarded, so each test begins on
 * the home page. It acts on home, the profile and the assistant through the driver, then checks
 * the screen texts or what the driver's server recorded for Anna.
 */
package com.alsator.template;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

/** Jobs 19-21 and 31: the notifications inbox, a contact request, the chatbot conversation and the game points. */
public class PeopleTest extends OnboardedTest
{
    @Test
    public void bellOpensTheNotifications()
    {
        // The bell: the button in the right half of the navigation bar.
        app.tapNavigationButton();

        assertNotNull(String.join("\n", app.texts()), app.find("Notifications"));
        assertNotNull(app.find("The opening keynote starts at 9:00 in the main hall."));
    }

    @Test
    public void notificationPreviewOnHomeIsDismissed()
    {
        assertNotNull(app.find("The opening keynote starts at 9:00 in the main hall."));

        // Touching the close button of the first MessageView removes the preview from home.
        app.touch(app.all(app.template.MessageView.class).get(0).buttonClose);

        assertNull(app.find("The opening keynote starts at 9:00 in the main hall."));
    }

    @Test
    public void followOnAProfileSendsAContactRequest()
    {
        app.tap("Attendees");
        app.tap("Bob Builder");
        app.tap("Follow");

        assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("Contact requested"));
        // The request is recorded on Anna's server entry under Bob's user id, 2.
        assertTrue(app.server.byIdentifier("anna@example.com").contactRequests.contains(2));
    }

    @Test
    public void gamificationSwitchShowsThePolledPointsAndIsSaved()
    {
        app.tapTab(2);
        app.tap("My profile");
        // Before the switch is turned on, no text ends in " points".
        assertTrue(app.texts().stream().noneMatch(text -> text.endsWith(" points")));

        // The first CompoundButton on the profile page is the game switch. Turning it on makes a
        // text of digits followed by " points" appear.
        app.touch(app.all(android.widget.CompoundButton.class).get(0));
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(text -> text.matches("\\d+ points")));

        app.tap("Save");
        // After Save, metadata slot 35 holds "1" for the switched-on state.
        assertTrue("1".equals(app.server.byIdentifier("anna@example.com").metadata.get(35)));
    }

    @Test
    public void chatbotTakesAnOptionAndATypedAnswer()
    {
        app.tap("Assistant");
        app.tap("Meeting people");
        assertNotNull(String.join("\n", app.texts()), app.find("Which company are you with?"));
        // Picking one option removes the other option from the conversation.
        assertTrue(app.find("The talks") == null);

        final android.widget.EditText answer = app.fields().get(0);
        answer.setText("Example Ltd");
        app.settle();
        // The send control carries no label to find, so the loop climbs from the field to its
        // StackLayoutView and touches every CustomButton child. A field with no such ancestor
        // would end in a ClassCastException.
        View box = answer;
        while (!(box instanceof app.overlay.StackLayoutView))
            box = (View)box.getParent();
        for (int i = 0; i < ((ViewGroup)box).getChildCount(); i++)
            if (((ViewGroup)box).getChildAt(i) instanceof app.overlay.CustomButton)
                app.touch(((ViewGroup)box).getChildAt(i));

        assertNotNull(String.join("\n", app.texts()), app.find("Thanks, enjoy the event!"));
    }
}
