/*
 * A list row view that holds a stack box and two one-pixel separator views, and re-lays itself out
 * whenever it is given a container. setContainer stores the new value and calls rebindContainer.
 * That method fires the old container's exit, remove and change commands and the new one's enter,
 * bind and refresh commands. It then sizes the box, listens to the new container, and runs
 * layoutSeparators and onLoaded. layoutSeparators calls recalcHeight, which lays out the box,
 * before it places the separators. setupViews must run before any rebind, because the box and
 * separators are created there and reading them earlier throws.
 */
package app.template;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import app.core.Command;
import support.ble.Frames;
import container.Container;
import app.overlay.BaseView;
import app.overlay.Bounds;
import app.overlay.FrameParams;
import app.overlay.LabelView;
import app.overlay.StackLayoutView;
import app.project.PropertyNode;
import app.theme.Dimens;
import kotlin.jvm.internal.Intrinsics;

public abstract class SeparatedListRow extends BaseView implements PropertyChangeListener {

   /**
    * Assigned only in setContainer, so every change of container goes through the rebind sequence.
    */
   private Container container;

   /**
    * Read by layoutSeparators to decide whether the top separator shows; setting it does not
    * trigger a new layout.
    */
   public boolean separatorTopIsVisible;

   public boolean separatorBottomIsVisible;

   /**
    * When true, layoutSeparators uses a transparent background and white separators instead of the
    * theme colors.
    */
   public boolean colorsInverted;

   public BaseView viewSeparatorTop;

   public boolean viewSeparatorBottomIsVisible;

   public BaseView viewSeparatorBottom;

   /**
    * Created in setupViews; get_viewBox throws an uninitialized-property exception if it is read
    * before then.
    */
   public StackLayoutView viewBox;

   /**
    * startY is the left inset and endY the right inset for the box width and the separators, while
    * startX and endX are passed to layoutStack.
    */
   public Bounds padding = new Bounds(0, 0, 0, 0);

   /**
    * startX offsets the children and sets the top separator's y; endX adds height below the
    * children and lifts the bottom separator by the same amount.
    */
   public Bounds margin = new Bounds(0, 0, 0, 0);

   public SeparatedListRow(Context context) {
      // The row starts with an empty frame, and its real size is set later by rebindContainer and
      // layoutSeparators.
      super(context, Frames.emptyRect(), null);
      Intrinsics.checkNotNullParameter(context, "context");
   }

   public Container getContainer() {
      return this.container;
   }

   public final boolean getSeparatorTopIsVisible() {
      return this.separatorTopIsVisible;
   }


   public final boolean getSeparatorBottomIsVisible() {
      return this.separatorBottomIsVisible;
   }


   public final StackLayoutView get_viewBox() {
      StackLayoutView box = this.viewBox;
      if (box == null) {
         Intrinsics.throwUninitializedPropertyAccessException("_viewBox");
         throw null;
      }
      return box;
   }

   public final boolean get_viewSeparatorBottomIsVisible() {
      return this.viewSeparatorBottomIsVisible;
   }


   public final Bounds getPadding() {
      return this.padding;
   }

   public final Bounds getMargin() {
      return this.margin;
   }

   /**
    * The field is assigned before rebindContainer runs, so the commands there see the new
    * container as current and the old one only through the argument.
    */
   public void setContainer(Container value) {
      Container oldValue = this.container;
      this.container = value;
      this.rebindContainer(oldValue);
   }

   public final void setSeparatorTopIsVisible(boolean visible) {
      this.separatorTopIsVisible = visible;
   }


   public final void setSeparatorBottomIsVisible(boolean visible) {
      this.separatorBottomIsVisible = visible;
   }


   public final void set_viewBox(StackLayoutView box) {
      Intrinsics.checkNotNullParameter(box, "<set-?>");
      this.viewBox = box;
   }

   public final void set_viewSeparatorBottomIsVisible(boolean visible) {
      this.viewSeparatorBottomIsVisible = visible;
   }


