/*
 * Renders the reply controls under one chatbot message, choosing among three modes from the bound
 * container. A delayed thinking indicator appears when the message is already answered, a
 * multi-line field with a send button for an Input answer, and an optional icon with a tap target
 * over the whole box for an Option answer. setupViews must run first because it creates every
 * child that the other methods dereference. onContainerSet hides everything and rebuilds the
 * chosen mode, and layoutSeparators repositions the two buttons on later layout passes. onLoaded
 * and onValueChanged keep the send button's enabled state in step with the answer command, and
 * onButtonClick runs that command.
 */
package app.template;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import app.overlay.BaseView;
import app.overlay.ShapeStyle;
import app.overlay.CustomButton;
import app.overlay.CustomLoading;
import app.overlay.FilePreviewView;
import app.overlay.LabelConfig;
import app.overlay.LabelView;
import app.overlay.LayoutPass;
import app.overlay.NullableInt;
import app.overlay.Point;
import app.overlay.LineMode;
import app.overlay.ShapeType;
import app.overlay.StackLayoutView;
import app.overlay.TextField;
import app.overlay.FrameParams;
import app.overlay.ViewFactory;
import app.providers.ThemeHelpers;
import app.overlay.TextFieldConfig;
import container.Container;
import support.ble.Frames;
import app.theme.Dimens;
import app.theme.Icons;
import app.core.Command;
import kotlin.jvm.internal.Intrinsics;
import com.alsator.template.valueObjects.AnswerType;
import com.alsator.template.valueObjects.ContainerChatbot;
import com.alsator.template.valueObjects.ContainerChatbotMessage;

import java.util.ArrayList;
import java.util.Iterator;

public final class ChatbotAnswerView extends ChatMessageView {
    /**
     * Send icon button in the box; visible only in Input mode, and its visibility is what onLoaded
     * and layoutSeparators test before touching it.
     */
    public CustomButton _textViewAnswerButtonSend;
    /**
     * Spinner added to the box in setupViews; animates only while an answered message is bound.
     */
    public CustomLoading _viewThinking;
    /**
     * Null until the first answered bind; each rebind clears its queued callbacks so a delayed
     * action posted for an earlier container cannot run.
     */
    public Handler _handler;
    /**
     * Frameless, shape-less button parented to this view rather than the box, so in Option mode it
     * can be stretched over the box frame as a tap target.
     */
    public CustomButton _buttonAnswer;
    /**
     * 20dp icon label shown in Option mode only when the answer carries an IconCode value.
     */
    public LabelView _labelIcon;
    public TextField _textViewAnswer;

    /**
     * Recomputes whether the send button is enabled; also driven by every text change through
     * onValueChanged.
     */
    @Override
    public final void onLoaded() {
        super.onLoaded();
        View sendButtonView = this._textViewAnswerButtonSend;
        // Throws if setupViews has not yet assigned the field; the same guard recurs before each
        // view field use below.
        if (sendButtonView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_textViewAnswerButtonSend");
            throw null;
        }
        if (sendButtonView.getVisibility() == View.VISIBLE) {
            CustomButton sendButton = this._textViewAnswerButtonSend;
            if (sendButton == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_textViewAnswerButtonSend");
                throw null;
            }
            Container container = getContainer();
            ContainerChatbotMessage message = null;
            if (container instanceof ContainerChatbotMessage) {
                message = (ContainerChatbotMessage) container;
            }
            boolean canSend = false;
            if (message != null) {
                Command chatProcessor = message.answerCommand;
                if (chatProcessor != null) {
                    TextField textField = this._textViewAnswer;
                    if (textField == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("_textViewAnswer");
                        throw null;
                    }
                    Editable typedText = textField.getText();
                    // The command is called with true here only to decide enablement; an empty
                    // field yields an empty string, a null Editable passes null.
                    if (chatProcessor.execute(typedText != null ? typedText.toString() : null, true)) {
                        canSend = true;
                    }
                }
            }
            // Enabled only when a chatbot message with a non-null answer command is bound and that
            // command returns true for the current text; every other case disables the button.
            sendButton.setEnabled(canSend);
        }
    }

