package app.keyboard;

import common.Command;

import app.overlay.CustomLoading;

import support.Casts;

import installs.InstallationException;
import installs.InstallationManager;

import persisted.InstallationEntry;

import runtime.AppInstance;

import kotlin.jvm.internal.Intrinsics;

import android.text.TextUtils;
import android.view.View;

import java.io.IOException;
import java.util.Iterator;

/**
 * A single Runnable whose behaviour depends on type. Constructor 0 is the end action after a busy
 * fade, 1 is the fade step itself, and 2 is the installation refresh.
 */
public final class ViewTask
  implements Runnable
{
  public final int type;
  public final Object target;
  public final boolean flag;
  
  public ViewTask(DialogView dialogView, boolean visible)
  {
    type = 1;
    target = dialogView;
    flag = visible;
  }
  
  public ViewTask(InstallationManager manager)
  {
    type = 2;
    target = manager;
    flag = false;
  }
  
  public ViewTask(boolean visible, DialogView dialogView)
  {
    type = 0;
    flag = visible;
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
      // The view is hidden and the spinner stopped only after a fade-out. After a fade-in the view
      // is left as shown.
      if (!flag)
      {
        dialogView.setVisibility(8);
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
      // This is the target alpha for the animator. showBusy has already set alpha 0 before a
      // fade-in.
      dialogView.setAlpha(flag ? 1.0F : 0.0F);
      return;
    }
    default:
    {
      InstallationManager manager = (InstallationManager)target;
      boolean forceRefresh = flag;
      manager.getClass();
      Object lock = InstallationManager.lock;
      InstallationEntry entry;
      // The entry is read under both the class-wide lock and the file lock. The file lock is
      // released in finally even if the read throws.
      synchronized (lock)
      {
        AppInstance app = manager.app;
        app.ensureActive();
        Command fileLock = Command.acquire(app.context);
        try
        {
          entry = manager.persistence.read();
        }
        finally
        {
          if (fileLock != null) {
            fileLock.release();
          }
        }
      }
      InstallationEntry updatedEntry;
      try
      {
        if (false) {
          throw (InstallationException)null;
        }
        int status = entry.status;
        // Statuses 5 and 3 go through registration. Any other status is refreshed only when forced
        // or when the utilities report it is needed; otherwise the method returns without writing
        // anything.
        if (status == 5 || status == 3)
        {
          updatedEntry = manager.register(entry);
        }
        else
        {
          if (!forceRefresh && !manager.utils.needsRefresh(entry)) {
            return;
          }
          updatedEntry = manager.refreshToken(entry);
        }
      }
      catch (InstallationException exception)
      {
        manager.notifyFailure(exception);
        return;
      }
      // The result is written back with the same locking as the read. The network work above runs
      // outside the locks.
      synchronized (lock)
      {
        AppInstance app = manager.app;
        app.ensureActive();
        Command fileLock = Command.acquire(app.context);
        try
        {
          manager.persistence.write(updatedEntry);
        }
        finally
        {
          if (fileLock != null) {
            fileLock.release();
          }
        }
      }
      synchronized (manager)
      {
        // Listeners are only involved when registration produced a different id.
        if (manager.listeners.size() != 0 && !TextUtils.equals(entry.id, updatedEntry.id))
        {
          Iterator iterator = manager.listeners.iterator();
          if (iterator.hasNext())
          {
            Casts.asListener(iterator.next());
            throw null;
          }
        }
      }
      // Only status 4 updates the cached id.
      if (updatedEntry.status == 4)
      {
        String id = updatedEntry.id;
        synchronized (manager)
        {
          manager.cachedId = id;
        }
      }
      int newStatus = updatedEntry.status;
      if (newStatus == 5) {
        manager.notifyFailure(new InstallationException());
      } else if (newStatus != 2 && newStatus != 1) {
        manager.notifyState(updatedEntry);
      } else {
        manager.notifyFailure(new IOException("Installation ID could not be validated with the Firebase servers (maybe it was deleted). Firebase Installations will need to create a new Installation ID and auth token. Please retry your last request."));
      }
      return;
    }
    }
  }
}
