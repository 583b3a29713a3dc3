package app.template;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

import app.core.Command;
import container.Container;
import app.core.AppUtils;
import app.overlay.BaseView;
import app.overlay.CustomButton;
import app.overlay.FilePreviewView;
import app.overlay.FrameParams;
import app.overlay.ViewFactory;
import app.overlay.LabelConfig;
import app.overlay.LabelView;
import app.overlay.ShapeStyle;
import app.overlay.ShapeType;
import app.overlay.StackLayoutView;
import app.providers.ThemeHelpers;
import app.theme.Dimens;
import app.theme.Icons;
import app.theme.Styles2;

import com.alsator.template.R;
import com.alsator.template.valueObjects.ContainerChatMessage;
import com.alsator.template.valueObjects.ContainerMessage;

import java.util.List;

import kotlin.collections.CollectionsKt;

public class ChatMessageView extends SeparatedListRow {

    public LabelView labelText;

    public FilePreviewView viewPhoto;

    public FilePreviewView viewFile;

    public LabelView labelTimestamp;

    public CustomButton buttonContact;

    public CustomButton buttonVCard;

    public ChatMessageView(Context context) {
        super(context);
    }

    /**
     * Throws a NullPointerException when called before setupViews has created the label.
     */
    public final LabelView get_labelText$app_release() {
        LabelView v = labelText;
        if (v != null) return v;

        throw null;
    }

    public final void set_labelText$app_release(LabelView v) {
        labelText = v;
    }

    public final FilePreviewView get_viewPhoto() {
        FilePreviewView v = viewPhoto;
        if (v != null) return v;

        throw null;
    }

    public final void set_viewPhoto(FilePreviewView v) {
        viewPhoto = v;
    }

    @Override
    public final List getChildViews() {
        // Children
        return CollectionsKt.plus(super.getChildViews(), (Iterable) CollectionsKt.listOf(get_viewPhoto(), viewFile, labelTimestamp));
    }

    @Override
    public void setupViews() {
        super.setupViews();

        Context context = getContext();
        Context context1 = getContext();

        Typeface typeface = Dimens.typeface;

        Context context2 = getContext();
        // The avatar is a fixed 25dp square; the corner radius of half its width below makes it a
        // circle.
        FrameParams frameParams = new FrameParams(0, 0,
        ThemeHelpers.dpToPx(context1, 25.0f), ThemeHelpers.dpToPx(context2, 25.0f));

        set_viewPhoto(new FilePreviewView(context, frameParams, Icons.User));
        addView(get_viewPhoto());

        // Avatar
        BaseView.applyBackground(get_viewPhoto(), Color.WHITE, 0, 0,
        get_viewPhoto().getFrame().width / 2);

        Context context3 = getContext();
        // The attachment frame starts empty; onContainerSet sizes it from the file's own
        // dimensions.
        FrameParams fileFrame = new FrameParams(0, 0, 0, 0);

        viewFile=
        new FilePreviewView(context3, fileFrame, Icons.Image);
        addView(viewFile);

        // Image
        BaseView.applyBackground(viewFile, 0, 0, 0, Dimens.radiusM);

        Context context4 = getContext();
        LabelConfig labelConfig = ViewFactory.createLabelConfig(context4, "getContext(...)");
        // The message text and both buttons are placed inside the bubble box, while the timestamp
        // is placed directly on the row so it can sit outside the bubble.
        labelConfig.container = this.get_viewBox();

        this.set_labelText$app_release(new LabelView(context4, labelConfig));

        Context context5 = getContext();
        LabelConfig timestampConfig = ViewFactory.createLabelConfig(context5, "getContext(...)");
        timestampConfig.container = this;
        timestampConfig.textStyle = Styles2.h4;
        timestampConfig.lineSpacing = 1.5f;
        timestampConfig.fontSize = Dimens.fontSizeS;

        labelTimestamp = new LabelView(context5, timestampConfig);

        Context context6 = getContext();
        ShapeStyle shapeStyle = ViewFactory.createShapeStyle(context6, "getContext(...)");
        shapeStyle.container = this.get_viewBox();
        shapeStyle.setShape(ShapeType.Solid);

        Context context7 = getContext();
        Resources resources = context7.getResources();
        String text = resources.getString(R.string.menu_contact);
        shapeStyle.label = text;

        CustomButton contactButton = new CustomButton(context6, shapeStyle);
        buttonContact = contactButton;
        contactButton.setOnClickListener(this);

        Context context8 = getContext();
        ShapeStyle vCardStyle = ViewFactory.createShapeStyle(context8, "getContext(...)");
        vCardStyle.container = this.get_viewBox();
        vCardStyle.setShape(ShapeType.Solid);

        Context context9 = getContext();
        Resources vCardResources = context9.getResources();
        String vCardText = vCardResources.getString(R.string.menu_v_card);
        vCardStyle.label = vCardText;

        CustomButton vCardButton = new CustomButton(context8, vCardStyle);

        buttonVCard = vCardButton;
        vCardButton.setOnClickListener(this);
    }

