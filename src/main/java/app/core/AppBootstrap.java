/*
 * Combines several unrelated roles in one class. The constructor picks the role, records it in
 * kind, and reuses the five Object fields for different data in each role. The main constructor
 * (kind 1) creates the app content directories, fonts and dimension constants, then builds an
 * ordered list of sync handlers, registers them, and afterwards passes each ContainerListener
 * callback on to that list. Kind 2 wraps a Firebase ComponentContainer and lets a component fetch
 * only the dependencies it declared. Kind 4 is a string queue stored in SharedPreferences and
 * loaded by createQueue, kind 5 describes a font provider request printed by toString, and kind 0
 * holds a timestamp and an event.
 */
package app.core;

import app.sync.AttendeeSyncHandler;
import app.sync.SyncHandler;
import app.sync.ChatbotHandler;
import app.sync.ContactsSync;
import app.sync.ContainerActionHandler;
import app.sync.ContainerListener;
import app.sync.ContentSyncManager;
import app.sync.DownloadHandler;
import app.sync.LocationBeaconController;
import app.sync.GamificationHandler;
import app.sync.LikesSync;
import app.sync.MessagesController;
import app.sync.NavigationPresenter;
import app.sync.OnboardingPresenter;
import app.sync.PicturesSync;
import app.sync.SessionsSyncs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Debug;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import container.Container;
import app.storage.AppState;
import app.storage.DatabaseHelper;
import app.storage.ValuesBuilder;
import app.providers.ThemeHelpers;
import app.theme.Dimens;
import app.theme.IconFonts;
import com.alsator.template.handlers.ApiRequestHandler;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.DependencyException;
import com.google.firebase.events.Publisher;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Implements both the container-event listener used by the handler list and the Firebase
 * dependency lookup. Each half casts the shared fields to the types that only its own constructor
 * stores, so it is meaningful only for an object built by that constructor.
 */
public final class AppBootstrap implements ContainerListener, ComponentContainer {
    /**
     * Role tag: 0 timestamp holder, 1 bootstrap, 2 dependency guard, 4 stored queue, 5 font
     * request; only toString branches on it.
     */
    public final int kind;
    /**
     * Database helper (1), creation Date (0), allowed Provider keys (2), in-memory queue deque
     * (4), or certificate list (5).
     */
    public final Object second;
    /**
     * Context (1), AnalyticsEvent.Unknown (0), allowed Set keys (2), executor (4), or the combined
     * authority-package-query id (5).
     */
    public Object third;
    /**
     * Model (1), allowed direct-instance keys (2), SharedPreferences (4), or query string (5).
     */
    public Object first;
    /**
     * Ordered handler list (1), allowed Provider-of-Set keys (2), preferences key of the queue
     * (4), or provider authority (5).
     */
    public Object items;
    /**
     * Context used for SharedPreferences (1), the wrapped container (2), the item separator (4),
     * or the provider package (5).
     */
    public Object fourth;

