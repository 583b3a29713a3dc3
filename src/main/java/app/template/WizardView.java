/*
 * Lays out a scrolling page on a background image: an icon scaled to the box width, a title, a
 * description and up to two buttons stacked in a StackLayoutView inside the scroll content.
 * Subclasses provide the title, description and primary button texts, while each button exists
 * only when its container command returns true for execute(null, true). Taps run the handle
 * command or the back command with false. bind must run before setupViews, since
 * get_wizardContainer throws until a container is stored.
 */
package app.template;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import app.core.Command;
import container.Container;
import app.overlay.BaseView;
import app.overlay.CustomButton;
import app.overlay.FrameParams;
import app.overlay.LabelConfig;
import app.overlay.LabelView;
import app.overlay.ObservableScrollView;
import app.overlay.Point;
import app.overlay.ShapeStyle;
import app.overlay.ShapeType;
import app.overlay.StackLayoutView;
import app.theme.Dimens;
import app.theme.TextStyle;
import app.overlay.ViewFactory;

import com.alsator.template.R;
import com.alsator.template.valueObjects.ContainerWizardBase;

import kotlin.jvm.internal.Intrinsics;

public abstract class WizardView extends TemplatePageView {
   public StackLayoutView viewBox;
   public ContainerWizardBase wizardContainer;
   /**
    * Both button fields stay null when their command is missing or execute(null, true) returns
    * false; onButtonClick then never matches them because the tapped view is non-null.
    */
   public CustomButton wizardButtonHandle;
   public CustomButton wizardButtonSkip;

   public abstract String getHandleText();

   public abstract String getDescriptionText();

   public abstract String getTitleText();

   public final StackLayoutView get_viewBox() {
      StackLayoutView box = this.viewBox;
      if (box != null) {
         return box;
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("_viewBox");
         throw null;
      }
   }

   /**
    * Unlike get_viewBox and get_wizardContainer, these return null instead of throwing.
    */
   public final CustomButton get_wizardButtonHandle() {
      return this.wizardButtonHandle;
   }

   public final CustomButton get_wizardButtonSkip() {
      return this.wizardButtonSkip;
   }

   public final ContainerWizardBase get_wizardContainer() {
      ContainerWizardBase container = this.wizardContainer;
      if (container != null) {
         return container;
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("_wizardContainer");
         throw null;
      }
   }

   @Override
   public final void onButtonClick(View button) {
      Intrinsics.checkNotNullParameter(button, "button");
      super.onButtonClick(button);
      Command command;
      // Views are compared by identity; the skip button maps to backCommand, not a separate skip
      // command.
      if (button == this.wizardButtonHandle) {
         command = this.get_wizardContainer().handleCommand;
         if (command != null) {
            command.execute(null, false);
         }
      } else if (button == this.wizardButtonSkip) {
         command = this.get_wizardContainer().backCommand;
         if (command != null) {
            command.execute(null, false);
         }
      }
   }

   public final void set_viewBox(StackLayoutView viewBox) {
      Intrinsics.checkNotNullParameter(viewBox, "<set-?>");
      this.viewBox = viewBox;
   }

   public final void set_wizardButtonHandle(CustomButton wizardButtonHandle) {
      this.wizardButtonHandle = wizardButtonHandle;
   }

   public final void set_wizardButtonSkip(CustomButton wizardButtonSkip) {
      this.wizardButtonSkip = wizardButtonSkip;
   }

   public final void set_wizardContainer(ContainerWizardBase wizardContainer) {
      Intrinsics.checkNotNullParameter(wizardContainer, "<set-?>");
      this.wizardContainer = wizardContainer;
   }

   @Override
   public final void bind(Object content) {
      super.bind(content);
      this.set_wizardContainer((ContainerWizardBase)content);
      // The background image is set at bind time, before setupViews builds the stack.
      this.setBackgroundImageName(R.drawable.image_background);
   }

