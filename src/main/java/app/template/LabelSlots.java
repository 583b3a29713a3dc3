/*
 * Holds left, title and right views with their texts, plus horizontal offsets for the left and
 * right slots.
 */
package app.template;

import android.view.View;

public final class LabelSlots {
  public View leftView;
  public String leftText;
  public int leftOffset;
  public View titleView;
  public String titleText;
  public View rightView;
  public String rightText;
  public int rightOffset;
}