    /**
     * Order matters: directories and static theme values are written before any handler is
     * created, so they are already set when handler constructors and register() run; the version
     * check comes last, after every handler is registered.
     */
    public AppBootstrap(AppState model, DatabaseHelper database, Context context) {
        this.kind = 1;
        Intrinsics.checkNotNullParameter(model, "model");
        Intrinsics.checkNotNullParameter(context, "context");
        first = model;
        this.second = database;
        third = context;
        this.items = new ArrayList<>();
        fourth = context;
        // Only switches AppUtils.environment to Debug when a debugger is attached; otherwise the
        // value AppUtils already holds is kept.
        if (Debug.isDebuggerConnected()) {
            AppUtils.environment = BuildMode.Debug;
        }
        // Builds filesDir/content/projects, filesDir/content/files and filesDir/shares, plus the
        // platform cache dir, all stored in static AppUtils fields.
        File filesDir = context.getFilesDir();
        AppUtils.directoryContent = new File(filesDir, "content");
        File contentDirectory = AppUtils.directoryContent;
        // Each static is read back and null-checked before use; the throw matches reading an unset
        // lateinit property, so a null fails at once with that property's name.
        if (contentDirectory == null) {
            Intrinsics.throwUninitializedPropertyAccessException("directoryContent");
            throw null;
        }
        AppUtils.directoryProjects = new File(contentDirectory, "projects");
        File contentDirectoryForFiles = AppUtils.directoryContent;
        if (contentDirectoryForFiles == null) {
            Intrinsics.throwUninitializedPropertyAccessException("directoryContent");
            throw null;
        }
        AppUtils.directoryFiles = new File(contentDirectoryForFiles, "files");
        AppUtils.directoryShares = new File(filesDir, "shares");
        File cacheDir = context.getCacheDir();
        Intrinsics.checkNotNullParameter(cacheDir, "<set-?>");
        AppUtils.directoryCache = cacheDir;
        File projectsDirectory = AppUtils.directoryProjects;
        if (projectsDirectory == null) {
            Intrinsics.throwUninitializedPropertyAccessException("directoryProjects");
            throw null;
        }
        File filesDirectory = AppUtils.directoryFiles;
        if (filesDirectory == null) {
            Intrinsics.throwUninitializedPropertyAccessException("directoryFiles");
            throw null;
        }
        File sharesDirectory = AppUtils.getDirectoryShares();
        File cacheDirectory = AppUtils.directoryCache;
        if (cacheDirectory == null) {
            Intrinsics.throwUninitializedPropertyAccessException("directoryCache");
            throw null;
        }
        // mkdirs also creates missing parents, so content is created together with projects;
        // directories that already exist are left untouched.
        for (File directory : (List<File>) CollectionsKt.listOf(new File[]{projectsDirectory, filesDirectory, sharesDirectory, cacheDirectory})) {
            if (!directory.exists()) {
                directory.mkdirs();
            }
        }
        Typeface previousRegular = Dimens.fontRegular;
        Context fontContext = (Context) third;
        Intrinsics.checkNotNullParameter(fontContext, "context");
        AssetManager assets = fontContext.getAssets();
        // All five text faces come from one variable font file and differ only in the wght and
        // wdth axes: regular 400/100, bold 700/100, wide 400/130, bold wide 700/130, medium
        // 400/105. Medium therefore widens the glyphs slightly rather than adding weight.
        Typeface typeface = new Typeface.Builder(assets, "fonts/BrandTypeVF_4.04.ttf")
                .setFontVariationSettings("'wght' 400, 'wdth' 100").build();
        Intrinsics.checkNotNullParameter(typeface, "<set-?>");
        Dimens.fontRegular = typeface;
        AssetManager assetsBold = fontContext.getAssets();
        Typeface typefaceBold = new Typeface.Builder(assetsBold, "fonts/BrandTypeVF_4.04.ttf")
                .setFontVariationSettings("'wght' 700, 'wdth' 100").build();
        Intrinsics.checkNotNullParameter(typefaceBold, "<set-?>");
        Dimens.fontBold = typefaceBold;
        AssetManager assetsWide = fontContext.getAssets();
        Typeface typefaceWide = new Typeface.Builder(assetsWide, "fonts/BrandTypeVF_4.04.ttf")
                .setFontVariationSettings("'wght' 400, 'wdth' 130").build();
        Intrinsics.checkNotNullParameter(typefaceWide, "<set-?>");
        Dimens.fontWideRegular = typefaceWide;
        AssetManager assetsBoldWide = fontContext.getAssets();
        Typeface typefaceBoldWide = new Typeface.Builder(assetsBoldWide, "fonts/BrandTypeVF_4.04.ttf")
                .setFontVariationSettings("'wght' 700, 'wdth' 130").build();
        Intrinsics.checkNotNullParameter(typefaceBoldWide, "<set-?>");
        Dimens.fontBoldWide = typefaceBoldWide;
        AssetManager assetsMedium = fontContext.getAssets();
        Typeface typefaceMedium = new Typeface.Builder(assetsMedium, "fonts/BrandTypeVF_4.04.ttf")
                .setFontVariationSettings("'wght' 400, 'wdth' 105").build();
        Intrinsics.checkNotNullParameter(typefaceMedium, "<set-?>");
        Dimens.fontMedium = typefaceMedium;
        Typeface regularTypeface = Dimens.fontRegular;
        if (regularTypeface == null) {
            Intrinsics.throwUninitializedPropertyAccessException("fontRegular");
            throw null;
        }
        // fontDefault points at the regular face, so code using the default gets weight 400 at
        // normal width.
        Dimens.fontDefault = regularTypeface;
        // Each text size is the sp value converted to pixels and then multiplied by 1.3333334
        // (about 4/3), so the 12sp entry ends up a third larger than plain 12sp converted; Xxs and
        // Xxxs share the same 10sp result.
        Dimens.fontSizeXxl = ThemeHelpers.spToPx(fontContext, 20.0F) * 1.3333334F;
        Dimens.fontSizeXl = ThemeHelpers.spToPx(fontContext, 18.0F) * 1.3333334F;
        Dimens.fontSizeL = ThemeHelpers.spToPx(fontContext, 16.0F) * 1.3333334F;
        Dimens.fontSizeM = ThemeHelpers.spToPx(fontContext, 14.0F) * 1.3333334F;
        Dimens.fontSizeS = ThemeHelpers.spToPx(fontContext, 13.0F) * 1.3333334F;
        Dimens.fontSizeXs = ThemeHelpers.spToPx(fontContext, 12.0F) * 1.3333334F;
        Dimens.fontSizeXxs = Dimens.fontSizeXxxs = ThemeHelpers.spToPx(fontContext, 10.0F) * 1.3333334F;
        // spacing, margin and spacingXxl are truncated to int by the cast, while the other
        // spacings keep their float values; all of these spacings convert from sp, not dp.
        Dimens.spacing = (int) ThemeHelpers.spToPx(fontContext, 10.0F);
        Dimens.spacingXxs = ThemeHelpers.spToPx(fontContext, 12.0F);
        Dimens.spacingXs = ThemeHelpers.spToPx(fontContext, 14.0F);
        Dimens.margin = (int) ThemeHelpers.spToPx(fontContext, 16.0F);
        Dimens.spacingM = ThemeHelpers.spToPx(fontContext, 20.0F);
        Dimens.spacingL = ThemeHelpers.spToPx(fontContext, 24.0F);
        Dimens.spacingXl = ThemeHelpers.spToPx(fontContext, 28.0F);
        Dimens.spacingXxl = (int) ThemeHelpers.spToPx(fontContext, 48.0F);
        Dimens.spacingXxxl = ThemeHelpers.spToPx(fontContext, 54.0F);
        // One 10dp value feeds every radius constant; Xs and Xxs copy radiusM after it is set, so
        // all five are equal.
        int radius = ThemeHelpers.dpToPx(fontContext, 10.0F);
        Dimens.radiusL = radius;
        Dimens.radiusM = radius;
        Dimens.radiusS = radius;
        Dimens.radiusXs = Dimens.radiusM;
        Dimens.radiusXxs = Dimens.radiusM;
        // Default and small buttons are both 40dp tall and the large one 45dp; unit is a 5dp step.
        Dimens.buttonHeight = ThemeHelpers.dpToPx(fontContext, 40.0F);
        Dimens.buttonHeightS = ThemeHelpers.dpToPx(fontContext, 40.0F);
        Dimens.buttonHeightL = ThemeHelpers.dpToPx(fontContext, 45.0F);
        Dimens.unit = ThemeHelpers.dpToPx(fontContext, 5.0F);
        Typeface previousIcon = IconFonts.iconRegular;
        Context iconContext = (Context) third;
        Intrinsics.checkNotNullParameter(iconContext, "context");
        // Icon faces load whole font files from assets; createFromAsset throws if a file is not
        // found, so these paths must match the bundled asset names exactly.
        IconFonts.iconRegular = Typeface.createFromAsset(iconContext.getAssets(), "fonts/Font Awesome 6 Pro-Regular-400.otf");
        IconFonts.iconSolid = Typeface.createFromAsset(iconContext.getAssets(), "fonts/Font Awesome 6 Pro-Solid-900.otf");
        IconFonts.iconBrand = Typeface.createFromAsset(iconContext.getAssets(), "fonts/Brand Icons Regular.ttf");
        IconFonts.iconBrandActive = Typeface.createFromAsset(iconContext.getAssets(), "fonts/Brand Icons Active.ttf");
        // Handlers receive every container event in registration order.
        ArrayList handlers = (ArrayList) this.items;
        AppState trackerModel = (AppState) first;
        DatabaseHelper trackerDatabase = (DatabaseHelper) this.second;
        Context trackerContext = (Context) third;
        Intrinsics.checkNotNullParameter(trackerModel, "model");
        Intrinsics.checkNotNullParameter(trackerDatabase, "database");
        Intrinsics.checkNotNullParameter(trackerContext, "context");
        // The first handler is also published as AppUtils.tracker, and every handler gets this
        // object as its listener. Position in items sets precedence, because canEnable,
        // handleEvent and dispatchFilter stop at the first handler that answers, so reordering
        // these adds changes behavior.
        handlers.add(AppUtils.tracker = new ContainerActionHandler(trackerModel, trackerDatabase, trackerContext, this, 2));
        ArrayList handlersForDownload = (ArrayList) this.items;
        AppState downloadModel = (AppState) first;
        DatabaseHelper downloadDatabase = (DatabaseHelper) this.second;
        Context downloadContext = (Context) third;
        // DownloadHandler and ContainerActionHandler are each added more than once with a
        // different trailing int, which gives separate instances configured by that number.
        handlersForDownload.add(new DownloadHandler(downloadModel, downloadDatabase, downloadContext, this, 0));
        ArrayList handlersForNavigation = (ArrayList) this.items;
        AppState navigationModel = (AppState) first;
        DatabaseHelper navigationDatabase = (DatabaseHelper) this.second;
        Context navigationContext = (Context) third;
        handlersForNavigation.add(new NavigationPresenter(navigationModel, navigationDatabase, navigationContext, this));
        ArrayList handlersForApi = (ArrayList) this.items;
        AppState apiModel = (AppState) first;
        DatabaseHelper apiDatabase = (DatabaseHelper) this.second;
        Context apiContext = (Context) third;
        handlersForApi.add(new ApiRequestHandler(apiModel, apiDatabase, apiContext, this));
        ArrayList handlersForOnboarding = (ArrayList) this.items;
        AppState onboardingModel = (AppState) first;
        DatabaseHelper onboardingDatabase = (DatabaseHelper) this.second;
        Context onboardingContext = (Context) third;
        handlersForOnboarding.add(new OnboardingPresenter(onboardingModel, onboardingDatabase, onboardingContext, this));
        ArrayList handlersForAttendees = (ArrayList) this.items;
        AppState attendeesModel = (AppState) first;
        DatabaseHelper attendeesDatabase = (DatabaseHelper) this.second;
        Context attendeesContext = (Context) third;
        Intrinsics.checkNotNullParameter(attendeesModel, "model");
        Intrinsics.checkNotNullParameter(attendeesDatabase, "database");
        Intrinsics.checkNotNullParameter(attendeesContext, "context");
        handlersForAttendees.add(new AttendeeSyncHandler(attendeesModel, attendeesDatabase, attendeesContext, this));
        ArrayList handlersForNotifications = (ArrayList) this.items;
        AppState notificationsModel = (AppState) first;
        DatabaseHelper notificationsDatabase = (DatabaseHelper) this.second;
        Context notificationsContext = (Context) third;
        handlersForNotifications.add(new DownloadHandler(notificationsModel, notificationsDatabase, notificationsContext, this, 1));
        ArrayList handlersForLocations = (ArrayList) this.items;
        AppState locationsModel = (AppState) first;
        DatabaseHelper locationsDatabase = (DatabaseHelper) this.second;
        Context locationsContext = (Context) third;
        handlersForLocations.add(new LocationBeaconController(locationsModel, locationsDatabase, locationsContext, this));
        ArrayList handlersForContent = (ArrayList) this.items;
        AppState contentModel = (AppState) first;
        DatabaseHelper contentDatabase = (DatabaseHelper) this.second;
        Context contentContext = (Context) third;
        handlersForContent.add(new ContentSyncManager(contentModel, contentDatabase, contentContext, this));
        ArrayList handlersForSessions = (ArrayList) this.items;
        AppState sessionsModel = (AppState) first;
        DatabaseHelper sessionsDatabase = (DatabaseHelper) this.second;
        Context sessionsContext = (Context) third;
        Intrinsics.checkNotNullParameter(sessionsModel, "model");
        Intrinsics.checkNotNullParameter(sessionsDatabase, "database");
        Intrinsics.checkNotNullParameter(sessionsContext, "context");
        handlersForSessions.add(new SessionsSyncs(sessionsModel, sessionsDatabase, sessionsContext, this));
        ArrayList handlersForMessages = (ArrayList) this.items;
        AppState messagesModel = (AppState) first;
        DatabaseHelper messagesDatabase = (DatabaseHelper) this.second;
        Context messagesContext = (Context) third;
        Intrinsics.checkNotNullParameter(messagesModel, "model");
        Intrinsics.checkNotNullParameter(messagesDatabase, "database");
        Intrinsics.checkNotNullParameter(messagesContext, "context");
        handlersForMessages.add(new MessagesController(messagesModel, messagesDatabase, messagesContext, this));
        ArrayList handlersForLikes = (ArrayList) this.items;
        AppState likesModel = (AppState) first;
        DatabaseHelper likesDatabase = (DatabaseHelper) this.second;
        Context likesContext = (Context) third;
        Intrinsics.checkNotNullParameter(likesModel, "model");
        Intrinsics.checkNotNullParameter(likesDatabase, "database");
        Intrinsics.checkNotNullParameter(likesContext, "context");
        handlersForLikes.add(new LikesSync(likesModel, likesDatabase, likesContext, this));
        ArrayList handlersForContacts = (ArrayList) this.items;
        AppState contactsModel = (AppState) first;
        DatabaseHelper contactsDatabase = (DatabaseHelper) this.second;
        Context contactsContext = (Context) third;
        Intrinsics.checkNotNullParameter(contactsModel, "model");
        Intrinsics.checkNotNullParameter(contactsDatabase, "database");
        Intrinsics.checkNotNullParameter(contactsContext, "context");
        handlersForContacts.add(new ContactsSync(contactsModel, contactsDatabase, contactsContext, this));
        ArrayList handlersForPictures = (ArrayList) this.items;
        AppState picturesModel = (AppState) first;
        DatabaseHelper picturesDatabase = (DatabaseHelper) this.second;
        Context picturesContext = (Context) third;
        Intrinsics.checkNotNullParameter(picturesModel, "model");
        Intrinsics.checkNotNullParameter(picturesDatabase, "database");
        Intrinsics.checkNotNullParameter(picturesContext, "context");
        handlersForPictures.add(new PicturesSync(picturesModel, picturesDatabase, picturesContext, this));
        ArrayList handlersForPhotobooth = (ArrayList) this.items;
        AppState photoboothModel = (AppState) first;
        DatabaseHelper photoboothDatabase = (DatabaseHelper) this.second;
        Context photoboothContext = (Context) third;
        Intrinsics.checkNotNullParameter(photoboothModel, "model");
        Intrinsics.checkNotNullParameter(photoboothDatabase, "database");
        Intrinsics.checkNotNullParameter(photoboothContext, "context");
        handlersForPhotobooth.add(new ContainerActionHandler(photoboothModel, photoboothDatabase, photoboothContext, this, 0));
        ArrayList handlersForScanner = (ArrayList) this.items;
        AppState scannerModel = (AppState) first;
        DatabaseHelper scannerDatabase = (DatabaseHelper) this.second;
        Context scannerContext = (Context) third;
        Intrinsics.checkNotNullParameter(scannerModel, "model");
        Intrinsics.checkNotNullParameter(scannerDatabase, "database");
        Intrinsics.checkNotNullParameter(scannerContext, "context");
        handlersForScanner.add(new ContainerActionHandler(scannerModel, scannerDatabase, scannerContext, this, 1));
        ArrayList handlersForChatbot = (ArrayList) this.items;
        AppState chatbotModel = (AppState) first;
        DatabaseHelper chatbotDatabase = (DatabaseHelper) this.second;
        Context chatbotContext = (Context) third;
        Intrinsics.checkNotNullParameter(chatbotModel, "model");
        Intrinsics.checkNotNullParameter(chatbotDatabase, "database");
        Intrinsics.checkNotNullParameter(chatbotContext, "context");
        handlersForChatbot.add(new ChatbotHandler(chatbotModel, chatbotDatabase, chatbotContext, this));
        ArrayList handlersForGamification = (ArrayList) this.items;
        AppState gamificationModel = (AppState) first;
        DatabaseHelper gamificationDatabase = (DatabaseHelper) this.second;
        Context gamificationContext = (Context) third;
        Intrinsics.checkNotNullParameter(gamificationModel, "model");
        Intrinsics.checkNotNullParameter(gamificationDatabase, "database");
        Intrinsics.checkNotNullParameter(gamificationContext, "context");
        handlersForGamification.add(new GamificationHandler(gamificationModel, gamificationDatabase, gamificationContext, this));
        // register() is called only once the list is complete and in the same order, so every
        // handler already sits in items while any of them registers.
        for (SyncHandler handler : (ArrayList<SyncHandler>) this.items) {
            handler.register();
        }
        // Runs once per installed application version.
        SharedPreferences sharedPreferences = ((Context) fourth).getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
        String lastVersion = sharedPreferences.getString("ControllerLastApplicationVersion", null);
        // A null value means nothing was ever stored, as on first launch, so the block runs then
        // as well.
        if (lastVersion == null || !lastVersion.equals("1.1.1.5")) {
            for (SyncHandler handler : (ArrayList<SyncHandler>) this.items) {
                handler.getClass();
            }
            // apply() writes in the background; storing the version here keeps the block from
            // running again until the stored string differs from this one.
            sharedPreferences.edit().putString("ControllerLastApplicationVersion", "1.1.1.5").apply();
        }
    }

