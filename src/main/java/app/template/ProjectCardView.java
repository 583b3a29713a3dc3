/*
 * Lays out a list row for a project container: a date line, the project name below it, and an
 * optional location line with an icon to its left. setupViews creates the four labels inside the
 * row's view box, and onContainerSet later sizes and places them from the container's data, so
 * setupViews must run first or the label fields are still null. Each label is stacked from the
 * top, using the bottom of the label above it as its starting point.
 */
package app.template;

import android.content.Context;
import android.view.View;

import com.alsator.template.valueObjects.ContainerProject;

import app.core.AppUtils;
import app.overlay.FrameParams;
import app.overlay.LabelConfig;
import app.overlay.LabelView;
import app.overlay.Point;
import app.overlay.StackLayoutView;
import container.Container;
import app.overlay.ViewFactory;
import app.theme.Dimens;
import app.theme.Icons;
import app.theme.TextStyle;

public final class ProjectCardView extends SeparatedListRow {
    public LabelView nameLabel;
    public LabelView dateLabel;
    public LabelView locationIconLabel;
    public LabelView locationLabel;

    @Override
    public final void onContainerSet(Container container) {
        // Any container that is not a ContainerProject makes the method return early, leaving
        // every label as it was.
        ContainerProject containerProject = this.getContainer() instanceof ContainerProject ? (ContainerProject) this.getContainer() : null;
        if (containerProject == null) {
            return;
        }

        FrameParams bounds = this.get_viewBox().getBounds();
        // One shared text width for all labels, leaving spacing on both sides plus one more: with
        // bounds 300 and defaultSpacing 8 it gives 300 - 16 - 8 = 276.
        int maxLabelWidth = bounds.width - StackLayoutView.defaultSpacing * 2 - StackLayoutView.defaultSpacing;
        String dateString = AppUtils.formatProjectDates(containerProject);
        if (dateString != null) {
            fitLabelToWidth(this.dateLabel, dateString, maxLabelWidth);
            this.dateLabel.setFrame(this.dateLabel.getBounds().translate(StackLayoutView.defaultSpacing, 0));
            this.dateLabel.setVisibility(View.VISIBLE);
        } else {
            this.dateLabel.setVisibility(View.GONE);
        }
        fitLabelToWidth(this.nameLabel, containerProject.name, maxLabelWidth);
        // With the date hidden the name sits at the top of the row; otherwise it starts
        // Dimens.spacing below the date's bottom edge.
        this.nameLabel.setFrame(this.nameLabel.getBounds().translate(StackLayoutView.defaultSpacing, this.dateLabel.getVisibility() == View.GONE ? 0 : this.dateLabel.getFrame().bottom() + Dimens.spacing));
        boolean hasLocation = containerProject.location != null;
        this.locationLabel.setVisibility(hasLocation ? View.VISIBLE : View.GONE);
        // The icon copies the location label's visibility so that neither one is shown without the
        // other.
        this.locationIconLabel.setVisibility(this.locationLabel.getVisibility());

        if (this.locationLabel.getVisibility() == View.VISIBLE) {
            this.locationIconLabel.setFrame(this.locationIconLabel.getBounds().translate(StackLayoutView.defaultSpacing, 0));
            // The location text gets only the width left after the icon and a half-spacing gap
            // between them.
            fitLabelToWidth(this.locationLabel, containerProject.location, maxLabelWidth - this.locationIconLabel.getFrame().width - Dimens.spacing / 2);
            // The taller of the two labels sets the line height, so the centered pair fits below
            // the name whichever one is bigger.
            int textHeight = Math.max(this.locationLabel.getFrame().height, this.locationIconLabel.getFrame().height);
            // Icon and location text share the vertical center of the row below the name
            int y = this.nameLabel.getFrame().bottom() + Dimens.spacing + textHeight / 2;
            this.locationIconLabel.setCenter(new Point(this.locationIconLabel.getCenter().x, y));
            // The text's center lies half its width to the right of the icon's right edge plus
            // half a spacing: with the icon ending at 40, spacing 8 and text width 100, x is 40 +
            // 4 + 50 = 94.
            int locationX = this.locationIconLabel.getFrame().right() + Dimens.spacing / 2 + this.locationLabel.getFrame().width / 2;
            this.locationLabel.setCenter(new Point(locationX, y));
        }
    }

    @Override
    public final void setupViews() {
        super.setupViews();
        Context context = this.getContext();
        // Each label gets its own config and is attached to the row's view box, which is the box
        // whose bounds onContainerSet measures.
        LabelConfig dateConfig = ViewFactory.createLabelConfig(context, "getContext(...)");
        dateConfig.container = this.get_viewBox();
        dateConfig.textStyle = TextStyle.copySmall;
        dateConfig.lineSpacing = 1.5F;
        dateConfig.marginTop = -1;
        this.dateLabel = new LabelView(context, dateConfig);
        LabelConfig nameConfig = ViewFactory.createLabelConfig(context, "getContext(...)");
        nameConfig.container = this.get_viewBox();
        nameConfig.textStyle = TextStyle.copyMedium;
        nameConfig.lineSpacing = 1.5F;
        nameConfig.marginTop = -1;
        this.nameLabel = new LabelView(context, nameConfig);
        LabelConfig iconConfig = ViewFactory.createLabelConfig(context, "getContext(...)");
        iconConfig.container = this.get_viewBox();
        // The icon label draws Icons.LocationCheck at the large font size instead of using a text
        // style.
        iconConfig.setIcon(Icons.LocationCheck);
        iconConfig.fontSize = Dimens.fontSizeL;
        iconConfig.marginTop = -1;
        this.locationIconLabel = new LabelView(context, iconConfig);
        LabelConfig locationConfig = ViewFactory.createLabelConfig(context, "getContext(...)");
        locationConfig.container = this.get_viewBox();
        locationConfig.textStyle = TextStyle.copySmall;
        locationConfig.lineSpacing = 1.5F;
        locationConfig.marginTop = -1;
        this.locationLabel = new LabelView(context, locationConfig);
    }

    public ProjectCardView(Context ctx) {
        super(ctx);
    }
}
