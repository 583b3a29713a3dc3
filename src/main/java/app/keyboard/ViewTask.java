/*
 * Fade and cleanup actions for a DialogView's busy overlay, used by showBusy as the animator's
 * step and end action. The constructor picked by argument order sets the type.
 */
package app.keyboard;

import app.overlay.CustomLoading;

import kotlin.jvm.internal.Intrinsics;

import android.view.View;

/**
 * A single Runnable whose behaviour depends on type. Constructor 0 is the end action after a busy
 * fade and 1 is the fade step itself.
 */
public final class ViewTask
  implements Runnable
{
  public final int type;
  public final Object target;
  public final boolean show;
  
  public ViewTask(DialogView dialogView, boolean visible)
  {
    type = 1;
    target = dialogView;
    show = visible;
  }
  
  public ViewTask(boolean visible, DialogView dialogView)
  {
    type = 0;
    show = visible;
    target = dialogView;
  }
  
  @Override
  public final void run()
  {
    switch (type)
    {
    case 0:
    {
      DialogView dialogView = (DialogView)target;
      Intrinsics.checkNotNullParameter(dialogView, "this$0");
      // Only a hide ends with the overlay gone and the loading view stopped. A show keeps the
      // state set by showBusy.
      if (!show)
      {
        dialogView.setVisibility(View.GONE);
        CustomLoading loading = (CustomLoading)dialogView.content;
        if (loading == null)
        {
          Intrinsics.throwUninitializedPropertyAccessException("_viewLoading");
          throw null;
        }
        loading.setAnimating(false);
      }
      return;
    }
    case 1:
    {
      View dialogView = (DialogView)target;
      Intrinsics.checkNotNullParameter(dialogView, "this$0");
      // The step's target alpha is 1 to show and 0 to hide.
      dialogView.setAlpha(show ? 1.0F : 0.0F);
      return;
    }
    }
  }
}
