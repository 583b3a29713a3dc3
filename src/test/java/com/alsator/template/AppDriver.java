package com.alsator.template;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alsator.stub.StubServer;
import com.alsator.template.handlers.ApiRequestHandler;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as a user does: the stand-in server on a loopback port, MainActivity started under
 * Robolectric, its views found by their text, tapped and typed into.
 */
public final class AppDriver
{
    public final StubServer server;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    public AppDriver() throws Exception
    {
        server = StubServer.start();
        ApiRequestHandler.serverUrlOverride = server.url();
    }

    /** Launches MainActivity (create, start, resume, first layout). */
    public MainActivity launch()
    {
        // The platform creates the manifest's content providers when the process starts; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class);
        // A new process also starts FileProvider without the roots it cached for the last test's data directory.
        try
        {
            // sCache is a private static field of FileProvider. If the library renames it, this
            // throws and the launch stops.
            final java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>)roots.get(null)).clear();
        }
        catch (ReflectiveOperationException e)
        {
            // Launching with the old roots would resolve files against another test's data
            // directory, so launch fails instead.
            throw new IllegalStateException(e);
        }
        // setup() runs create, start, resume and the first layout.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Lets posted work and requests to the stand-in finish. */
    public void settle()
    {
        // 40 rounds of 100 ms looper time and 25 ms real time, about a second of wall time, give
        // network threads time to answer and post back.
        for (int i = 0; i < 40; i++)
        {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try { Thread.sleep(25); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        // A last idle runs whatever the final round posted.
        ShadowLooper.idleMainLooper();
    }

    public View root()
    {
        return activity.getWindow().getDecorView();
    }

    /** Every text shown on screen, in view order. */
    public List<String> texts()
    {
        final List<String> out = new ArrayList<>();
        collect(root(), out);
        return out;
    }

    private static void collect(View view, List<String> out)
    {
        // A hidden view hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView)view).getText().length() > 0)
            out.add(((TextView)view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                collect(((ViewGroup)view).getChildAt(i), out);
    }

    /** The visible view showing exactly this text, or null. */
    public TextView find(String text)
    {
        return find(root(), text);
    }

    private static TextView find(View view, String text)
    {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        // contentEquals compares styled text by its characters alone.
        if (view instanceof TextView && text.contentEquals(((TextView)view).getText()))
            return (TextView)view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                final TextView found = find(((ViewGroup)view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the middle of the view showing this text, as a finger does: the touch goes to whatever lies on top there. */
    public void tap(String text)
    {
        final View view = find(text);
        if (view == null)
            throw new AssertionError("No view shows \"" + text + "\"; on screen: " + texts());
        touch(view);
    }

    /** Touches the middle of the view (down, then up). */
    public void touch(View view)
    {
        // A user first scrolls the view into sight.
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        // Idling lets the scroll take effect before the location is read.
        ShadowLooper.idleMainLooper();
        final int[] location = new int[2];
        view.getLocationInWindow(location);
        // Window coordinates, because the events are dispatched from the root view.
        final float x = location[0] + view.getWidth() / 2f;
        final float y = location[1] + view.getHeight() / 2f;
        final long time = android.os.SystemClock.uptimeMillis();
        final android.view.MotionEvent down = android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        // Up 50 ms after down reads as a tap, not a long press.
        final android.view.MotionEvent up = android.view.MotionEvent.obtain(time, time + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
        // Dispatching from the root lets whatever lies on top take the touch, as on a device.
        view.getRootView().dispatchTouchEvent(down);
        view.getRootView().dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        settle();
    }

    /** Types into the composer at the bottom of the page and touches its send button (its right-most button). */
    public void send(String text)
    {
        // The last field in view order is taken as the composer.
        final EditText field = fields().get(fields().size() - 1);
        field.setText(text);
        settle();
        View composer = field;
        // Climbs to the enclosing StackLayoutView; with none, the climb ends in an exception.
        while (!(composer instanceof app.overlay.StackLayoutView))
            composer = (View)composer.getParent();
        View send = null;
        for (int i = 0; i < ((ViewGroup)composer).getChildCount(); i++)
        {
            final View child = ((ViewGroup)composer).getChildAt(i);
            // The right-most CustomButton by x is taken as send. With none, send stays null and
            // touch fails.
            if (child instanceof app.overlay.CustomButton && (send == null || child.getX() > send.getX()))
                send = child;
        }
        touch(send);
    }

    /** The text fields on screen, in view order. */
    public List<EditText> fields()
    {
        return all(EditText.class);
    }

    /** The visible views of this type, in view order. */
    public <T extends View> List<T> all(Class<T> type)
    {
        final List<T> out = new ArrayList<>();
        all(root(), type, out);
        return out;
    }

    private static <T extends View> void all(View view, Class<T> type, List<T> out)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (type.isInstance(view))
            out.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                all(((ViewGroup)view).getChildAt(i), type, out);
    }

    /** Logs in with the sample password, picks the first sample project and goes through the wizard and the profile to the home page. */
    public void onboard(String mail)
    {
        // Each tap settles, so the next page is on screen before the next text is looked up.
        tap("Accept and continue");
        // Fields 0 and 1 in view order are the mail and the password.
        fields().get(0).setText(mail);
        fields().get(1).setText("secret");
        tap("Login");
        tap("Sample Conference");
        tap("Get started");
        // Skip is tapped twice, once for each page that shows it.
        tap("Skip");
        tap("Skip");
        tap("Save");
    }

    /** Taps the i-th button of the tab bar. */
    public void tapTab(int i)
    {
        touch(all(app.keyboard.TabNavigationView.class).get(0).getTabButtons().get(i));
    }

    /** Taps the button in the right half of the navigation bar at the top (home: the bell; inbox: new chat). */
    public void tapNavigationButton()
    {
        touch(all(app.overlay.CustomButton.class).stream().filter(button -> {
            final int[] location = new int[2];
            button.getLocationInWindow(location);
            // The right half and the top 80 px pick the bar's button; the first match wins, and
            // get() throws if there is none.
            return location[0] > root().getWidth() / 2 && location[1] < 80;
        }).findFirst().get());
    }

    public app.storage.AppState model()
    {
        return (app.storage.AppState)activity.getController().first;
    }

    /** The texts of the dialog on screen, or an empty list. */
    public List<String> dialogTexts()
    {
        final List<String> out = new ArrayList<>();
        // Only the latest dialog is read; once dismissed it gives an empty list.
        final android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    /** Taps the dialog button showing this text. */
    public void tapDialog(String text)
    {
        final View view = find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (view == null)
            throw new AssertionError("No dialog button \"" + text + "\"; dialog: " + dialogTexts());
        // performClick skips hit testing, unlike tap, so the button is clicked even if covered.
        view.performClick();
        settle();
    }

    public void back()
    {
        activity.onBackPressed();
        settle();
    }

    /** What the window shows. */
    public Bitmap snapshot()
    {
        final View view = root();
        // Math.max(1, ...) keeps createBitmap from failing on a view not yet laid out.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Draws what the window shows into a PNG. */
    public void screenshot(File file) throws Exception
    {
        final Bitmap bitmap = snapshot();
        // The result is ignored; a folder that cannot be made fails when the stream opens.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality 100 does not affect it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public void close()
    {
        // A driver that never launched has no activity to tear down.
        if (controller != null)
            controller.pause().stop().destroy();
        // Reset before stopping, so no later test sends requests to the stopped server.
        ApiRequestHandler.serverUrlOverride = null;
        server.stop();
    }
}
