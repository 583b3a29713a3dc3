/*
 * Handles a broadcast only when its boolean extra "entering" is true. It copies every String extra
 * into a map and passes the map to the running MainActivity's controller through dispatchFilter.
 */
package com.alsator.template;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public final class LocationReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
        // A null context or intent returns here, as does an intent whose "entering" flag is absent
        // or false.
        if (context == null || intent == null || !intent.getBooleanExtra("entering", false))
            return;

        final var bundle = intent.getExtras();
        HashMap<String, String> data = null;

        if (bundle != null)
        {
            data = new HashMap<>();

            for (final var key : bundle.keySet())
            {
                // getString gives null for non-String values, so the boolean "entering" extra
                // itself never reaches the map.
                final var value = bundle.getString(key);

                if (value != null)
                    data.put(key, value);
            }
        }

        if (data != null)
        {
            final var instance = MainActivity.instance;

            // No activity runs when the broadcast started the process; the event is then dropped.
            if (instance != null)
                instance.getController().dispatchFilter(data);
        }
    }
}
