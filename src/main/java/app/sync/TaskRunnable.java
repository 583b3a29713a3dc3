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

/**
 * Dispatches on kind to a fixed action for each target type; the cast in each case must match the
 * kind the caller passed, or run throws ClassCastException.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    // Writes the queued entries, joined by the separator, back to the shared preferences.
    private final void persistQueue() {
        S.h_2 queue = (S.h_2) this.target;
        // Holding the queue's lock keeps entries from changing while they are joined and written.
        synchronized ((ArrayDeque) queue.e) {
            SharedPreferences.Editor edit = ((SharedPreferences) queue.d).edit();
            String key = (String) queue.g;
            StringBuilder sb = new StringBuilder();
            for (String item : (ArrayDeque<String>) queue.e) {
                sb.append(item);
                sb.append((String) queue.h);
            }
            // Every entry is followed by the separator, so entries "a" and "b" with "," give
            // "a,b,".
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
                syncManager.onSync();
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
                requestHandler.flush();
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
                horizontalScrollView.setEnabled(true);
                // Clearing the handler reference marks that no re-enable is pending.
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
                // Dropping earlier callbacks before posting keeps only one repeating 500 ms tick
                // for this view.
                Handler handler = nextTimeView.handler;
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
                nextTimeView.handler = null;
                (nextTimeView.handler = new Handler(Looper.getMainLooper())).postDelayed(new TaskRunnable(8, nextTimeView), 500L);
                break;
            }
            case 9: {
                ContainerListView containerListView = (ContainerListView) target;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(containerListView, "this$0");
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
            case 11: {
                androidx.emoji2.text.q_2 loader = (androidx.emoji2.text.q_2) target;
                Object lock = loader.d;
                synchronized (lock) {
                    // With no callback registered there is no one to deliver fonts to, so loading
                    // is skipped.
                    if (loader.h == null) {
                        return;
                    }
                }
                try {
                    u.f_2 fetchFonts = loader.d();
                    int resultCode = fetchFonts.e;
                    if (resultCode == 2) {
                        synchronized (loader.d) {
                        }
                    }
                    // Any result other than 0 is treated as a failure and reported through the
                    // catch below.
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                    q1.u_2 metadataRepo;
                    try {
                        int buildTrace = t.d_2.a;
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        h1.e_2 fontProvider = loader.c;
                        Context context = loader.a;
                        fontProvider.getClass();
                        u.f_2[] fonts = {fetchFonts};
                        Typeface typeface = p.f_2.a.r(context, fonts, 0);
                        MappedByteBuffer buffer = M2.i_2.o(loader.a, fetchFonts.a);
                        // Both the typeface and the mapped font file are needed to build the
                        // metadata.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        // Each beginSection is paired with exactly one endSection on both the
                        // normal and the throwing path.
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            metadataRepo = new q1.u_2(typeface, V0.b_2.v(buffer));
                        } catch (Throwable th) {
                            int createTrace = t.d_2.a;
                            Trace.endSection();
                            throw th;
                        }
                        Trace.endSection();
                    } catch (Throwable th) {
                        int failTrace = t.d_2.a;
                        Trace.endSection();
                        throw th;
                    }
                    Trace.endSection();
                    // The callback is read under the lock because it may be cleared from another
                    // thread.
                    synchronized (loader.d) {
                        K0.a_2 callback = loader.h;
                        if (callback != null) {
                            callback.D(metadataRepo);
                        }
                    }
                    // Runs after success and after failure alike.
                    loader.b();
                } catch (Throwable th2) {
                    synchronized (loader.d) {
                        K0.a_2 callback = loader.h;
                        if (callback != null) {
                            callback.C(th2);
                        }
                    }
                    loader.b();
                }
                break;
            }
            case 12: {
                androidx.lifecycle.A_2 lifecycleOwner = (androidx.lifecycle.A_2) target;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(lifecycleOwner, "this$0");
                int resumedCount = lifecycleOwner.d;
                androidx.lifecycle.s registry = lifecycleOwner.h;
                // Pause is dispatched only when no activity is resumed; stop then follows only if
                // none is started either.
                if (resumedCount == 0) {
                    lifecycleOwner.e = true;
                    registry.d(androidx.lifecycle.k_2.ON_PAUSE);
                }
                if (lifecycleOwner.c == 0 && lifecycleOwner.e) {
                    registry.d(androidx.lifecycle.k_2.ON_STOP);
                    lifecycleOwner.f = true;
                    break;
                }
                break;
            }
            case 13: {
                ((g.w_2) target).getClass();
                break;
            }
            case 14: {
                persistQueue();
                break;
            }
            case 15: {
                q1.F_2 bindRequest = (q1.F_2) target;
                String action = bindRequest.a.getAction();
                // A message is logged and the request is completed with null so the waiting caller
                // is released.
                Log.w("FirebaseMessaging", "Service took too long to process intent: " + action + " finishing.");
                bindRequest.b.c(null);
                break;
            }
            default: {
                t0.l_2 owner = (t0.l_2) target;
                owner.getClass();
                B.b_2 task = new B.b_2(10, owner);
                ((u0.j_2) owner.d).f(task);
                return;
            }
        }
        return;
    }
}
