/*
 * Turns a spacer container's height into a pixel margin on the row before the inherited separator
 * layout runs.
 */
package app.template;

import android.content.Context;

import container.Container;
import app.overlay.Bounds;
import app.providers.ThemeHelpers;

import com.alsator.template.valueObjects.ContainerSpacer;

public final class SpacerItemView extends SeparatedListRow {

    @Override
    public final void layoutSeparators() {

        // the spacer height becomes the margin of this cell
        Container container = getContainer();
        ContainerSpacer spacer = (container instanceof ContainerSpacer) ? (ContainerSpacer) container : null;
        // A non-spacer container falls back to 0 dp.
        Bounds margin = new Bounds(0, 0, ThemeHelpers.dpToPx(
                getContext(),
                spacer != null ? (float) spacer.height : 0.0f), 0);

        setMargin(margin);

        // The margin is set first so the inherited separator layout sees it.
        super.layoutSeparators();

    }

    public SpacerItemView(Context context) {
        super(context);
    }
}
