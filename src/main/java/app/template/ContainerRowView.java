/*
 * Builds and lays out a list row in one of two forms, chosen by the variant passed to the
 * constructor. setupViews creates the subviews for that form and stores them in four shared fields
 * whose role depends on the variant (arrow or name, icon or photo, glyph or message, title or
 * timestamp). onContainerSet then reads getContainer() and positions those views by hand, and
 * layoutSeparators re-centers the variant-0 views vertically. A read of any of these fields while
 * it is null throws an uninitialized-property exception, so setupViews must run before the other
 * overrides. Variant 0 shows either a full-width file preview scaled to the file's aspect ratio or
 * a title row with an optional icon and a trailing arrow; any other variant shows a user photo,
 * name, last-message preview, relative time and an unread badge.
 */
package app.template;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import app.core.AppUtils;
import support.ble.Frames;
import container.Container;
import app.overlay.LabelView;
import app.overlay.BaseView;
import app.overlay.FilePreviewView;
import app.overlay.FrameParams;
import app.overlay.ImagePicker;
import app.overlay.ViewFactory;
import app.overlay.LabelConfig;
import app.overlay.BadgeView;
import app.overlay.Point;
import app.overlay.StackLayoutView;
import app.providers.ThemeHelpers;
import app.theme.Dimens;
import app.theme.Icons;
import app.theme.TextStyle;

import com.alsator.template.R;
import com.alsator.template.valueObjects.ContainerFile;
import com.alsator.template.valueObjects.ContainerInboxUser;
import com.alsator.template.valueObjects.ContainerMessage;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * Row cell with two layouts: variant 0 shows an icon or file preview with a title and an arrow,
 * any other variant shows an inbox user with photo, name, last message, timestamp and unread badge.
 */
public final class ContainerRowView extends SeparatedListRow {
    /**
     * Variant 0: the 28dp icon image inside the box. Other variants: the circular user photo. In
     * both cases it is created in setupViews with a placeholder icon.
     */
    public FilePreviewView imageView;
    /**
     * Variant 0: the chevron arrow label at the right edge. Other variants: the bold user-name
     * label.
     */
    public LabelView primaryLabel;
    /**
     * Variant 0: the glyph label filled from the container's "IconCode" value. Other variants: the
     * single-line last-message text.
     */
    public LabelView secondaryLabel;
    /**
     * Variant 0: the title label. Other variants: the relative timestamp label.
     */
    public LabelView tertiaryLabel;
    /**
     * Variant 0: a FilePreviewView added to the row itself. Other variants: a BadgeView inside the
     * box. The casts elsewhere depend on this pairing, so the type stored here must match the
     * variant.
     */
    public BaseView previewView;
    /**
     * Fixed at construction. Every switch in this class branches on it: 0 selects the file/title
     * layout and any other value selects the inbox-user layout. The fields must therefore be built
     * by setupViews under the same value.
     */
    public final int variant;

    /**
     * Only stores the variant; the subviews are created later in setupViews.
     */
    public ContainerRowView(Context context, int variant) {
        super(context);
        this.variant = variant;
    }

    @Override
    public java.util.List getChildViews() {
        switch (variant) {
            case 0: {
        java.util.List list = super.getChildViews();
        FilePreviewView preview = (FilePreviewView) previewView;
        if (preview == null) {
            // Reached when setupViews has not yet created the preview.
            Intrinsics.throwUninitializedPropertyAccessException("_viewFilePreview");
            throw null;
        }
        // CollectionsKt.plus returns a new list with the preview at the end and leaves the
        // parent's list as it was.
        return CollectionsKt.plus(list, preview);
            }
            default:
        return super.getChildViews();
        }
    }

