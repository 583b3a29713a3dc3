package app.core;

import java.util.List;

import collections.ListUtils;

public abstract class PushPolicy {

    /**
     * Two setting keys listed together as policies, in a fixed order.
     */
    public static final List<SettingKey> policies = ListUtils.listOf(new SettingKey[]{SettingKey.IsPushAllowed, SettingKey.NotificationsClosed});
}
