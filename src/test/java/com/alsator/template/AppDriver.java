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
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Lets posted work and requests to the stand-in finish. */
    public void settle()
    {
        for (int i = 0; i < 40; i++)
        {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try { Thread.sleep(25); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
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

    /** Taps the view showing this text, or the nearest clickable parent of it. */
    public void tap(String text)
    {
        View view = find(text);
        if (view == null)
            throw new AssertionError("No view shows \"" + text + "\"; on screen: " + texts());
        while (!view.isClickable() && view.getParent() instanceof View)
            view = (View)view.getParent();
        view.performClick();
        settle();
    }

    /** The text fields on screen, in view order. */
    public List<EditText> fields()
    {
        final List<EditText> out = new ArrayList<>();
        fields(root(), out);
        return out;
    }

    private static void fields(View view, List<EditText> out)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof EditText)
            out.add((EditText)view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                fields(((ViewGroup)view).getChildAt(i), out);
    }

    public void back()
    {
        activity.onBackPressed();
        settle();
    }

    /** Draws what the window shows into a PNG. */
    public void screenshot(File file) throws Exception
    {
        final View view = root();
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public void close()
    {
        if (controller != null)
            controller.pause().stop().destroy();
        ApiRequestHandler.serverUrlOverride = null;
        server.stop();
    }
}
