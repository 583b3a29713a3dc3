package com.alsator.template;

import app.core.AppUtils;

import com.google.firebase.messaging.FirebaseMessagingService;

import j.ArrayMap;

import q1.RemoteMessage;

/**
 * Receives push messages and shows them as notifications.
 */
public final class PushService extends FirebaseMessagingService
{
    @Override
    public final void onMessageReceived(final RemoteMessage mRemoteMessage)
    {
        // Builds the data map from the raw bundle only once, caching it on the message.
        if (mRemoteMessage.data == null)
        {
            final var data = new ArrayMap<String, String>(0);
            final var bundle = mRemoteMessage.bundle;

            for (final var key : bundle.keySet())
            {
                final var value = bundle.get(key);

                if (value instanceof final String text)
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key"))
                        data.put(key, text);
            }

            mRemoteMessage.data = data;
        }

        AppUtils.showNotification(this, mRemoteMessage.data);
    }

    @Override
    public final void onNewToken(final String mToken)
    {
        assert mToken != null;
    }
}
