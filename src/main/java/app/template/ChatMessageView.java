/*
 * Renders one chat message as a list row with an optional image attachment, a bubble (the view
 * box) holding text and up to two command buttons, a relative timestamp and a sender avatar.
 * setupViews builds the child views once, and it must run before the getters are used, because
 * they throw on null fields. onContainerSet clears the previous images and stacks the attachment,
 * text and buttons from the top down. It then places the bubble on the right in black for pinned
 * messages, or in white beside the avatar otherwise. layoutSeparators moves the avatar to the row
 * bottom, and button clicks run the message's commands and then refresh enablement through
 * onLoaded.
 */
package app.template;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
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
import app.theme.TextStyle;

import com.alsator.template.R;
import com.alsator.template.valueObjects.ContainerChatMessage;
import com.alsator.template.valueObjects.ContainerMessage;

import java.util.List;

import kotlin.collections.CollectionsKt;

public class ChatMessageView extends SeparatedListRow {

    /**
     * Message body, configured with the view box as its container, unlike the timestamp, which
     * uses the row itself.
     */
    public LabelView labelText;

    /**
     * Sender avatar, shown only for messages that are not pinned and bottom-aligned in
     * layoutSeparators.
     */
    public FilePreviewView viewPhoto;

    /**
     * Attachment preview, which starts at zero size and only gets a real frame when the attached
     * file has a usable width and height.
     */
    public FilePreviewView viewFile;

    /**
     * Relative send time, placed under the bubble, or under the attachment when the bubble is
     * hidden.
     */
    public LabelView labelTimestamp;

    /**
     * Both buttons use this row as their click listener, so taps arrive in onButtonClick, which
     * tells them apart by identity.
     */
    public CustomButton buttonContact;

    public CustomButton buttonVCard;

    public ChatMessageView(Context context) {
        super(context);
    }

    /**
     * Throws a NullPointerException (throw null) until setupViews has assigned the label, so it
     * must not be called earlier.
     */
    public final LabelView getLabelText() {
        LabelView label = labelText;
        if (label != null) return label;

        throw null;
    }

    public final void setLabelText(LabelView label) {
        labelText = label;
    }

    /**
     * Same contract as getLabelText: it fails with a NullPointerException before setupViews runs.
     */
    public final FilePreviewView getViewPhoto() {
        FilePreviewView photo = viewPhoto;
        if (photo != null) return photo;

        throw null;
    }

    public final void setViewPhoto(FilePreviewView photo) {
        viewPhoto = photo;
    }

    /**
     * Adds the avatar, attachment and timestamp to the parent's children, and calling it before
     * setupViews throws through getViewPhoto.
     */
    @Override
    public final List getChildViews() {
        // Children
        return CollectionsKt.plus(super.getChildViews(), (Iterable) CollectionsKt.listOf(getViewPhoto(), viewFile, labelTimestamp));
    }

    @Override
    public void setupViews() {
        super.setupViews();

        Context context = getContext();


        // Fixed 25dp square avatar, whose half width is used below as the corner radius of its
        // white background.
        FrameParams frameParams = new FrameParams(0, 0,
        ThemeHelpers.dpToPx(context, 25.0f), ThemeHelpers.dpToPx(context, 25.0f));

        setViewPhoto(new FilePreviewView(context, frameParams, Icons.User));
        addView(getViewPhoto());

        // Avatar
        BaseView.applyBackground(getViewPhoto(), Color.WHITE, 0, 0,
        getViewPhoto().getFrame().width / 2);

        // Zero-sized until onContainerSet computes a frame from the attachment's dimensions.
        FrameParams fileFrame = new FrameParams(0, 0, 0, 0);

        viewFile=
        new FilePreviewView(context, fileFrame, Icons.Image);
        addView(viewFile);

        // Image
        BaseView.applyBackground(viewFile, 0, 0, 0, Dimens.radiusM);

        // The text label uses default label settings, with only its container changed to the view
        // box.
        LabelConfig labelConfig = ViewFactory.createLabelConfig(context, "getContext(...)");
        labelConfig.container = this.get_viewBox();

        this.setLabelText(new LabelView(context, labelConfig));

        // The timestamp uses the row as its container, with a smaller h4 style and 1.5 line
        // spacing.
        LabelConfig timestampConfig = ViewFactory.createLabelConfig(context, "getContext(...)");
        timestampConfig.container = this;
        timestampConfig.textStyle = TextStyle.h4;
        timestampConfig.lineSpacing = 1.5f;
        timestampConfig.fontSize = Dimens.fontSizeS;

        labelTimestamp = new LabelView(context, timestampConfig);

        // The contact and vCard buttons are built the same way: a solid shape in the view box,
        // labelled from a string resource.
        ShapeStyle shapeStyle = ViewFactory.createShapeStyle(context, "getContext(...)");
        shapeStyle.container = this.get_viewBox();
        shapeStyle.setShape(ShapeType.Solid);

        Resources resources = context.getResources();
        String text = resources.getString(R.string.menu_contact);
        shapeStyle.label = text;

        CustomButton contactButton = new CustomButton(context, shapeStyle);
        buttonContact = contactButton;
        contactButton.setOnClickListener(this);

        ShapeStyle vCardStyle = ViewFactory.createShapeStyle(context, "getContext(...)");
        vCardStyle.container = this.get_viewBox();
        vCardStyle.setShape(ShapeType.Solid);

        Resources vCardResources = context.getResources();
        String vCardText = vCardResources.getString(R.string.menu_v_card);
        vCardStyle.label = vCardText;

        CustomButton vCardButton = new CustomButton(context, vCardStyle);

        buttonVCard = vCardButton;
        vCardButton.setOnClickListener(this);
    }

