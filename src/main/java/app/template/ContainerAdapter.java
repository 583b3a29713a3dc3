/*
 * Supplies list rows for a list of containers and turns a tap on a row into the owning list's open
 * command. getView builds or recycles a row whose type comes from the resolved container, binds
 * that resolved container for display, and records the unresolved container against the row view.
 * onClick looks the tapped view up in that map, so a row can only be opened after getView has
 * bound it.
 */
package app.template;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.overlay.Bounds;
import app.overlay.FrameParams;
import app.core.Command;
import container.Container;
import app.theme.Dimens;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class ContainerAdapter extends ArrayAdapter implements View.OnClickListener {
  public final boolean invertColors;
  /**
   * Backs getCount and getView. The list handed to the ArrayAdapter constructor stays empty and is
   * not read by the code here.
   */
  public final ArrayList templateContainers;
  /**
   * Keys are row views and values are the unresolved containers they last showed. A recycled row
   * overwrites its own entry, so the map grows only with the number of rows ever created.
   */
  public final LinkedHashMap viewContainers;
  public final ContainerListener listener;

  public ContainerAdapter(Context context, boolean invertColors, ContainerListener listener) {
    super(context, -1, new ArrayList());
    this.invertColors = invertColors;
    this.templateContainers = new ArrayList();
    this.viewContainers = new LinkedHashMap();
    this.listener = listener;
  }

  @Override
  public final int getCount() {
    return this.templateContainers.size();
  }

  @Override
  public final long getItemId(int position) {
    return position;
  }

  @Override
  public final int getItemViewType(int position) {
    Container container = (Container) this.templateContainers.get(position);
    // The view type must come from the same resolved container that getView uses, so that ListView
    // hands back a convertView of the matching row class.
    Container resolved = CellFactory.resolve(container);
    return CellFactory.viewTypeOf(resolved).id;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    ArrayList containers = this.templateContainers;
    Container container = (Container) containers.get(position);
    Container resolved = CellFactory.resolve(container);
    boolean created = false;
    // A recycled view is reused as it is, and the cast assumes every cell is a SeparatedListRow.
    SeparatedListRow cellView = (SeparatedListRow) (convertView != null ? convertView : CellFactory.createCell(getContext(), resolved));
    this.viewContainers.put(cellView, container);
    if (convertView == null) {
      created = true;
    }
    // Only new cells get the listener, because a recycled cell already has it.
    if (created) {
      cellView.setOnClickListener(this);
    }
    Bounds margin = new Bounds(0, 0, 0, 0);
    // Horizontal padding is one and a half spacings and vertical padding is one: with a spacing of
    // 8 that is 12 left and right and 8 top and bottom.
    Bounds padding = new Bounds((int) (Dimens.spacing * 1.5), Dimens.spacing, (int) (Dimens.spacing * 1.5), Dimens.spacing);
    kotlin.Pair<Boolean, Boolean> separators = CellFactory.separatorVisibility(position, resolved, containers);
    cellView.setSeparatorTopIsVisible(separators.getFirst());
    cellView.setSeparatorBottomIsVisible(separators.getSecond());
    // Width follows the parent; height is given as 0.
    cellView.setFrame(new FrameParams(0, 0, parent.getWidth(), 0));
    cellView.setColorsInverted(this.invertColors);
    cellView.setMargin(margin);
    cellView.setPadding(padding);
    // Binding comes last, after the frame, colors, margin and padding are in place.
    cellView.setContainer(resolved);
    return cellView;
  }

  @Override
  public final int getViewTypeCount() {
    // ArrayAdapter recycling needs every id from getItemViewType to lie between 0 and this count
    // minus 1.
    return ContainerViewTypes.Companion.getCount();
  }

  @Override
  public final void onClick(View clickedView) {
    // Views never bound through getView are ignored.
    if (this.viewContainers.containsKey(clickedView)) {
      ContainerListener containerListener = this.listener;
      if (containerListener != null) {
        Container container = (Container) this.viewContainers.get(clickedView);
        // The listener's target is the list view; its container's open command runs with the
        // tapped row's container, which opens that row.
        ContainerListView list = (ContainerListView) containerListener.target;
        Command command = list.getContainer().openCommand;
        if (command == null) {
          return;
        }
        // The stored, unresolved container is passed, not the resolved one that the row displays.
        command.execute(container, false);
      }
    }
  }
}
