package app.core;

import app.sync.AttendeeSyncHandler;
import app.sync.BaseScreen;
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
 * One class serving several unrelated roles; kind records which constructor built it, and the
 * meaning of first, second, third, items and fourth depends on it. Only toString branches on kind;
 * every other method assumes its fields hold the types its own constructor stored.
 */
public final class AppBootstrap implements ContainerListener, ComponentContainer {
    public final int kind;
    public final Object second;
    public Object third;
    public Object first;
    public Object items;
    public Object fourth;

    /**
     * Startup for the app: sets up storage directories, theme fonts and sizes, then builds and
     * registers the container handlers. Handlers receive this object, so it must be fully assigned
     * to fields before any handler is constructed.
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
        // Only switches to Debug when a debugger is attached at startup; otherwise the environment
        // keeps whatever value it already had.
        if (Debug.isDebuggerConnected()) {
            AppUtils.environment = BuildMode.Debug;
        }
        // Content, projects and files nest under the app's private files directory, while shares
        // sits beside content and the cache uses the platform cache directory.
        File filesDir = context.getFilesDir();
        AppUtils.directoryContent = new File(filesDir, "content");
        File contentDirectory = AppUtils.directoryContent;
        // The null checks after each assignment fail fast by throwing if a directory field is
        // still unset.
        if (contentDirectory == null) {
            Intrinsics.throwUninitializedPropertyAccessException("directoryContent");
            throw null;
        }
        AppUtils.directoryProjects = new File(contentDirectory, "projects");
        File contentDirectory2 = AppUtils.directoryContent;
        if (contentDirectory2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("directoryContent");
            throw null;
        }
        AppUtils.directoryFiles = new File(contentDirectory2, "files");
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
        // Creates any missing directory, including parents; the result of mkdirs is not checked,
        // so a failure here only surfaces when something later writes into the directory.
        for (File directory : (List<File>) CollectionsKt.listOf(new File[]{projectsDirectory, filesDirectory, sharesDirectory, cacheDirectory})) {
            if (!directory.exists()) {
                directory.mkdirs();
            }
        }
        Typeface previousRegular = Dimens.fontRegular;
        Context context3 = (Context) third;
        Intrinsics.checkNotNullParameter(context3, "context");
        AssetManager assets = context3.getAssets();
        // All text faces come from one variable font with different weight and width axes, for
        // example weight 700 and width 130 for fontBoldWide.
        Typeface typeface = new Typeface.Builder(assets, "fonts/BrandTypeVF_4.04.ttf")
                .setFontVariationSettings("'wght' 400, 'wdth' 100").build();
        Intrinsics.checkNotNullParameter(typeface, "<set-?>");
        Dimens.fontRegular = typeface;
        AssetManager assets1 = context3.getAssets();
        Typeface typeface1 = new Typeface.Builder(assets1, "fonts/BrandTypeVF_4.04.ttf")
                .setFontVariationSettings("'wght' 700, 'wdth' 100").build();
        Intrinsics.checkNotNullParameter(typeface1, "<set-?>");
        Dimens.fontBold = typeface1;
        AssetManager assets2 = context3.getAssets();
        Typeface typefaceWide = new Typeface.Builder(assets2, "fonts/BrandTypeVF_4.04.ttf")
                .setFontVariationSettings("'wght' 400, 'wdth' 130").build();
        Intrinsics.checkNotNullParameter(typefaceWide, "<set-?>");
        Dimens.fontWideRegular = typefaceWide;
        AssetManager assets3 = context3.getAssets();
        Typeface typeface2 = new Typeface.Builder(assets3, "fonts/BrandTypeVF_4.04.ttf")
                .setFontVariationSettings("'wght' 700, 'wdth' 130").build();
        Intrinsics.checkNotNullParameter(typeface2, "<set-?>");
        Dimens.fontBoldWide = typeface2;
        AssetManager assets4 = context3.getAssets();
        Typeface typeface3 = new Typeface.Builder(assets4, "fonts/BrandTypeVF_4.04.ttf")
                .setFontVariationSettings("'wght' 400, 'wdth' 105").build();
        Intrinsics.checkNotNullParameter(typeface3, "<set-?>");
        Dimens.fontMedium = typeface3;
        Typeface regularTypeface = Dimens.fontRegular;
        if (regularTypeface == null) {
            Intrinsics.throwUninitializedPropertyAccessException("fontRegular");
            throw null;
        }
        // fontDefault aliases fontRegular, so it must be assigned after fontRegular is set.
        Dimens.fontDefault = regularTypeface;
        // Text sizes are scaled by 4/3 on top of the sp conversion, so 12 sp yields the pixel
        // value for 16 sp.
        Dimens.fontSizeXxl = ThemeHelpers.spToPx(context3, 20.0F) * 1.3333334F;
        Dimens.fontSizeXl = ThemeHelpers.spToPx(context3, 18.0F) * 1.3333334F;
        Dimens.fontSizeL = ThemeHelpers.spToPx(context3, 16.0F) * 1.3333334F;
        Dimens.fontSizeM = ThemeHelpers.spToPx(context3, 14.0F) * 1.3333334F;
        Dimens.fontSizeS = ThemeHelpers.spToPx(context3, 13.0F) * 1.3333334F;
        Dimens.fontSizeXs = ThemeHelpers.spToPx(context3, 12.0F) * 1.3333334F;
        // Xxs and Xxxs share one value.
        Dimens.fontSizeXxs = Dimens.fontSizeXxxs = ThemeHelpers.spToPx(context3, 10.0F) * 1.3333334F;
        // Spacing uses spToPx, so it grows with the user's font scale as well as screen density.
        Dimens.spacing = (int) ThemeHelpers.spToPx(context3, 10.0F);
        Dimens.spacingXxs = ThemeHelpers.spToPx(context3, 12.0F);
        Dimens.spacingXs = ThemeHelpers.spToPx(context3, 14.0F);
        Dimens.margin = (int) ThemeHelpers.spToPx(context3, 16.0F);
        Dimens.spacingM = ThemeHelpers.spToPx(context3, 20.0F);
        Dimens.spacingL = ThemeHelpers.spToPx(context3, 24.0F);
        Dimens.spacingXl = ThemeHelpers.spToPx(context3, 28.0F);
        Dimens.spacingXxl = (int) ThemeHelpers.spToPx(context3, 48.0F);
        Dimens.spacingXxxl = ThemeHelpers.spToPx(context3, 54.0F);
        // All radius sizes share one 10 dp value, so changing one size means splitting this
        // assignment.
        int radius = ThemeHelpers.dpToPx(context3, 10.0F);
        Dimens.radiusL = radius;
        Dimens.radiusM = radius;
        Dimens.radiusS = radius;
        Dimens.radiusXs = Dimens.radiusM;
        Dimens.radiusXxs = Dimens.radiusM;
        Dimens.buttonHeight = ThemeHelpers.dpToPx(context3, 40.0F);
        Dimens.buttonHeightS = ThemeHelpers.dpToPx(context3, 40.0F);
        Dimens.buttonHeightL = ThemeHelpers.dpToPx(context3, 45.0F);
        Dimens.unit = ThemeHelpers.dpToPx(context3, 5.0F);
        Typeface previousIcon = IconFonts.iconRegular;
        Context context4 = (Context) third;
        Intrinsics.checkNotNullParameter(context4, "context");
        // Icon faces load from assets by exact file name; renaming an asset breaks this lookup.
        IconFonts.iconRegular = Typeface.createFromAsset(context4.getAssets(), "fonts/Font Awesome 6 Pro-Regular-400.otf");
        IconFonts.iconSolid = Typeface.createFromAsset(context4.getAssets(), "fonts/Font Awesome 6 Pro-Solid-900.otf");
        IconFonts.iconBrand = Typeface.createFromAsset(context4.getAssets(), "fonts/Brand Icons Regular.ttf");
        IconFonts.iconBrandActive = Typeface.createFromAsset(context4.getAssets(), "fonts/Brand Icons Active.ttf");
        // Handlers receive every container event in registration order.
        ArrayList handlers = (ArrayList) this.items;
        AppState model3 = (AppState) first;
        DatabaseHelper database1 = (DatabaseHelper) this.second;
        Context context5 = (Context) third;
        Intrinsics.checkNotNullParameter(model3, "model");
        Intrinsics.checkNotNullParameter(database1, "database");
        Intrinsics.checkNotNullParameter(context5, "context");
        // The tracker handler is also published through AppUtils, and it is registered first so it
        // sees every event before the others.
        handlers.add(AppUtils.tracker = new ContainerActionHandler(model3, database1, context5, this, 2));
        ArrayList handlers2 = (ArrayList) this.items;
        AppState model4 = (AppState) first;
        DatabaseHelper database2 = (DatabaseHelper) this.second;
        Context context6 = (Context) third;
        // DownloadHandler and ContainerActionHandler are each added more than once; the trailing
        // integer selects the variant.
        handlers2.add(new DownloadHandler(model4, database2, context6, this, 0));
        ArrayList handlers3 = (ArrayList) this.items;
        AppState model5 = (AppState) first;
        DatabaseHelper database3 = (DatabaseHelper) this.second;
        Context context7 = (Context) third;
        handlers3.add(new NavigationPresenter(model5, database3, context7, this));
        ArrayList handlers4 = (ArrayList) this.items;
        AppState model6 = (AppState) first;
        DatabaseHelper database4 = (DatabaseHelper) this.second;
        Context context8 = (Context) third;
        handlers4.add(new ApiRequestHandler(model6, database4, context8, this));
        ArrayList handlers5 = (ArrayList) this.items;
        AppState model7 = (AppState) first;
        DatabaseHelper database5 = (DatabaseHelper) this.second;
        Context context9 = (Context) third;
        handlers5.add(new OnboardingPresenter(model7, database5, context9, this));
        ArrayList handlers6 = (ArrayList) this.items;
        AppState model8 = (AppState) first;
        DatabaseHelper database6 = (DatabaseHelper) this.second;
        Context context10 = (Context) third;
        Intrinsics.checkNotNullParameter(model8, "model");
        Intrinsics.checkNotNullParameter(database6, "database");
        Intrinsics.checkNotNullParameter(context10, "context");
        handlers6.add(new AttendeeSyncHandler(model8, database6, context10, this));
        ArrayList handlers7 = (ArrayList) this.items;
        AppState model9 = (AppState) first;
        DatabaseHelper database7 = (DatabaseHelper) this.second;
        Context context11 = (Context) third;
        handlers7.add(new DownloadHandler(model9, database7, context11, this, 1));
        ArrayList handlers8 = (ArrayList) this.items;
        AppState model10 = (AppState) first;
        DatabaseHelper database8 = (DatabaseHelper) this.second;
        Context context12 = (Context) third;
        handlers8.add(new LocationBeaconController(model10, database8, context12, this));
        ArrayList handlers9 = (ArrayList) this.items;
        AppState model11 = (AppState) first;
        DatabaseHelper database9 = (DatabaseHelper) this.second;
        Context context13 = (Context) third;
        handlers9.add(new ContentSyncManager(model11, database9, context13, this));
        ArrayList handlers10 = (ArrayList) this.items;
        AppState model12 = (AppState) first;
        DatabaseHelper database10 = (DatabaseHelper) this.second;
        Context context14 = (Context) third;
        Intrinsics.checkNotNullParameter(model12, "model");
        Intrinsics.checkNotNullParameter(database10, "database");
        Intrinsics.checkNotNullParameter(context14, "context");
        handlers10.add(new SessionsSyncs(model12, database10, context14, this));
        ArrayList handlers11 = (ArrayList) this.items;
        AppState model13 = (AppState) first;
        DatabaseHelper database11 = (DatabaseHelper) this.second;
        Context context15 = (Context) third;
        Intrinsics.checkNotNullParameter(model13, "model");
        Intrinsics.checkNotNullParameter(database11, "database");
        Intrinsics.checkNotNullParameter(context15, "context");
        handlers11.add(new MessagesController(model13, database11, context15, this));
        ArrayList handlers12 = (ArrayList) this.items;
        AppState model14 = (AppState) first;
        DatabaseHelper database12 = (DatabaseHelper) this.second;
        Context context16 = (Context) third;
        Intrinsics.checkNotNullParameter(model14, "model");
        Intrinsics.checkNotNullParameter(database12, "database");
        Intrinsics.checkNotNullParameter(context16, "context");
        handlers12.add(new LikesSync(model14, database12, context16, this));
        ArrayList handlers13 = (ArrayList) this.items;
        AppState model15 = (AppState) first;
        DatabaseHelper database13 = (DatabaseHelper) this.second;
        Context context17 = (Context) third;
        Intrinsics.checkNotNullParameter(model15, "model");
        Intrinsics.checkNotNullParameter(database13, "database");
        Intrinsics.checkNotNullParameter(context17, "context");
        handlers13.add(new ContactsSync(model15, database13, context17, this));
        ArrayList handlers14 = (ArrayList) this.items;
        AppState model16 = (AppState) first;
        DatabaseHelper database14 = (DatabaseHelper) this.second;
        Context context18 = (Context) third;
        Intrinsics.checkNotNullParameter(model16, "model");
        Intrinsics.checkNotNullParameter(database14, "database");
        Intrinsics.checkNotNullParameter(context18, "context");
        handlers14.add(new PicturesSync(model16, database14, context18, this));
        ArrayList handlers15 = (ArrayList) this.items;
        AppState model17 = (AppState) first;
        DatabaseHelper database15 = (DatabaseHelper) this.second;
        Context context19 = (Context) third;
        Intrinsics.checkNotNullParameter(model17, "model");
        Intrinsics.checkNotNullParameter(database15, "database");
        Intrinsics.checkNotNullParameter(context19, "context");
        handlers15.add(new ContainerActionHandler(model17, database15, context19, this, 0));
        ArrayList handlers16 = (ArrayList) this.items;
        AppState model18 = (AppState) first;
        DatabaseHelper database16 = (DatabaseHelper) this.second;
        Context context20 = (Context) third;
        Intrinsics.checkNotNullParameter(model18, "model");
        Intrinsics.checkNotNullParameter(database16, "database");
        Intrinsics.checkNotNullParameter(context20, "context");
        handlers16.add(new ContainerActionHandler(model18, database16, context20, this, 1));
        ArrayList handlers17 = (ArrayList) this.items;
        AppState model19 = (AppState) first;
        DatabaseHelper database17 = (DatabaseHelper) this.second;
        Context context21 = (Context) third;
        Intrinsics.checkNotNullParameter(model19, "model");
        Intrinsics.checkNotNullParameter(database17, "database");
        Intrinsics.checkNotNullParameter(context21, "context");
        handlers17.add(new ChatbotHandler(model19, database17, context21, this));
        ArrayList handlers18 = (ArrayList) this.items;
        AppState model20 = (AppState) first;
        DatabaseHelper database18 = (DatabaseHelper) this.second;
        Context context22 = (Context) third;
        Intrinsics.checkNotNullParameter(model20, "model");
        Intrinsics.checkNotNullParameter(database18, "database");
        Intrinsics.checkNotNullParameter(context22, "context");
        handlers18.add(new GamificationHandler(model20, database18, context22, this));
        // register runs only after every handler is in the list, so a handler may rely on the
        // others already existing.
        for (BaseScreen handler : (ArrayList<BaseScreen>) this.items) {
            handler.register();
        }
        // Runs once per installed application version.
        SharedPreferences sharedPreferences = ((Context) fourth).getSharedPreferences("SharedPreferences", 0);
        // A missing key, as on a fresh install, counts as a version change.
        String string = sharedPreferences.getString("ControllerLastApplicationVersion", null);
        if (string == null || !string.equals("1.1.1.5")) {
            // Version-change pass over the handlers; it calls no handler method, and the only
            // lasting effect is storing the current version.
            for (BaseScreen handler : (ArrayList<BaseScreen>) this.items) {
                handler.getClass();
            }
            // apply writes asynchronously, so a crash right after startup can repeat this block on
            // the next launch.
            sharedPreferences.edit().putString("ControllerLastApplicationVersion", "1.1.1.5").apply();
        }
    }

    /**
     * Plain record: creation time in second, event type in third, defaulting to Unknown.
     */
    public AppBootstrap() {
        kind = 0;
        second = new Date();
        third = AnalyticsEvent.Unknown;
    }