    /**
     * Records the construction time in second and starts third at AnalyticsEvent.Unknown.
     */
    public AppBootstrap() {
        kind = 0;
        second = new Date();
        third = AnalyticsEvent.Unknown;
    }

    /**
     * Captures which keys the component declared, split by how they may be requested, and keeps
     * handler as the real container that answers allowed requests.
     */
    public AppBootstrap(Component component, ComponentContainer handler) {
        kind = 2;
        HashSet instanceKeys = new HashSet<>();
        HashSet providerKeys = new HashSet<>();
        HashSet deferredKeys = new HashSet<>();
        HashSet setKeys = new HashSet<>();
        HashSet setProviderKeys = new HashSet<>();
        // Sorts the declared dependencies by how they may be requested.
        for (Dependency dependency : (Set<Dependency>) component.getDependencies()) {
            // mode is 0 for direct injection, 2 for deferred and 1 otherwise (provider); category
            // is 2 for a set, 1 if required and 0 if optional. Below, only set versus non-set
            // matters, so required and optional are treated alike.
            int mode = dependency.isDirectInjection() ? 0 : dependency.isDeferred() ? 2 : 1;
            int isPlainMode = mode == 0 ? 1 : 0;
            int category = dependency.isSet() ? 2 : dependency.isRequired() ? 1 : 0;
            Class key = dependency.getInterface();
            // Example: a direct-injection set dependency goes to setKeys and is served by setOf. A
            // non-direct, non-deferred set dependency goes to setProviderKeys for setOfProvider. A
            // deferred one lands in deferredKeys whatever its category.
            if (isPlainMode != 0) {
                if (category == 2) {
                    setKeys.add(key);
                    continue;
                }
                instanceKeys.add(key);
                continue;
            }
            if (mode == 2) {
                deferredKeys.add(key);
                continue;
            }
            if (category == 2) {
                setProviderKeys.add(key);
                continue;
            }
            providerKeys.add(key);
        }
        // A component with a non-empty published events list may also request Publisher directly.
        if (!component.getPublishedEvents().isEmpty()) {
            instanceKeys.add(Publisher.class);
        }
        // The key sets are wrapped read-only so later code cannot widen what the component may ask
        // for.
        first = Collections.unmodifiableSet(instanceKeys);
        second = Collections.unmodifiableSet(providerKeys);
        Collections.unmodifiableSet(deferredKeys);
        third = Collections.unmodifiableSet(setKeys);
        items = Collections.unmodifiableSet(setProviderKeys);
        fourth = handler;
    }

