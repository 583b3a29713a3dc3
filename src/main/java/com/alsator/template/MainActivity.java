/*
 * Hosts the app in one activity. onCreate builds the AppState model, the database helper, the
 * AppBootstrap controller and the root TabNavigationView, and stores itself in the static instance
 * that LocationReceiver reads. Each lifecycle callback runs through the SyncHandler list held in
 * the controller's items, and onStop detaches the view from its models. onResume sends the
 * intent's data URI to the navigation open command and its String extras to dispatchFilter.
 * Activity results and permission results go to resultHandler.
 */
package com.alsator.template;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppBootstrap;
import app.sync.SyncHandler;

import app.storage.AppState;
import app.storage.DatabaseHelper;

import container.Container;

import app.keyboard.TabNavigationView;

import app.template.TemplatePageView;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.List;

public final class MainActivity extends AppCompatActivity
{
    public AppBootstrap controller;
    /**
     * Receives activity and permission results. It is dropped after an activity result but kept
     * across permission results.
     */
    public PermissionResultListener resultHandler;
    public TabNavigationView view;
    public AppState model;
    public DatabaseHelper database;

    public boolean resumed;

    /**
     * Set in onCreate; while it is null, LocationReceiver drops its events.
     */
    public static MainActivity instance;


    public final AppBootstrap getController()
    {
        return controller;
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (resultHandler != null)
            resultHandler.handleActivityResult(requestCode, resultCode, data);

        // Cleared even when no handler ran, so a handler gets at most one activity result.
        resultHandler = null;
    }

    @Override
    public final void onBackPressed()
    {
        boolean handled = false;

        // While the model reports a busy state, back skips the top container and goes to the
        // default handling.
        if (model.getBusy() == null)
        {
            final Container container = (Container)model.containerStack.peek();

            // The top container's backCommand decides. If the stack is empty, the command is
            // missing, or execute returns false, the default back handling runs.
            handled = container != null && container.backCommand != null && container.backCommand.execute(null, false);
        }

        if (!handled)
            super.onBackPressed();
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Lets content draw into the cutout on short edges; with the translucent flags below, it
        // also draws behind the status and navigation bars.
        getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        instance = this;

        model = new AppState();
        database = new DatabaseHelper(this);
        controller = new AppBootstrap(model, database, this);

        view = new TabNavigationView(this, model);

        setContentView(view);
    }

    @Override
    public final void onDestroy()
    {
        // Each handler is unregistered and the list is emptied, so the controller keeps no
        // handlers after destroy.
        final var screens = (List<SyncHandler>) getController().items;

        for (final var screen : screens)
        {
            screen.unregister();
        }

        screens.clear();

        view = null;

        super.onDestroy();
    }

    @Override
    public final void onNewIntent(final Intent intent)
    {
        // Stored so that onResume, which reads getIntent, sees this intent's data and extras
        // instead of the launch intent's.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public final void onPause()
    {
        super.onPause();

        resumed = false;

        final var screens = (List<SyncHandler>) getController().items;

        for (final var screen : screens)
            screen.onPause();

        // Only a visible view is hidden. When its views are built, the dialog is suspended, the
        // busy overlay hidden and the stack cleaned.
        if (view != null && view.getVisible())
        {
            view.setVisible(false);

            if (view.viewsBuilt)
            {
                view._viewDialog.onSuspend();
                view._viewBusy.setVisible(false);

                view.cleanupStack();
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty permissions array means the request was interrupted, so nothing is reported.
        if (resultHandler == null || permissions.length == 0)
            return;

        for (int i = 0; i < permissions.length; i++)
        {
            assert resultHandler != null;

            // Each permission is reported on its own with its grant result; permissions[i] pairs
            // with grantResults[i].
            resultHandler.handlePermissionResult(requestCode, grantResults[i], permissions[i]);
        }
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        resumed = true;

        final var controller = getController();
        final var screens = (List<SyncHandler>) controller.items;

        for (final var screen : screens)
            screen.onResume();

        Intent intent;

        final var data = instance != null && (intent = instance.getIntent()) != null ? intent.getData() : null;

        if (data != null)
        {
            final var navigator = ((AppState)controller.first).navigation.openCommand;

            // The URI is cleared only when the open command accepts it. A rejected link stays on
            // the intent and is tried again on the next resume.
            if (navigator != null && navigator.execute(data, false))
                if (instance != null && (intent = instance.getIntent()) != null)
                    intent.setData(null);
        }


        if (view != null && !view.getVisible())
            view.onResume();

        // Only String extras are kept, as in LocationReceiver. Any extras bundle, even one without
        // String values, yields a non-null filter.
        final var bundle = (intent = getIntent()) != null ? intent.getExtras() : null;
        HashMap<String, String> filter = null;

        if (bundle != null)
        {
            filter = new HashMap<>();

            for (final var key : bundle.keySet())
            {
                final var value = bundle.getString(key);

                if (value != null)
                    filter.put(key, value);
            }
        }

        // The data URI is cleared, but the extras stay on the intent, so each later resume
        // dispatches the same filter again.
        if (filter != null)
        {
            if ((intent = getIntent()) != null)
                intent.setData(null);

            controller.dispatchFilter(filter);
        }
    }

    @Override
    public final void onStart()
    {
        super.onStart();

        final var screens = (List<SyncHandler>) getController().items;

        for (final var screen : screens)
            screen.onStart();

        // Loads at most once per start cycle, because onStop resets loaded to false.
        if (view != null && !view.loaded)
            view.load();
    }

    @Override
    public final void onStop()
    {
        super.onStop();

        final var screens = (List<SyncHandler>) getController().items;

        for (final var screen : screens)
        {

        }

        // Undoes load. It clears loaded so the next onStart reloads. When views are built, it also
        // removes the view, dialog and busy overlay from their models' listeners, hides the dialog
        // content and stops the busy indicator.
        if (view != null && view.loaded)
        {
            view.loaded = false;

            if (view.viewsBuilt)
            {
                view.get_model().removeListener(view);

                final var listeners = view.get_model().containerStack.listeners;

                if (listeners.contains(view))
                    listeners.remove(view);

                view.get_model().navigation.removeListener(view);

                view._viewDialog.loaded = false;
                view._viewDialog.get_model().removeListener(view._viewDialog);

                final TemplatePageView content = (TemplatePageView)view._viewDialog.content;

                if (content != null)
                    content.onHide();

                view._viewBusy.loaded = false;
                view._viewBusy.get_model().removeListener(view._viewBusy);
                view._viewBusy.showBusy(false);

                view.cleanupStack();
            }
        }
    }
}