    @Override
    public void onContainerSet(Container container) {
        // Rows are reused, so the avatar and attachment are cleared and hidden first; otherwise a
        // previous message's images would show when the new container has none or is not a chat
        // message.
        this.get_viewPhoto().setFile(null);
        this.get_viewPhoto().reload();
        this.get_viewPhoto().setVisibility(View.GONE);

        viewFile.setFile(null);
        viewFile.reload();
        viewFile.setVisibility(View.GONE);

        int y = 0;
        Container current = getContainer();
        ContainerChatMessage value = current instanceof ContainerChatMessage ?
                (ContainerChatMessage)current : null;
        if(value == null)
            return;

        // Bubble width is the row width less the horizontal padding, the avatar width and five
        // spacing units, whether or not the avatar ends up shown.
        int contentWidth = getBounds().width - getPadding().startY - getPadding().endY
                - get_viewPhoto().getFrame().width - Dimens.spacing * 5;
        if (value.file != null) { // if has file attachment..
            Integer width = value.file.width;
            // An attachment is laid out only when its width is positive and its height is known,
            // since the width is the divisor below; otherwise the bubble starts at y = 0 as if
            // there were no file.
            if (width != null && width > 0 && value.file.height != null){
                FrameParams frame = new FrameParams(0, 0, contentWidth, 0);
                Integer height = value.file.height;
                Integer width1 = value.file.width;
                // keep the attachment's aspect ratio
                frame.height = (int)((float) frame.width / width1 * height);

                // Image
                viewFile.setFile(value.file);
                viewFile.setFrame(frame);
                viewFile.load();
                viewFile.setVisibility(View.VISIBLE);

                y = viewFile.getFrame().bottom() + Dimens.spacing;
            }
        }
        // The bubble starts just below the attachment, or at the top when none is shown; its
        // height of 0 is filled by relayout further down.
        get_viewBox().setFrame(new FrameParams(0, y, contentWidth, 0));

        int nextTop = 0;

        get_labelText$app_release().setVisibility(value.text == null ? View.GONE : View.VISIBLE);
        if (get_labelText$app_release().getVisibility() == View.VISIBLE) {
            LabelView labelText = this.get_labelText$app_release();
                SeparatedListRow.fitLabelToWidth(
                labelText,
                value.text,
                this.get_viewBox().getBounds().width - StackLayoutView.defaultSpacing * 2);

                this.get_labelText$app_release().setFrame(this.get_labelText$app_release().getBounds().translate(
                StackLayoutView.defaultSpacing, 0));
                nextTop = this.get_labelText$app_release().getFrame().bottom();
        }

        // Calling the command with true only asks whether it can run; it is run for real with
        // false in onButtonClick.
        buttonContact.setVisibility(value.caption != null && value.caption.execute(null, true) ? View.VISIBLE : View.GONE);

        // CTA button
        if (buttonContact.getVisibility() == View.VISIBLE) {
            int buttonTop = nextTop + Dimens.spacing * 2;
            // Button
            buttonContact.setFrame(
                    new FrameParams(
                StackLayoutView.defaultSpacing,
                buttonTop,
                this.get_viewBox().getBounds().width - StackLayoutView.defaultSpacing * 2,
                buttonContact.getFrame().height)
            );

            nextTop = buttonContact.getFrame().bottom();
        }

        buttonVCard.setVisibility(value.note != null && value.note.execute(null, true) ? View.VISIBLE : View.GONE);

        // CTA button2
        if (buttonVCard.getVisibility() == View.VISIBLE) {
            int vCardTop = nextTop + Dimens.spacing * 2;
            // Button
            buttonVCard.setFrame(
                    new FrameParams(
                StackLayoutView.defaultSpacing,
                vCardTop,
                this.get_viewBox().getBounds().width - StackLayoutView.defaultSpacing * 2,
                buttonVCard.getFrame().height)
            );
        }

        this.get_viewBox().relayout();
        // The bubble is hidden when relayout leaves it with no height, so an attachment-only
        // message shows no empty bubble.
        this.get_viewBox().setVisibility(this.get_viewBox().getFrame().height == 0 ? View.GONE : View.VISIBLE);
        labelTimestamp.setVisibility(value.sentAt == null ? View.GONE : View.VISIBLE);
        if (labelTimestamp.getVisibility() == View.VISIBLE) {
            Context context = this.getContext();

            SeparatedListRow.fitLabelToWidth(
                labelTimestamp,
                AppUtils.formatRelativeTime(context, value.sentAt),
                this.getBounds().width - getPadding().startY - getPadding().endY
                );
        }

        // A pinned message sits flush right in a black bubble with white text and no avatar; other
        // messages sit left, after the avatar and a gap, in a white bubble with black text.
        if (value.pinned) {
            BaseView.applyBackground(
              get_viewBox(),
              Color.BLACK,
              0, 0,
              Dimens.radiusM);
                // The x offset is the row width less the right padding and the bubble width, so the
                // bubble's right edge lands at the right padding.
                get_viewBox().setFrame(
                get_viewBox().getBounds().translate(
                getBounds().width - getPadding().endY - get_viewBox().getFrame().width,
                get_viewBox().getFrame().topMargin));

                get_labelText$app_release().setTextColor(Color.WHITE);

                // The timestamp is right-aligned with the bubble; in the other branch it is
                // left-aligned with it.
                labelTimestamp.setFrame(
                labelTimestamp.getBounds().translate(
                get_viewBox().getFrame().right() - labelTimestamp.getFrame().width,
                0));

        }
        else  {
            get_viewPhoto().setFile(value.sender != null ? value.sender.photo : null);
            this.get_viewPhoto().setFrame(this.get_viewPhoto().getBounds().translate(
              StackLayoutView.defaultSpacing,
              0));

            get_viewPhoto().load();
            get_viewPhoto().setVisibility(View.VISIBLE);

            BaseView.applyBackground(
              this.get_viewBox(),
              Color.WHITE,
              0, 0,
              Dimens.radiusM);

              get_viewBox().setFrame(
              get_viewBox().getBounds().translate(
              get_viewPhoto().getFrame().right() + Dimens.spacing,
              get_viewBox().getFrame().topMargin));

              get_labelText$app_release().setTextColor(Color.BLACK);

              labelTimestamp.setFrame(
              labelTimestamp.getBounds().translate(
              get_viewBox().getFrame().leftMargin, 0));
        }

        // The attachment takes the bubble's final x so both share one left edge in either branch.
        BaseView fileView = viewFile;
        fileView.setFrame(viewFile.getBounds().translate(
        get_viewBox().getFrame().leftMargin,
        viewFile.getFrame().topMargin
        ));

        BaseView labelTimestamp = this.labelTimestamp;
        FrameParams timestampFrame = labelTimestamp.getFrame();
        // The timestamp goes half a spacing unit below the bubble, or below the attachment when
        // the bubble is hidden.
        BaseView anchor = this.get_viewBox().getVisibility() == View.GONE ? this.viewFile : this.get_viewBox();
        labelTimestamp.setFrame(timestampFrame.translate(0, anchor.getFrame().bottom() + Dimens.spacing / 2));
    }

