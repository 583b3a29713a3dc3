/*
 * Hosts a full-frame overlay that follows AppState in one of two modes, fixed at construction.
 * Mode 0 shows a dimmed loading view while the model's busy value is non-null. Any other mode
 * shows the model's current dialog as a template page. load registers the view as a model
 * listener, and onStateChanged reacts to the busy or dialog property by calling showBusy or
 * showDialog. dismiss and showDialog call each other, so replacing or clearing a dialog always
 * ends with content matching the model.
 */
package app.keyboard;

import app.storage.Listener;

import app.overlay.BaseView;
import app.overlay.CustomLoading;
import app.overlay.FrameParams;
import app.overlay.LayoutPass;
import app.overlay.NullableInt;
import app.overlay.ViewTransitionAnimator;

import app.template.TemplatePageView;
import app.template.TextDialogView;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import app.providers.ThemeHelpers;

import app.storage.AppState;

import app.sync.TaskRunnable;

import com.alsator.template.valueObjects.DialogBase;
import com.alsator.template.valueObjects.DialogText;

import androidx.core.view.ViewGroupKt;
import kotlin.sequences.SequencesKt;

import app.theme.Dimens;

import kotlin.jvm.internal.Intrinsics;

public final class DialogView
  extends ModelView
  implements Listener
{
  /**
   * Mode 0 sets this to its CustomLoading in setupViews. Other modes set it to the current page,
   * or to null while no dialog is shown.
   */
  public BaseView content;
  public final int mode;
  
  public DialogView(Context context, FrameParams frame, AppState model, int mode)
  {
    super(context, frame, model);
    this.mode = mode;
  }
  
  @Override
  public void onStateChanged(LayoutPass pass)
  {
    // Only the loading view needs relayout, and it is kept centred on the view's bounds after each
    // pass.
    switch (mode)
    {
    case 0:
    {
      BaseView loading = (CustomLoading)content;
      if (loading == null)
      {
        Intrinsics.throwUninitializedPropertyAccessException("_viewLoading");
        throw null;
      }
      loading.setCenter(getBounds().center());
      return;
    }
    default:
      return;
    }
  }
  
  public void dismiss(boolean animated)
  {
    // Does nothing when no page is attached. Otherwise the page gets onDisappear before any
    // animation starts.
    TemplatePageView page = (TemplatePageView)content;
    if (page == null) {
      return;
    }
    if (page.getVisible()) {
      page.onDisappear();
    }
    // An animated dismiss plays a 300 ms accelerating transition over the page and its content
    // children. DialogTask type 2 then calls dismiss(false) to do the teardown.
    if (animated)
    {
      ViewTransitionAnimator animator = new ViewTransitionAnimator();
      animator.captureView(page);
      animator.captureViews(SequencesKt.toList(ViewGroupKt.getChildren(((app.template.DialogView)page).getViewContent())));
      animator.duration = 300L;
      animator.interpolator = new AccelerateInterpolator();
      animator.endAction = new DialogTask(this, 2);
      animator.animate(new TaskRunnable(5, page));
      return;
    }
    // content is cleared first, so the showDialog call at the end sees no page and either hides
    // this view or builds the next dialog.
    content = null;
    if (page.getVisible()) {
      page.onDisappear();
    }
    // onDetach runs only for a page that was loaded. The page is then removed and told it is
    // hidden.
    if (page.loaded) {
      page.onDetach();
    }
    page.removeSelf();
    page.onHide();
    // If the model still holds a dialog, this call creates and shows its page without animation.
    showDialog(false);
  }
  
  /**
   * Hides the host and pauses the current page; onResume reverses both.
   */
  public void onSuspend()
  {
    setVisible(false);
    TemplatePageView view = (TemplatePageView)content;
    if (view != null) {
      view.onDisappear();
    }
  }
  
  public void onResume()
  {
    setVisible(true);
    TemplatePageView view = (TemplatePageView)content;
    if (view != null) {
      view.onAppear();
    }
  }
  
  @Override
  public final void onStateChanged(AppState observable, String property, Object oldValue, Object newValue)
  {
    switch (mode)
    {
    default: 
      Intrinsics.checkNotNullParameter(observable, "observable");
      // Only changes on this view's own model count. Dialog changes are shown animated.
      if ((observable == get_model()) && (property.equals("dialog"))) {
        showDialog(true);
      }
      return;
    case 0: 
      Intrinsics.checkNotNullParameter(observable, "observable");
      if ((observable == get_model()) && (property.equals("busy"))) {
        showBusy(true);
      }
      return;
    }
  }
  
  @Override
  public final void load()
  {
    // Mode 0 registers before the first showBusy. Other modes show the current dialog first and
    // then register. Both show without animation.
    switch (mode)
    {
    case 0:
      super.load();
      get_model().addListener(this);
      showBusy(false);
      return;
    default:
      super.load();
      showDialog(false);
      get_model().addListener(this);
      return;
    }
  }
  
  @Override
  public final void setupViews()
  {
    switch (mode)
    {
    case 0:
    {
      super.setupViews();
      // Mode 0 dims the screen with the overlay colour at 70% opacity and adds the loading view as
      // its content.
      setBackgroundColor(ThemeHelpers.withAlpha(Dimens.overlayColor, 0.7F));
      Context context = getContext();
      Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
      NullableInt options = new NullableInt();
      addView(content = new CustomLoading(context, options));
      return;
    }
    default:
      super.setupViews();
      setBackgroundColor(Color.TRANSPARENT);
      return;
    }
  }
  
  public void showBusy(boolean animated)
  {
    boolean visible;
    // The loading view is shown only after load, and only while the model's busy value is
    // non-null.
    if ((loaded) && (get_model().getBusy() != null)) {
      visible = true;
    } else {
      visible = false;
    }
    if (visible)
    {
      // For a fade-in, the view is made visible at alpha 0 and the loading view is started before
      // the view is captured.
      setVisibility(View.VISIBLE);
      setAlpha(0.0F);
      CustomLoading loading = (CustomLoading)content;
      if (loading == null)
      {
        Intrinsics.throwUninitializedPropertyAccessException("_viewLoading");
        throw null;
      }
      loading.setAnimating(true);
    }
    ViewTransitionAnimator animator = new ViewTransitionAnimator();
    long duration;
    // A non-animated change passes zero duration to the same animator call instead of taking a
    // separate path.
    if (animated) {
      duration = 300L;
    } else {
      duration = 0L;
    }
    animator.duration = duration;
    animator.captureView(this);
    // When hiding, the end action sets the view to GONE and stops the loading view. The step sets
    // alpha to 1 or 0.
    animator.endAction = new ViewTask(visible, this);
    animator.animate(new ViewTask(this, visible));
  }
  
  public void showDialog(boolean animated)
  {
    // The model holds a dialog, so its page is reused, replaced or created.
    if (get_model().dialog != null)
    {
      setVisibility(View.VISIBLE);
      TemplatePageView current = (TemplatePageView)content;
      if (current != null)
      {
        // A page for a different dialog is torn down first. dismiss(false) ends by calling
        // showDialog(false), which then finds content empty and builds the new page without
        // animation.
        if (!Intrinsics.areEqual(current.getContainer(), get_model().dialog))
        {
          dismiss(false);
          return;
        }
      }
      else
      {
        DialogBase dialog = get_model().dialog;
        Intrinsics.checkNotNull(dialog);
        FrameParams bounds = getBounds();
        Context context = getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        Intrinsics.checkNotNullParameter(bounds, "frame");
        TemplatePageView created;
        // Text dialogs get their own page class. Every other DialogBase uses the generic dialog
        // page.
        if (dialog instanceof DialogText) {
          created = new TextDialogView(dialog, bounds, context);
        } else {
          created = new app.template.DialogView(dialog, bounds, context);
        }
        content = created;
        addView(created);
      }
      // The page is loaded only once the host is loaded, and only if it is not already loaded.
      if (loaded)
      {
        BaseView view = (TemplatePageView)content;
        Intrinsics.checkNotNull(view);
        if (!view.loaded)
        {
          TemplatePageView page = (TemplatePageView)content;
          Intrinsics.checkNotNull(page);
          page.load();
        }
      }
      // An animated present plays a 300 ms decelerating transition over the page and its content
      // children. The step marks the page shown and the end action resumes it.
      if (animated)
      {
        ViewTransitionAnimator animator = new ViewTransitionAnimator();
        animator.captureView((TemplatePageView)content);
        TemplatePageView page = (TemplatePageView)content;
        Intrinsics.checkNotNull(page);
        animator.captureViews(SequencesKt.toList(ViewGroupKt.getChildren(((app.template.DialogView)page).getViewContent())));
        animator.duration = 300L;
        animator.interpolator = new DecelerateInterpolator();
        animator.endAction = new DialogTask(this, 0);
        animator.animate(new DialogTask(this, 1));
      }
      else
      {
        TemplatePageView page = (TemplatePageView)content;
        Intrinsics.checkNotNull(page);
        page.onShown();
        TemplatePageView view = (TemplatePageView)content;
        Intrinsics.checkNotNull(view);
        // As after the animated present, the page is resumed only while this dialog is active.
        if (getVisible())
        {
          view.onAppear();
        }
      }
    }
    else
    {
      // No dialog is in the model. The host is hidden when nothing is attached; otherwise the
      // attached page is dismissed with the requested animation.
      if ((TemplatePageView)content == null)
      {
        setVisibility(View.GONE);
        return;
      }
      dismiss(animated);
    }
  }
}