    @Override
    public final void onContainerSet(Container oldContainer) {
        switch (variant) {
            case 0: {
        // Reset phase: the arrow, icon, glyph and preview all start hidden with no file. A row
        // reused for another container therefore keeps none of the previous one's content.
        View arrow = primaryLabel;
        if (arrow == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewArrow");
            throw null;
        }
        arrow.setVisibility(View.GONE);
        FilePreviewView icon = imageView;
        if (icon == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewIcon");
            throw null;
        }
        icon.reload();
        FilePreviewView iconToClear = imageView;
        if (iconToClear == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewIcon");
            throw null;
        }
        iconToClear.setFile(null);
        View iconView = imageView;
        if (iconView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewIcon");
            throw null;
        }
        iconView.setVisibility(View.GONE);
        View labelIcon = secondaryLabel;
        if (labelIcon == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_labelIcon");
            throw null;
        }
        labelIcon.setVisibility(View.GONE);
        FilePreviewView preview = (FilePreviewView) previewView;
        if (preview == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewFilePreview");
            throw null;
        }
        preview.reload();
        FilePreviewView previewToClear = (FilePreviewView) previewView;
        if (previewToClear == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewFilePreview");
            throw null;
        }
        previewToClear.setFile(null);
        View previewShown = previewView;
        if (previewShown == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewFilePreview");
            throw null;
        }
        previewShown.setVisibility(View.GONE);
        // With no container, every variant-0 view stays hidden and the method returns.
        Container container = getContainer();
        if (container != null) {
            if (container.file != null) {
                // File containers show only the full-width preview, scaled to the file's aspect ratio
                get_viewBox().setVisibility(View.GONE);
                int width = getBounds().width;
                // The frame starts at the origin with the row's width and zero height. The height
                // stays 0 unless the file reports both a positive width and a height.
                FrameParams frame = new FrameParams(0, 0, width, 0);
                ContainerFile file = container.file;
                int knownWidth;
                Integer boxedWidth;
                // A null width counts as 0, which skips the scaling below.
                if (file != null && (boxedWidth = file.width) != null) {
                    knownWidth = boxedWidth;
                } else {
                    knownWidth = 0;
                }
                // Example: row width 360 and a 1000x333 file give ratio 0.36, and 333 * 0.36 =
                // 119.88, which the int cast truncates to 119.
                if (knownWidth > 0) {
                    ContainerFile fileForWidth = container.file;
                    // When the width is known but the height is null, the frame height remains 0.
                    if ((fileForWidth != null ? fileForWidth.height : null) != null) {
                        float frameWidth = frame.width;
                        Intrinsics.checkNotNull(fileForWidth);
                        Integer fileWidth = fileForWidth.width;
                        Intrinsics.checkNotNull(fileWidth);
                        // The frame width is held in a float, so the division is floating point
                        // and the ratio is not truncated before it is multiplied.
                        float ratio = frameWidth / fileWidth.intValue();
                        ContainerFile fileForHeight = container.file;
                        Intrinsics.checkNotNull(fileForHeight);
                        Integer fileHeight = fileForHeight.height;
                        Intrinsics.checkNotNull(fileHeight);
                        frame.height = (int) (ratio * fileHeight.intValue());
                    }
                }
                BaseView previewBase = previewView;
                if (previewBase == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_viewFilePreview");
                    throw null;
                }
                previewBase.setFrame(frame);
                FilePreviewView previewFile = (FilePreviewView) previewView;
                if (previewFile == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_viewFilePreview");
                    throw null;
                }
                previewFile.setFile(container.file);
                FilePreviewView previewLoad = (FilePreviewView) previewView;
                if (previewLoad == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_viewFilePreview");
                    throw null;
                }
                previewLoad.load();
                View previewVisible = previewView;
                if (previewVisible == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_viewFilePreview");
                    throw null;
                }
                previewVisible.setVisibility(View.VISIBLE);
            } else {
                // Non-file containers use the box: an optional icon or glyph on the left, the
                // title, and the arrow pinned to the right.
                get_viewBox().setVisibility(View.VISIBLE);
                BaseView arrowBase = primaryLabel;
                if (arrowBase == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_viewArrow");
                    throw null;
                }
                FrameParams bounds = arrowBase.getBounds();
                int width = get_viewBox().getBounds().width;
                // Starts as the default stack spacing and serves as both the left and right inset.
                // It is later reassigned to the title's left offset when an icon or glyph is
                // shown.
                int offset = StackLayoutView.defaultSpacing;
                // The arrow's bounds are shifted by arrowX minus the arrow's width so its right
                // edge sits one inset from the box's right edge. Example: box 360, inset 16, arrow
                // 20 gives a shift of 324.
                int arrowX = width - offset;
                BaseView arrowFrame = primaryLabel;
                if (arrowFrame == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_viewArrow");
                    throw null;
                }
                arrowBase.setFrame(bounds.translate(arrowX - arrowFrame.getFrame().width, 0));
                LabelView arrowLabel = primaryLabel;
                if (arrowLabel == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_viewArrow");
                    throw null;
                }
                // When colors are inverted, the arrow and the title are white; otherwise both are
                // black. fallbackColor is the white used for the title.
                boolean inverted = this.colorsInverted;
                int fallbackColor = Color.WHITE;
                arrowLabel.setTextColor(inverted ? Color.WHITE : Color.BLACK);
                View arrowShown = primaryLabel;
                if (arrowShown == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_viewArrow");
                    throw null;
                }
                arrowShown.setVisibility(View.VISIBLE);
                // Left offset of the title grows past the icon glyph or the icon image, when present
                int iconRight;
                int gap;
                // The "IconCode" glyph takes precedence over an icon file. When neither is
                // present, offset stays at the default inset and the title starts there.
                if (container.getValue("IconCode") != null) {
                    View labelIconView = secondaryLabel;
                    if (labelIconView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("_labelIcon");
                        throw null;
                    }
                    labelIconView.setVisibility(View.VISIBLE);
                    BaseView labelIconBase = secondaryLabel;
                    if (labelIconBase == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("_labelIcon");
                        throw null;
                    }
                    BaseView iconBase = imageView;
                    if (iconBase == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("_viewIcon");
                        throw null;
                    }
                    // The glyph takes the icon image's bounds moved by the inset, so it occupies
                    // the same square the image would.
                    labelIconBase.setFrame(iconBase.getBounds().translate(offset, 0));
                    LabelView iconCodeLabel = secondaryLabel;
                    if (iconCodeLabel == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("_labelIcon");
                        throw null;
                    }
                    iconCodeLabel.setText(container.getValue("IconCode"));
                    LabelView iconColorLabel = secondaryLabel;
                    if (iconColorLabel == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("_labelIcon");
                        throw null;
                    }
                    Integer iconColor = container.iconColor;
                    int textColor;
                    // A missing icon color falls back to black, and a missing background color
                    // falls back to the accent color; the background is drawn with radiusM
                    // corners.
                    if (iconColor != null) {
                        textColor = iconColor;
                    } else {
                        textColor = Color.BLACK;
                    }
                    iconColorLabel.setTextColor(textColor);
                    LabelView iconBackgroundLabel = secondaryLabel;
                    if (iconBackgroundLabel == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("_labelIcon");
                        throw null;
                    }
                    Integer backgroundColor = container.iconBackgroundColor;
                    int iconBackground = backgroundColor != null ? backgroundColor.intValue() : Dimens.accentColor;
                    BaseView.applyBackground(iconBackgroundLabel, iconBackground, 0, 0, Dimens.radiusM);
                    BaseView labelIconFrame = secondaryLabel;
                    if (labelIconFrame == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("_labelIcon");
                        throw null;
                    }
                    iconRight = labelIconFrame.getFrame().right();
                    gap = Dimens.spacing;
                    // The title starts two spacings past the glyph's right edge. Example: inset
                    // 16, glyph 56px wide, spacing 8 gives right edge 72 and offset 88.
                    offset = gap * 2 + iconRight;
                } else if (container.icon != null) {
                    BaseView iconFrameBase = imageView;
                    if (iconFrameBase == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("_viewIcon");
                        throw null;
                    }
                    // Same placement as the glyph: the image's bounds moved right by the inset
                    // before the icon file is set and loaded.
                    iconFrameBase.setFrame(iconFrameBase.getBounds().translate(offset, 0));
                    FilePreviewView iconImage = imageView;
                    if (iconImage == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("_viewIcon");
                        throw null;
                    }
                    iconImage.setFile(container.icon);
                    FilePreviewView iconLoad = imageView;
                    if (iconLoad == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("_viewIcon");
                        throw null;
                    }
                    iconLoad.load();
                    View iconShown = imageView;
                    if (iconShown == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("_viewIcon");
                        throw null;
                    }
                    iconShown.setVisibility(View.VISIBLE);
                    BaseView iconFrame = imageView;
                    if (iconFrame == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("_viewIcon");
                        throw null;
                    }
                    iconRight = iconFrame.getFrame().right();
                    gap = Dimens.spacing;
                    // Same offset rule as for the glyph, using the image's right edge.
                    offset = gap * 2 + iconRight;
                }
                BaseView arrowEdge = primaryLabel;
                if (arrowEdge == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_viewArrow");
                    throw null;
                }
                // Uses the arrow's left margin as its x position. Example: arrow at 324, spacing
                // 8, offset 88 gives 324 - 16 - 88 = 220 for the title.
                int titleWidth = arrowEdge.getFrame().leftMargin - Dimens.spacing * 2 - offset;
                LabelView titleLabel = tertiaryLabel;
                if (titleLabel == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_labelTitle");
                    throw null;
                }
                // The title is fitted to the computed width first, then its bounds are shifted
                // right by offset.
                SeparatedListRow.fitLabelToWidth(titleLabel, container.title, titleWidth);
                BaseView titleFrame = tertiaryLabel;
                if (titleFrame == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_labelTitle");
                    throw null;
                }
                titleFrame.setFrame(titleFrame.getBounds().translate(offset, 0));
                LabelView titleColor = tertiaryLabel;
                if (titleColor == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_labelTitle");
                    throw null;
                }
                // Same color rule as the arrow: black unless the colors are inverted.
                titleColor.setTextColor(!inverted ? Color.BLACK : fallbackColor);
                View titleShown = tertiaryLabel;
                if (titleShown == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_labelTitle");
                    throw null;
                }
                titleShown.setVisibility(View.VISIBLE);
            }
        }
        return;
            }
            default: {
        // The photo is cleared before the container is examined, so a reused row drops its old
        // photo even when the new container is not a ContainerInboxUser.
        FilePreviewView image = imageView;
        if (image == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewPhoto");
            throw null;
        }
        image.setFile(null);
        FilePreviewView photoToReload = imageView;
        if (photoToReload == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewPhoto");
            throw null;
        }
        photoToReload.reload();
        Container container = getContainer();
        ContainerInboxUser user;
        // A null container or any other container type leaves user null, and none of the layout
        // below runs.
        if (container instanceof ContainerInboxUser) {
            user = (ContainerInboxUser) container;
        } else {
            user = null;
        }
        if (user != null) {
            FilePreviewView photoWithFile = imageView;
            if (photoWithFile == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_viewPhoto");
                throw null;
            }
            photoWithFile.setFile(user.photo);
            BaseView imageFrame = imageView;
            if (imageFrame == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_viewPhoto");
                throw null;
            }
            FrameParams bounds = imageFrame.getBounds();
            // Default inset: the photo's left padding and the right padding for the badge, name
            // and timestamp.
            int offset = StackLayoutView.defaultSpacing;
            imageFrame.setFrame(bounds.translate(offset, 0));
            FilePreviewView photoToLoad = imageView;
            if (photoToLoad == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_viewPhoto");
                throw null;
            }
            photoToLoad.load();
            BaseView imageRight = imageView;
            if (imageRight == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_viewPhoto");
                throw null;
            }
            // The name and message columns start one spacing past the photo's right edge.
            int textLeft = imageRight.getFrame().right() + Dimens.spacing;
            View badge = previewView;
            if (badge == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_viewBadge");
                throw null;
            }
            // The badge is shown for any nonzero unread count, including a negative one.
            badge.setVisibility(user.unreadCount != 0 ? View.VISIBLE : View.GONE);
            BaseView badgeFrame = previewView;
            if (badgeFrame == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_viewBadge");
                throw null;
            }
            // The badge frame is reset on every call and moved into place only when the badge is
            // visible. Its bottom is still used below when the timestamp's top is chosen.
            badgeFrame.setFrame(Frames.emptyRect());
            View badgeShown = previewView;
            if (badgeShown == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_viewBadge");
                throw null;
            }
            if (badgeShown.getVisibility() == View.VISIBLE) {
                BadgeView badgeView = (BadgeView) previewView;
                if (badgeView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_viewBadge");
                    throw null;
                }
                badgeView.setValue(String.valueOf(user.unreadCount));
                BaseView badgeBase = previewView;
                if (badgeBase == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_viewBadge");
                    throw null;
                }
                FrameParams badgeBounds = badgeBase.getBounds();
                // The badge is right-aligned one inset from the box's right edge, using the same
                // shift rule as the variant-0 arrow.
                int badgeX = get_viewBox().getBounds().width - offset;
                BaseView badgeCheck = previewView;
                if (badgeCheck == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_viewBadge");
                    throw null;
                }
                badgeBase.setFrame(badgeBounds.translate(badgeX - badgeCheck.getFrame().width, 0));
            }
            LabelView nameLabel = primaryLabel;
            if (nameLabel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelName");
                throw null;
            }
            String name = AppUtils.formatUserName(user);
            View badgeVisible = previewView;
            if (badgeVisible == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_viewBadge");
                throw null;
            }
            int nameWidth;
            // Without a badge, the name runs to the right inset; with one, it stops a spacing
            // before the badge. Example: box 360, inset 16, textLeft 80 gives 264; a badge at 320
            // with spacing 8 gives 232.
            if (badgeVisible.getVisibility() != View.VISIBLE) {
                nameWidth = get_viewBox().getBounds().width - offset - textLeft;
            } else {
                BaseView badgeForWidth = previewView;
                if (badgeForWidth == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_viewBadge");
                    throw null;
                }
                nameWidth = badgeForWidth.getFrame().leftMargin - Dimens.spacing - textLeft;
            }
            SeparatedListRow.fitLabelToWidth(nameLabel, name, nameWidth);
            BaseView nameFrame = primaryLabel;
            if (nameFrame == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelName");
                throw null;
            }
            nameFrame.setFrame(nameFrame.getBounds().translate(textLeft, 0));
            LabelView timestampLabel = tertiaryLabel;
            if (timestampLabel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelTimestamp");
                throw null;
            }
            Context context = getContext();
            Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
            ContainerMessage message = user.lastMessage;
            // When there is no last message, null is passed as the time. The timestamp is first
            // fitted to the whole text column and then right-aligned by its fitted width.
            SeparatedListRow.fitLabelToWidth(timestampLabel, AppUtils.formatRelativeTime(context, message != null ? message.sentAt : null), get_viewBox().getBounds().width - textLeft - offset);
            BaseView timestampFrame = tertiaryLabel;
            if (timestampFrame == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelTimestamp");
                throw null;
            }
            FrameParams timestampBounds = timestampFrame.getBounds();
            int rightEdge = get_viewBox().getBounds().width - offset;
            BaseView timestampWidth = tertiaryLabel;
            if (timestampWidth == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelTimestamp");
                throw null;
            }
            // Right-aligned: its right edge sits one inset from the box edge.
            int timestampX = rightEdge - timestampWidth.getFrame().width;
            BaseView nameBase = primaryLabel;
            if (nameBase == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelName");
                throw null;
            }
            int nameBottom = nameBase.getFrame().bottom();
            BaseView badgeForBottom = previewView;
            if (badgeForBottom == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_viewBadge");
                throw null;
            }
            // The timestamp starts below whichever is lower, the name or the badge. This
            // provisional y only feeds the height calculation before it is re-centered at the end.
            timestampFrame.setFrame(timestampBounds.translate(timestampX, Math.max(nameBottom, badgeForBottom.getFrame().bottom())));
            // Preview text: the message text, a resource string for attachments, or a blank line
            ContainerMessage lastMessage = user.lastMessage;
            String text;
            if (lastMessage != null) {
                // Message text, when present, is used even if the message also carries a file.
                text = lastMessage.text;
            } else {
                text = null;
            }
            if (text == null) {
                if ((lastMessage != null ? lastMessage.file : null) != null) {
                    Context textContext = getContext();
                    Intrinsics.checkNotNullExpressionValue(textContext, "getContext(...)");
                    text = textContext.getResources().getString(R.string.attachment_photo);
                    Intrinsics.checkNotNullExpressionValue(text, "getString(...)");
                } else {
                    text = " ";
                }
            }
            LabelView textLabel = secondaryLabel;
            if (textLabel == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelText");
                throw null;
            }
            BaseView timestampForWidth = tertiaryLabel;
            if (timestampForWidth == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelTimestamp");
                throw null;
            }
            // The message is fitted after the timestamp is placed, because its width ends one
            // spacing before the timestamp's left edge.
            SeparatedListRow.fitLabelToWidth(textLabel, text, timestampForWidth.getFrame().leftMargin - textLeft - Dimens.spacing);
            BaseView textFrame = secondaryLabel;
            if (textFrame == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelText");
                throw null;
            }
            FrameParams textBounds = textFrame.getBounds();
            BaseView nameForText = primaryLabel;
            if (nameForText == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelName");
                throw null;
            }
            int nameBottomForText = nameForText.getFrame().bottom();
            // The message sits half a spacing below the name; with integer division a spacing of 9
            // gives a gap of 4.
            textFrame.setFrame(textBounds.translate(textLeft, Dimens.spacing / 2 + nameBottomForText));
            BaseView textForBottom = secondaryLabel;
            if (textForBottom == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelText");
                throw null;
            }
            int textBottom = textForBottom.getFrame().bottom();
            BaseView timestampForBottom = tertiaryLabel;
            if (timestampForBottom == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelTimestamp");
                throw null;
            }
            // Bottom of the text block, measured from the top of the box before any centering.
            int maxBottom = Math.max(textBottom, timestampForBottom.getFrame().bottom());
            BaseView imageBase = imageView;
            if (imageBase == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_viewPhoto");
                throw null;
            }
            // Center the photo and the text block vertically within the taller of the two
            int rowHeight = Math.max(imageBase.getFrame().height, maxBottom);
            BaseView imageCenterBase = imageView;
            if (imageCenterBase == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_viewPhoto");
                throw null;
            }
            int centerX = imageCenterBase.getCenter().x;
            int halfHeight = rowHeight / 2;
            imageCenterBase.setCenter(new Point(centerX, halfHeight));
            int offsetY = (rowHeight - maxBottom) / 2;
            BaseView nameToCenter = primaryLabel;
            if (nameToCenter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelName");
                throw null;
            }
            nameToCenter.setFrame(nameToCenter.getFrame().translate(0, offsetY));
            BaseView textToCenter = secondaryLabel;
            if (textToCenter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelText");
                throw null;
            }
            textToCenter.setFrame(textToCenter.getFrame().translate(0, offsetY));
            BaseView timestampCenter = tertiaryLabel;
            if (timestampCenter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelTimestamp");
                throw null;
            }
            int timestampCenterX = timestampCenter.getCenter().x;
            BaseView textForCenter = secondaryLabel;
            if (textForCenter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelText");
                throw null;
            }
            int textCenterY = textForCenter.getCenter().y;
            // The timestamp keeps its x position but is re-centered onto the message line after
            // the shift, so it lines up with the preview text.
            timestampCenter.setCenter(new Point(timestampCenterX, textCenterY));
        }
        return;
            }
        }
    }