    @Override
    public void onContainerSet(Container container) {
        // Both images are cleared first so content from a previously bound message does not stay
        // visible, and they are shown again only if the new message needs them.
        this.getViewPhoto().setFile(null);
        this.getViewPhoto().reload();
        this.getViewPhoto().setVisibility(View.GONE);

        viewFile.setFile(null);
        viewFile.reload();
        viewFile.setVisibility(View.GONE);

        // Vertical offset of the bubble, which stays 0 when there is no sizable attachment.
        int y = 0;
        Container current = getContainer();
        ContainerChatMessage message = current instanceof ContainerChatMessage ?
                (ContainerChatMessage)current : null;
        // A non-chat container leaves the row with both images hidden and nothing else laid out.
        if(message == null)
            return;

        // Width shared by the attachment and the bubble: row width less both paddings, the avatar
        // and five spacings, e.g. 400 - 16 - 16 - 50 - 5*8 = 278.
        int contentWidth = getBounds().width - getPadding().startY - getPadding().endY
                - getViewPhoto().getFrame().width - Dimens.spacing * 5;
        if (message.file != null) { // if has file attachment..
            Integer width = message.file.width;
            // Width must be positive because it is the divisor below, and a missing height also
            // skips the attachment.
            if (width != null && width > 0 && message.file.height != null){
                // The attachment fills contentWidth and scales its height by the same factor, e.g.
                // 278 wide for a 1000x750 image gives 278/1000*750 = 208.5, truncated to 208.
                FrameParams frame = new FrameParams(0, 0, contentWidth, 0);
                Integer height = message.file.height;
                // keep the attachment's aspect ratio
                frame.height = (int)((float) frame.width / width * height);

                // Image
                viewFile.setFile(message.file);
                viewFile.setFrame(frame);
                viewFile.load();
                viewFile.setVisibility(View.VISIBLE);

                // The bubble starts one spacing below the attachment.
                y = viewFile.getFrame().bottom() + Dimens.spacing;
            }
        }
        // Height starts at 0, and if it is still 0 after the relayout below, the bubble is hidden.
        get_viewBox().setFrame(new FrameParams(0, y, contentWidth, 0));

        // Bottom of the last child placed in the bubble, so each following button stacks below it.
        int nextTop = 0;

        getLabelText().setVisibility(message.text == null ? View.GONE : View.VISIBLE);
        if (getLabelText().getVisibility() == View.VISIBLE) {
            LabelView labelText = this.getLabelText();
                // Text wraps to the bubble width less one default spacing on each side, then
                // shifts right by one default spacing to leave that margin on the left.
                SeparatedListRow.fitLabelToWidth(
                labelText,
                message.text,
                this.get_viewBox().getBounds().width - StackLayoutView.defaultSpacing * 2);

                this.getLabelText().setFrame(this.getLabelText().getBounds().translate(
                StackLayoutView.defaultSpacing, 0));
                nextTop = this.getLabelText().getFrame().bottom();
        }

        // The button is shown only when the command exists and execute(null, true) returns true,
        // while the click path calls it with false.
        buttonContact.setVisibility(message.contactCommand != null && message.contactCommand.execute(null, true) ? View.VISIBLE : View.GONE);

        // CTA button
        if (buttonContact.getVisibility() == View.VISIBLE) {
            // Two spacings of gap above the button, which keeps its current height and spans the
            // bubble less its side margins.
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

        // The vCard button stacks under the contact button if that is visible, otherwise under the
        // text, or else at the bubble top.
        buttonVCard.setVisibility(message.vCardCommand != null && message.vCardCommand.execute(null, true) ? View.VISIBLE : View.GONE);

        // vCard button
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
        // A bubble still 0 high after relayout is hidden, so an attachment-only message shows no
        // empty box.
        this.get_viewBox().setVisibility(this.get_viewBox().getFrame().height == 0 ? View.GONE : View.VISIBLE);
        labelTimestamp.setVisibility(message.sentAt == null ? View.GONE : View.VISIBLE);
        if (labelTimestamp.getVisibility() == View.VISIBLE) {
            Context context = this.getContext();

            // The timestamp may use the full row width inside the padding, not just the bubble
            // width.
            SeparatedListRow.fitLabelToWidth(
                labelTimestamp,
                AppUtils.formatRelativeTime(context, message.sentAt),
                this.getBounds().width - getPadding().startY - getPadding().endY
                );
        }

        // Pinned messages get a black bubble with white text and keep the avatar hidden from the
        // reset, while others get a white bubble with black text beside the avatar.
        if (message.pinned) {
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

                getLabelText().setTextColor(Color.WHITE);

                // Right-aligns the timestamp with the bubble's right edge.
                labelTimestamp.setFrame(
                labelTimestamp.getBounds().translate(
                get_viewBox().getFrame().right() - labelTimestamp.getFrame().width,
                0));

        }
        else  {
            // With no sender the avatar gets a null file but is still made visible.
            getViewPhoto().setFile(message.sender != null ? message.sender.photo : null);
            this.getViewPhoto().setFrame(this.getViewPhoto().getBounds().translate(
              StackLayoutView.defaultSpacing,
              0));

            getViewPhoto().load();
            getViewPhoto().setVisibility(View.VISIBLE);

            BaseView.applyBackground(
              this.get_viewBox(),
              Color.WHITE,
              0, 0,
              Dimens.radiusM);

              // The bubble starts one spacing right of the avatar's right edge.
              get_viewBox().setFrame(
              get_viewBox().getBounds().translate(
              getViewPhoto().getFrame().right() + Dimens.spacing,
              get_viewBox().getFrame().topMargin));

              getLabelText().setTextColor(Color.BLACK);

              labelTimestamp.setFrame(
              labelTimestamp.getBounds().translate(
              get_viewBox().getFrame().leftMargin, 0));
        }

        // The attachment moves horizontally with the bubble and keeps its top, so it lines up with
        // the bubble in both layouts.
        BaseView fileView = viewFile;
        fileView.setFrame(viewFile.getBounds().translate(
        get_viewBox().getFrame().leftMargin,
        viewFile.getFrame().topMargin
        ));

        BaseView labelTimestamp = this.labelTimestamp;
        FrameParams timestampFrame = labelTimestamp.getFrame();
        // When the bubble is hidden, the timestamp is positioned under the attachment instead.
        BaseView anchor = this.get_viewBox().getVisibility() == View.GONE ? this.viewFile : this.get_viewBox();
        // Shifts the current frame down by the anchor's bottom plus half a spacing,
        // integer-divided, e.g. a spacing of 5 gives a 2 pixel gap.
        labelTimestamp.setFrame(timestampFrame.translate(0, anchor.getFrame().bottom() + Dimens.spacing / 2));
    }

    @Override
    public void layoutSeparators() {
        super.layoutSeparators();
        // Keeps the avatar's x and sets its top to the row height minus its own height, e.g. 300 -
        // 50 = 250, so it sits on the bottom edge after the parent's separator layout.
        if (getViewPhoto().getVisibility() == View.VISIBLE) {
            getViewPhoto().setFrame(
                getViewPhoto().getBounds().translate(getViewPhoto().getFrame().leftMargin,
                getBounds().height - getViewPhoto().getFrame().height));
        }
    }

    @Override
    public void onButtonClick(View button) {
        super.onButtonClick(button);
        Container container = this.getContainer();
        // Any non-chat container ends the handler after the parent's handling, without running
        // commands or refreshing the buttons.
        ContainerMessage message = container instanceof ContainerChatMessage ?
                (ContainerChatMessage)container : null;
        if(message == null) {
            return;
        }

        if (button == buttonContact) {
            Command command = message.contactCommand;
            if (command != null) {
                // Passes false, unlike the visibility and enabled checks, which pass true.
                command.execute(null, false);
            }
        } else if (button == buttonVCard) {
            Command noteCommand = message.vCardCommand;
            if (noteCommand != null) {
                noteCommand.execute(null, false);
            }
        }

        // Refreshes the enabled state, since the command may now report differently.
        this.onLoaded();
    }

    @Override
    public void onLoaded() {
        // Accepts any ContainerMessage, not just chat messages, and with none both buttons are
        // disabled, while visibility stays as onContainerSet left it.
        Container container = this.getContainer();
        ContainerMessage message = container instanceof ContainerMessage ?
                (ContainerMessage)container : null;

        buttonContact.setEnabled(message != null && message.contactCommand != null && message.contactCommand.execute(null, true));
        buttonVCard.setEnabled(message != null && message.vCardCommand != null && message.vCardCommand.execute(null, true));
    }
}
