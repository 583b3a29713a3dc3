/*
 * Runs one of three follow-up actions for a dialog host, chosen by type. Type 0 is the end action
 * of an animated present and resumes the page. Type 1 is the present animation step and marks the
 * page shown. Any other type tears the page down without animation. DialogView.showDialog uses
 * types 0 and 1, and DialogView.dismiss uses type 2.
 */
package app.keyboard;

import app.overlay.BaseView;

import app.template.TemplatePageView;

import kotlin.jvm.internal.Intrinsics;

public final class DialogTask
  implements Runnable
{
  public final int type;
  public final DialogView dialogView;
  
  public DialogTask(DialogView dialogView, int type)
  {
    this.type = type;
    this.dialogView = dialogView;
  }
  
  @Override
  public final void run()
  {
    switch (type)
    {
    case 0:
    {
      DialogView view = dialogView;
      Intrinsics.checkNotNullParameter(view, "this$0");
      // The page is resumed only while the host is visible and the page has not already appeared,
      // so onAppear is not called twice.
      if (view.getVisible())
      {
        BaseView page = (TemplatePageView)view.content;
        Intrinsics.checkNotNull(page);
        if (!page.getVisible())
        {
          TemplatePageView template = (TemplatePageView)view.content;
          Intrinsics.checkNotNull(template);
          template.onAppear();
        }
      }
      return;
    }
    case 1:
    {
      DialogView view = dialogView;
      Intrinsics.checkNotNullParameter(view, "this$0");
      TemplatePageView page = (TemplatePageView)view.content;
      Intrinsics.checkNotNull(page);
      page.onShown();
      return;
    }
    default:
    {
      DialogView view = dialogView;
      Intrinsics.checkNotNullParameter(view, "this$0");
      // A non-animated dismiss does the real teardown once the fade-out animation has ended.
      view.dismiss(false);
      return;
    }
    }
  }
}
