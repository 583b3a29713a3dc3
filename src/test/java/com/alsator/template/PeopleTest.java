package com.alsator.template;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 19-21 and 31: the notifications inbox, a contact request, the chatbot conversation and the game points. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2400dp")
public class PeopleTest
{
    private AppDriver app;

    @Before
    public void start() throws Exception
    {
        app = new AppDriver();
        app.launch();
        app.onboard("anna@example.com");
    }

    @After
    public void stop()
    {
        app.close();
    }

    /** The first button in the right half of the navigation bar. */
    private static View barButton(View view, int width)
    {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof app.overlay.CustomButton)
        {
            final int[] location = new int[2];
            view.getLocationInWindow(location);
            if (location[0] > width / 2 && location[1] < 80)
                return view;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                final View found = barButton(((ViewGroup)view).getChildAt(i), width);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void bellOpensTheNotifications()
    {
        app.touch(barButton(app.root(), app.root().getWidth()));

        assertNotNull(String.join("\n", app.texts()), app.find("Notifications"));
        assertNotNull(app.find("The opening keynote starts at 9:00 in the main hall."));
    }

    @Test
    public void followOnAProfileSendsAContactRequest()
    {
        app.tap("Attendees");
        app.tap("Bob Builder");
        app.tap("Follow");

        assertTrue(app.dialogTexts().toString(), app.dialogTexts().contains("Contact requested"));
        assertTrue(app.server.byIdentifier("anna@example.com").contactRequests.contains(2));
    }

    private static android.widget.CompoundButton firstSwitch(View view)
    {
        if (view instanceof android.widget.CompoundButton)
            return (android.widget.CompoundButton)view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                final android.widget.CompoundButton found = firstSwitch(((ViewGroup)view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void gamificationSwitchShowsThePolledPointsAndIsSaved()
    {
        app.tapTab(2);
        app.tap("My profile");
        assertTrue(app.texts().stream().noneMatch(text -> text.endsWith(" points")));

        app.touch(firstSwitch(app.root()));
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(text -> text.matches("\\d+ points")));

        app.tap("Save");
        assertTrue("1".equals(app.server.byIdentifier("anna@example.com").metadata.get(35)));
    }

    @Test
    public void chatbotTakesAnOptionAndATypedAnswer()
    {
        app.tap("Assistant");
        app.tap("Meeting people");
        assertNotNull(String.join("\n", app.texts()), app.find("Which company are you with?"));
        assertTrue(app.find("The talks") == null);

        final android.widget.EditText answer = app.fields().get(0);
        answer.setText("Example Ltd");
        app.settle();
        View box = answer;
        while (!(box instanceof app.overlay.StackLayoutView))
            box = (View)box.getParent();
        for (int i = 0; i < ((ViewGroup)box).getChildCount(); i++)
            if (((ViewGroup)box).getChildAt(i) instanceof app.overlay.CustomButton)
                app.touch(((ViewGroup)box).getChildAt(i));

        assertNotNull(String.join("\n", app.texts()), app.find("Thanks, enjoy the event!"));
    }
}
