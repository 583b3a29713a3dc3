/*
 * Forwards scroll changes to the owning HomeBarView, running its scroll effects only while that
 * view's scrollEffectsEnabled flag is set; the offsets themselves are not passed on.
 */
package app.template;

import android.view.View;

public final class ScrollListener implements View.OnScrollChangeListener {
  public final HomeBarView owner;

  public ScrollListener(HomeBarView owner) {
    this.owner = owner;
  }

  @Override
  public final void onScrollChange(View scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
    if (this.owner.scrollEffectsEnabled) {
      this.owner.updateScrollEffects();
    }
  }
}