    /**
     * Guards a component: only keys it declares can be requested through this wrapper, and all
     * lookups are delegated to handler.
     */
    public AppBootstrap(Component component, ComponentContainer handler) {
        kind = 2;
        HashSet instanceKeys = new HashSet<>();
        HashSet providerKeys = new HashSet<>();
        HashSet remainingKeys = new HashSet<>();
        HashSet setKeys = new HashSet<>();
        HashSet setProviderKeys = new HashSet<>();
        // Sorts the declared dependencies by how they may be requested.
        for (Dependency dependency : (Set<Dependency>) component.getDependencies()) {
            int mode = dependency.isDirectInjection() ? 0 : dependency.isDeferred() ? 2 : 1;
            // Mode 0 means direct access and mode 2 is a third access kind; any other mode is
            // treated as provider access. Category 2 marks set dependencies.
            int isPlainMode = mode == 0 ? 1 : 0;
            int category = dependency.isSet() ? 2 : dependency.isRequired() ? 1 : 0;
            Class key = dependency.getInterface();
            if (isPlainMode != 0) {
                if (category == 2) {
                    setKeys.add(key);
                    continue;
                }
                instanceKeys.add(key);
                continue;
            }
            if (mode == 2) {
                remainingKeys.add(key);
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
        first = Collections.unmodifiableSet(instanceKeys);
        second = Collections.unmodifiableSet(providerKeys);
        // Keys with mode 2 are collected but never kept, so no lookup accepts them.
        Collections.unmodifiableSet(remainingKeys);
        third = Collections.unmodifiableSet(setKeys);
        items = Collections.unmodifiableSet(setProviderKeys);
        fourth = handler;
    }

    /**
     * Font request description; the id in third joins authority, package and query with dashes,
     * for example "a-b-c".
     */
    public AppBootstrap(String items, String providerPackage, String query, List certificates) {
        kind = 5;
        // getClass calls throw a NullPointerException when a required argument is null; query
        // alone may be null.
        items.getClass();
        this.items = items;
        providerPackage.getClass();
        fourth = providerPackage;
        first = query;
        certificates.getClass();
        this.second = certificates;
        third = items + "-" + providerPackage + "-" + query;
    }

    /**
     * Persistent queue of strings stored under one preferences key, with items separated by
     * commas.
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
     * Rebuilds the queue from preferences under the deque lock. A stored value without a
     * separator, even a single item, loads as empty.
     */
    public static AppBootstrap createQueue(SharedPreferences preferences, ScheduledThreadPoolExecutor executor) {
        AppBootstrap queue = new AppBootstrap(preferences, executor);
        ArrayDeque deque;
        deque = (ArrayDeque) queue.second;
        synchronized (deque) {
            ((ArrayDeque) queue.second).clear();
            String string = ((SharedPreferences) queue.first).getString((String) queue.items, "");
            if (!TextUtils.isEmpty(string) && string.contains((String) queue.fourth)) {
                // The limit of -1 keeps trailing empty parts; the loop below drops all empty
                // parts, so "a,,b," loads as a and b.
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
        Class key = cls;
        if (!((Set) first).contains(key)) {
            String message = "Attempting to request an undeclared dependency " + cls + ".";
            throw new DependencyException(message);
        }
        Object instance = ((ComponentContainer) fourth).get(cls);
        if (!cls.equals(Publisher.class)) {
            return instance;
        }
        Publisher original = (Publisher) instance;
        return original;
    }

    @Override
    public void updateContainer(Container container, boolean flag) {
        Intrinsics.checkNotNullParameter(container, "container");
        for (BaseScreen handler : (ArrayList<BaseScreen>) items) {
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
        for (BaseScreen handler : (ArrayList<BaseScreen>) items) {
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
        for (BaseScreen handler : (ArrayList<BaseScreen>) items) {
            handler.refreshContainer(container, flag);
        }
    }

    @Override
    public void bindContainer(Container container, boolean flag) {
        Intrinsics.checkNotNullParameter(container, "container");
        for (BaseScreen handler : (ArrayList<BaseScreen>) items) {
            handler.bindContainer(container, flag);
        }
    }

    @Override
    public boolean handleEvent(Container container, Object payload, boolean flag) {
        for (BaseScreen handler : (ArrayList<BaseScreen>) items) {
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
        for (BaseScreen handler : (ArrayList<BaseScreen>) items) {
            handler.applySupportFlag(container, flag);
        }
    }

    @Override
    public void onContainerRemoved(Container container) {
        Intrinsics.checkNotNullParameter(container, "container");
        for (BaseScreen handler : (ArrayList<BaseScreen>) items) {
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
        for (BaseScreen handler : (ArrayList<BaseScreen>) items) {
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
        for (BaseScreen handler : (ArrayList<BaseScreen>) items) {
            List containers = handler.getContainers();
            if (containers != null) {
                list.addAll(containers);
            }
        }
        return !!list.isEmpty() ? null : list;
    }

    @Override
    public Container wrapContainer(Container container) {
        Intrinsics.checkNotNullParameter(container, "container");
        for (BaseScreen handler : (ArrayList<BaseScreen>) items) {
            handler.wrapContainer(container);
        }
        return container;
    }

    /**
     * The first handler whose handleBack returns true consumes the map.
     */
    public boolean dispatchFilter(HashMap map) {
        for (BaseScreen handler : (ArrayList<BaseScreen>) items) {
            if (handler.handleBack(map)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void removeContainer(Container container) {
        Intrinsics.checkNotNullParameter(container, "container");
        for (BaseScreen handler : (ArrayList<BaseScreen>) items) {
            handler.removeContainer(container);
        }
    }

    @Override
    public String toString() {
        // Only font requests produce a custom description; the certificates array count is always
        // printed as 0.
        switch (kind) {
            case 5:
                {
                    StringBuilder builder = new StringBuilder();
                    builder.append("FontRequest {mProviderAuthority: " + (String) items + ", mProviderPackage: "
                            + (String) fourth + ", mQuery: " + (String) first + ", mCertificates:");
                    int i1 = 0;
                    while (true) {
                        List certificates = (List) this.second;
                        if (i1 >= certificates.size()) {
                            return builder.append("}mCertificatesArray: 0").toString();
                        }
                        builder.append(" [");
                        List list = (List) certificates.get(i1);
                        for (int i2 = 0; i2 < list.size(); i2++) {
                            builder.append(" \"");
                            builder.append(Base64.encodeToString((byte[]) list.get(i2), 0));
                            builder.append("\"");
                        }
                        builder.append(" ]");
                        i1++;
                    }
                }
            default:
                return super.toString();
        }
    }
}
