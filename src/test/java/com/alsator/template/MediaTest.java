package com.alsator.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.core.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** Jobs 12, 22 and 23: media files downloaded from the server, the pictures grid and the file viewer. */
public class MediaTest extends OnboardedTest
{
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
        app.touch(app.all(app.overlay.FilePreviewView.class).stream().filter(preview -> preview.getWidth() > 0).findFirst().get());

        final Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(FileViewActivity.class.getName(), intent.getComponent().getClassName());
        final FileViewActivity viewer = Robolectric.buildActivity(FileViewActivity.class, intent).setup().get();
        app.settle();
        assertEquals(3, viewer.viewPager.getAdapter().getCount());
        assertEquals(0, viewer.viewPager.getCurrentItem());
    }
}
