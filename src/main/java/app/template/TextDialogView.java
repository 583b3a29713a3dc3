/*
 * Builds the buttons of a text dialog inside the DialogView card: bind keeps the DialogText and
 * starts an empty buttons list, setupViews creates one view per entry in buttonList order,
 * positions them below the header and then resizes and vertically centers the card around them,
 * and onLoaded enables them. A view's index in buttons matches its entry's index in buttonList,
 * which onButtonClick and onLoaded rely on.
 */
package app.template;

import android.content.Context;
import android.view.View;

import app.core.Command;
import container.Container;
import app.overlay.BaseView;
import app.overlay.CustomButton;
import app.overlay.FrameParams;
import app.overlay.Point;
import app.overlay.ShapeStyle;
import app.overlay.ShapeType;
import app.project.PropertyNode;
import app.providers.ThemeHelpers;
import app.theme.Dimens;
import support.ble.Frames;

import com.alsator.template.R;
import com.alsator.template.valueObjects.DialogBase;
import com.alsator.template.valueObjects.DialogText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Dialog with one button per entry of the dialog's button list (or a single
 * default button when the list is empty). Two buttons are placed side by side
 * with a vertical separator, more buttons are stacked with short horizontal
 * separators. Every button tap runs the dialog's close command.
 */
public final class TextDialogView extends DialogView {
   /**
    * Replaced with an empty list on each bind and filled in setupViews.
    */
   public List buttons;
   public DialogText textDialog;

   /**
    * With an empty buttonList the loop does not run, so the default OK view keeps the state
    * createButton gave it. The cast throws for an entry that is not a DialogText.Button, and get
    * throws if buttons holds fewer views than entries.
    */
   @Override
   public final void onLoaded() {
      DialogText dialog = this.textDialog;
      if (dialog == null) {
         Intrinsics.throwUninitializedPropertyAccessException("_textDialog");
         throw null;
      }
      int length = dialog.buttonList.size();
      int index = 0;

      while (index < length) {
         DialogText current = this.textDialog;
         if (current == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_textDialog");
            throw null;
         }
         ((DialogText.Button) current.buttonList.get(index)).getClass();
         CustomButton button = this.getButtons().get(index);
         if (this.textDialog == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_textDialog");
            throw null;
         }
         button.setEnabled(true);
         ++index;
      }
   }

   public final List<CustomButton> getButtons() {
      List list = this.buttons;
      if (list != null) {
         return list;
      } else {
         Intrinsics.throwUninitializedPropertyAccessException("_buttons");
         throw null;
      }
   }

   @Override
   public final void onButtonClick(View button) {
      Intrinsics.checkNotNullParameter(button, "button");
      super.onButtonClick(button);
      // The close button is not in buttons, so its tap is handled only by DialogView through
      // super.
      if (this.getButtons().contains(button)) {
         List<CustomButton> list = this.getButtons();
         Intrinsics.checkNotNullParameter(list, "<this>");
         int index = list.indexOf(button);
         DialogText dialogText = this.textDialog;
         if (dialogText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_textDialog");
            throw null;
         }
         // The size guard covers the default OK button, which sits at index 0 while buttonList is
         // empty.
         if (dialogText.buttonList.size() > index) {
            DialogText current = this.textDialog;
            if (current == null) {
               Intrinsics.throwUninitializedPropertyAccessException("_textDialog");
               throw null;
            }
            DialogText.Button tappedButton = (DialogText.Button) current.buttonList.get(index);
         }

         DialogBase dialog = this.textDialog;
         if (dialog == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_textDialog");
            throw null;
         }
         Command closeCommand = dialog.closeCommand;
         if (closeCommand != null) {
            closeCommand.execute(null, false);
         }
      }
   }

   public final void setButtons(List<CustomButton> buttons) {
      Intrinsics.checkNotNullParameter(buttons, "<set-?>");
      this.buttons = buttons;
   }

   @Override
   public final void bind(Object content) {
      super.bind(content);
      // super.bind has already stored this object as a DialogBase; this field keeps the DialogText
      // type.
      this.textDialog = (DialogText)content;
      this.setButtons(new ArrayList<>());
   }

