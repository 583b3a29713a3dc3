package com.alsator.template;

import android.content.Intent;

/**
 * Waits for the answer to a permission request or a started activity; MainActivity hands each
 * result to its current {@code resultHandler}.
 */
public interface PermissionResultListener
{
    /** Called once for each permission of a request, with its grant result. */
    void handlePermissionResult(int requestCode, int grantResult, String permission);

    /** Called once with the result of an activity started for a result. */
    default void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
}
