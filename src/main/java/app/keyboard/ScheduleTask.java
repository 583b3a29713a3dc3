package app.keyboard;

import templates.TemplateView;

import java.util.logging.Logger;

import tasks.PersistTask;

import transport.EventRecord;
import transport.EventTarget;

import runtime.CompletionCallback;

import scheduling.EventScheduler;

import backends.Backend;

import backendimpl.DefaultBackend;

import guard.Guard;

import eventstore.EventStore;

import kotlin.jvm.internal.Intrinsics;

/**
 * The fields are read by position and their meaning depends on type. Types 0 and 1 are the end of
 * a template transition; any other type schedules an event.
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
      TemplateView templateToShow = (TemplateView)second;
      Intrinsics.checkNotNullParameter(templateToShow, "$templateToShow");
      TabNavigationView navigationView = (TabNavigationView)third;
      Intrinsics.checkNotNullParameter(navigationView, "this$0");
      Runnable completed = (Runnable)fourth;
      Intrinsics.checkNotNullParameter(completed, "$completed");
      TemplateView templateToHide = (TemplateView)first;
      // The hidden template may be null here. The shown one is required.
      if (templateToHide != null && templateToHide.loaded) {
        templateToHide.onUnload();
      }
      if (!templateToShow.active) {
        templateToShow.resume();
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
      TemplateView templateToHide = (TemplateView)first;
      Intrinsics.checkNotNullParameter(templateToHide, "$templateToHide");
      TabNavigationView navigationView = (TabNavigationView)third;
      Intrinsics.checkNotNullParameter(navigationView, "this$0");
      Runnable completed = (Runnable)fourth;
      Intrinsics.checkNotNullParameter(completed, "$completed");
      // This is the mirror of type 0. The hidden template is required and the shown one may be
      // null.
      if (templateToHide.loaded) {
        templateToHide.onUnload();
      }
      TemplateView templateToShow = (TemplateView)second;
      if (templateToShow != null && !templateToShow.active) {
        templateToShow.resume();
      }
      Phase phase = Phase.After;
      navigationView.updateNavigation(templateToShow, templateToHide, phase);
      navigationView.updateBackgroundImage(templateToShow, phase);
      completed.run();
      return;
    }
    default:
    {
      EventTarget target = (EventTarget)second;
      CompletionCallback callback = (CompletionCallback)third;
      EventRecord event = (EventRecord)fourth;
      EventScheduler scheduler = (EventScheduler)first;
      scheduler.getClass();
      Logger logger = EventScheduler.logger;
      try
      {
        Backend backend = scheduler.backendRegistry.get(target.backendName);
        // An unknown backend is logged and the event is dropped. No exception leaves the method.
        if (backend == null)
        {
          String message = "Transport backend '" + target.backendName + "' is not registered";
          logger.warning(message);
          new IllegalArgumentException(message);
          callback.getClass();
        }
        else
        {
          EventRecord decorated = ((DefaultBackend)backend).decorate(event);
          Guard guard = scheduler.guard;
          PersistTask task = new PersistTask(scheduler, target, decorated, 1);
          ((EventStore)guard).runCriticalSection(task);
          callback.getClass();
        }
      }
      catch (Exception exception)
      {
        logger.warning("Error scheduling event " + exception.getMessage());
        callback.getClass();
      }
      return;
    }
    }
  }
}
