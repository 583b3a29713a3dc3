/*
 * Runs deferred layout and stack work for a TabNavigationView, chosen by type. Type 0 waits for a
 * non-zero frame height and then builds the chrome once. It stores system bar insets in Dimens,
 * adds background images, status, navigation and tab bars, and adds the dialog and busy overlays.
 * It then brings the new views up to the host's lifecycle and registers a decor view listener.
 * Type 1 runs the pending stack update, and the other types finish a stack change.
 */
package app.keyboard;

import app.overlay.FrameParams;
import app.overlay.LayoutPass;
import app.overlay.BaseView;

import app.theme.Dimens;

import kotlin.jvm.internal.Intrinsics;

import app.providers.ThemeHelpers;

import app.storage.AppState;

import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;

import com.alsator.template.MainActivity;

public final class LayoutTask
  implements Runnable
{
  public final int type;
  public final TabNavigationView navigationView;
  
  public LayoutTask(TabNavigationView navigationView, int type)
  {
    this.type = type;
    this.navigationView = navigationView;
  }
  
  @Override
  public final void run()
  {
    TabNavigationView view = navigationView;
    switch (type)
    {
    case 0:
      Intrinsics.checkNotNullParameter(view, "this$0");
      // Nothing is built until a run sees a non-zero height, but the bounds pass at the end still
      // runs.
      if (view.getFullFrame().height > 0)
      {
        // The flag is set at once, so the views are built only one time per navigation view.
        if (!view.viewsBuilt)
        {
          view.viewsBuilt = true;
          int sdk = Build.VERSION.SDK_INT;
          // Without root insets, Dimens keeps its current status bar height and bottom inset.
          if (view.getRootWindowInsets() != null)
          {
            // API 30 and up reads the system bar insets whether or not the bars are visible. Older
            // versions use the stable insets.
            if (sdk >= Build.VERSION_CODES.R)
            {
              Insets insets = view.getRootWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
              Intrinsics.checkNotNullExpressionValue(insets, "getInsetsIgnoringVisibility(...)");
              int insetTop = insets.top;
              int insetBottom = insets.bottom;
              Dimens.statusBarHeight = insetTop;
              int currentBottom = Dimens.bottomInset;
              // The bottom inset only grows. With a stored 48 and a new inset of 0 it stays 48;
              // with a new inset of 63 it becomes 63.
              Dimens.bottomInset = insetBottom < currentBottom ? currentBottom : insetBottom;
            }
            else
            {
              int stableInsetTop = view.getRootWindowInsets().getStableInsetTop();
              int stableInsetBottom = view.getRootWindowInsets().getStableInsetBottom();
              Dimens.statusBarHeight = stableInsetTop;
              int currentBottom = Dimens.bottomInset;
              Dimens.bottomInset = stableInsetBottom < currentBottom ? currentBottom : stableInsetBottom;
            }
          }
          Context visibleContext = view.getContext();
          // Two background image views, visible and next, are both centre-cropped. They are added
          // first, so later children draw over them.
          view.addView(view._viewImageBackgroundVisible = new ImageView(visibleContext));
          ImageView backgroundVisible = view._viewImageBackgroundVisible;
          if (backgroundVisible == null)
          {
            Intrinsics.throwUninitializedPropertyAccessException("_viewImageBackgroundVisible");
            throw null;
          }
          ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
          backgroundVisible.setScaleType(scaleType);
          Context nextContext = view.getContext();
          view.addView(view._viewImageBackgroundNext = new ImageView(nextContext));
          ImageView backgroundNext = view._viewImageBackgroundNext;
          if (backgroundNext == null)
          {
            Intrinsics.throwUninitializedPropertyAccessException("_viewImageBackgroundNext");
            throw null;
          }
          backgroundNext.setScaleType(scaleType);
          // A status bar view is made only when a top inset was found. It spans the full width at
          // the top.
          if (Dimens.statusBarHeight > 0)
          {
            Context statusContext = view.getContext();
            Intrinsics.checkNotNullExpressionValue(statusContext, "getContext(...)");
            view.set_viewBarStatus(new BaseView(statusContext, null, null));
            view.addView(view.get_viewBarStatus());
            BaseView statusView = view.get_viewBarStatus();
            Intrinsics.checkNotNull(statusView);
            int statusWidth = view.getFullFrame().width;
            int statusHeight = Dimens.statusBarHeight;
            statusView.setFrame(new FrameParams(0, 0, statusWidth, statusHeight));
          }
          Context navigationContext = view.getContext();
          Intrinsics.checkNotNullExpressionValue(navigationContext, "getContext(...)");
          view.set_viewBarNavigation(new BaseView(navigationContext, null, null));
          view.addView(view.get_viewBarNavigation());
          BaseView navigationBar = view.get_viewBarNavigation();
          BaseView statusBar = view.get_viewBarStatus();
          FrameParams statusFrame;
          int navigationTop;
          // The navigation bar starts under the status bar when there is one, else at the top, and
          // is Dimens.spacingXxl tall.
          if (statusBar != null && (statusFrame = statusBar.getFrame()) != null) {
            navigationTop = statusFrame.bottom();
          } else {
            navigationTop = 0;
          }
          int navigationWidth = view.getFullFrame().width;
          int navigationHeight = Dimens.spacingXxl;
          navigationBar.setFrame(new FrameParams(0, navigationTop, navigationWidth, navigationHeight));
          Context heightContext = view.getContext();
          Intrinsics.checkNotNullExpressionValue(heightContext, "getContext(...)");
          view.set_viewBarTabHeight(ThemeHelpers.dpToPx(heightContext, 40.0F));
          Context tabContext = view.getContext();
          Intrinsics.checkNotNullExpressionValue(tabContext, "getContext(...)");
          view.set_viewBarTab(new BaseView(tabContext, null, null));
          view.addView(view.get_viewBarTab());
          BaseView tabBar = view.get_viewBarTab();
          int tabWidth = view.getFullFrame().width;
          // The tab bar is 40 dp plus the bottom inset tall. It is first framed at the top, then
          // moved down by the full height minus its own height so its bottom meets the frame's
          // bottom. For a 2000 px frame and a 150 px bar, it sits at y 1850.
          int tabHeight = view.get_viewBarTabHeight() + Dimens.bottomInset;
          tabBar.setFrame(new FrameParams(0, 0, tabWidth, tabHeight));
          view.get_viewBarTab().setFrame(view.get_viewBarTab().getFrame().translate(0, view.getFullFrame().height - view.get_viewBarTab().getFrame().height));
          Context separatorContext = view.getContext();
          Intrinsics.checkNotNullExpressionValue(separatorContext, "getContext(...)");
          // A 1 dp separator as wide as the bar is added inside the tab bar, along its top edge.
          view._viewBarTabSeparator = new BaseView(separatorContext, null, null);
          ViewGroup tabGroup = view.get_viewBarTab();
          BaseView separator = view._viewBarTabSeparator;
          if (separator == null)
          {
            Intrinsics.throwUninitializedPropertyAccessException("_viewBarTabSeparator");
            throw null;
          }
          tabGroup.addView(separator);
          BaseView separatorView = view._viewBarTabSeparator;
          if (separatorView == null)
          {
            Intrinsics.throwUninitializedPropertyAccessException("_viewBarTabSeparator");
            throw null;
          }
          int separatorWidth = view.get_viewBarTab().getBounds().width;
          Context lineContext = view.getContext();
          Intrinsics.checkNotNullExpressionValue(lineContext, "getContext(...)");
          int separatorHeight = ThemeHelpers.dpToPx(lineContext, 1.0F);
          separatorView.setFrame(new FrameParams(0, 0, separatorWidth, separatorHeight));
          Context dialogContext = view.getContext();
          Intrinsics.checkNotNullExpressionValue(dialogContext, "getContext(...)");
          FrameParams dialogFrame = view.getFullFrame();
          AppState dialogModel = view.get_model();
          Intrinsics.checkNotNullParameter(dialogFrame, "frame");
          Intrinsics.checkNotNullParameter(dialogModel, "model");
          // The dialog overlay (mode 1) and then the busy overlay (mode 0) are added last and
          // cover the full frame. The busy overlay is therefore drawn above the dialog, and both
          // above the bars.
          view.addView(view._viewDialog = new DialogView(dialogContext, dialogFrame, dialogModel, 1));
          Context busyContext = view.getContext();
          Intrinsics.checkNotNullExpressionValue(busyContext, "getContext(...)");
          FrameParams busyFrame = view.getFullFrame();
          AppState busyModel = view.get_model();
          Intrinsics.checkNotNullParameter(busyFrame, "frame");
          Intrinsics.checkNotNullParameter(busyModel, "model");
          view.addView(view._viewBusy = new DialogView(busyContext, busyFrame, busyModel, 0));
          // Views built after the host was loaded or shown would miss those calls, so load and
          // onResume are repeated here.
          if (view.loaded) {
            view.load();
          }
          if (view.getVisible()) {
            view.onResume();
          }
          Activity activity = MainActivity.instance;
          Intrinsics.checkNotNull(activity);
          View decorView = activity.getWindow().getDecorView();
          Intrinsics.checkNotNullExpressionValue(decorView, "getDecorView(...)");
          // A KeyboardHeightListener is registered for global layout passes of the activity's
          // decor view, and it is given both the decor view and this navigation view.
          decorView.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardHeightListener(decorView, view));
        }
      }
      // This runs on every type 0 call, whether or not views were built, so the layout follows the
      // current bounds.
      view.onStateChanged(LayoutPass.BoundsChanged);
      return;
    case 1:
      Intrinsics.checkNotNullParameter(view, "this$0");
      // Type 1 is the pending update itself. The handler reference is cleared, then the stack is
      // updated using the view's current visibility.
      view.setPendingUpdateHandler(null);
      view.updateStack(view.getVisible());
      return;
    case 2:
      Intrinsics.checkNotNullParameter(view, "this$0");
      // Type 2 and every higher type share this work: they end a stack change by cleaning up and
      // making the view clickable again.
      view.cleanupStack();
      view.setClickable(true);
      return;
    default:
      Intrinsics.checkNotNullParameter(view, "this$0");
      view.cleanupStack();
      view.setClickable(true);
      return;
    }
  }
}
