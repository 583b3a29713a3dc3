package com.alsator.template;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Base of the job tests that start on the home page: the app launched and Anna onboarded, on a screen tall enough for the home list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2400dp")
public abstract class OnboardedTest
{
    protected AppDriver app;

    @Before
    public void start() throws Exception
    {
        app = new AppDriver();
        app.launch();
        // Every subclass test starts from Anna's finished onboarding on the home page.
        app.onboard("anna@example.com");
    }

    @After
    public void stop()
    {
        app.close();
    }
}
