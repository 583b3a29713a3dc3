/*
 * A template wizard page whose title, description and button texts come from string resources. The
 * page number fixed at construction picks the texts, and each getter passes its own three resource
 * ids to one chooser.
 */
package app.wizard;

import android.content.Context;

import app.overlay.FrameParams;
import com.alsator.template.R;
import container.Container;

/**
 * The onboarding wizard pages; page picks the texts: 2 welcome, 1 notifications, 0 locations.
 * The page's action and skip buttons run the container's handleCommand and backCommand.
 */
public final class WizardView extends app.template.WizardView {
   public final int page;

   public WizardView(Container container, FrameParams frameParams, Context ctx, int page) {
      super(container, frameParams, ctx);
      this.page = page;
   }

   /**
    * Only 2 and 1 are tested, so 0 and any other number give the locations texts; for example,
    * page 5 shows the locations title.
    */
   private String text(int welcome, int notifications, int locations) {
      return this.getContext().getString(page == 2 ? welcome : page == 1 ? notifications : locations);
   }

   /**
    * The getters differ only in the resource ids they pass.
    */
   @Override
   public String getTitleText() {
      return text(R.string.wizard_welcome_title, R.string.wizard_notifications_title, R.string.wizard_locations_title);
   }

   @Override
   public String getDescriptionText() {
      return text(R.string.wizard_welcome_text, R.string.wizard_notifications_text, R.string.wizard_locations_text);
   }

   @Override
   public String getHandleText() {
      return text(R.string.wizard_welcome_button, R.string.wizard_notifications_button, R.string.wizard_locations_button);
   }
}
