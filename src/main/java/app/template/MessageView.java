/*
 * Lays out one message row inside the view box: a round sender photo with the name and relative
 * time beside it, optional edit and close icons at the right of that header, then an optional file
 * preview, text and link button, and a row of like and comment buttons. setupViews creates every
 * child, and onContainerSet, which dereferences those children, positions and shows them for the
 * current ContainerMessage, stacking body parts through a running bottom edge. Each message
 * command is called with true to decide whether its control appears, and with false when the
 * control is tapped. onLoaded picks which button of each on/off pair is visible and writes the
 * count labels; onButtonClick runs a command and then calls onLoaded again.
 */
package app.template;

import android.content.Context;
import android.view.View;

import app.core.AppUtils;
import container.Container;
import com.alsator.template.valueObjects.FileType;
import com.alsator.template.valueObjects.MessageType;
import app.overlay.BaseView;
import app.overlay.CustomButton;
import app.overlay.FilePreviewView;
import app.overlay.FrameParams;
import app.overlay.ViewFactory;
import app.overlay.LabelConfig;
import app.overlay.LabelView;
import app.overlay.Point;
import app.overlay.ShapeStyle;
import app.overlay.ShapeType;
import app.overlay.StackLayoutView;
import app.providers.ThemeHelpers;
import app.theme.Dimens;
import app.theme.Icons;
import com.alsator.template.R;
import com.alsator.template.valueObjects.ContainerMessage;

import java.util.Locale;

/**
 * Displays a user profile photo, name, timestamp, message
 * text content and optional image attachments.
 */
public final class MessageView extends SeparatedListRow {
    /**
     * Upper limits for the like and comment counts shown on the buttons; onLoaded clamps each
     * count with Math.min against these.
     */
    public int maxLikeCount;
    public int maxCommentCount;

    /**
     * viewPhoto is the sender avatar in the header; viewFile is the attachment preview, hidden
     * unless the message carries a sized file.
     */
    public FilePreviewView viewPhoto;
    public FilePreviewView viewFile;
    public LabelView labelName;
    public LabelView labelTimestamp;
    public LabelView labelText;
    /**
     * Each action has an off and an on button that share one frame and one label; onLoaded shows
     * exactly one of a pair when a message is present.
     */
    public CustomButton likeButtonOff;
    public CustomButton likeButtonOn;
    public CustomButton commentButtonOff;
    public CustomButton commentButtonOn;
    public CustomButton buttonEdit;
    public CustomButton buttonClose;
    public CustomButton buttonLink;
    public CustomButton buttonUser;