    @Override
    public final void onContainerSet(Container oldContainer) {
        // Every answer control is hidden first, so a view rebound from an Input or Option message
        // shows none of its previous controls before the new mode is chosen.
        super.onContainerSet(oldContainer);
        LabelView labelIcon = this._labelIcon;
        if (labelIcon == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_labelIcon");
            throw null;
        }
        labelIcon.setVisibility(View.GONE);
        CustomButton answerButton = this._buttonAnswer;
        if (answerButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_buttonAnswer");
            throw null;
        }
        answerButton.setVisibility(View.GONE);
        TextField textField = this._textViewAnswer;
        if (textField == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_textViewAnswer");
            throw null;
        }
        textField.setVisibility(View.GONE);
        CustomButton hiddenSendButton = this._textViewAnswerButtonSend;
        if (hiddenSendButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_textViewAnswerButtonSend");
            throw null;
        }
        hiddenSendButton.setVisibility(View.GONE);
        CustomLoading thinkingView = this._viewThinking;
        if (thinkingView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewThinking");
            throw null;
        }
        thinkingView.setAnimating(false);
        Handler handler = this._handler;
        if (handler != null) {
            // Drops any pending delayed action from an earlier answered bind; without this it
            // could fire against the newly bound container.
            handler.removeCallbacksAndMessages(null);
        }
        Container container = getContainer();
        ContainerChatbotMessage containerChatbotMessage = container instanceof ContainerChatbotMessage ? (ContainerChatbotMessage) container : null;
        // A container of another type leaves every answer control hidden and the spinner stopped.
        if (containerChatbotMessage == null) {
            return;
        }
        if (containerChatbotMessage.answered) {
            // Hide all content except the photo and show the thinking indicator
            ArrayList children = new ArrayList();
            // Children of both the box and this view itself are gathered so the hide pass below
            // covers content at either level.
            int childCount = get_viewBox().getChildCount();
            for (int i = 0; i < childCount; i++) {
                View boxChild = get_viewBox().getChildAt(i);
                Intrinsics.checkNotNullExpressionValue(boxChild, "getChildAt(...)");
                children.add(boxChild);
            }
            int ownChildCount = getChildCount();
            for (int j = 0; j < ownChildCount; j++) {
                View ownChild = getChildAt(j);
                Intrinsics.checkNotNullExpressionValue(ownChild, "getChildAt(...)");
                children.add(ownChild);
            }
            Iterator iterator = children.iterator();
            while (iterator.hasNext()) {
                View child = (View) iterator.next();
                if (child != getViewPhoto()) {
                    FilePreviewView filePreviewView = child instanceof FilePreviewView ? (FilePreviewView) child : null;
                    // A preview that still holds a file has it cleared and is told its bounds
                    // changed before being hidden, so it does not keep showing the file.
                    if ((filePreviewView == null ? null : filePreviewView.getFile()) != null) {
                        FilePreviewView preview = (FilePreviewView) child;
                        preview.setFile(null);
                        preview.onStateChanged(LayoutPass.BoundsChanged);
                    }
                    child.setVisibility(View.GONE);
                }
            }
            StackLayoutView answeredBox = get_viewBox();
            FrameParams frame = get_viewBox().getFrame();
            // Moves the box up by its own top margin; with a top margin of 12 the box shifts 12 up
            // so it starts at the top offset.
            answeredBox.setFrame(frame.translate(0, -frame.topMargin));
            get_viewBox().setVisibility(View.VISIBLE);
            CustomLoading thinkingIndicator = this._viewThinking;
            if (thinkingIndicator == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_viewThinking");
                throw null;
            }
            thinkingIndicator.setAnimating(true);
            // Centred horizontally on the box and vertically at half its own height, so the
            // spinner's top edge sits at y 0 inside the box.
            thinkingIndicator.setCenter(new Point(get_viewBox().getBounds().center().x, thinkingIndicator.getFrame().height / 2));
            this._handler = new Handler(Looper.getMainLooper());
            // Runs the follow-up action once after 1500 ms on the main thread; the next
            // onContainerSet cancels it if it has not fired.
            this._handler.postDelayed(new DelayedAction(containerChatbotMessage, this, 6), 1500L);
            return;
        }
        ContainerChatbot.Answer answer = containerChatbotMessage.selectedAnswer;
        // An unanswered message without a selected answer shows nothing beyond the reset above.
        if (answer == null) {
            return;
        }
        get_viewBox().setVisibility(View.VISIBLE);
        get_viewBox().relayout();
        StackLayoutView box = get_viewBox();
        Context context = getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        // Box gets a white fill with a 1dp black border and radiusM corners; defaultColor is later
        // the icon fallback colour.
        int borderWidth = ThemeHelpers.dpToPx(context, 1.0f);
        int cornerRadius = Dimens.radiusM;
        int defaultColor = Color.BLACK;
        BaseView.applyBackground(box, Color.WHITE, borderWidth, Color.BLACK, cornerRadius);
        getLabelText().setTextColor(Color.BLACK);
        AnswerType answerType = answer.type;
        if (answerType == AnswerType.Input) {
            CustomButton sendButton = this._textViewAnswerButtonSend;
            if (sendButton == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_textViewAnswerButtonSend");
                throw null;
            }
            FrameParams sendBounds = sendButton.getBounds();
            int padding = StackLayoutView.defaultSpacing;
            // X offset that puts the button's right edge one defaultSpacing inside the box's right
            // edge; box 300, spacing 8 and button 24 give 268.
            int width = (get_viewBox().getBounds().width - padding) - sendButton.getFrame().width;
            sendButton.setFrame(sendBounds.translate(width, 0));
            sendButton.setVisibility(View.VISIBLE);
            TextField answerField = this._textViewAnswer;
            if (answerField == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_textViewAnswer");
                throw null;
            }
            int height = get_viewBox().getBounds().height;
            int textWidth = sendButton.getFrame().leftMargin - Dimens.spacing - padding;
            // The field starts at x = padding and at y = the box's current height, directly under
            // the existing content; its width stops Dimens.spacing short of the send button, so
            // button left 268, spacing 10 and padding 8 give 250.
            BaseView.setViewFrame(answerField, new FrameParams(padding, height, textWidth, BaseView.getViewFrame(answerField).height));
            answerField.setVisibility(View.VISIBLE);
            FrameParams alignedBounds = sendButton.getBounds();
            int leftMargin = sendButton.getFrame().leftMargin;
            // Second placement keeps the button's x but aligns its bottom with the field's bottom,
            // moved down by the button's padding and up by defaultSpacing.
            int bottom = BaseView.getViewFrame(answerField).bottom() - sendButton.getFrame().height;
            sendButton.setFrame(alignedBounds.translate(leftMargin, bottom + sendButton.getParameters().padding - padding));
        } else if (answerType == AnswerType.Option) {
            // The icon is optional; without an IconCode the option still gets its tap button but
            // the text label keeps its position.
            if (answer.getValue("IconCode") != null) {
                LabelView iconLabel = this._labelIcon;
                if (iconLabel == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_labelIcon");
                    throw null;
                }
                iconLabel.setText(answer.getValue("IconCode"));
                FrameParams iconBounds = iconLabel.getBounds();
                int padding = StackLayoutView.defaultSpacing;
                iconLabel.setFrame(iconBounds.translate(padding, 0));
                Integer iconColor = answer.iconColor;
                // Colours fall back to black text and a 0 background, which is transparent, when
                // the answer leaves them null.
                iconLabel.setTextColor(iconColor != null ? iconColor.intValue() : defaultColor);
                Integer iconBackgroundColor = answer.iconBackgroundColor;
                BaseView.applyBackground(iconLabel, iconBackgroundColor != null ? iconBackgroundColor.intValue() : 0, 0, 0, Dimens.radiusM);
                iconLabel.setVisibility(View.VISIBLE);
                if (getLabelText().getVisibility() == View.VISIBLE) {
                    LabelView labelText = getLabelText();
                    String text = containerChatbotMessage.text;
                    int innerWidth = get_viewBox().getBounds().width - padding;
                    // Text is fitted to the width right of the icon; box 300, padding 8, icon
                    // right edge 28 and spacing 10 leave 300 - 8 - 28 - 10 = 254.
                    SeparatedListRow.fitLabelToWidth(labelText, text, innerWidth - iconLabel.getFrame().right() - Dimens.spacing);
                    LabelView textLabel = getLabelText();
                    FrameParams textBounds = getLabelText().getBounds();
                    // Then shifted right to start one spacing after the icon, at 38 in the same
                    // example.
                    textLabel.setFrame(textBounds.translate(iconLabel.getFrame().right() + Dimens.spacing, 0));
                }
            }
            CustomButton optionButton = this._buttonAnswer;
            if (optionButton == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_buttonAnswer");
                throw null;
            }
            optionButton.setVisibility(View.VISIBLE);
            // Left with an empty frame here; layoutSeparators gives it the box frame once layout
            // runs.
            optionButton.setFrame(Frames.emptyRect());
        }
    }

