/*
 * Shows a section title row for ContainerList.Section containers, and shrinks the row to an empty
 * frame when the title is blank. setupViews creates a single-line title label attached to the row
 * itself, and getChildViews adds it after the inherited child views. onContainerSet hides the
 * label first and shows and places it again only once a usable title is found.
 */
package app.template;

import android.content.Context;
import android.view.View;

import com.alsator.template.valueObjects.ContainerList;

import java.util.List;

import app.core.AppUtils;
import app.overlay.LabelConfig;
import app.overlay.LabelView;
import app.overlay.StackLayoutView;
import container.Container;
import app.overlay.ViewFactory;
import support.ble.Frames;
import kotlin.collections.CollectionsKt;
import app.theme.Dimens;
import app.theme.TextStyle;

public final class SectionHeaderView extends SeparatedListRow {
    public LabelView titleLabel;

    @Override
    public final List getChildViews() {
        return CollectionsKt.plus(super.getChildViews(), this.titleLabel);
    }

    @Override
    public final void onContainerSet(Container container) {
        // Hiding first means a reused row does not keep an earlier title when the new container is
        // not a section or has no title.
        this.titleLabel.setVisibility(View.GONE);
        ContainerList.Section section = this.getContainer() instanceof ContainerList.Section ? (ContainerList.Section) this.getContainer() : null;
        if (section == null) {
            return;
        }

        String titleString = AppUtils.trimOrNull(section.title);
        // A missing or empty trimmed title makes the row an empty rect so that it takes no space
        // in the list.
        if (titleString == null || titleString.length() == 0) {
            setFrame(Frames.emptyRect());
            return;
        }

        // Inverted colors give color 0, which is transparent, instead of the theme background.
        this.setBackgroundColor(this.colorsInverted ? 0 : Dimens.backgroundColor);
        this.getMargin().startX = Dimens.spacing * 2;
        // The title width is the row width minus both paddings and two default spacings, and the
        // label then moves right by the start padding plus one spacing.
        fitLabelToWidth(this.titleLabel, section.title, this.getBounds().width - this.getPadding().startY - this.getPadding().endY - StackLayoutView.defaultSpacing * 2);
        this.titleLabel.setFrame(this.titleLabel.getBounds().translate(this.getPadding().startY + StackLayoutView.defaultSpacing, 0));
        this.titleLabel.setVisibility(View.VISIBLE);
    }

    @Override
    public final void setupViews() {
        super.setupViews();
        Context context = this.getContext();
        LabelConfig titleConfig = ViewFactory.createLabelConfig(context, "getContext(...)");
        titleConfig.container = this;
        titleConfig.textStyle = TextStyle.Section;
        titleConfig.lineSpacing = 1.5F;
        // One line at most keeps every section header at the same height.
        titleConfig.maxLines = 1;
        this.titleLabel = new LabelView(context, titleConfig);
    }

    public SectionHeaderView(Context ctx) {
        super(ctx);
    }
}
