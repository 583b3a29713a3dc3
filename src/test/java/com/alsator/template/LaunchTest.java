package com.alsator.template;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 1-3: launch on a fresh install, the privacy page, accepting it, and back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
public class LaunchTest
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
        assertNull(app.find("Accept and continue"));
    }

    @Test
    public void backFromThePasswordPageReturnsToTheLoginPage()
    {
        app.tap("Accept and continue");
        app.tap("Reset password");
        assertNotNull(String.join("\n", app.texts()), app.find("Reset"));

        app.back();

        assertNotNull(String.join("\n", app.texts()), app.find("Login"));
        assertNull(app.find("Reset"));
    }
}
