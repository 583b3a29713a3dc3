/*
 * Keeps a user's game points in sync by repeatedly queuing a games request and reading its answer.
 * onAuthenticated cancels any scheduled poll and, when the project supports gamification and the
 * user is enabled, adds one RequestGames to the pending requests. When that request shows up among
 * the answered requests, onBeforeRequest removes it and saves a changed Points value to the
 * GamePoints setting. It then refreshes a profile on top of the container stack and schedules
 * onAuthenticated again after five minutes through TaskRunnable. refreshContainer and
 * applySupportFlag copy the stored points and the support flag onto profile containers.
 */
package app.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import container.Container;
import app.storage.AppState;
import app.storage.DatabaseHelper;
import app.storage.RequestCollection;
import app.core.ProjectSetting;
import app.core.SettingKey;

import com.alsator.template.valueObjects.ContainerProfile;
import com.alsator.template.valueObjects.RequestBase;
import com.alsator.template.valueObjects.RequestGames;

import ftcore.FTResponse;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public final class GamificationHandler extends SyncHandler {
    /**
     * Holds the main-thread handler of the scheduled next poll, so onAuthenticated can cancel it.
     */
    public Handler handler;
    public GamificationHandler(AppState model, DatabaseHelper database, Context context, ContainerListener listener) {
        super(model, database, context, listener);
    }
    @Override
    public final void onAuthenticated() {
        boolean found;
        Handler handler = this.handler;
        if (handler != null) {
            // Cancelling the scheduled poll first means a direct call does not leave an extra poll
            // pending.
            handler.removeCallbacksAndMessages(null);
        }
        AppState model = this.model;
        // The setting must be exactly the string "1"; any other value, or a disabled user, stops
        // the polling here.
        if (!Intrinsics.areEqual(model.project.settings.get(ProjectSetting.supportsGamification), "1") || !model.user.getEnabled()) {
            return;
        }
        // Only one games request may be pending at a time.
        Iterator iterator = model.pendingRequests.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                found = false;
                break;
            }
            Object next = iterator.next();
            if (next instanceof RequestGames) {
                found = true;
                break;
            }
        }
        if (found) {
            return;
        }
        model.pendingRequests.add(new RequestGames());
    }
    @Override
    public final void onBeforeRequest(RequestCollection collection, RequestBase request) {
        FTResponse gamesResponse;
        String points;
        Intrinsics.checkNotNullParameter(collection, "collection");
        Intrinsics.checkNotNullParameter(request, "element");
        AppState model = this.model;
        // Only answered requests are handled; other collections are ignored.
        if (collection != model.answeredRequests) {
            return;
        }
        if (request instanceof RequestGames) {
            // The answered games request is removed so it is handled once.
            collection.remove(request);
            FTResponse response = ((RequestGames) request).response;
            boolean isGamesResponse = response instanceof RequestGames.ResponseGames;
            ContainerProfile profile = null;
            if (isGamesResponse) {
                gamesResponse = (RequestGames.ResponseGames) response;
            } else {
                gamesResponse = null;
            }
            if (gamesResponse != null) {
                SettingKey key = SettingKey.GamePoints;
                String stored = getSetting(key);
                // Points is compared as a string: 42 becomes "42", and a missing value becomes
                // null, which is saved and later read back as 0.
                Integer value = gamesResponse.getInt("Points");
                if (value != null) {
                    points = value.toString();
                } else {
                    points = null;
                }
                if (!Intrinsics.areEqual(stored, points)) {
                    saveSetting(key, points);
                    // Only a profile on top of the stack is refreshed here.
                    Object top = model.containerStack.peek();
                    if (top instanceof ContainerProfile) {
                        profile = (ContainerProfile) top;
                    }
                    if (profile != null) {
                        refreshContainer(profile, false);
                    }
                }
            }
            // The next poll is scheduled even when the answer was not a games response; 300000 ms
            // is five minutes, and TaskRunnable kind 2 calls onAuthenticated.
            Handler handler = new Handler(Looper.getMainLooper());
            TaskRunnable taskRunnable = new TaskRunnable(2, this);
            handler.postDelayed(taskRunnable, 300000L);
            this.handler = handler;
        }
    }
    @Override
    public final void refreshContainer(Container container, boolean animated) {
        Intrinsics.checkNotNullParameter(container, "container");
        if (container instanceof ContainerProfile) {
            String stored = getSetting(SettingKey.GamePoints);
            ContainerProfile profile = (ContainerProfile) container;
            int points;
            if (stored != null) {
                points = Integer.parseInt(stored);
            } else {
                points = 0;
            }
            // The change notification fires only when the score actually differs.
            if (profile.score != points) {
                profile.score = points;
                profile.notifyChange("gamificationPoints", null, null);
            }
        }
    }
    @Override
    public final void applySupportFlag(Container container, boolean animated) {
        Intrinsics.checkNotNullParameter(container, "container");
        if (container instanceof ContainerProfile) {
            ((ContainerProfile) container).gamificationEnabled = Intrinsics.areEqual(this.model.project.settings.get(ProjectSetting.supportsGamification), "1");
        }
    }
    @Override
    public final void onRequestAdded(RequestCollection collection, Object item) {
        // Added items go through the same check, so a games answer is handled as soon as it
        // arrives.
        onBeforeRequest(collection, (RequestBase) item);
    }
}