   public final void setColorsInverted(boolean colorsInverted) {
      this.colorsInverted = colorsInverted;
   }


   public final void setPadding(Bounds value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.padding = value;
   }

   public final void setMargin(Bounds value) {
      Intrinsics.checkNotNullParameter(value, "<set-?>");
      this.margin = value;
   }

   /**
    * Hook called from rebindContainer after the box frame is set but before the null check, so
    * overrides also run when the container is cleared.
    */
   public void onContainerSet(Container oldContainer) {
   }

   // Fires the commands of the previous and the current container, then lays the row out again.
   public final void rebindContainer(Container oldContainer) {
      // The listener is removed first, so the old container's events stop reaching this row while
      // its exit, remove and change commands run, in that order.
      if (oldContainer != null) {
         oldContainer.removeListener(this);
         Command exit = oldContainer.exitCommand;
         if (exit != null) {
            exit.execute(true, false);
         }
      }

      if (oldContainer != null) {
         Command remove = oldContainer.removeCommand;
         if (remove != null) {
            remove.execute(true, false);
         }
      }

      if (oldContainer != null) {
         Command change = oldContainer.changeCommand;
         if (change != null) {
            change.execute(true, false);
         }
      }

      // The new container's enter, bind and refresh commands run in that order; a null container
      // skips all three.
      Container current = this.getContainer();
      if (current != null) {
         Command enter = current.enterCommand;
         if (enter != null) {
            enter.execute(true, false);
         }
      }

      Container currentForBind = this.getContainer();
      if (currentForBind != null) {
         Command bind = currentForBind.bindCommand;
         if (bind != null) {
            bind.execute(true, false);
         }
      }

      Container currentForRefresh = this.getContainer();
      if (currentForRefresh != null) {
         Command refresh = currentForRefresh.refreshCommand;
         if (refresh != null) {
            refresh.execute(true, false);
         }
      }

      boolean inListView = this.getLayoutParams() instanceof AbsListView.LayoutParams;
      StackLayoutView box = this.get_viewBox();
      // Example: outside a list view, with bounds width 320 and padding startY 16 and endY 8, the
      // box gets x 16 and width 320 - 16 - 8 = 296.
      FrameParams boxFrame = new FrameParams(this.padding.startY, 0, inListView ? this.getLayoutParams().width : this.getBounds().width - this.padding.startY - this.padding.endY, 0);
      box.setFrame(boxFrame);
      this.onContainerSet(oldContainer);
      // When the container was cleared, as on detach, the method stops here with no listener, no
      // separator layout and no onLoaded.
      if (this.getContainer() == null) {
         return;
      }

      PropertyNode node = this.getContainer();
      if (node != null) {
         node.addListener(this);
      }

      this.layoutSeparators();
      // Inside a list view, the frame size just computed is copied into new
      // AbsListView.LayoutParams, so the list gets the row's measured width and height.
      if (inListView) {
         int frameWidth = this.getFrame().width;
         int frameHeight = this.getFrame().height;
         this.setLayoutParams(new AbsListView.LayoutParams(frameWidth, frameHeight));
      }

      this.onLoaded();
   }

