package app.template;

import android.content.pm.PackageManager;

import com.alsator.template.PermissionResultListener;

/**
 * Callback holder dispatching on kind: 22 carries the ContainerListView whose adapter reads it as
 * target (row taps open through the list container's openCommand), 23 is the PhotoboothView's
 * camera permission answer and starts the camera once CAMERA is granted.
 */
public final class ContainerListener implements PermissionResultListener {
   public final int kind;
   public final Object target;

   public ContainerListener(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public void handlePermissionResult(int requestCode, int grantResult, String permission) {
      // Only kind 23 acts here, and only on a granted CAMERA permission. A denial, another
      // permission or kind 22 is ignored.
      if (kind == 23 && "android.permission.CAMERA".equals(permission) && grantResult == PackageManager.PERMISSION_GRANTED) {
         ((PhotoboothView) target).startCamera();
      }
   }
}
