/*
 * Final step of a template transition on a TabNavigationView. It detaches the outgoing page,
 * resumes the incoming one, runs the Phase.After navigation and background updates, and then calls
 * the completion callback. Both types run the same steps in the same order and differ only in
 * which page must be non-null.
 */
package app.keyboard;

import app.template.TemplatePageView;

import kotlin.jvm.internal.Intrinsics;

/**
 * The end of a template transition. Type 0 ends a push and type 1 a pop.
 */
public final class TransitionEndTask
  implements Runnable
{
  public final int type;
  /**
   * Fields are kept as Object and cast in run: two TemplatePageView values, the TabNavigationView
   * and a Runnable callback.
   */
  public final Object pageToHide;
  public final Object pageToShow;
  public final Object navigation;
  public final Object onCompleted;
  
  public TransitionEndTask(Object pageToHide, Object pageToShow, Object navigation, Object onCompleted, int type)
  {
    this.type = type;
    this.pageToHide = pageToHide;
    this.pageToShow = pageToShow;
    this.navigation = navigation;
    this.onCompleted = onCompleted;
  }
  
  @Override
  public final void run()
  {
    // Types other than 0 and 1 do nothing.
    switch (type)
    {
    case 0:
    {
      TemplatePageView templateToShow = (TemplatePageView)pageToShow;
      Intrinsics.checkNotNullParameter(templateToShow, "$templateToShow");
      TabNavigationView navigationView = (TabNavigationView)navigation;
      Intrinsics.checkNotNullParameter(navigationView, "this$0");
      Runnable completed = (Runnable)onCompleted;
      Intrinsics.checkNotNullParameter(completed, "$completed");
      TemplatePageView templateToHide = (TemplatePageView)pageToHide;
      // On a push the hidden page may be null, and it is detached only if it was loaded.
      if (templateToHide != null && templateToHide.loaded) {
        templateToHide.onDetach();
      }
      // onAppear is skipped for a page that is already visible, so it is not called twice.
      if (!templateToShow.getVisible()) {
        templateToShow.onAppear();
      }
      Phase phase = Phase.After;
      navigationView.updateNavigation(templateToShow, templateToHide, phase);
      navigationView.updateBackgroundImage(templateToShow, phase);
      // The callback runs last, after the page and navigation state are final.
      completed.run();
      return;
    }
    case 1:
    {
      TemplatePageView templateToHide = (TemplatePageView)pageToHide;
      Intrinsics.checkNotNullParameter(templateToHide, "$templateToHide");
      TabNavigationView navigationView = (TabNavigationView)navigation;
      Intrinsics.checkNotNullParameter(navigationView, "this$0");
      Runnable completed = (Runnable)onCompleted;
      Intrinsics.checkNotNullParameter(completed, "$completed");
      if (templateToHide.loaded) {
        templateToHide.onDetach();
      }
      TemplatePageView templateToShow = (TemplatePageView)pageToShow;
      // On a pop the page to show may be null, which leaves nothing to resume.
      if (templateToShow != null && !templateToShow.getVisible()) {
        templateToShow.onAppear();
      }
      Phase phase = Phase.After;
      navigationView.updateNavigation(templateToShow, templateToHide, phase);
      navigationView.updateBackgroundImage(templateToShow, phase);
      completed.run();
      return;
    }
    }
  }
}