   @Override
   public final void setupViews() {
      super.setupViews();
      FrameParams frameParams = this.computeBounds();
      int gap = Dimens.spacing;
      // padding, two spacings, is each button's offset within its column, and inset, four
      // spacings, is taken off the column width, leaving two spacings on each side.
      int padding = gap * 2;
      int top = frameParams.bottom();
      if (this.textDialog == null) {
         Intrinsics.throwUninitializedPropertyAccessException("_textDialog");
         throw null;
      }
      int contentWidth = this.getViewContent().getBounds().width;
      int inset = gap * 4;
      DialogText textDialog = this.textDialog;
      if (textDialog == null) {
         Intrinsics.throwUninitializedPropertyAccessException("_textDialog");
         throw null;
      }

      // Works on a copy so the fallback OK button does not enter the dialog's own list.
      ArrayList buttons = new ArrayList(textDialog.buttonList);
      if (buttons.isEmpty()) {
         PropertyNode defaultButton = new DialogText.Button();
         Context context = this.getContext();
         Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
         String value = context.getResources().getString(R.string.ok);
         Intrinsics.checkNotNullExpressionValue(value, "getString(...)");
         defaultButton.setTitle(value);
         buttons.add(defaultButton);
      }

      Iterator iterator = buttons.iterator();

      while (iterator.hasNext()) {
         PropertyNode buttonNode = (DialogText.Button) iterator.next();
         List<CustomButton> buttonViews = this.getButtons();
         ShapeStyle shapeStyle = new ShapeStyle();
         shapeStyle.container = this.getViewContent();
         shapeStyle.setShape(ShapeType.Solid);
         shapeStyle.label = buttonNode.title;
         buttonViews.add(this.createButton(shapeStyle));
      }

      // The list is never empty here, so the first row starts three spacings below the header
      // area.
      if (!buttons.isEmpty()) {
         top += Dimens.spacing * 3;
      }

      int count = this.getButtons().size();

      for (int i = 0; i < count; ++i) {
         CustomButton button = this.getButtons().get(i);
         int width;
         // Two buttons each take half the card, the second starting at its midpoint; other counts
         // use the full width. For a 320 wide card with spacing 8, two buttons get leftMargin 16
         // and 176 and width 128, and one button gets leftMargin 16 and width 288.
         if (buttons.size() == 2) {
            width = this.getViewContent().getBounds().width / 2;
         } else {
            width = this.getViewContent().getBounds().width;
         }

         int left = buttons.size() == 2 && i == 1 ? width : 0;

         FrameParams frame = button.getFrame();
         frame.leftMargin = left + padding;
         frame.topMargin = top;
         frame.width = width - inset;
         button.setFrame(frame);
         // After the title is applied again for the new width, the button's current height is
         // copied into frame so the second setFrame does not restore the earlier height.
         button.setTitle(button.getTitle());
         frame.height = button.getFrame().height;
         button.setFrame(frame);
         if (buttons.size() == 2 && i == 1) {
            // vertical separator between two side-by-side buttons
            Context context = this.getContext();
            Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
            BaseView line = new BaseView(context, Frames.emptyRect(), null);
            // In both separator branches, inserting at the button's own child index draws the line
            // beneath the button and keeps the last button as the card's last child, which the
            // final height relies on.
            this.getViewContent().addView(line, this.getViewContent().indexOfChild(button));
            int lineLeft = this.getViewContent().getBounds().width / 2;
            int topMargin = button.getFrame().topMargin;
            int lineTop = topMargin + Dimens.spacing;
            Context lineContext = this.getContext();
            Intrinsics.checkNotNullExpressionValue(lineContext, "getContext(...)");
            int lineWidth = ThemeHelpers.dpToPx(lineContext, 1.0F);
            int lineHeight = button.getFrame().height - Dimens.spacing * 2;
            // A 1dp line at the card's midpoint, starting one spacing below the button's top and
            // ending one spacing above its bottom.
            line.setFrame(new FrameParams(lineLeft, lineTop, lineWidth, lineHeight));
         } else if (buttons.size() > 2 && i > 0) {
            // short horizontal separator above each stacked button
            Context context = this.getContext();
            Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
            BaseView line = new BaseView(context, Frames.emptyRect(), null);
            this.getViewContent().addView(line, this.getViewContent().indexOfChild(button));
            int topMargin = button.getFrame().topMargin;
            int lineWidth = this.getViewContent().getBounds().width / 4;
            Context lineContext = this.getContext();
            Intrinsics.checkNotNullExpressionValue(lineContext, "getContext(...)");
            int lineHeight = ThemeHelpers.dpToPx(lineContext, 1.0F);
            line.setFrame(new FrameParams(0, topMargin, lineWidth, lineHeight));
            int centerX = this.getViewContent().getBounds().center().x;
            int centerY = line.getCenter().y;
            // The line, a quarter of the card wide and 1dp tall, sits on this button's top edge,
            // centered horizontally, marking the seam with the button above.
            line.setCenter(new Point(centerX, centerY));
            top = line.getFrame().bottom();
         }

         // Other counts stack each button right at the previous bottom with no gap; two buttons
         // leave top unchanged so both share one row.
         if (buttons.size() != 2) {
            top = button.getFrame().bottom();
         }
      }

      FrameParams frame = this.getViewContent().getFrame();
      View lastChild = this.getViewContent().getChildAt(this.getViewContent().getChildCount() - 1);
      Intrinsics.checkNotNullExpressionValue(lastChild, "getChildAt(...)");
      // The card ends two spacings below its last button and is centered vertically: a 640 tall
      // view and a 300 tall card give topMargin 170, and a card taller than the view gets a
      // negative margin.
      frame.height = BaseView.getViewFrame(lastChild).bottom() + padding;
      frame.topMargin = (this.getBounds().height - frame.height) / 2;
      this.getViewContent().setFrame(frame);
   }

   public TextDialogView(Container container, FrameParams frameParams, Context ctx) {
      super(container, frameParams, ctx);
   }
}
