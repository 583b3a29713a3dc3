/*
 * Passes each incoming push message's data map to AppUtils.showNotification with this service as
 * the context; a new token is not stored here.
 */
package com.alsator.template;

import app.core.AppUtils;

import com.google.firebase.messaging.FirebaseMessagingService;

import com.google.firebase.messaging.RemoteMessage;

public final class PushService extends FirebaseMessagingService
{
    @Override
    public final void onMessageReceived(final RemoteMessage mRemoteMessage)
    {
        AppUtils.showNotification(this, mRemoteMessage.getData());
    }

    @Override
    public final void onNewToken(final String mToken)
    {
        assert mToken != null;
    }
}
