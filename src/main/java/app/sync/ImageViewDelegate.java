/*
 * Holds three untyped fields that its methods read in different roles, so callers must fill them
 * with the types the chosen method casts to. build reads view as the token string, pending as the
 * expiration Long and code as a response-code index, and returns a TokenResult. loadFromAttributes
 * treats view as an ImageView and applies the AppCompatImageView source, tint and tint mode from a
 * default style. handlePermissionResult treats view as a DownloadHandler, pending as an
 * AlarmManager and code as a scheduling argument.
 */
package app.sync;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import app.core.AppBootstrap;
import app.core.AnalyticsEvent;
import app.core.AppUtils;
import com.alsator.template.PermissionResultListener;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.DrawableUtils;
import androidx.appcompat.widget.TintTypedArray;
import androidx.core.widget.ImageViewCompat;
import com.google.firebase.installations.remote.TokenResult;

public final class ImageViewDelegate implements PermissionResultListener
{
    /**
     * Read as the expiration Long by build, which throws when it is null, and as the AlarmManager
     * when notifications are scheduled.
     */
    public Object pending;
    public Object view;
    /**
     * In build, 0 means no response code, and n from 1 up selects ResponseCode.values()[n - 1];
     * for example, 2 picks the second constant.
     */
    public int code;

    public ImageViewDelegate(ImageView view) {
        code = 0;
        this.view = view;
    }

    public ImageViewDelegate() {}

    /**
     * Only pending is checked for presence; a null view simply yields a null token.
     */
    public TokenResult build() {
        String missing;
        if (pending == null) {
            missing = " tokenExpirationTimestamp";
        } else {
            missing = "";
        }
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Missing required properties:".concat(missing));
        }
        String token = (String) this.view;
        long expiration = (Long) pending;
        int responseCode = this.code;
        return TokenResult.builder().setResponseCode(responseCode == 0 ? null : TokenResult.ResponseCode.values()[responseCode - 1]).setTokenExpirationTimestamp(expiration).setToken(token).build();
    }

    public void loadFromAttributes(int defStyleAttr) {
        final ImageView view = (ImageView) this.view;
        // The attribute set is null, so only values from the defStyleAttr style are read.
        TintTypedArray a = TintTypedArray.obtainStyledAttributes(
                view.getContext(),
                null,
                androidx.appcompat.R.styleable.AppCompatImageView,
                defStyleAttr,
                0);

        try {
            Drawable d = view.getDrawable();

            // srcCompat is used only when the view has no drawable yet, and -1 marks the attribute
            // as absent.
            if (d == null) {
                int id = a.getResourceId(androidx.appcompat.R.styleable.AppCompatImageView_srcCompat, -1);
                if (id != -1) {
                    d = AppCompatResources.getDrawable(view.getContext(), id);
                    if (d != null) {
                        view.setImageDrawable(d);
                    }
                }
            }

            // Tint and tint mode are set only when present, so an existing tint stays in place
            // otherwise.
            if (a.hasValue(androidx.appcompat.R.styleable.AppCompatImageView_tint)) {
                ImageViewCompat.setImageTintList(view, a.getColorStateList(androidx.appcompat.R.styleable.AppCompatImageView_tint));
            }

            if (a.hasValue(androidx.appcompat.R.styleable.AppCompatImageView_tintMode)) {
                ImageViewCompat.setImageTintMode(
                        view,
                        DrawableUtils.parseTintMode(a.getInt(androidx.appcompat.R.styleable.AppCompatImageView_tintMode, -1), /* default= */ null));
            }
        } finally {
            // Recycling in finally returns the array even if a setter throws.
            a.recycle();
        }
    }

    @Override
    public void handlePermissionResult(int requestCode, int resultCode, String permission) {
        AppBootstrap entry;
        // Only the notification permission acts; other permissions and the request code are
        // ignored. A denial logs an analytics event with "deniedSystem", and a grant schedules
        // notifications.
        switch (permission) {
            case "android.permission.POST_NOTIFICATIONS":
                if (resultCode == PackageManager.PERMISSION_DENIED) {
                    entry = new AppBootstrap();
                    entry.third = AnalyticsEvent.NotificationAuthorization;
                    entry.fourth = "deniedSystem";
                    AppUtils.trackEvent(entry);
                } else if (resultCode == PackageManager.PERMISSION_GRANTED) {
                    ((DownloadHandler)view).scheduleNotifications(false, (AlarmManager)pending, code);
                }
        }
    }

    /**
     * Activity results are ignored.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