    /**
     * Runs after the base layout pass and repositions the visible answer buttons against the final
     * box and field frames.
     */
    @Override
    public final void layoutSeparators() {
        super.layoutSeparators();
        View answerButtonView = this._buttonAnswer;
        if (answerButtonView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_buttonAnswer");
            throw null;
        }
        if (answerButtonView.getVisibility() == View.VISIBLE) {
            CustomButton answerButton = this._buttonAnswer;
            if (answerButton == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_buttonAnswer");
                throw null;
            }
            // Covers the entire box, so a tap anywhere on the option reaches onButtonClick through
            // this button.
            answerButton.setFrame(get_viewBox().getFrame());
        }
        View sendButtonView = this._textViewAnswerButtonSend;
        if (sendButtonView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_textViewAnswerButtonSend");
            throw null;
        }
        if (sendButtonView.getVisibility() == View.VISIBLE) {
            CustomButton sendButton = this._textViewAnswerButtonSend;
            if (sendButton == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_textViewAnswerButtonSend");
                throw null;
            }
            FrameParams frame = sendButton.getFrame();
            // This runs on every layout pass while the send button is visible, so the button is
            // placed from the field's bottom (paddingBottom below where bind put it), not shifted.
            sendButton.setFrame(frame.translate(0, BaseView.getViewFrame(this._textViewAnswer).bottom() + 2 * sendButton.getParameters().padding - StackLayoutView.defaultSpacing - frame.bottom()));
        }
    }

