/*
 * Checks that the fixed integer ids the app uses still resolve to the right entries in the
 * generated resource table: three strings, matched against their R names or a literal, and one
 * drawable, whose id must equal R.drawable.logo and load as a BitmapDrawable. If the generated ids
 * shift, these assertions fail.
 */
package com.alsator.template;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The code names some resources by number; those numbers must reach the intended resources. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest
{
    @Test
    public void rawIdsInTheCodeResolveToTheirResources()
    {
        final Context context = RuntimeEnvironment.getApplication();

        assertEquals("OK", context.getString(2131623999));
        assertEquals(context.getString(R.string.login_button), context.getString(2131624030));
        assertEquals(context.getString(R.string.wizard_skip), context.getString(2131624105));
        assertEquals(R.drawable.logo, 2131492870);
        assertEquals(BitmapDrawable.class, context.getDrawable(2131492870).getClass());
    }
}