    /**
     * The getClass() calls throw NullPointerException for a null authority, package or certificate
     * list; query is not checked and may be null.
     */
    public AppBootstrap(String providerAuthority, String providerPackage, String query, List certificates) {
        kind = 5;
        providerAuthority.getClass();
        this.items = providerAuthority;
        providerPackage.getClass();
        fourth = providerPackage;
        first = query;
        certificates.getClass();
        this.second = certificates;
        // The id joins the three strings with hyphens, e.g. authority a, package b and query c
        // give a-b-c; a null query appears as the text null.
        third = providerAuthority + "-" + providerPackage + "-" + query;
    }

    /**
     * Only sets up the storage key, the comma separator and the executor, with an empty deque;
     * createQueue is what loads saved entries.
     */
    public AppBootstrap(SharedPreferences preferences, ScheduledThreadPoolExecutor executor) {
        kind = 4;
        second = new ArrayDeque<>();
        first = preferences;
        items = "topic_operation_queue";
        fourth = ",";
        third = executor;
    }

    /**
     * Reads the string stored under topic_operation_queue, splits it on commas and keeps the
     * non-empty parts in order in the deque.
     */
    public static AppBootstrap createQueue(SharedPreferences preferences, ScheduledThreadPoolExecutor executor) {
        AppBootstrap queue = new AppBootstrap(preferences, executor);
        ArrayDeque deque;
        deque = (ArrayDeque) queue.second;
        // The load runs while holding the deque's monitor, so code that also locks on it never
        // sees the deque half-filled.
        synchronized (deque) {
            ((ArrayDeque) queue.second).clear();
            String string = ((SharedPreferences) queue.first).getString((String) queue.items, "");
            // A stored value is loaded only if it contains a comma. a,b, splits into a, b and an
            // empty part, giving the deque [a, b], while a single entry such as a leaves the deque
            // empty.
            if (!TextUtils.isEmpty(string) && string.contains((String) queue.fourth)) {
                // Limit -1 keeps trailing empty strings instead of dropping them; the emptiness
                // check below filters them out.
                String[] parts = string.split((String) queue.fourth, -1);
                if (parts.length == 0) {
                    Log.e("FirebaseMessaging",
                            "Corrupted queue. Please check the queue contents and item separator provided");
                }
                for (String part : parts) {
                    if (!TextUtils.isEmpty(part)) {
                        ((ArrayDeque) queue.second).add(part);
                    }
                }
            }
        }
        return queue;
    }