    @Override
    public final void onValueChanged(TextField textField, String text) {
        Intrinsics.checkNotNullParameter(textField, "textField");
        // Any edit re-evaluates the send button's enabled state through the command check in
        // onLoaded.
        onLoaded();
    }

    @Override
    public final void onButtonClick(View button) {
        Intrinsics.checkNotNullParameter(button, "button");
        // Base handling runs first; the answer commands below fire only when a chatbot message is
        // bound.
        super.onButtonClick(button);
        Container container = getContainer();
        ContainerChatbotMessage message = null;
        if (container instanceof ContainerChatbotMessage) {
            message = (ContainerChatbotMessage) container;
        }
        if (message == null) {
            return;
        }
        CustomButton sendButton = this._textViewAnswerButtonSend;
        if (sendButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_textViewAnswerButtonSend");
            throw null;
        }
        // A send tap submits the typed text with false; no text check is repeated here, it relies
        // on the button's enabled state from onLoaded.
        if (button == sendButton) {
            Command chatProcessor = message.answerCommand;
            if (chatProcessor != null) {
                TextField textField = this._textViewAnswer;
                if (textField == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_textViewAnswer");
                    throw null;
                }
                Editable typedText = textField.getText();
                chatProcessor.execute(typedText != null ? typedText.toString() : null, false);
                return;
            }
            return;
        }
        CustomButton answerButton = this._buttonAnswer;
        if (answerButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_buttonAnswer");
            throw null;
        }
        if (button == answerButton) {
            Command chatProcessor = message.answerCommand;
            if (chatProcessor == null) {
                return;
            }
            // An option tap submits null text, since the option itself is the answer.
            chatProcessor.execute(null, false);
        }
    }

