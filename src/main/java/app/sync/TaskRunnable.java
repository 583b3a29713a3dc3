/*
 * Lets one Runnable class stand in for many posted or delayed actions: the kind chosen at
 * construction picks what run does and which type the target is cast to. Kinds 0 to 4 call
 * onAuthenticated, reloadContent or sendPendingRequests on sync objects. Kinds 5 to 10 drive
 * views: showing a dialog, re-enabling scroll views, ticking a countdown view, refreshing a list
 * and starting a camera. Kind 13 only dereferences the target and 14 saves a string queue to
 * shared preferences; kinds 11, 12 and any others do nothing.
 */
package app.sync;

import app.overlay.ObservableHorizontalScrollView;
import app.overlay.ObservableScrollView;

import app.template.DialogView;
import app.template.ContainerListView;
import app.template.NextTimeView;
import app.template.PhotoboothView;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Trace;
import android.util.Log;

import java.nio.MappedByteBuffer;
import java.util.ArrayDeque;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    /**
     * The target must be of the type the kind expects, because run casts it unchecked.
     */
    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    // Writes the queued entries, joined by the separator, back to the shared preferences.
    private final void persistQueue() {
        app.core.AppBootstrap queue = (app.core.AppBootstrap) this.target;
        // Holding the deque's lock during iteration keeps other code that locks the same deque
        // from changing it mid-write.
        synchronized ((ArrayDeque) queue.second) {
            SharedPreferences.Editor edit = ((SharedPreferences) queue.first).edit();
            String key = (String) queue.items;
            StringBuilder sb = new StringBuilder();
            for (String item : (ArrayDeque<String>) queue.second) {
                sb.append(item);
                // Each item is followed by the separator, so items a and b with separator "," are
                // stored as "a,b," with a trailing separator.
                sb.append((String) queue.fourth);
            }
            // commit writes synchronously, so the preferences are stored when this returns.
            edit.putString(key, sb.toString()).commit();
        }
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                AttendeeSyncHandler attendeeHandler = (AttendeeSyncHandler) target;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(attendeeHandler, "this$0");
                attendeeHandler.onAuthenticated();
                break;
            }
            case 1: {
                ContentSyncManager syncManager = (ContentSyncManager) target;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(syncManager, "this$0");
                syncManager.reloadContent();
                break;
            }
            case 2: {
                GamificationHandler gamificationHandler = (GamificationHandler) target;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(gamificationHandler, "this$0");
                gamificationHandler.onAuthenticated();
                break;
            }
            case 3: {
                com.alsator.template.handlers.ApiRequestHandler requestHandler = (com.alsator.template.handlers.ApiRequestHandler) target;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(requestHandler, "this$0");
                requestHandler.sendPendingRequests();
                break;
            }
            case 4: {
                MessagesController messagesController = (MessagesController) target;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(messagesController, "this$0");
                messagesController.onAuthenticated();
                break;
            }
            case 5: {
                DialogView template = (DialogView) target;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(template, "$template");
                template.onShow();
                break;
            }
            case 6: {
                ObservableHorizontalScrollView horizontalScrollView = (ObservableHorizontalScrollView) target;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(horizontalScrollView, "this$0");
                // The view is enabled again and its handler reference dropped, since this was its
                // pending delayed action.
                horizontalScrollView.setEnabled(true);
                horizontalScrollView.handler = null;
                break;
            }
            case 7: {
                ObservableScrollView scrollView = (ObservableScrollView) target;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(scrollView, "this$0");
                scrollView.setEnabled(true);
                scrollView.handler = null;
                break;
            }
            case 8: {
                NextTimeView nextTimeView = (NextTimeView) target;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(nextTimeView, "this$0");
                nextTimeView.onLoaded();
                // Any earlier tick is cancelled before a new handler is made, so only one 500 ms
                // tick chain runs for the view.
                Handler handler = nextTimeView.handler;
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                // Reposting itself makes this a repeating timer: onLoaded runs about every half
                // second until the handler's callbacks are removed.
                nextTimeView.handler = null;
                (nextTimeView.handler = new Handler(Looper.getMainLooper())).postDelayed(new TaskRunnable(8, nextTimeView), 500L);
                break;
            }
            case 9: {
                ContainerListView containerListView = (ContainerListView) target;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(containerListView, "this$0");
                // The scroll position is saved before the sections are rebuilt.
                containerListView.saveScrollPosition();
                containerListView.refreshSections();
                break;
            }
            case 10: {
                PhotoboothView photoboothView = (PhotoboothView) target;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(photoboothView, "this$0");
                photoboothView.startCamera();
                break;
            }
            case 13: {
                // Calling getClass does nothing but throw NullPointerException if the target is
                // null.
                target.getClass();
                break;
            }
            case 14: {
                persistQueue();
                break;
            }
        }
        return;
    }
}