    @Override
    public Object get(Class cls) {
        if (!((Set) first).contains(cls)) {
            String message = "Attempting to request an undeclared dependency " + cls + ".";
            throw new DependencyException(message);
        }
        Object instance = ((ComponentContainer) fourth).get(cls);
        if (!cls.equals(Publisher.class)) {
            return instance;
        }
        return (Publisher) instance;
    }

    @Override
    public void updateContainer(Container container, boolean flag) {
        Intrinsics.checkNotNullParameter(container, "container");
        for (SyncHandler handler : (ArrayList<SyncHandler>) items) {
            handler.updateContainer(container, flag);
        }
    }

    @Override
    public Set setOf(Class key) {
        if (!((Set) third).contains(key)) {
            throw new DependencyException("Attempting to request an undeclared dependency Set<" + key + ">.");
        }
        return ((ComponentContainer) fourth).setOf(key);
    }

    @Override
    public Boolean canEnable(boolean flag) {
        for (SyncHandler handler : (ArrayList<SyncHandler>) items) {
            Boolean result = handler.canEnable(flag);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    @Override
    public void refreshContainer(Container container, boolean flag) {
        Intrinsics.checkNotNullParameter(container, "container");
        for (SyncHandler handler : (ArrayList<SyncHandler>) items) {
            handler.refreshContainer(container, flag);
        }
    }

    @Override
    public void bindContainer(Container container, boolean flag) {
        Intrinsics.checkNotNullParameter(container, "container");
        for (SyncHandler handler : (ArrayList<SyncHandler>) items) {
            handler.bindContainer(container, flag);
        }
    }

    @Override
    public boolean handleEvent(Container container, Object payload, boolean flag) {
        for (SyncHandler handler : (ArrayList<SyncHandler>) items) {
            if (handler.handleEvent(container, payload, flag)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Provider setOfProvider(Class key) {
        if (!((Set) items).contains(key)) {
            throw new DependencyException("Attempting to request an undeclared dependency Provider<Set<" + key + ">>.");
        }
        return ((ComponentContainer) fourth).setOfProvider(key);
    }

    @Override
    public void applySupportFlag(Container container, boolean flag) {
        Intrinsics.checkNotNullParameter(container, "container");
        for (SyncHandler handler : (ArrayList<SyncHandler>) items) {
            handler.applySupportFlag(container, flag);
        }
    }

    @Override
    public void onContainerRemoved(Container container) {
        Intrinsics.checkNotNullParameter(container, "container");
        for (SyncHandler handler : (ArrayList<SyncHandler>) items) {
            handler.onContainerRemoved(container);
        }
    }

    @Override
    public Provider getProvider(Class key) {
        if (!((Set) second).contains(key)) {
            throw new DependencyException("Attempting to request an undeclared dependency Provider<" + key + ">.");
        }
        return ((ComponentContainer) fourth).getProvider(key);
    }

    @Override
    public void onContainerChanged(Container container, boolean flag) {
        Intrinsics.checkNotNullParameter(container, "container");
        for (SyncHandler handler : (ArrayList<SyncHandler>) items) {
            handler.onContainerChanged(container, flag);
        }
    }

    @Override
    public Deferred getDeferred(Class key) {
        throw new DependencyException("Attempting to request an undeclared dependency Deferred<" + key + ">.");
    }

    @Override
    public List getContainers() {
        ArrayList list = new ArrayList<>();
        for (SyncHandler handler : (ArrayList<SyncHandler>) items) {
            List containers = handler.getContainers();
            if (containers != null) {
                list.addAll(containers);
            }
        }
        return list.isEmpty() ? null : list;
    }

    @Override
    public Container wrapContainer(Container container) {
        Intrinsics.checkNotNullParameter(container, "container");
        for (SyncHandler handler : (ArrayList<SyncHandler>) items) {
            handler.wrapContainer(container);
        }
        return container;
    }

    /**
     * Passes the map to each handler's handleBack in order; the first true stops the loop and is
     * returned.
     */
    public boolean dispatchFilter(HashMap map) {
        for (SyncHandler handler : (ArrayList<SyncHandler>) items) {
            if (handler.handleBack(map)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void removeContainer(Container container) {
        Intrinsics.checkNotNullParameter(container, "container");
        for (SyncHandler handler : (ArrayList<SyncHandler>) items) {
            handler.removeContainer(container);
        }
    }

    @Override
    public String toString() {
        switch (kind) {
            case 5:
                {
                    StringBuilder builder = new StringBuilder();
                    // certificates is a list of certificate sets. Each set prints as [ followed by
                    // each certificate as quoted Base64, then ], so one set with two certificates
                    // gives one bracket group with two quoted strings. Base64.DEFAULT adds line
                    // breaks, so each encoded value ends with a newline inside its quotes.
                    builder.append("FontRequest {mProviderAuthority: " + (String) items + ", mProviderPackage: "
                            + (String) fourth + ", mQuery: " + (String) first + ", mCertificates:");
                    int setIndex = 0;
                    while (true) {
                        List certificates = (List) this.second;
                        if (setIndex >= certificates.size()) {
                            // The loop exits only here, once every set is printed; the trailing
                            // text is a fixed literal.
                            return builder.append("}mCertificatesArray: 0").toString();
                        }
                        builder.append(" [");
                        List certificateSet = (List) certificates.get(setIndex);
                        for (int certIndex = 0; certIndex < certificateSet.size(); certIndex++) {
                            builder.append(" \"");
                            builder.append(Base64.encodeToString((byte[]) certificateSet.get(certIndex), Base64.DEFAULT));
                            builder.append("\"");
                        }
                        builder.append(" ]");
                        setIndex++;
                    }
                }
            default:
                return super.toString();
        }
    }
}