    @Override
    public void layoutSeparators() {
        switch (variant) {
            case 0:
        super.layoutSeparators();
        if (get_viewBox().getVisibility() == View.VISIBLE) {
            BaseView icon = imageView;
            if (icon == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_viewIcon");
                throw null;
            }
            if (icon == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_viewIcon");
                throw null;
            }
            icon.setCenter(new Point(icon.getCenter().x, get_viewBox().getBounds().center().y));
            BaseView labelIcon = secondaryLabel;
            if (labelIcon == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelIcon");
                throw null;
            }
            if (labelIcon == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelIcon");
                throw null;
            }
            labelIcon.setCenter(new Point(labelIcon.getCenter().x, get_viewBox().getBounds().center().y));
            BaseView arrow = primaryLabel;
            if (arrow == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_viewArrow");
                throw null;
            }
            if (arrow == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_viewArrow");
                throw null;
            }
            arrow.setCenter(new Point(arrow.getCenter().x, get_viewBox().getBounds().center().y));
            BaseView title = tertiaryLabel;
            if (title == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelTitle");
                throw null;
            }
            if (title == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelTitle");
                throw null;
            }
            title.setCenter(new Point(title.getCenter().x, get_viewBox().getBounds().center().y));
        }
        return;
            default:
        super.layoutSeparators();
        return;
        }
    }

