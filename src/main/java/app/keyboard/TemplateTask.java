/*
 * Animation step of a template transition on a TabNavigationView. It runs the bar, navigation,
 * status bar and background updates in Phase.During for the page being shown and the page being
 * hidden. The two types differ in which page must be non-null and in the boolean passed to
 * updateBarVisibilityAndNav.
 */
package app.keyboard;

import app.template.TemplatePageView;

import kotlin.jvm.internal.Intrinsics;

public final class TemplateTask
  implements Runnable
{
  public final int type;
  public final TabNavigationView navigationView;
  public final TemplatePageView templateToShow;
  public final TemplatePageView templateToHide;
  
  public TemplateTask(TabNavigationView navigationView, TemplatePageView templateToShow, TemplatePageView templateToHide, int type)
  {
    this.type = type;
    this.navigationView = navigationView;
    this.templateToShow = templateToShow;
    this.templateToHide = templateToHide;
  }
  
  @Override
  public final void run()
  {
    switch (type)
    {
    case 0:
    {
      TabNavigationView view = navigationView;
      Intrinsics.checkNotNullParameter(view, "this$0");
      // Type 0 requires a page to show; the page to hide may be null.
      TemplatePageView show = templateToShow;
      Intrinsics.checkNotNullParameter(show, "$templateToShow");
      Phase phase = Phase.During;
      TemplatePageView hide = templateToHide;
      view.updateBarVisibilityAndNav(show, hide, false, phase);
      view.updateBarVisibility(show);
      view.updateNavigation(show, hide, phase);
      view.updateStatusBar(show.getContainer());
      view.updateBackgroundImage(show, phase);
      return;
    }
    default:
    {
      TabNavigationView view = navigationView;
      Intrinsics.checkNotNullParameter(view, "this$0");
      // Other types require a page to hide. The page to show may be null, and the status bar then
      // gets a null container.
      TemplatePageView hide = templateToHide;
      Intrinsics.checkNotNullParameter(hide, "$templateToHide");
      Phase phase = Phase.During;
      TemplatePageView show = templateToShow;
      view.updateBarVisibilityAndNav(show, hide, true, phase);
      view.updateBarVisibility(show);
      view.updateNavigation(show, hide, phase);
      view.updateStatusBar(show != null ? show.getContainer() : null);
      view.updateBackgroundImage(show, phase);
      return;
    }
    }
  }
}
