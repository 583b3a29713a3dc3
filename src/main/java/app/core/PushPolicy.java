/*
 * Lists two setting keys, IsPushAllowed then NotificationsClosed, as push policies.
 */
package app.core;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class PushPolicy {

    public static final List<SettingKey> policies = CollectionsKt.listOf(new SettingKey[]{SettingKey.IsPushAllowed, SettingKey.NotificationsClosed});
}
