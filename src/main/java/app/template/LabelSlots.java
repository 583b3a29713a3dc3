package app.template;

import android.view.View;

public final class LabelSlots {
  public View firstView;
  public String firstText;
  public int firstValue;
  public View secondView;
  public String secondText;
  public View thirdView;
  public String thirdText;
  public int secondValue;
}
