package com.alsator.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import app.core.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

/** Jobs 12, 22 and 23: media files downloaded from the server, the pictures grid and the file viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2400dp")
public class MediaTest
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

    private static View firstPreview(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof app.overlay.FilePreviewView && view.getWidth() > 0)
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                final View found = firstPreview(((ViewGroup)view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void homeImagesAreDownloadedIntoTheFilesDirectory()
    {
        final String[] files = AppUtils.directoryFiles.list();
        assertNotNull(files);
        assertTrue(Arrays.toString(files), Arrays.stream(files).anyMatch(name -> name.endsWith(".png")));
    }

    @Test
    public void pictureOpensInTheFileViewerWithAllPictures()
    {
        app.tapTab(2);
        app.tap("Pictures");
        app.touch(firstPreview(app.root()));

        final Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(FileViewActivity.class.getName(), intent.getComponent().getClassName());
        final FileViewActivity viewer = Robolectric.buildActivity(FileViewActivity.class, intent).setup().get();
        app.settle();
        assertEquals(3, viewer.viewPager.getAdapter().getCount());
        assertEquals(0, viewer.viewPager.getCurrentItem());
    }
}
