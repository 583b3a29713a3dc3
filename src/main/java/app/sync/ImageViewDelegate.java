package app.sync;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import app.core.AnalyticsEntry;
import app.core.AnalyticsEvent;
import app.core.AppUtils;
import app.permissions.PermissionResultListener;

import A0.f_2;
import C.d_2;
import g.N_2;
import g.o_2;
import g.u0_2;

import x.G_2;

/**
 * Fields are reused by the method in use: for image views, view is the ImageView and pending the
 * tint; for build, view is the token and pending the expiration; for permission results, view is a
 * DownloadHandler, pending an AlarmManager and code a request value.
 */
public final class ImageViewDelegate implements PermissionResultListener
{
    public Object pending;
    public Object view;
    public int code;

    public ImageViewDelegate(ImageView view) {
        code = 0;
        this.view = view;
    }

    public ImageViewDelegate() {}

    public void updateDrawable()  {
        final ImageView view = (ImageView) this.view;
        Drawable imageDrawable = view.getDrawable();
        if (imageDrawable != null) {
            N_2.a(imageDrawable);
        }

        if (imageDrawable != null) {
            u0_2 imageTintList = (u0_2) this.pending;
            if (imageTintList != null) {
                o_2.c(
                        imageDrawable, imageTintList, view.getDrawableState());
            }
        }
    }

    public m1.b_2 build() {
        String missing;
        // Only the expiration is checked; a null token is passed on as is.
        if ((Long) pending == null) {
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
        return new m1.b_2(responseCode, expiration, token);
    }

    public void loadFromAttributes(int defStyleAttr) {
        final ImageView view = (ImageView) this.view;
        f_2 a = f_2.o(
                view.getContext(),
                null,
                b.a_2.e,
                defStyleAttr,
                0);
        G_2.e(
                view,
                view.getContext(),
                b.a_2.e,
                null,
                (TypedArray) a.d,
                defStyleAttr);

        try {
            Drawable d = view.getDrawable();

            TypedArray ta = (TypedArray) a.d;
            // The resource at index 1 is applied only when the view has no drawable yet, so an
            // existing image is never replaced.
            if (d == null) {
                int id = ta.getResourceId(1, -1);
                // -1 is the getResourceId default, meaning no resource was set.
                if (id != -1) {
                    d = android.support.v4.media.session.a_2.l(view.getContext(), id);
                    if (d != null) {
                        view.setImageDrawable(d);
                    }
                }
            }
            if (d != null) N_2.a(d);

            if (ta.hasValue(2)) {
                d_2.c(view, a.g(2));
            }

            if (ta.hasValue(3)) {
                d_2.d(
                        view,
                        N_2.c(ta.getInt(3, -1), /* default= */ null));
            }
        } finally {
            // Recycles the attribute array even when applying a value throws.
            a.s();
        }
    }

    @Override
    public void onPermissionResult(int requestCode, int resultCode, String permission) {
        AnalyticsEntry entry;
        switch (permission) {
            case "android.permission.POST_NOTIFICATIONS":
                // Result -1 is logged as a system denial; result 0 schedules notifications. Any
                // other result, and any other permission, does nothing.
                if (resultCode == -1) {
                    entry = new AnalyticsEntry();
                    entry.event = AnalyticsEvent.NotificationAuthorization;
                    entry.detail = "deniedSystem";
                    AppUtils.trackEvent(entry);
                } else if (resultCode == 0) {
                    ((DownloadHandler)view).scheduleNotifications(false, (AlarmManager)pending, code);
                }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
