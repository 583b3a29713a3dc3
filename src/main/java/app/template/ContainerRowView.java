package app.template;

import android.content.Context;
import android.graphics.Typeface;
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
import app.theme.Styles2;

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
    public FilePreviewView imageView;
    public LabelView primaryLabel;
    public LabelView secondaryLabel;
    public LabelView tertiaryLabel;
    public BaseView previewView;
    public final int variant;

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
            Intrinsics.throwUninitializedPropertyAccessException("_viewFilePreview");
            throw null;
        }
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
        View arrow = primaryLabel;
        if (arrow == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewArrow");
            throw null;
        }
        arrow.setVisibility(8);
        FilePreviewView icon = imageView;
        if (icon == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewIcon");
            throw null;
        }
        icon.reload();
        FilePreviewView icon1 = imageView;
        if (icon1 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewIcon");
            throw null;
        }
        icon1.setFile(null);
        View iconView = imageView;
        if (iconView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewIcon");
            throw null;
        }
        iconView.setVisibility(8);
        View labelIcon = secondaryLabel;
        if (labelIcon == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_labelIcon");
            throw null;
        }
        labelIcon.setVisibility(8);
        FilePreviewView preview = (FilePreviewView) previewView;
        if (preview == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewFilePreview");
            throw null;
        }
        preview.reload();
        FilePreviewView preview3 = (FilePreviewView) previewView;
        if (preview3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewFilePreview");
            throw null;
        }
        preview3.setFile(null);
        View previewShown = (FilePreviewView) previewView;
        if (previewShown == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewFilePreview");
            throw null;
        }
        previewShown.setVisibility(8);
        Container container = getContainer();
        if (container != null) {
            if (container.file != null) {
                // File containers show only the full-width preview, scaled to the file's aspect ratio
                get_viewBox().setVisibility(8);
                int width = getBounds().width;
                FrameParams frame = new FrameParams(0, 0, width, 0);
                ContainerFile file = container.file;
                int intValue;
                Integer integer;
                if (file != null && (integer = file.width) != null) {
                    intValue = integer;
                } else {
                    intValue = 0;
                }
                if (intValue > 0) {
                    ContainerFile file1 = container.file;
                    if ((file1 != null ? file1.height : null) != null) {
                        float frameWidth = frame.width;
                        Intrinsics.checkNotNull(file1);
                        Integer integer1 = file1.width;
                        Intrinsics.checkNotNull(integer1);
                        float ratio = frameWidth / integer1.intValue();
                        ContainerFile file2 = container.file;
                        Intrinsics.checkNotNull(file2);
                        Integer integer2 = file2.height;
                        Intrinsics.checkNotNull(integer2);
                        frame.height = (int) (ratio * integer2.intValue());
                    }
                }
                BaseView previewBase = (FilePreviewView) previewView;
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
                View previewVisible = (FilePreviewView) previewView;
                if (previewVisible == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_viewFilePreview");
                    throw null;
                }
                previewVisible.setVisibility(0);
            } else {
                get_viewBox().setVisibility(0);
                BaseView arrowBase = primaryLabel;
                if (arrowBase == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_viewArrow");
                    throw null;
                }
                FrameParams bounds = arrowBase.getBounds();
                int width = get_viewBox().getBounds().width;
                int offset = ((StackLayoutView) null).defaultSpacing;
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
                boolean inverted = this.colorsInverted;
                int fallbackColor = -1;
                arrowLabel.setTextColor(inverted ? -1 : -16777216);
                View arrowShown = primaryLabel;
                if (arrowShown == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_viewArrow");
                    throw null;
                }
                arrowShown.setVisibility(0);
                // Left offset of the title grows past the icon glyph or the icon image, when present
                int iconRight;
                int gap;
                if (container.getValue("IconCode") != null) {
                    View labelIcon1 = secondaryLabel;
                    if (labelIcon1 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("_labelIcon");
                        throw null;
                    }
                    labelIcon1.setVisibility(0);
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
                    Integer integer = container.iconColor;
                    int intValue;
                    if (integer != null) {
                        intValue = integer;
                    } else {
                        Typeface typeface = ((Dimens) null).typeface;
                        intValue = -16777216;
                    }
                    iconColorLabel.setTextColor(intValue);
                    LabelView iconBackgroundLabel = secondaryLabel;
                    if (iconBackgroundLabel == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("_labelIcon");
                        throw null;
                    }
                    Integer integer1 = container.iconBackgroundColor;
                    int iconBackground = integer1 != null ? integer1.intValue() : Dimens.accentColor;
                    Typeface typeface1 = ((Dimens) null).typeface;
                    BaseView.applyBackground(iconBackgroundLabel, iconBackground, 0, 0, Dimens.radiusM);
                    BaseView labelIconFrame = secondaryLabel;
                    if (labelIconFrame == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("_labelIcon");
                        throw null;
                    }
                    iconRight = labelIconFrame.getFrame().right();
                    gap = ((Dimens) null).spacing;
                    offset = gap * 2 + iconRight;
                } else if (container.icon != null) {
                    BaseView iconFrameBase = imageView;
                    if (iconFrameBase == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("_viewIcon");
                        throw null;
                    }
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
                    iconShown.setVisibility(0);
                    BaseView iconFrame = imageView;
                    if (iconFrame == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("_viewIcon");
                        throw null;
                    }
                    iconRight = iconFrame.getFrame().right();
                    gap = ((Dimens) null).spacing;
                    offset = gap * 2 + iconRight;
                }
                BaseView arrowEdge = primaryLabel;
                if (arrowEdge == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_viewArrow");
                    throw null;
                }
                int titleWidth = arrowEdge.getFrame().leftMargin - ((Dimens) null).spacing * 2 - offset;
                LabelView titleLabel = tertiaryLabel;
                if (titleLabel == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_labelTitle");
                    throw null;
                }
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
                titleColor.setTextColor(!inverted ? -16777216 : fallbackColor);
                View titleShown = tertiaryLabel;
                if (titleShown == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_labelTitle");
                    throw null;
                }
                titleShown.setVisibility(0);
            }
        }
        return;
            }
            default: {
        FilePreviewView image = imageView;
        if (image == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewPhoto");
            throw null;
        }
        image.setFile(null);
        FilePreviewView image1 = imageView;
        if (image1 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewPhoto");
            throw null;
        }
        image1.reload();
        Container container = getContainer();
        ContainerInboxUser user;
        if (container instanceof ContainerInboxUser) {
            user = (ContainerInboxUser) container;
        } else {
            user = null;
        }
        if (user != null) {
            FilePreviewView image2 = imageView;
            if (image2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_viewPhoto");
                throw null;
            }
            image2.setFile(user.photo);
            BaseView imageFrame = imageView;
            if (imageFrame == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_viewPhoto");
                throw null;
            }
            FrameParams bounds = imageFrame.getBounds();
            int offset = ((StackLayoutView) null).defaultSpacing;
            imageFrame.setFrame(bounds.translate(offset, 0));
            FilePreviewView image3 = imageView;
            if (image3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_viewPhoto");
                throw null;
            }
            image3.load();
            BaseView imageRight = imageView;
            if (imageRight == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_viewPhoto");
                throw null;
            }
            int textLeft = imageRight.getFrame().right() + ((Dimens) null).spacing;
            View badge = (BadgeView) previewView;
            if (badge == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_viewBadge");
                throw null;
            }
            badge.setVisibility(user.unreadCount != 0 ? 0 : 8);
            BaseView badgeFrame = (BadgeView) previewView;
            if (badgeFrame == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_viewBadge");
                throw null;
            }
            int frameDefault = ((FrameParams) null).UNSET;
            badgeFrame.setFrame(Frames.emptyRect());
            View badgeShown = (BadgeView) previewView;
            if (badgeShown == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_viewBadge");
                throw null;
            }
            if (badgeShown.getVisibility() == 0) {
                BadgeView badgeView = (BadgeView) previewView;
                if (badgeView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_viewBadge");
                    throw null;
                }
                badgeView.setValue(String.valueOf(user.unreadCount));
                BaseView badgeBase = (BadgeView) previewView;
                if (badgeBase == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_viewBadge");
                    throw null;
                }
                FrameParams badgeBounds = badgeBase.getBounds();
                int badgeX = get_viewBox().getBounds().width - offset;
                BaseView badgeCheck = (BadgeView) previewView;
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
            View badgeVisible = (BadgeView) previewView;
            if (badgeVisible == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_viewBadge");
                throw null;
            }
            int nameWidth;
            if (badgeVisible.getVisibility() != 0) {
                nameWidth = get_viewBox().getBounds().width - offset - textLeft;
            } else {
                BaseView badgeFrame2 = (BadgeView) previewView;
                if (badgeFrame2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_viewBadge");
                    throw null;
                }
                nameWidth = badgeFrame2.getFrame().leftMargin - ((Dimens) null).spacing - textLeft;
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
            SeparatedListRow.fitLabelToWidth(timestampLabel, AppUtils.formatRelativeTime(context, message != null ? message.sentAt : null), get_viewBox().getBounds().width - textLeft - offset);
            BaseView timestampFrame = tertiaryLabel;
            if (timestampFrame == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelTimestamp");
                throw null;
            }
            FrameParams bounds1 = timestampFrame.getBounds();
            int rightEdge = get_viewBox().getBounds().width - offset;
            BaseView timestampWidth = tertiaryLabel;
            if (timestampWidth == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelTimestamp");
                throw null;
            }
            int timestampX = rightEdge - timestampWidth.getFrame().width;
            BaseView nameBase = primaryLabel;
            if (nameBase == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelName");
                throw null;
            }
            int nameBottom = nameBase.getFrame().bottom();
            BaseView badgeFrame3 = (BadgeView) previewView;
            if (badgeFrame3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_viewBadge");
                throw null;
            }
            timestampFrame.setFrame(bounds1.translate(timestampX, Math.max(nameBottom, badgeFrame3.getFrame().bottom())));
            // Preview text: the message text, a resource string for attachments, or a blank line
            ContainerMessage message1 = user.lastMessage;
            String text;
            if (message1 != null) {
                text = message1.text;
            } else {
                text = null;
            }
            if (text == null) {
                if ((message1 != null ? message1.file : null) != null) {
                    Context context1 = getContext();
                    Intrinsics.checkNotNullExpressionValue(context1, "getContext(...)");
                    text = context1.getResources().getString(2131624024);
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
            BaseView timestampFrame1 = tertiaryLabel;
            if (timestampFrame1 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelTimestamp");
                throw null;
            }
            SeparatedListRow.fitLabelToWidth(textLabel, text, timestampFrame1.getFrame().leftMargin - textLeft - Dimens.spacing);
            BaseView textFrame = secondaryLabel;
            if (textFrame == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelText");
                throw null;
            }
            FrameParams bounds2 = textFrame.getBounds();
            BaseView nameFrame3 = primaryLabel;
            if (nameFrame3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelName");
                throw null;
            }
            int nameBottom2 = nameFrame3.getFrame().bottom();
            textFrame.setFrame(bounds2.translate(textLeft, ((Dimens) null).spacing / 2 + nameBottom2));
            BaseView textFrame2 = secondaryLabel;
            if (textFrame2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelText");
                throw null;
            }
            int textBottom = textFrame2.getFrame().bottom();
            BaseView timestampFrame2 = tertiaryLabel;
            if (timestampFrame2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelTimestamp");
                throw null;
            }
            int maxBottom = Math.max(textBottom, timestampFrame2.getFrame().bottom());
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
            BaseView nameFrame4 = primaryLabel;
            if (nameFrame4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelName");
                throw null;
            }
            nameFrame4.setFrame(nameFrame4.getFrame().translate(0, offsetY));
            BaseView textFrame3 = secondaryLabel;
            if (textFrame3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelText");
                throw null;
            }
            textFrame3.setFrame(textFrame3.getFrame().translate(0, offsetY));
            BaseView timestampCenter = tertiaryLabel;
            if (timestampCenter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelTimestamp");
                throw null;
            }
            int timestampCenterX = timestampCenter.getCenter().x;
            BaseView textFrame4 = secondaryLabel;
            if (textFrame4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_labelText");
                throw null;
            }
            int textCenterY = textFrame4.getCenter().y;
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
        if (get_viewBox().getVisibility() == 0) {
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
        labelConfig.setIcon(((Icons) null).ChevronRight);
        labelConfig.fontSize = Dimens.fontSizeXl;
        primaryLabel = new LabelView(context, labelConfig);
        Context context1 = getContext();
        Intrinsics.checkNotNullExpressionValue(context1, "getContext(...)");
        Typeface typeface = ((Dimens) null).typeface;
        Context context2 = getContext();
        Intrinsics.checkNotNullExpressionValue(context2, "getContext(...)");
        int width = ThemeHelpers.dpToPx(context2, 28.0F);
        Context context3 = getContext();
        Intrinsics.checkNotNullExpressionValue(context3, "getContext(...)");
        int height = ThemeHelpers.dpToPx(context3, 28.0F);
        FrameParams frame = new FrameParams(0, 0, width, height);
        Icons icon = ((Icons) null).Image;
        imageView = new FilePreviewView(context1, frame, icon);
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
        BaseView.applyBackground(imageChecked, 0, 0, 0, Dimens.radiusM);
        Context context4 = getContext();
        LabelConfig labelConfig1 = ViewFactory.createLabelConfig(context4, "getContext(...)");
        labelConfig1.container = get_viewBox();
        labelConfig1.setIcon(((Icons) null).FontAwesomeUnknown);
        labelConfig1.gravity = 17;
        LabelView iconLabel = secondaryLabel = new LabelView(context4, labelConfig1);
        BaseView imageBase = imageView;
        if (imageBase == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewIcon");
            throw null;
        }
        iconLabel.setFrame(imageBase.getFrame());
        Context context5 = getContext();
        LabelConfig labelConfig3 = ViewFactory.createLabelConfig(context5, "getContext(...)");
        labelConfig3.container = get_viewBox();
        labelConfig3.textStyle = Styles2.copyMedium;
        labelConfig3.lineSpacing = 1.5F;
        labelConfig3.marginTop = Dimens.spacing;
        tertiaryLabel = new LabelView(context5, labelConfig3);
        Context context6 = getContext();
        Intrinsics.checkNotNullExpressionValue(context6, "getContext(...)");
        FrameParams bounds = getBounds();
        Intrinsics.checkNotNullParameter(bounds, "frame");
        addView(previewView = new FilePreviewView(context6, bounds, icon));
        return;
            }
            default: {
        super.setupViews();
        Context context = getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        Typeface typeface = ((Dimens) null).typeface;
        int userSize = Dimens.spacingXxl;
        FrameParams frame = new FrameParams(0, 0, userSize, userSize);
        Icons icon = ((Icons) null).User;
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
        BaseView.applyBackground(imageChecked, Dimens.separatorColor, 0, 0, imageChecked.getFrame().width / 2);
        Context context1 = getContext();
        LabelConfig labelConfig = ViewFactory.createLabelConfig(context1, "getContext(...)");
        labelConfig.container = get_viewBox();
        labelConfig.typeface = ThemeHelpers.getBoldTypeface();
        primaryLabel = new LabelView(context1, labelConfig);
        Context context2 = getContext();
        LabelConfig labelConfig1 = ViewFactory.createLabelConfig(context2, "getContext(...)");
        labelConfig1.container = get_viewBox();
        labelConfig1.maxLines = 1;
        secondaryLabel = new LabelView(context2, labelConfig1);
        Context context3 = getContext();
        LabelConfig labelConfig3 = ViewFactory.createLabelConfig(context3, "getContext(...)");
        labelConfig3.container = get_viewBox();
        labelConfig3.textStyle = Styles2.h4;
        labelConfig3.lineSpacing = 1.5F;
        labelConfig3.fontSize = Dimens.fontSizeS;
        labelConfig3.marginTop = Dimens.spacing;
        tertiaryLabel = new LabelView(context3, labelConfig3);
        Context context4 = getContext();
        Intrinsics.checkNotNullExpressionValue(context4, "getContext(...)");
        previewView = new BadgeView(context4, null, 0);
        ViewGroup group1 = get_viewBox();
        BadgeView badge = (BadgeView) previewView;
        if (badge == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewBadge");
            throw null;
        }
        group1.addView(badge);
        return;
            }
        }
    }
}
