package com.alsator.template;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example: runs the stand-in server, points the app at it, launches MainActivity under
 * Robolectric, writes a screenshot of what shows to target/screen.png and prints the texts on
 * screen. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample
{
    @Test
    public void start() throws Exception
    {
        final AppDriver app = new AppDriver();
        try
        {
            app.launch();
            // The class's NATIVE graphics mode makes Robolectric draw real pixels, which this
            // screenshot needs.
            app.screenshot(new File("target/screen.png"));
            System.out.println("Server: " + app.server.url());
            System.out.println("On screen:");
            for (final String text : app.texts())
                System.out.println("  " + text);
        }
        finally
        {
            // In finally, so close runs even when launch or the screenshot throws.
            app.close();
        }
    }
}