    @Override
    public final void setupViews() {
        switch (variant) {
            case 0: {
        super.setupViews();
        Context context = getContext();
        LabelConfig labelConfig = ViewFactory.createLabelConfig(context, "getContext(...)");
        labelConfig.container = get_viewBox();
        // The arrow is an icon-font chevron at the extra-large font size.
        labelConfig.setIcon(Icons.ChevronRight);
        labelConfig.fontSize = Dimens.fontSizeXl;
        primaryLabel = new LabelView(context, labelConfig);
        Context iconContext = getContext();
        Intrinsics.checkNotNullExpressionValue(iconContext, "getContext(...)");
        Context widthContext = getContext();
        Intrinsics.checkNotNullExpressionValue(widthContext, "getContext(...)");
        // The icon slot is a 28dp square converted to pixels.
        int width = ThemeHelpers.dpToPx(widthContext, 28.0F);
        Context heightContext = getContext();
        Intrinsics.checkNotNullExpressionValue(heightContext, "getContext(...)");
        int height = ThemeHelpers.dpToPx(heightContext, 28.0F);
        FrameParams frame = new FrameParams(0, 0, width, height);
        Icons icon = Icons.Image;
        imageView = new FilePreviewView(iconContext, frame, icon);
        ViewGroup group = get_viewBox();
        FilePreviewView image = imageView;
        if (image == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewIcon");
            throw null;
        }
        group.addView(image);
        FilePreviewView imageChecked = imageView;
        if (imageChecked == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewIcon");
            throw null;
        }
        // Color 0 is transparent on Android, so this only rounds the icon's corners with radiusM.
        BaseView.applyBackground(imageChecked, 0, 0, 0, Dimens.radiusM);
        Context iconLabelContext = getContext();
        LabelConfig iconLabelConfig = ViewFactory.createLabelConfig(iconLabelContext, "getContext(...)");
        iconLabelConfig.container = get_viewBox();
        iconLabelConfig.setIcon(Icons.FontAwesomeUnknown);
        iconLabelConfig.gravity = Gravity.CENTER;
        // The glyph label reuses the icon's frame, so either one fills the same slot, and
        // onContainerSet moves both with the same inset.
        LabelView iconLabel = secondaryLabel = new LabelView(iconLabelContext, iconLabelConfig);
        BaseView imageBase = imageView;
        if (imageBase == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewIcon");
            throw null;
        }
        iconLabel.setFrame(imageBase.getFrame());
        Context titleContext = getContext();
        LabelConfig titleConfig = ViewFactory.createLabelConfig(titleContext, "getContext(...)");
        titleConfig.container = get_viewBox();
        titleConfig.textStyle = TextStyle.copyMedium;
        titleConfig.lineSpacing = 1.5F;
        titleConfig.marginTop = Dimens.spacing;
        tertiaryLabel = new LabelView(titleContext, titleConfig);
        Context previewContext = getContext();
        Intrinsics.checkNotNullExpressionValue(previewContext, "getContext(...)");
        FrameParams bounds = getBounds();
        Intrinsics.checkNotNullParameter(bounds, "frame");
        // The preview uses the row's bounds and the image placeholder icon. It is added to the row
        // rather than to the box, so it can stay visible while the box is hidden for file
        // containers.
        addView(previewView = new FilePreviewView(previewContext, bounds, icon));
        return;
            }
            default: {
        super.setupViews();
        Context context = getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        // The photo is a square spacingXxl on each side.
        int userSize = Dimens.spacingXxl;
        FrameParams frame = new FrameParams(0, 0, userSize, userSize);
        Icons icon = Icons.User;
        imageView = new FilePreviewView(context, frame, icon);
        ViewGroup group = get_viewBox();
        FilePreviewView image = imageView;
        if (image == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewPhoto");
            throw null;
        }
        group.addView(image);
        BaseView imageChecked = imageView;
        if (imageChecked == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewPhoto");
            throw null;
        }
        // A corner radius of half the width makes the photo circular, drawn on the separator
        // color.
        BaseView.applyBackground(imageChecked, Dimens.separatorColor, 0, 0, imageChecked.getFrame().width / 2);
        Context nameContext = getContext();
        LabelConfig nameConfig = ViewFactory.createLabelConfig(nameContext, "getContext(...)");
        nameConfig.container = get_viewBox();
        nameConfig.typeface = ThemeHelpers.getBoldTypeface();
        primaryLabel = new LabelView(nameContext, nameConfig);
        Context textContext = getContext();
        LabelConfig textConfig = ViewFactory.createLabelConfig(textContext, "getContext(...)");
        textConfig.container = get_viewBox();
        // The last-message preview is limited to one line.
        textConfig.maxLines = 1;
        secondaryLabel = new LabelView(textContext, textConfig);
        Context timestampContext = getContext();
        LabelConfig timestampConfig = ViewFactory.createLabelConfig(timestampContext, "getContext(...)");
        timestampConfig.container = get_viewBox();
        timestampConfig.textStyle = TextStyle.h4;
        timestampConfig.lineSpacing = 1.5F;
        timestampConfig.fontSize = Dimens.fontSizeS;
        timestampConfig.marginTop = Dimens.spacing;
        tertiaryLabel = new LabelView(timestampContext, timestampConfig);
        Context badgeContext = getContext();
        Intrinsics.checkNotNullExpressionValue(badgeContext, "getContext(...)");
        // The badge is created without attributes and added to the box; its visibility and
        // position are set per container in onContainerSet.
        previewView = new BadgeView(badgeContext, null, 0);
        ViewGroup badgeBox = get_viewBox();
        BadgeView badge = (BadgeView) previewView;
        if (badge == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewBadge");
            throw null;
        }
        badgeBox.addView(badge);
        return;
            }
        }
    }
}