   @Override
   public final void setupViews() {
      super.setupViews();
      BaseView scrollContent = this.get_viewScrollContent();
      Intrinsics.checkNotNull(scrollContent);
      this.set_viewBox(new StackLayoutView(scrollContent));

      // icon scaled to the box width, keeping its aspect ratio
      ImageView iconView = this.createIcon();
      this.get_viewBox().addView(iconView);
      int width = this.get_viewBox().getBounds().width;
      float iconHeight = BaseView.getViewFrame(iconView).height;
      // Height is icon height times box width over icon width, computed in float and truncated: a
      // 160x90 icon in a 320 wide box becomes 320x180, and a 150x100 icon becomes 320x213.
      int height = (int)((float)this.get_viewBox().getBounds().width / BaseView.getViewFrame(iconView).width * iconHeight);
      BaseView.setViewFrame(iconView, new FrameParams(0, 0, width, height));
      int iconBottom = BaseView.getViewFrame(iconView).bottom();

      String title = this.getTitleText();
      Context titleContext = this.getContext();
      LabelConfig titleConfig = ViewFactory.createLabelConfig(titleContext, "getContext(...)");
      titleConfig.container = this.get_viewBox();
      titleConfig.textStyle = TextStyle.h4;
      titleConfig.lineSpacing = 1.5F;
      titleConfig.text = title;
      titleConfig.gravity = Gravity.CENTER;
      int spacing = StackLayoutView.defaultSpacing;
      titleConfig.marginHorizontal = spacing;
      titleConfig.marginTop = iconBottom;
      titleConfig.textColor = Color.WHITE;
      // titleBottom adds one spacing below the label and descriptionTop another, so the
      // description starts two spacings under the title: if the title ends at 220 with spacing 8,
      // titleBottom is 228 and descriptionTop 236.
      int titleBottom = new LabelView(titleContext, titleConfig).getFrame().bottom() + Dimens.spacing;

      String description = this.getDescriptionText();
      int descriptionTop = titleBottom + Dimens.spacing;
      Context descriptionContext = this.getContext();
      LabelConfig descriptionConfig = ViewFactory.createLabelConfig(descriptionContext, "getContext(...)");
      descriptionConfig.container = this.get_viewBox();
      descriptionConfig.textStyle = TextStyle.copyMedium;
      descriptionConfig.lineSpacing = 1.5F;
      descriptionConfig.text = description;
      descriptionConfig.gravity = Gravity.CENTER;
      descriptionConfig.marginHorizontal = spacing;
      descriptionConfig.marginTop = descriptionTop;
      descriptionConfig.textColor = Color.WHITE;
      int contentBottom = new LabelView(descriptionContext, descriptionConfig).getFrame().bottom();

      Command handleCommand = this.get_wizardContainer().handleCommand;
      if (handleCommand != null && handleCommand.execute(null, true)) {
         // The primary button starts three spacings below the description; contentBottom then
         // moves to its bottom, so the skip button is measured from it when present and from the
         // description otherwise.
         int buttonTop = Dimens.spacing * 3 + contentBottom;
         ShapeStyle handleStyle = new ShapeStyle();
         handleStyle.container = this.get_viewBox();
         handleStyle.setShape(ShapeType.Solid);
         handleStyle.inverted = true;
         handleStyle.label = this.getHandleText();
         handleStyle.padding = spacing;
         handleStyle.marginTop = buttonTop;
         contentBottom = (this.wizardButtonHandle = this.createButton(handleStyle)).getFrame().bottom();
      }

      Command skipCommand = this.get_wizardContainer().backCommand;
      if (skipCommand != null && skipCommand.execute(null, true)) {
         // The skip button starts two spacings below and is then recentered horizontally in the
         // box, keeping its vertical center.
         int buttonTop = Dimens.spacing * 2 + contentBottom;
         ShapeStyle skipStyle = new ShapeStyle();
         skipStyle.container = this.get_viewBox();
         skipStyle.setShape(ShapeType.Outline);
         skipStyle.inverted = true;
         Context buttonContext = this.getContext();
         Intrinsics.checkNotNullExpressionValue(buttonContext, "getContext(...)");
         String skipLabel = buttonContext.getResources().getString(R.string.wizard_skip);
         Intrinsics.checkNotNullExpressionValue(skipLabel, "getString(...)");
         skipStyle.label = skipLabel;
         skipStyle.padding = spacing;
         skipStyle.marginTop = buttonTop;
         CustomButton skipButton = this.wizardButtonSkip = this.createButton(skipStyle);
         int centerX = this.get_viewBox().getBounds().center().x;
         BaseView skipView = this.wizardButtonSkip;
         Intrinsics.checkNotNull(skipView);
         int centerY = skipView.getCenter().y;
         skipButton.setCenter(new Point(centerX, centerY));
      }

      // After stacking, the scroll content takes the scroll view's width and ends at the box's
      // bottom, so the scroll range covers the whole stack.
      this.get_viewBox().layoutStack(spacing, spacing * 2);
      BaseView content = this.get_viewScrollContent();
      Intrinsics.checkNotNull(content);
      ObservableScrollView scroll = this.get_viewScroll();
      Intrinsics.checkNotNull(scroll);
      int scrollWidth = BaseView.getViewFrame(scroll).width;
      int boxBottom = this.get_viewBox().getFrame().bottom();
      content.setFrame(new FrameParams(0, 0, scrollWidth, boxBottom));
   }

   public WizardView(Container container, FrameParams frameParams, Context ctx) {
      super(container, frameParams, ctx);
   }
}