    /**
     * Constructs the message view.
     *
     * @param context Context to use.
     */
    public MessageView(final Context context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void bind(final Object object) {
        // The bound object is not read; bind only resets both caps to the same value.
        final int maxCount = 999;
        this.maxLikeCount = maxCount;
        this.maxCommentCount = maxCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setupViews() {
        super.setupViews();

        // PHOTO
        {
            // The photo is a square spacingXxl on each side, placed at the origin until
            // onContainerSet moves it.
            this.viewPhoto = new FilePreviewView(getContext(), new FrameParams(0,
               0,
               Dimens.spacingXxl,
               Dimens.spacingXxl), Icons.User);
            this.get_viewBox().addView(this.viewPhoto);
            // A corner radius of half the width turns the square photo into a circle.
            BaseView.applyBackground(this.viewPhoto,
               Dimens.strokeColor,
               0,
               0,
               this.viewPhoto.getFrame().width / 2);
        }
        // LABEL NAME
        {
            LabelConfig p = ViewFactory.createLabelConfig(this.getContext(), "getContext(...)");
            p.container = this.get_viewBox();
            p.typeface = ThemeHelpers.getBoldTypeface();

            this.labelName = new LabelView(this.getContext(), p);
        }
        // LABEL TIMESTAMP
        {
            LabelConfig p = ViewFactory.createLabelConfig(this.getContext(), "getContext(...)");
            p.container = this.get_viewBox();
            p.marginTop = Dimens.spacing;
            this.labelTimestamp = new LabelView(this.getContext(), p);
        }
        // BUTTON USER
        {
            ShapeStyle p = ViewFactory.createShapeStyle(this.getContext(), "getContext(...)");
            p.container = this.get_viewBox();
            p.setShape(ShapeType.Empty);
            // An Empty shape gives a tap area with no visible drawing; onContainerSet later
            // stretches it over the whole header so a tap anywhere there runs the user command.
            this.buttonUser = new CustomButton(this.getContext(), p);
            this.buttonUser.setOnClickListener(this);
        }
        // TEXT
        {
            LabelConfig p = ViewFactory.createLabelConfig(this.getContext(), "getContext(...)");
            p.container = this.get_viewBox();
            p.visible = true;
            this.labelText = new LabelView(this.getContext(), p);
        }
        // FILE
        {
            // The preview spans the box width less defaultSpacing on both sides; its height stays
            // 0 here and is computed from the file's aspect ratio in onContainerSet.
            this.viewFile = new FilePreviewView(this.getContext(), new FrameParams(0,
               0,
               this.get_viewBox().getBounds().width - (StackLayoutView.defaultSpacing * 2),
               0), Icons.Image);
            this.get_viewBox().addView(this.viewFile);
        }
        // LINK
        {
            ShapeStyle p = ViewFactory.createShapeStyle(this.getContext(), "getContext(...)");
            p.container = this.get_viewBox();
            p.setShape(ShapeType.Solid);
            p.label = "MEASURE";
            buttonLink = new CustomButton(this.getContext(), p);
            // A tap on the link button runs the message's link command.
            buttonLink.setOnClickListener(this);
        }
        // LIKE OFF BUTTON
        {
            ShapeStyle p = ViewFactory.createShapeStyle(this.getContext(), "getContext(...)");
            p.container = this.get_viewBox();
            p.setShape(ShapeType.Icon);
            p.icon = Icons.Heart;
            p.fontSize = Dimens.fontSizeL;
            // The like label is built from maxLikeCount, so setupViews must run after bind for the
            // count to be 999. onLoaded replaces the label.
            p.label = String.format(Locale.getDefault(),
               this.getContext().getResources().getString(R.string.label_message_action_likes),
               this.maxLikeCount);

            this.likeButtonOff = new CustomButton(this.getContext(), p);
            this.likeButtonOff.setOnClickListener(this);
        }
        // LIKE ON BUTTON
        {
            ShapeStyle p = ViewFactory.createShapeStyle(this.getContext(), "getContext(...)");
            p.container = this.get_viewBox();
            p.setShape(ShapeType.Icon);
            p.icon = Icons.HeartFull;
            p.fontSize = Dimens.fontSizeL;
            // The on button copies the off button's label so the pair starts with identical text
            // before onLoaded sets the real count.
            p.label = this.likeButtonOff.getParameters().label;
            this.likeButtonOn = new CustomButton(this.getContext(), p);
            this.likeButtonOn.setOnClickListener(this);
        }
        // COMMENT OFF BUTTON
        {
            ShapeStyle p = ViewFactory.createShapeStyle(this.getContext(), "getContext(...)");
            p.container = this.get_viewBox();
            p.setShape(ShapeType.Icon);
            p.icon = Icons.Comment;
            p.fontSize = Dimens.fontSizeL;
            p.label = String.format(Locale.getDefault(),
               this.getContext().getResources().getString(R.string.label_message_action_comments),
               this.maxCommentCount);

            this.commentButtonOff = new CustomButton(this.getContext(), p);
            this.commentButtonOff.setOnClickListener(this);
        }
        // COMMENT ON BUTTON
        {
            ShapeStyle p = ViewFactory.createShapeStyle(this.getContext(), "getContext(...)");
            p.container = this.get_viewBox();
            p.setShape(ShapeType.Icon);
            p.icon = Icons.CommentFull;
            p.fontSize = Dimens.fontSizeL;
            p.label = this.commentButtonOff.getParameters().label;
            this.commentButtonOn = new CustomButton(this.getContext(), p);
            this.commentButtonOn.setOnClickListener(this);
        }
        // EDIT BUTTON
        {
            ShapeStyle p = ViewFactory.createShapeStyle(this.getContext(), "getContext(...)");
            p.container = this.get_viewBox();
            p.setShape(ShapeType.Icon);
            p.icon = Icons.Edit;
            // Edit and close get an inset that onContainerSet adds to their horizontal position
            // and layoutSeparators adds vertically.
            p.inset = StackLayoutView.defaultSpacing;
            p.fontSize = Dimens.fontSizeL;
            this.buttonEdit = new CustomButton(this.getContext(), p);
            this.buttonEdit.setOnClickListener(this);
        }
        // CLOSE BUTTON
        {
            ShapeStyle p = ViewFactory.createShapeStyle(this.getContext(), "getContext(...)");
            p.container = this.get_viewBox();
            p.setShape(ShapeType.Icon);
            p.icon = Icons.Xmark;
            p.inset = StackLayoutView.defaultSpacing;
            p.fontSize = Dimens.fontSizeL;
            this.buttonClose = new CustomButton(this.getContext(), p);
            this.buttonClose.setOnClickListener(this);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onContainerSet(final Container container) {
        // Both previews are cleared and reloaded before the type check, so a row reused for a
        // non-message container keeps no earlier photo or attachment.
        this.viewPhoto.setFile(null);
        this.viewPhoto.reload();

        this.viewFile.setFile(null);
        this.viewFile.reload();
        this.viewFile.setVisibility(View.GONE);

        final Container current = this.getContainer();
        final ContainerMessage message;

        // Any container that is not a ContainerMessage is treated as no message, and the layout
        // below is skipped.
        if (current instanceof ContainerMessage) {
            message = (ContainerMessage) current;
        } else {
            message = null;
        }

        if (message == null) {
            return;
        }

        // PHOTO
        {
            this.viewPhoto.setFile(message.sender != null ? message.sender.photo : null);
            // The frame is rebuilt from getBounds() and moved right by defaultSpacing, placing the
            // photo at the left content edge with its top at 0.
            this.viewPhoto.setFrame(this.viewPhoto.getBounds().translate(StackLayoutView.defaultSpacing, 0));
            this.viewPhoto.load();
        }

        // leftX is where the name and timestamp start, one spacing right of the photo; rightX is
        // the right content edge of the box.
        final int leftX = this.viewPhoto.getFrame().right() + Dimens.spacing;
        final int rightX = this.get_viewBox().getBounds().width - StackLayoutView.defaultSpacing;
        int headerHeight;
        int headerWidth;

        // BUTTON EDIT
        this.buttonEdit.setVisibility(message.menuCommand != null && message.menuCommand.execute(null, true) ? View.VISIBLE : View.GONE);

        // headerWidth holds the right limit for the header text: the edit button's left edge when
        // shown, otherwise rightX.
        if (this.buttonEdit.getVisibility() == View.VISIBLE) {
            // Shifted right by inset. This offset is added here, and layoutSeparators later adds
            // the same amount downward.
            this.buttonEdit.setFrame(this.buttonEdit.getBounds().translate(
               rightX - this.buttonEdit.getFrame().width + this.buttonEdit.getParameters().inset,
               0
            ));
            headerWidth = this.buttonEdit.getFrame().leftMargin;
        } else {
            headerWidth = rightX;
        }

        // BUTTON CLOSE
        this.buttonClose.setVisibility(message.redrawCommand != null && message.redrawCommand.execute(null, true) ? View.VISIBLE : View.GONE);

        if (this.buttonClose.getVisibility() == View.VISIBLE) {
            // Close is placed just left of the edit button, or at rightX when edit is hidden, and
            // then becomes the new right limit for the labels.
            this.buttonClose.setFrame(this.buttonClose.getBounds().translate(
               headerWidth - this.buttonClose.getFrame().width + this.buttonClose.getParameters().inset,
               0
            ));
            headerWidth = this.buttonClose.getFrame().leftMargin;
        }

        // NAME
        {
            // The name is fitted to the gap between leftX and the nearest visible header icon, for
            // example 40 to 260 gives a width of 220.
            this.fitLabelToWidth(this.labelName, AppUtils.formatUserName(message.sender), headerWidth - leftX);
            this.labelName.setFrame(this.labelName.getBounds().translate(leftX, 0));
        }
        // TIMESTAMP
        {
            this.fitLabelToWidth(this.labelTimestamp,
               AppUtils.formatRelativeTime(this.getContext(), message.sentAt), headerWidth - leftX);

            // The timestamp sits half a spacing below the name's bottom edge.
            this.labelTimestamp.setFrame(this.labelTimestamp.getBounds().translate(leftX,
                  this.labelName.getFrame().bottom() + (Dimens.spacing / 2)
               )
            );
        }

        // The header is as tall as the taller of the photo and the stacked name and timestamp, and
        // the photo and edit button are centred on that height.
        headerHeight = this.labelTimestamp.getFrame().bottom();
        headerHeight = Math.max(this.viewPhoto.getFrame().height, headerHeight);
        this.viewPhoto.setCenter(new Point(this.viewPhoto.getCenter().x, headerHeight / 2));
        this.buttonEdit.setCenter(new Point(this.buttonEdit.getCenter().x, headerHeight / 2));

        // headerWidth is reused here as a vertical offset: half the space left under the
        // timestamp, so the two labels are centred as a block. With a header of 48 and a timestamp
        // bottom of 40 both labels move down by 4.
        headerWidth = this.labelTimestamp.getFrame().bottom();
        headerWidth = (headerHeight - headerWidth) / 2;
        this.labelName.setFrame(this.labelName.getFrame().translate(0, headerWidth));
        this.labelTimestamp.setFrame(this.labelTimestamp.getFrame().translate(0, headerWidth));

        // USER BUTTON
        this.buttonUser.setFrame(new FrameParams(0, 0, this.get_viewBox().getFrame().width, headerHeight));

        // bodyHeight tracks the bottom edge of the last placed item; each later section is placed
        // below it and moves it down.
        int bodyHeight = headerHeight;

        // FILE
        if (message.kind == MessageType.Regular && message.file != null &&
           (message.file.width != null && message.file.width.intValue() > 0) && message.file.height != null) {
            // Only regular messages with a file whose width is positive and whose height is
            // present get a preview; the width check also keeps the division below from dividing
            // by zero.
            FrameParams fileFrame = new FrameParams(StackLayoutView.defaultSpacing,
               bodyHeight + Dimens.spacing,
               this.get_viewBox().getBounds().width - (StackLayoutView.defaultSpacing * 2),
               0);

            // The height scales the file's height by the same ratio as the width, in float so the
            // ratio is not truncated to 0 by integer division. A 1200 by 800 file shown 300 wide
            // gets a height of 200.
            fileFrame.height = (int) ((float) message.file.height.intValue() * ((float) fileFrame.width / (float) message.file.width.intValue()));

            // Only video files are marked shareable on the preview.
            this.viewFile.setShareable(message.file.source == FileType.Video);
            this.viewFile.setFile(message.file);
            this.viewFile.setFrame(fileFrame);
            this.viewFile.load();
            this.viewFile.setVisibility(View.VISIBLE);

            bodyHeight = this.viewFile.getFrame().bottom();
        }

        // TEXT
        this.labelText.setVisibility(message.text == null ? View.GONE : View.VISIBLE);

        if (this.labelText.getVisibility() == View.VISIBLE) {
            // The text starts one spacing below the header, or two spacings below a visible file
            // preview.
            FrameParams textFrame = new FrameParams(StackLayoutView.defaultSpacing,
               bodyHeight + Dimens.spacing + (BaseView.isViewHidden(this.viewFile)
                  ? 0
                  : Dimens.spacing),
               this.get_viewBox().getBounds().width - (StackLayoutView.defaultSpacing * 2),
               0);

            // Notification previews are fitted at 3 lines; other kinds lift the line limits so the
            // whole text is measured.
            if (message.kind == MessageType.NotificationPreview) {
                this.labelText.setLines(3);
                this.fitLabelToWidth(this.labelText, message.text, textFrame.width);
            } else {
                this.labelText.setMinLines(0);
                this.labelText.setMaxLines(Integer.MAX_VALUE);
                this.fitLabelToWidth(this.labelText, message.text, textFrame.width);
            }

            // The fitted label's height is kept while its frame is replaced by the full-width text
            // frame.
            textFrame.height = this.labelText.getFrame().height;
            this.labelText.setFrame(textFrame);
            bodyHeight = this.labelText.getFrame().bottom();
        }

        // LINK
        this.buttonLink.setVisibility(View.GONE);

        // The link button needs a regular message, a link command that answers true, and a title
        // under the "6" extras key; with no title it stays hidden.
        if (message.kind == MessageType.Regular && (message.linkCommand != null && message.linkCommand.execute(null, true))) {
            final String label = (String) message.extras.get("6");

            if (label != null) {
                // The link is placed two spacings below the body and spans the content width,
                // keeping the height the button already has.
                this.buttonLink.setFrame(new FrameParams(
                  StackLayoutView.defaultSpacing,
                  Dimens.spacing * 2 + bodyHeight,
                  this.get_viewBox().getBounds().width - (StackLayoutView.defaultSpacing * 2),
                  this.buttonLink.getFrame().height
                ));

                this.buttonLink.setTitle(label);
                this.buttonLink.setVisibility(View.VISIBLE);
                bodyHeight = this.buttonLink.getFrame().bottom();
            }
        }

        // All four action buttons are hidden first, so messages that are not regular, or have
        // neither command, show no action row.
        this.likeButtonOff.setVisibility(View.GONE);
        this.likeButtonOn.setVisibility(View.GONE);
        this.commentButtonOff.setVisibility(View.GONE);
        this.commentButtonOn.setVisibility(View.GONE);

        if (message.kind == MessageType.Regular &&
           ((message.likeCommand != null && message.likeCommand.execute(null, true)) ||
              (message.openCommand != null && message.openCommand.execute(null, true)))) {
            // The action row starts one spacing below the body.
            bodyHeight += Dimens.spacing;

            // LIKE OFF
            this.likeButtonOff.setVisibility(message.likeCommand != null && message.likeCommand.execute(null, true) ? View.VISIBLE : View.GONE);
            // The inset offset is subtracted on both axes so the icon's visible edge lines up
            // with the content inset.
            this.likeButtonOff.setFrame(this.likeButtonOff.getBounds().translate(
               StackLayoutView.defaultSpacing - this.likeButtonOff.getParameters().inset,
               bodyHeight - this.likeButtonOff.getParameters().inset
            ));

            // The on button takes the off button's visibility and frame; onLoaded later decides
            // which of the two stays visible.
            this.likeButtonOn.setVisibility(this.likeButtonOff.getVisibility());
            this.likeButtonOn.setFrame(this.likeButtonOff.getFrame());

            // COMMENT OFF
            this.commentButtonOff.setVisibility(message.openCommand != null && message.openCommand.execute(null, true) ? View.VISIBLE : View.GONE);
            // The comment button is placed one spacing right of the like buttons' shared frame,
            // with the same inset correction on both axes.
            this.commentButtonOff.setFrame(this.commentButtonOff.getBounds().translate(
               this.likeButtonOn.getFrame().right() + Dimens.spacing - this.commentButtonOff.getParameters().inset,
               bodyHeight - this.commentButtonOff.getParameters().inset
            ));

            this.commentButtonOn.setVisibility(this.commentButtonOff.getVisibility());
            this.commentButtonOn.setFrame(this.commentButtonOff.getFrame());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void layoutSeparators() {
        // The base layout runs first so the inset shift below applies on top of its result.
        super.layoutSeparators();

        // Adds the vertical half of the inset offset after the base separator layout. This runs
        // on every layout pass.
        this.buttonEdit.setFrame(this.buttonEdit.getFrame().translate(0, this.buttonEdit.getParameters().inset));
        this.buttonClose.setFrame(this.buttonClose.getFrame().translate(0, this.buttonClose.getParameters().inset));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onLoaded() {
        // Reads the message the same way as onContainerSet; here a missing message is not an early
        // return but yields zero counts and both buttons of a pair visible.
        final Container container = this.getContainer();
        final ContainerMessage message;

        if (container instanceof ContainerMessage) {
            message = (ContainerMessage) container;
        } else {
            message = null;
        }

        // A pair is refreshed only if onContainerSet left one of its buttons visible, so hidden
        // action rows stay hidden.
        if (this.likeButtonOff.getVisibility() == View.VISIBLE || this.likeButtonOn.getVisibility() == View.VISIBLE) {
            // LIKE
            this.likeButtonOff.setVisibility(message != null && message.liked ? View.GONE : View.VISIBLE);
            this.likeButtonOn.setVisibility(message != null && !message.liked ? View.GONE : View.VISIBLE);

            // The shown count is capped at maxLikeCount, which bind sets to 999. With no message the
            // count is 0.
            final int likes = Math.min(message != null ? message.likeCount : 0, this.maxLikeCount);
            final String label;

            // Zero and one have their own strings; every other value, including a negative count,
            // uses the formatted plural string.
            switch (likes) {
                case 0:
                    label = this.getContext().getResources().getString(R.string.label_message_action_0_likes);
                    break;

                case 1:
                    label = this.getContext().getResources().getString(R.string.label_message_action_1_likes);
                    break;

                default:
                    label = String.format(Locale.getDefault(),
                       this.getContext().getResources().getString(R.string.label_message_action_likes),
                       likes);
                    break;
            }

            this.likeButtonOff.setTitle(label);
            this.likeButtonOn.setTitle(label);
        }

        if (this.commentButtonOff.getVisibility() == View.VISIBLE || this.commentButtonOn.getVisibility() == View.VISIBLE) {
            // COMMENT
            this.commentButtonOff.setVisibility(message != null && message.commented ? View.GONE : View.VISIBLE);
            this.commentButtonOn.setVisibility(message != null && !message.commented ? View.GONE : View.VISIBLE);

            // The shown count is capped at maxCommentCount, which bind sets to 999. With no message
            // the count is 0.
            final int comments = Math.min(message != null ? message.commentCount : 0, this.maxCommentCount);
            final String label;

            // Zero and one use dedicated strings; all other counts are formatted into the plural
            // string.
            switch (comments) {
                case 0:
                    label = this.getContext().getResources().getString(R.string.label_message_action_0_comments);
                    break;

                case 1:
                    label = this.getContext().getResources().getString(R.string.label_message_action_1_comments);
                    break;

                default:
                    label = String.format(Locale.getDefault(),
                       this.getContext().getResources().getString(R.string.label_message_action_comments),
                       comments);
                    break;
            }

            this.commentButtonOff.setTitle(label);
            this.commentButtonOn.setTitle(label);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onButtonClick(final View button) {
        // The base class handles the click first; a missing message then stops here with no
        // command run.
        super.onButtonClick(button);

        final Container container = this.getContainer();
        final ContainerMessage message;

        if (container instanceof ContainerMessage) {
            message = (ContainerMessage) container;
        } else {
            message = null;
        }

        if (message == null) {
            return;
        }

        // The tapped view is compared by identity; both buttons of a pair run the same command,
        // and the user command receives the sender instead of null.
        if (button == this.buttonUser) {
            if (message.userCommand != null) {
                message.userCommand.execute(message.sender, false);
            }
        } else if (button == this.likeButtonOff || button == this.likeButtonOn) {
            if (message.likeCommand != null) {
                message.likeCommand.execute(null, false);
            }
        } else if (button == this.commentButtonOff || button == this.commentButtonOn) {
            if (message.openCommand != null) {
                message.openCommand.execute(null, false);
            }
        } else if (button == this.buttonEdit) {
            if (message.menuCommand != null) {
                message.menuCommand.execute(null, false);
            }
        } else if (button == this.buttonClose && message.redrawCommand != null) {
            message.redrawCommand.execute(null, false);
        } else if (button == this.buttonLink && message.linkCommand != null) {
            message.linkCommand.execute(null, false);
        }

        // After any command runs, the like and comment buttons and labels are refreshed from the
        // message's current state.
        this.onLoaded();
    }
}
