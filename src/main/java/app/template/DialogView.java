/*
 * Builds a modal card: setupViews adds a white content view inset by Dimens.margin on each side,
 * then an icon close button and a bold centered title inside it, and subclasses place their own
 * views in the area computeBounds reports below that header. bind must run before a tap reaches
 * onButtonClick, since getDialog throws until a DialogBase is stored, and setupViews must run
 * before computeBounds, which reads the three header views. load resets the backdrop to
 * transparent through onShow, and onShown dims it.
 */
package app.template;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

import app.core.Command;
import container.Container;
import app.overlay.BaseView;
import app.overlay.CustomButton;
import app.overlay.FrameParams;
import app.overlay.ViewFactory;
import app.overlay.LabelConfig;
import app.overlay.LabelView;
import app.overlay.Point;
import app.overlay.ShapeStyle;
import app.overlay.ShapeType;
import app.providers.ThemeHelpers;
import app.theme.Dimens;
import app.theme.Icons;

import com.alsator.template.valueObjects.DialogBase;

import kotlin.jvm.internal.Intrinsics;

/**
 * Dialog overlay with a white content card, a close button and a title label.
 * Tapping the close button runs the dialog's close command.
 */
public class DialogView extends TemplatePageView {
    // Properties

    public DialogBase dialog;

    public BaseView _viewContent;

    public CustomButton _buttonClose;

    public LabelView _labelTitle;

    @Override
    public final boolean hasNavigationButtons() {
        return false;
    }

    /**
     * Each getter throws UninitializedPropertyAccessException while its field is null; the
     * matching setters reject null.
     */
    public final DialogBase getDialog() {
        DialogBase current = dialog;
        if (current == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dialog");
            throw null;
        }
        return current;
    }

    public final CustomButton getButtonClose() {
        CustomButton button = _buttonClose;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_buttonClose");
            throw null;
        }
        return button;
    }

    public final LabelView getLabelTitle() {
        LabelView label = _labelTitle;
        if (label == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_labelTitle");
            throw null;
        }
        return label;
    }

    public final BaseView getViewContent() {
        BaseView content = _viewContent;
        if (content == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_viewContent");
            throw null;
        }
        return content;
    }

    public final void setDialog(DialogBase dialog) {
        Intrinsics.checkNotNullParameter(dialog, "<set-?>");
        this.dialog = dialog;
    }

    public final void setButtonClose(CustomButton button) {
        Intrinsics.checkNotNullParameter(button, "<set-?>");
        this._buttonClose = button;
    }

    public final void setLabelTitle(LabelView label) {
        Intrinsics.checkNotNullParameter(label, "<set-?>");
        this._labelTitle = label;
    }

    public final void setViewContent(BaseView content) {
        Intrinsics.checkNotNullParameter(content, "<set-?>");
        this._viewContent = content;
    }

    @Override
    public final boolean usesScrollView() {
        return false;
    }

    /**
     * Returns the card's area below the header: topMargin is the lower bottom edge of close button
     * and title plus two spacings, and height loses that margin plus one spacing at the foot. With
     * card height 400, header bottom 40 and spacing 8, topMargin is 56 and height is 400 - 56 - 8
     * = 336.
     */
    @Override
    public final FrameParams computeBounds() {
        FrameParams frameParams = getViewContent().getBounds();

        int headerBottom = Math.max(getButtonClose().getFrame().bottom(),
                getLabelTitle().getFrame().bottom());

        frameParams.topMargin = headerBottom + 2 * Dimens.spacing;
        frameParams.height = frameParams.height - frameParams.topMargin;
        frameParams.height = frameParams.height - Dimens.spacing;

        return frameParams;
    }

    // View Life Cycle

    @Override
    public final void onShown() {
        // Dims the screen behind the card with black at 75% opacity.
        setBackgroundColor(ThemeHelpers.withAlpha(Color.BLACK, 0.75F));
    }

    @Override
    public final void onShow() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onButtonClick(View button) {
        Intrinsics.checkNotNullParameter(button, "button");
        super.onButtonClick(button);

        // Identity comparison; when the dialog has no close command the tap does nothing here.
        if (button == getButtonClose()) {
            Command closeCommand = getDialog().closeCommand;
            if (closeCommand != null) {
                closeCommand.execute(null, false);
            }
        }
    }

    @Override
    public void bind(Object content) {
        super.bind(content);
        // A content that is not a DialogBase fails the cast with ClassCastException, and null is
        // rejected by setDialog.
        setDialog((DialogBase) content);
    }

    @Override
    public final void load() {
        super.load();

        // Runs after super.load so the view starts with a transparent backdrop.
        onShow();
    }

    @Override
    public void setupViews() {
        super.setupViews();

        Context context = getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        setViewContent(new BaseView(context, null, 6));
        addView(getViewContent());
        BaseView content = getViewContent();
        int left = Dimens.margin;
        // Width 360 with margin 16 gives a card at left 16 and width 328; top and height stay 0
        // until a subclass sizes the card.
        int width = getBounds().width - Dimens.margin - Dimens.margin;
        content.setFrame(new FrameParams(left, 0, width, 0));
        getViewContent().setBackgroundColor(Color.WHITE);

        ShapeStyle style = new ShapeStyle();
        style.container = getViewContent();
        style.setShape(ShapeType.Icon);
        style.icon = Icons.Xmark;
        style.padding = Dimens.spacing;
        style.color = Color.BLACK;
        setButtonClose(createButton(style));
        // Shifts the close button one spacing down from its initial bounds.
        getButtonClose().setFrame(getButtonClose().getBounds().translate(0, Dimens.spacing));

        Context labelContext = getContext();
        LabelConfig config = ViewFactory.createLabelConfig(labelContext, "getContext(...)");
        config.container = getViewContent();
        config.marginTop = Dimens.spacing * 2;
        // The close button's bottom coordinate serves as the title's horizontal margin, applied to
        // both sides of the centered text.
        config.marginHorizontal = getButtonClose().getFrame().bottom();
        config.text = null;
        config.typeface = ThemeHelpers.getBoldTypeface();
        config.textColor = Color.BLACK;
        config.gravity = Gravity.CENTER;
        setLabelTitle(new LabelView(labelContext, config));
        BaseView title = getLabelTitle();
        // Keeps the title's horizontal center but takes the close button's vertical center,
        // putting both on one header line.
        int centerX = getLabelTitle().getCenter().x;
        int centerY = getButtonClose().getCenter().y;
        title.setCenter(new Point(centerX, centerY));
    }

    // Initialization

    public DialogView(Container container, FrameParams bounds, Context context) {
        super(container, bounds, context);
    }
}
