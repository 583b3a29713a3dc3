package app.template;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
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
    public CustomButton _textViewAnswerButtonSend;
    public CustomLoading _viewThinking;
    public Handler _handler;
    public CustomButton _buttonAnswer;
    public LabelView _labelIcon;
    public TextField _textViewAnswer;

    @Override
    public final void onLoaded() {
        super.onLoaded();
        View view = this._textViewAnswerButtonSend;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_textViewAnswerButtonSend");
            throw null;
        }
        if (view.getVisibility() == View.VISIBLE) {
            CustomButton customButton = this._textViewAnswerButtonSend;
            if (customButton == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_textViewAnswerButtonSend");
                throw null;
            }
            Container container = getContainer();
            ContainerChatbotMessage containerChatbotMessageN = null;
            if (container instanceof ContainerChatbotMessage) {
                containerChatbotMessageN = (ContainerChatbotMessage) container;
            }
            boolean zT = false;
            if (containerChatbotMessageN != null) {
                Command chatProcessor = containerChatbotMessageN.attachment;
                if (chatProcessor != null) {
                    TextField textField = this._textViewAnswer;
                    if (textField == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("_textViewAnswer");
                        throw null;
                    }
                    Editable text2 = textField.getText();
                    // Dry-run check: passing true asks the processor only whether the typed text
                    // would be accepted, so the send button is enabled just when a real submit
                    // would succeed. A null text is passed through as null.
                    if (chatProcessor.execute(text2 != null ? text2.toString() : null, true)) {
                        zT = true;
                    }
                }
            }
            customButton.setEnabled(zT);
        }
    }

    @Override
    public final void onContainerSet(Container oldContainer) {
        super.onContainerSet(oldContainer);
        LabelView labelView = this._labelIcon;
        if (labelView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_labelIcon");
            throw null;
        }
        labelView.setVisibility(View.GONE);
        CustomButton customButton = this._buttonAnswer;
        if (customButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_buttonAnswer");
            throw null;
        }
        customButton.setVisibility(View.GONE);
        TextField textField = this._textViewAnswer;
        if (textField == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_textViewAnswer");
            throw null;
        }
        textField.setVisibility(View.GONE);
        CustomButton customButton2 = this._textViewAnswerButtonSend;
        if (customButton2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_textViewAnswerButtonSend");
            throw null;
        }
        customButton2.setVisibility(View.GONE);
        CustomLoading customLoading = this._viewThinking;
        if (customLoading == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewThinking");
            throw null;
        }
        customLoading.setAnimating(false);
        Handler handler = this._handler;
        if (handler != null) {
            // Passing null removes every pending callback and message on this handler. This keeps
            // a thinking timeout from an earlier container from firing after the view was rebound.
            handler.removeCallbacksAndMessages(null);
        }
        Container container = getContainer();
        ContainerChatbotMessage containerChatbotMessage = container instanceof ContainerChatbotMessage ? (ContainerChatbotMessage) container : null;
        // Containers of other types get only the reset above.
        if (containerChatbotMessage == null) {
            return;
        }
        // An answered message shows just the photo and a thinking indicator until the delayed
        // action runs; the answer controls are not set up.
        if (containerChatbotMessage.answered) {
            // Hide all content except the photo and show the thinking indicator
            ArrayList arrayList = new ArrayList();
            // Children of both the box and this view are collected first and hidden afterwards, so
            // no container is changed while it is being walked.
            int childCount = get_viewBox().getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childAt = get_viewBox().getChildAt(i);
                Intrinsics.checkNotNullExpressionValue(childAt, "getChildAt(...)");
                arrayList.add(childAt);
            }
            int childCount2 = getChildCount();
            for (int i2 = 0; i2 < childCount2; i2++) {
                View childAt2 = getChildAt(i2);
                Intrinsics.checkNotNullExpressionValue(childAt2, "getChildAt(...)");
                arrayList.add(childAt2);
            }
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                View view2 = (View) it.next();
                // The photo is the only child left visible while the answer is being processed.
                if (view2 != get_viewPhoto()) {
                    FilePreviewView filePreviewView = view2 instanceof FilePreviewView ? (FilePreviewView) view2 : null;
                    // Previews that still hold a file are emptied and resized before being hidden,
                    // so a recycled view does not keep the old file or its size.
                    if ((filePreviewView == null ? null : filePreviewView.getFile()) != null) {
                        FilePreviewView obj = (FilePreviewView) view2;
                        obj.setFile(null);
                        obj.onStateChanged(LayoutPass.BoundsChanged);
                    }
                    view2.setVisibility(View.GONE);
                }
            }
            StackLayoutView view3 = get_viewBox();
            FrameParams frame = get_viewBox().getFrame();
            // Shifting up by the box's own top margin moves the box to where its margin would
            // start, so the answered card has no gap above the thinking indicator.
            view3.setFrame(frame.translate(0, -frame.topMargin));
            get_viewBox().setVisibility(View.VISIBLE);
            CustomLoading customLoading2 = this._viewThinking;
            if (customLoading2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_viewThinking");
                throw null;
            }
            customLoading2.setAnimating(true);
            // The indicator is centred across the box and placed half its own height from the top,
            // for example a height of 40 puts its centre at y = 20.
            customLoading2.setCenter(new Point(get_viewBox().getBounds().center().x, customLoading2.getFrame().height / 2));
            // A fresh main-looper handler is kept per load; the previous one was already cleared
            // above, so at most one pending thinking callback exists per view.
            this._handler = new Handler(Looper.getMainLooper());
            // After 1.5 s the delayed action runs with this message and view. It is posted on the
            // handler stored in _handler so a later loadContainer can cancel it before it fires
            // against a reused view.
            this._handler.postDelayed(new DelayedAction(containerChatbotMessage, this, 6), 1500L);
            return;
        }
        ContainerChatbot.Answer answer = containerChatbotMessage.selectedAnswer;
        // An unanswered message without a selected answer keeps the base layout with every answer
        // control hidden.
        if (answer == null) {
            return;
        }
        get_viewBox().setVisibility(View.VISIBLE);
        get_viewBox().relayout();
        StackLayoutView stackLayoutView = get_viewBox();
        Typeface typeface = Dimens.typeface;
        Context context = getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        int borderWidth = ThemeHelpers.dpToPx(context, 1.0f);
        int cornerRadius = Dimens.radiusM;
        int defaultColor = -16777216;
        BaseView.applyBackground(stackLayoutView, -1, borderWidth, -16777216, cornerRadius);
        get_labelText$app_release().setTextColor(-16777216);
        AnswerType answerType = answer.host;
        // Input answers show a text field with a send button. Option answers show a tappable
        // overlay with an optional icon. Any other type shows only the styled card.
        if (answerType == AnswerType.Input) {
            CustomButton sendButton = this._textViewAnswerButtonSend;
            if (sendButton == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_textViewAnswerButtonSend");
                throw null;
            }
            FrameParams frame2 = sendButton.getBounds();
            int padding = StackLayoutView.defaultSpacing;
            // The send button is moved to the right edge of the box: box width minus padding minus
            // button width. For example 300 − 12 − 40 = 248.
            int width = (get_viewBox().getBounds().width - padding) - sendButton.getFrame().width;
            sendButton.setFrame(frame2.translate(width, 0));
            sendButton.setVisibility(View.VISIBLE);
            TextField textField2 = this._textViewAnswer;
            if (textField2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_textViewAnswer");
                throw null;
            }
            int height = get_viewBox().getBounds().height;
            // The text field fills the room left of the send button, minus one side spacing gap
            // and the left padding.
            int textWidth = sendButton.getFrame().leftMargin - Dimens.spacing - padding;
            // The field starts at the box's current height, so it sits below the existing content
            // and keeps its own height.
            BaseView.setViewFrame(textField2, new FrameParams(padding, height, textWidth, BaseView.getViewFrame(textField2).height));
            textField2.setVisibility(View.VISIBLE);
            FrameParams frame4 = sendButton.getBounds();
            int leftMargin = sendButton.getFrame().leftMargin;
            // The button is then moved so its bottom lines up with the field's bottom, corrected
            // by its bottom padding and the box padding. layoutSubviews later adds paddingBottom
            // again.
            int bottom = BaseView.getViewFrame(textField2).bottom() - sendButton.getFrame().height;
            sendButton.setFrame(frame4.translate(leftMargin, bottom + sendButton.getParameters().padding - padding));
        } else if (answerType == AnswerType.Option) {
            // The icon and the label offset are applied only when the answer supplies an icon
            // code.
            if (answer.getValue("IconCode") != null) {
                LabelView labelView2 = this._labelIcon;
                if (labelView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_labelIcon");
                    throw null;
                }
                labelView2.setText(answer.getValue("IconCode"));
                FrameParams frame5 = labelView2.getBounds();
                int padding = StackLayoutView.defaultSpacing;
                labelView2.setFrame(frame5.translate(padding, 0));
                Integer num = answer.iconColor;
                // A missing icon colour falls back to the same default colour used for the card
                // border and text.
                labelView2.setTextColor(num != null ? num.intValue() : defaultColor);
                Integer num2 = answer.iconBackgroundColor;
                // A missing icon background colour gives 0, and the border width and colour are
                // also 0, so the icon sits on its own rounded background without a border.
                BaseView.applyBackground(labelView2, num2 != null ? num2.intValue() : 0, 0, 0, Dimens.radiusM);
                labelView2.setVisibility(View.VISIBLE);
                // The label is only moved when it is visible, so hidden labels keep their frame.
                if (get_labelText$app_release().getVisibility() == View.VISIBLE) {
                    LabelView labelText = get_labelText$app_release();
                    String str = containerChatbotMessage.text;
                    int width2 = get_viewBox().getBounds().width - padding;
                    // The message label is refitted into the width to the right of the icon: box
                    // width minus padding, minus the icon's right edge, minus one side spacing.
                    SeparatedListRow.fitLabelToWidth(labelText, str, width2 - labelView2.getFrame().right() - Dimens.spacing);
                    LabelView view7 = get_labelText$app_release();
                    FrameParams frame6 = get_labelText$app_release().getBounds();
                    view7.setFrame(frame6.translate(labelView2.getFrame().right() + Dimens.spacing, 0));
                }
            }
            CustomButton view8 = this._buttonAnswer;
            if (view8 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_buttonAnswer");
                throw null;
            }
            view8.setVisibility(View.VISIBLE);
            int unset = FrameParams.UNSET;
            view8.setFrame(Frames.emptyRect());
        }
    }

    @Override
    public final void layoutSeparators() {
        super.layoutSeparators();
        View view = this._buttonAnswer;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_buttonAnswer");
            throw null;
        }
        if (view.getVisibility() == View.VISIBLE) {
            CustomButton view2 = this._buttonAnswer;
            if (view2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_buttonAnswer");
                throw null;
            }
            // The option button covers the whole box, so a tap anywhere on the answer card counts
            // as choosing it.
            view2.setFrame(get_viewBox().getFrame());
        }
        View view3 = this._textViewAnswerButtonSend;
        if (view3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_textViewAnswerButtonSend");
            throw null;
        }
        if (view3.getVisibility() == View.VISIBLE) {
            CustomButton view4 = this._textViewAnswerButtonSend;
            if (view4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_textViewAnswerButtonSend");
                throw null;
            }
            FrameParams frame = view4.getFrame();
            // This runs on every layout pass while the send button is visible, so the button is
            // placed from the field's bottom (paddingBottom below where bind put it), not shifted.
            view4.setFrame(frame.translate(0, BaseView.getViewFrame(this._textViewAnswer).bottom() + 2 * view4.getParameters().padding - StackLayoutView.defaultSpacing - frame.bottom()));
        }
    }

    @Override
    public final void onValueChanged(TextField textField, String text) {
        Intrinsics.checkNotNullParameter(textField, "textField");
        // Re-evaluates the send button's enabled state on every edit; the new text is read from
        // the field itself, not from the argument.
        onLoaded();
    }

    @Override
    public final void onButtonClick(View button) {
        Intrinsics.checkNotNullParameter(button, "button");
        super.onButtonClick(button);
        Container container = getContainer();
        ContainerChatbotMessage containerChatbotMessageN = null;
        if (container instanceof ContainerChatbotMessage) {
            containerChatbotMessageN = (ContainerChatbotMessage) container;
        }
        if (containerChatbotMessageN == null) {
            return;
        }
        CustomButton customButton = this._textViewAnswerButtonSend;
        if (customButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_textViewAnswerButtonSend");
            throw null;
        }
        // Each button is matched by identity; any other clicked view only reaches the superclass
        // handler.
        if (button == customButton) {
            Command chatProcessor = containerChatbotMessageN.attachment;
            if (chatProcessor != null) {
                TextField textField = this._textViewAnswer;
                if (textField == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_textViewAnswer");
                    throw null;
                }
                Editable text2 = textField.getText();
                // Passing false submits the typed text for real, unlike the dry run in
                // updateState.
                chatProcessor.execute(text2 != null ? text2.toString() : null, false);
                return;
            }
            return;
        }
        CustomButton customButton2 = this._buttonAnswer;
        if (customButton2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_buttonAnswer");
            throw null;
        }
        if (button == customButton2) {
            Command chatProcessor2 = containerChatbotMessageN.attachment;
            if (chatProcessor2 == null) {
                return;
            }
            // An option answer carries no text, so the processor gets null.
            chatProcessor2.execute(null, false);
        }
    }

    @Override
    public final void setupViews() {
        super.setupViews();
        Context context = getContext();
        LabelConfig labelConfig = ViewFactory.createLabelConfig(context, "getContext(...)");
        labelConfig.container = get_viewBox();
        labelConfig.setIcon(Icons.FontAwesomeUnknown);
        Typeface typeface = Dimens.typeface;
        labelConfig.fontSize = Dimens.fontSizeM;
        labelConfig.textColor = -16777216;
        labelConfig.gravity = 17;
        // The icon is a fixed 20 dp square inside the box and stays hidden until an option answer
        // has an icon code.
        LabelView labelView = this._labelIcon = new LabelView(context, labelConfig);
        Context context1 = getContext();
        Intrinsics.checkNotNullExpressionValue(context1, "getContext(...)");
        int dpToPx = ThemeHelpers.dpToPx(context1, 20.0f);
        Context context2 = getContext();
        Intrinsics.checkNotNullExpressionValue(context2, "getContext(...)");
        int dpToPx2 = ThemeHelpers.dpToPx(context2, 20.0f);
        labelView.setFrame(new FrameParams(0, 0, dpToPx, dpToPx2));
        Context context3 = getContext();
        ShapeStyle buttonConfig = ViewFactory.createShapeStyle(context3, "getContext(...)");
        // The answer button is attached to this view rather than the box, so its frame can be set
        // to the box's frame in layoutSubviews.
        buttonConfig.container = this;
        buttonConfig.setShape(ShapeType.Empty);
        CustomButton button = new CustomButton(context3, buttonConfig);
        this._buttonAnswer = button;
        button.setOnClickListener(this);
        Context context4 = getContext();
        Intrinsics.checkNotNullExpressionValue(context4, "getContext(...)");
        TextFieldConfig textFieldConfig = new TextFieldConfig();
        textFieldConfig.container = get_viewBox();
        // Multi mode lets the answer text span several lines.
        textFieldConfig.mode = LineMode.Multi;
        TextField textField = new TextField(context4, textFieldConfig);
        this._textViewAnswer = textField;
        textField.setListener(this);
        Context context5 = getContext();
        ShapeStyle buttonConfig2 = ViewFactory.createShapeStyle(context5, "getContext(...)");
        buttonConfig2.container = get_viewBox();
        buttonConfig2.setShape(ShapeType.Icon);
        buttonConfig2.icon = Icons.PaperPlaneTop;
        buttonConfig2.fontSize = (float) Dimens.spacing;
        buttonConfig2.color = -16777216;
        CustomButton customButton2 = new CustomButton(context5, buttonConfig2);
        this._textViewAnswerButtonSend = customButton2;
        customButton2.setOnClickListener(this);
        Context context6 = getContext();
        Intrinsics.checkNotNullExpressionValue(context6, "getContext(...)");
        NullableInt loadingConfig = new NullableInt();
        loadingConfig.value = Dimens.spacing * 2;
        // The indicator is twice the side spacing in size and is added to the box, so it is hidden
        // and shown together with the box.
        this._viewThinking = new CustomLoading(context6, loadingConfig);
        ViewGroup group = get_viewBox();
        CustomLoading customLoading = this._viewThinking;
        if (customLoading == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewThinking");
            throw null;
        }
        group.addView(customLoading);
    }

    public ChatbotAnswerView(Context context) {
        super(context);
    }
}