    /**
     * Builds every answer control; must precede any bind because the other methods throw on unset
     * fields.
     */
    @Override
    public final void setupViews() {
        super.setupViews();
        Context context = getContext();
        LabelConfig labelConfig = ViewFactory.createLabelConfig(context, "getContext(...)");
        labelConfig.container = get_viewBox();
        labelConfig.setIcon(Icons.FontAwesomeUnknown);
        labelConfig.fontSize = Dimens.fontSizeM;
        labelConfig.textColor = Color.BLACK;
        labelConfig.gravity = Gravity.CENTER;
        // Icon label lives in the box with a 20dp by 20dp frame at the origin; onContainerSet
        // later offsets it by defaultSpacing.
        LabelView iconLabel = this._labelIcon = new LabelView(context, labelConfig);
        Context widthContext = getContext();
        Intrinsics.checkNotNullExpressionValue(widthContext, "getContext(...)");
        int iconWidth = ThemeHelpers.dpToPx(widthContext, 20.0f);
        Context heightContext = getContext();
        Intrinsics.checkNotNullExpressionValue(heightContext, "getContext(...)");
        int iconHeight = ThemeHelpers.dpToPx(heightContext, 20.0f);
        iconLabel.setFrame(new FrameParams(0, 0, iconWidth, iconHeight));
        Context buttonContext = getContext();
        ShapeStyle buttonConfig = ViewFactory.createShapeStyle(buttonContext, "getContext(...)");
        // Parented to this view rather than the box and given an empty shape, so it draws nothing
        // and serves only as a hit area.
        buttonConfig.container = this;
        buttonConfig.setShape(ShapeType.Empty);
        CustomButton answerButton = new CustomButton(buttonContext, buttonConfig);
        this._buttonAnswer = answerButton;
        answerButton.setOnClickListener(this);
        Context fieldContext = getContext();
        Intrinsics.checkNotNullExpressionValue(fieldContext, "getContext(...)");
        TextFieldConfig textFieldConfig = new TextFieldConfig();
        textFieldConfig.container = get_viewBox();
        // Multi-line mode lets the answer field hold longer replies; this view is its listener,
        // which routes edits to onValueChanged.
        textFieldConfig.mode = LineMode.Multi;
        TextField textField = new TextField(fieldContext, textFieldConfig);
        this._textViewAnswer = textField;
        textField.setListener(this);
        Context sendContext = getContext();
        ShapeStyle sendConfig = ViewFactory.createShapeStyle(sendContext, "getContext(...)");
        sendConfig.container = get_viewBox();
        sendConfig.setShape(ShapeType.Icon);
        sendConfig.icon = Icons.PaperPlaneTop;
        // The paper-plane glyph is sized by the spacing constant and drawn in black to match the
        // box border.
        sendConfig.fontSize = (float) Dimens.spacing;
        sendConfig.color = Color.BLACK;
        CustomButton sendButton = new CustomButton(sendContext, sendConfig);
        this._textViewAnswerButtonSend = sendButton;
        sendButton.setOnClickListener(this);
        Context thinkingContext = getContext();
        Intrinsics.checkNotNullExpressionValue(thinkingContext, "getContext(...)");
        NullableInt loadingConfig = new NullableInt();
        // Spinner size is twice the spacing constant.
        loadingConfig.value = Dimens.spacing * 2;
        this._viewThinking = new CustomLoading(thinkingContext, loadingConfig);
        ViewGroup box = get_viewBox();
        CustomLoading thinkingView = this._viewThinking;
        if (thinkingView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewThinking");
            throw null;
        }
        // The spinner alone is added to the box here; the other controls get their container
        // through their configs.
        box.addView(thinkingView);
    }

    public ChatbotAnswerView(Context context) {
        super(context);
    }
}