    @Override
    public void layoutSeparators() {
        super.layoutSeparators();
        // The separator layout has set the row height by now, so the avatar is moved to the row's
        // bottom edge, beside the last line of the message.
        if (get_viewPhoto().getVisibility() == View.VISIBLE) {
            get_viewPhoto().setFrame(
                get_viewPhoto().getBounds().translate(get_viewPhoto().getFrame().leftMargin,
                getBounds().height - get_viewPhoto().getFrame().height));
        }
    }

    @Override
    public void onButtonClick(View button) {
        super.onButtonClick(button);
        Container container = this.getContainer();
        ContainerMessage value = container instanceof ContainerChatMessage ?
                (ContainerChatMessage)container : null;
        if(value == null) {
            return;
        }

        // Each button runs its own command for real, after which onLoaded enables or disables both
        // buttons again, since running a command can change whether it can still run.
        if (button == buttonContact) {
            Command command = value.caption;
            if (command != null) {
                command.execute(null, false);
            }
        } else if (button == buttonVCard) {
            Command noteCommand = value.note;
            if (noteCommand != null) {
                noteCommand.execute(null, false);
            }
        }

        this.onLoaded();
    }

    @Override
    public void onLoaded() {
        Container container = this.getContainer();
        ContainerMessage value = container instanceof ContainerMessage ?
                (ContainerMessage)container : null;

        // This checks ContainerMessage rather than ContainerChatMessage, so any message container
        // can drive the enabled state; with no container both buttons are disabled.
        buttonContact.setEnabled(value != null && value.caption != null && value.caption.execute(null, true));
        buttonVCard.setEnabled(value != null && value.note != null && value.note.execute(null, true));
    }
}