   public void layoutSeparators() {
      PropertyNode node = this.getContainer();
      if (node != null && !node.hidden) {
         // The offset is applied before recalcHeight, so the recomputed height reflects the
         // shifted child frames.
         if (this.margin.startX != 0) {
            int childCount = this.getChildCount();

            for(int i = 0; i < childCount; ++i) {
               View child = this.getChildAt(i);
               Intrinsics.checkNotNull(child);
               this.setViewFrame(child, this.getViewFrame(child).translate(0, this.margin.startX));
            }
         }

         int backgroundColor;
         // Inverted rows get background 0 (fully transparent) and white separators; otherwise
         // the style colors apply.
         if (this.colorsInverted) {
            backgroundColor = 0;
         } else {
            backgroundColor = Dimens.backgroundColor;
         }

         this.setBackgroundColor(backgroundColor);
         BaseView separatorTop = this.viewSeparatorTop;
         if (separatorTop == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewSeparatorTop");
            throw null;
         }

         // Both separators are hidden here and shown again after the height is known, only if
         // their flags allow it.
         this.setViewHidden(separatorTop, true);
         BaseView separatorBottom = this.viewSeparatorBottom;
         if (separatorBottom == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewSeparatorBottom");
            throw null;
         }

         this.setViewHidden(separatorBottom, true);
         this.recalcHeight();
         // Example: if the lowest child ends at 60 and margin.endX is 4, the height becomes 64,
         // and with bounds height 64 the bottom separator lands at y 64 - 4 - 1 = 59.
         if (this.margin.endX != 0) {
            FrameParams frame = this.getFrame();
            frame.height += this.margin.endX;
            this.setFrame(frame);
         }

         separatorTop = this.viewSeparatorTop;
         if (separatorTop == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewSeparatorTop");
            throw null;
         }

         this.setViewHidden(separatorTop, !this.separatorTopIsVisible);
         separatorTop = this.viewSeparatorTop;
         if (separatorTop == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewSeparatorTop");
            throw null;
         }

         int left;
         int spacing;
         if (!this.isViewHidden(separatorTop)) {
            separatorTop = this.viewSeparatorTop;
            if (separatorTop == null) {
               Intrinsics.throwUninitializedPropertyAccessException("_viewSeparatorTop");
               throw null;
            }

            // Bringing the separator to the front makes it draw above the box and any other
            // children.
            this.bringChildToFront(separatorTop);
            separatorTop = this.viewSeparatorTop;
            if (separatorTop == null) {
               Intrinsics.throwUninitializedPropertyAccessException("_viewSeparatorTop");
               throw null;
            }

            left = this.padding.startY;
            spacing = StackLayoutView.defaultSpacing;
            // Example: with padding 16/8, an assumed defaultSpacing of 10 and bounds width 320,
            // the line starts at x 26 and is 320 - 20 - 24 = 276 wide, one pixel high, at y
            // margin.startX.
            FrameParams topFrame = new FrameParams(left + spacing, this.margin.startX, this.getBounds().width - spacing * 2 - this.padding.startY - this.padding.endY, 1);
            separatorTop.setFrame(topFrame);
            separatorTop = this.viewSeparatorTop;
            if (separatorTop == null) {
               Intrinsics.throwUninitializedPropertyAccessException("_viewSeparatorTop");
               throw null;
            }

            int topColor;
            if (this.colorsInverted) {
               topColor = Color.WHITE;
            } else {
               topColor = Dimens.separatorColor;
            }

            separatorTop.setBackgroundColor(topColor);
         }

         separatorBottom = this.viewSeparatorBottom;
         if (separatorBottom == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewSeparatorBottom");
            throw null;
         }

         this.setViewHidden(separatorBottom, !this.separatorBottomIsVisible);
         separatorBottom = this.viewSeparatorBottom;
         if (separatorBottom == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewSeparatorBottom");
            throw null;
         }

         if (!this.isViewHidden(separatorBottom)) {
            separatorBottom = this.viewSeparatorBottom;
            if (separatorBottom == null) {
               Intrinsics.throwUninitializedPropertyAccessException("_viewSeparatorBottom");
               throw null;
            }

            this.bringChildToFront(separatorBottom);
            separatorBottom = this.viewSeparatorBottom;
            if (separatorBottom == null) {
               Intrinsics.throwUninitializedPropertyAccessException("_viewSeparatorBottom");
               throw null;
            }

            left = this.padding.startY;
            spacing = StackLayoutView.defaultSpacing;
            FrameParams bottomFrame = new FrameParams(left + spacing, this.getBounds().height - this.margin.endX - 1, this.getBounds().width - spacing * 2 - this.padding.startY - this.padding.endY, 1);
            separatorBottom.setFrame(bottomFrame);
            separatorBottom = this.viewSeparatorBottom;
            if (separatorBottom == null) {
               Intrinsics.throwUninitializedPropertyAccessException("_viewSeparatorBottom");
               throw null;
            }

            int bottomColor;
            if (this.colorsInverted) {
               bottomColor = Color.WHITE;
            } else {
               bottomColor = Dimens.separatorColor;
            }

            separatorBottom.setBackgroundColor(bottomColor);
         }

      } else {
         // Without a visible container the row collapses to an empty frame.
         this.setFrame(Frames.emptyRect());
      }
   }

