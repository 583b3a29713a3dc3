package app.keyboard;

import app.template.TemplatePageView;

import kotlin.jvm.internal.Intrinsics;

/**
 * The fields are read by position and their meaning depends on type. Types 0 and 1 are the end of
 * a template transition.
 */
public final class ScheduleTask
  implements Runnable
{
  public final int type;
  public final Object first;
  public final Object second;
  public final Object third;
  public final Object fourth;
  
  public ScheduleTask(Object first, Object second, Object third, Object fourth, int type)
  {
    this.type = type;
    this.first = first;
    this.second = second;
    this.third = third;
    this.fourth = fourth;
  }
  
  @Override
  public final void run()
  {
    switch (type)
    {
    case 0:
    {
      TemplatePageView templateToShow = (TemplatePageView)second;
      Intrinsics.checkNotNullParameter(templateToShow, "$templateToShow");
      TabNavigationView navigationView = (TabNavigationView)third;
      Intrinsics.checkNotNullParameter(navigationView, "this$0");
      Runnable completed = (Runnable)fourth;
      Intrinsics.checkNotNullParameter(completed, "$completed");
      TemplatePageView templateToHide = (TemplatePageView)first;
      // The hidden template may be null here. The shown one is required.
      if (templateToHide != null && templateToHide.loaded) {
        templateToHide.onDetach();
      }
      if (!templateToShow.getVisible()) {
        templateToShow.onAppear();
      }
      Phase phase = Phase.After;
      navigationView.updateNavigation(templateToShow, templateToHide, phase);
      navigationView.updateBackgroundImage(templateToShow, phase);
      // The completion callback runs only after the After-phase updates.
      completed.run();
      return;
    }
    case 1:
    {
      TemplatePageView templateToHide = (TemplatePageView)first;
      Intrinsics.checkNotNullParameter(templateToHide, "$templateToHide");
      TabNavigationView navigationView = (TabNavigationView)third;
      Intrinsics.checkNotNullParameter(navigationView, "this$0");
      Runnable completed = (Runnable)fourth;
      Intrinsics.checkNotNullParameter(completed, "$completed");
      // This is the mirror of type 0. The hidden template is required and the shown one may be
      // null.
      if (templateToHide.loaded) {
        templateToHide.onDetach();
      }
      TemplatePageView templateToShow = (TemplatePageView)second;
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