   // The row's height becomes the lowest bottom edge of its visible direct children.
   public void recalcHeight() {
      // The height is reset to 0 so the row can shrink; if no child qualifies, it stays 0.
      FrameParams frame = this.getFrame();
      frame.height = 0;

      for (View child : (List<View>) this.getChildViews()) {
         // Only children still attached to this row and VISIBLE count.
         if (child.getParent() == this && child.getVisibility() == View.VISIBLE) {
            // The box is laid out before its frame is read, so its bottom edge is current.
            if (child == this.get_viewBox()) {
               this.layoutViewBox();
            }

            // Children with zero height are skipped, even if they are positioned further down.
            if (BaseView.getViewFrame(child).height != 0) {
               frame.height = Math.max(frame.height, BaseView.getViewFrame(child).bottom());
            }
         }
      }

      this.setFrame(frame);
   }

   @Override
   public void onButtonClick(View button) {
      Intrinsics.checkNotNullParameter(button, "button");
      // Only a click on the row itself selects, and the select command receives the current
      // container as its argument.
      if (button.equals(this)) {
         Container current = this.getContainer();
         if (current != null) {
            Command select = current.selectCommand;
            if (select != null) {
               select.execute(this.getContainer(), false);
            }
         }
      }

   }

   public void layoutViewBox() {
      StackLayoutView box = this.get_viewBox();
      Bounds insets = this.padding;
      // padding.startX and padding.endX are the two values handed to the stack layout.
      box.layoutStack(insets.startX, insets.endX);
   }

   @Override
   public void setupViews() {
      super.setupViews();

      // The separators are added after the box, and both start with empty frames until
      // layoutSeparators sizes them.
      this.set_viewBox(new StackLayoutView(this));

      this.addView(this.viewSeparatorTop = new BaseView(this.getContext(), Frames.emptyRect(), null));

      this.addView(this.viewSeparatorBottom = new BaseView(this.getContext(), Frames.emptyRect(), null));
   }

   @Override
   public final void propertyChange(PropertyChangeEvent evt) {
   }

   @Override
   public final void onAttachedToWindow() {
      super.onAttachedToWindow();
      // The row listens to its own clicks only when its parent is not a ListView; rows inside a
      // ListView get no click listener here.
      if (this.getParent() != null && !(this.getParent() instanceof ListView)) {
         this.setOnClickListener(this);
      }

   }

   @Override
   public final void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      // Clearing the container on detach runs the old container's exit, remove and change commands
      // and removes this row as its listener.
      this.setContainer(null);
   }

   public List getChildViews() {
      // The base version returns only the box, so recalcHeight measures just the box unless a
      // subclass returns more views.
      return kotlin.collections.CollectionsKt.listOf(this.get_viewBox());
   }

   public static void fitLabelToWidth(LabelView label, String text, int parentWidth) {
      Intrinsics.checkNotNullParameter(label, "label");
      label.setText(text);
      // The height of 999999 lets sizeToFit measure the text without a vertical limit; afterwards
      // the width is capped, so a fitted width of 230 with parentWidth 200 becomes 200.
      label.setFrame(new FrameParams(0, 0, parentWidth, 999999));
      label.sizeToFit();
      if (label.getFrame().width > parentWidth) {
         FrameParams f = label.getFrame();
         f.width = parentWidth;
         label.setFrame(f);
      }

   }
}
