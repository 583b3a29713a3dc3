package app.template;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import app.core.Command;
import app.core.AppUtils;
import app.overlay.ViewFactory;
import app.overlay.TextFieldConfig;
import container.Container;
import app.overlay.BaseView;
import app.overlay.CustomButton;
import app.overlay.FrameParams;
import app.overlay.LabelConfig;
import app.overlay.LabelView;
import app.overlay.ObservableScrollView;
import app.overlay.ShapeStyle;
import app.overlay.ShapeType;
import app.overlay.StackLayoutView;
import app.overlay.TextField;
import app.theme.Dimens;
import app.theme.KeyboardType;
import app.theme.Styles2;
import com.alsator.template.valueObjects.ContainerLogin;
import kotlin.jvm.internal.Intrinsics;

/**
 * Login page: an identifier field, a password field, a login button, a password-reset button and a
 * privacy link, all bound to a ContainerLogin given through bind.
 */
public final class PickSource extends TemplatePageView {
    public ContainerLogin _loginContainer;
    public TextField _textFieldIdentifier;
    public TextField _textFieldPassword;
    public CustomButton _buttonPassword;
    public CustomButton _buttonLogin;
    public LabelView _labelPrivacy;

    /**
     * Copies each edit into the bound container, then reruns onLoaded so the enabled state of both
     * buttons follows the new input.
     */
    @Override
    public void onValueChanged(TextField textField, String str) {
        Intrinsics.checkNotNullParameter(textField, "textField");
        TextField textFieldIdentifier = this._textFieldIdentifier;
        if (textFieldIdentifier == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_textFieldIdentifier");
            throw null;
        }
        // Field identity, not content, picks the target: the identifier field writes email and the
        // password field writes code.
        if (textField == textFieldIdentifier) {
            ContainerLogin containerLogin = this._loginContainer;
            if (containerLogin == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_loginContainer");
                throw null;
            }
            containerLogin.email = str;
        } else {
            TextField textFieldPassword = this._textFieldPassword;
            if (textFieldPassword == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_textFieldPassword");
                throw null;
            }
            if (textField == textFieldPassword) {
                ContainerLogin containerLogin2 = this._loginContainer;
                if (containerLogin2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_loginContainer");
                    throw null;
                }
                containerLogin2.code = str;
            }
        }
        // Runs for any field, including ones that are neither of the two, so button state is
        // rechecked after every change.
        onLoaded();
    }

    /**
     * A callback on the privacy label runs the container's confirmation command; callbacks from
     * other labels go to the superclass.
     */
    @Override
    public void onLinkClicked(LabelView labelView2, Uri uri) {
        Intrinsics.checkNotNullParameter(labelView2, "label");
        LabelView labelPrivacy = this._labelPrivacy;
        if (labelPrivacy == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_labelPrivacy");
            throw null;
        }
        if (labelView2 == labelPrivacy) {
            ContainerLogin containerLogin = this._loginContainer;
            if (containerLogin == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_loginContainer");
                throw null;
            }
            Command command = containerLogin.confirmation;
            if (command != null) {
                // Passing false runs the command, whereas onLoaded passes true only to ask whether
                // it can run.
                command.execute(null, false);
                return;
            }
            return;
        }
        super.onLinkClicked(labelView2, uri);
    }

    /**
     * The superclass always handles the click first; after that, the reset button runs
     * passwordReset and the login button runs the container's password command.
     */
    @Override
    public void onButtonClick(View view) {
        Intrinsics.checkNotNullParameter(view, "button");
        super.onButtonClick(view);
        CustomButton buttonPassword = this._buttonPassword;
        if (buttonPassword == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_buttonPassword");
            throw null;
        }
        if (view == buttonPassword) {
            ContainerLogin containerLogin = this._loginContainer;
            if (containerLogin == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_loginContainer");
                throw null;
            }
            Command command = containerLogin.passwordReset;
            if (command != null) {
                command.execute(null, false);
            }
        } else {
            CustomButton buttonLogin = this._buttonLogin;
            if (buttonLogin == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_buttonLogin");
                throw null;
            }
            if (view == buttonLogin) {
                ContainerLogin containerLogin2 = this._loginContainer;
                if (containerLogin2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_loginContainer");
                    throw null;
                }
                Command command2 = containerLogin2.password;
                if (command2 != null) {
                    command2.execute(null, false);
                }
            }
        }
    }

    /**
     * Enables each button only when its command exists and reports that it can run through
     * execute(null, true). It throws if any button or the container is unset, so it must not run
     * before both setupViews and bind.
     */
    @Override
    public void onLoaded() {
        CustomButton customButton = this._buttonPassword;
        if (customButton != null) {
            ContainerLogin containerLogin = this._loginContainer;
            boolean z = false;
            if (containerLogin != null) {
                Command command = containerLogin.passwordReset;
                // A missing command leaves z false, which disables the button instead of throwing.
                if (command != null && command.execute(null, true)) {
                    z = true;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("_loginContainer");
                throw null;
            }
            customButton.setEnabled(z);
            CustomButton customButton2 = this._buttonLogin;
            if (customButton2 != null) {
                ContainerLogin containerLogin2 = this._loginContainer;
                if (containerLogin2 != null) {
                    Command command2 = containerLogin2.password;
                    customButton2.setEnabled(command2 != null && command2.execute(null, true));
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("_loginContainer");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("_buttonLogin");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("_buttonPassword");
        throw null;
    }

    @Override
    public boolean hasScrollView() {
        return true;
    }

    /**
     * Builds the page top to bottom inside a stack layout. Each view is placed from the frame of
     * the one created before it, so creation order matters.
     */
    @Override
    public void setupViews() {
        super.setupViews();
        BaseView viewScrollContent = get_viewScrollContent();
        Intrinsics.checkNotNull(viewScrollContent);
        StackLayoutView stackLayoutView = new StackLayoutView(viewScrollContent);
        ImageView createIcon = createIcon();
        stackLayoutView.addView(createIcon);
        // Scales the icon to the full stack width while keeping its aspect ratio. For example, a
        // 100x50 icon in a 400-wide stack becomes 400x200.
        int i = stackLayoutView.getBounds().width;
        float f = (float) BaseView.getViewFrame(createIcon).height;
        int iconHeight = (int) (((float) stackLayoutView.getBounds().width) / ((float) BaseView.getViewFrame(createIcon).width) * f);
        BaseView.setViewFrame(createIcon, new FrameParams(0, 0, i, iconHeight));
        Context context = getContext();
        LabelConfig labelConfig = ViewFactory.createLabelConfig(context, "getContext(...)");
        labelConfig.container = stackLayoutView;
        labelConfig.textStyle = Styles2.h2;
        // Read of the default typeface; the value itself is not used
        Typeface typeface = Dimens.typeface;
        labelConfig.lineSpacing = 1.5f;
        // A marginTop of -1 is passed through as given; this file does not show how it is read.
        labelConfig.marginTop = -1;
        Context context2 = getContext();
        Intrinsics.checkNotNullExpressionValue(context2, "getContext(...)");
        labelConfig.text = AppUtils.getResourceString(context2, 2131624036);
        // Offsets are taken from the bottom edge of the view above, so reordering these blocks
        // moves every view below.
        labelConfig.marginTop = BaseView.getViewFrame(createIcon).bottom();
        labelConfig.marginBottom = stackLayoutView.defaultSpacing;
        LabelView labelView2 = new LabelView(context, labelConfig);
        TextFieldConfig textFieldConfig = new TextFieldConfig();
        textFieldConfig.container = stackLayoutView;
        textFieldConfig.keyboardType = KeyboardType.Mail;
        textFieldConfig.enabled = true;
        Context context4 = getContext();
        Intrinsics.checkNotNullExpressionValue(context4, "getContext(...)");
        textFieldConfig.placeholder = AppUtils.getResourceString(context4, 2131624034);
        // The identifier field sits four margins below the heading, while the password field is
        // one margin below the identifier field.
        textFieldConfig.marginTop = labelView2.getFrame().bottom() + (Dimens.margin * 4);
        textFieldConfig.marginLeft = stackLayoutView.defaultSpacing;
        this._textFieldIdentifier = createTextField(textFieldConfig);
        TextFieldConfig textFieldConfig2 = new TextFieldConfig();
        textFieldConfig2.container = stackLayoutView;
        textFieldConfig2.keyboardType = KeyboardType.Password;
        textFieldConfig2.enabled = true;
        Context context6 = getContext();
        Intrinsics.checkNotNullExpressionValue(context6, "getContext(...)");
        textFieldConfig2.placeholder = AppUtils.getResourceString(context6, 2131624035);
        TextField textField = this._textFieldIdentifier;
        if (textField != null) {
            textFieldConfig2.marginTop = BaseView.getViewFrame(textField).bottom() + Dimens.margin;
            textFieldConfig2.marginLeft = stackLayoutView.defaultSpacing;
            this._textFieldPassword = createTextField(textFieldConfig2);
            ShapeStyle shapeStyle = new ShapeStyle();
            shapeStyle.container = stackLayoutView;
            shapeStyle.setShape(ShapeType.Solid);
            shapeStyle.inverted = true;
            Context context8 = getContext();
            Intrinsics.checkNotNullExpressionValue(context8, "getContext(...)");
            shapeStyle.label = AppUtils.getResourceString(context8, 2131624030);
            TextField textField2 = this._textFieldPassword;
            if (textField2 != null) {
                // The login button keeps the same four-margin gap below the password field that
                // the identifier field has below the heading.
                shapeStyle.marginTop = BaseView.getViewFrame(textField2).bottom() + (Dimens.margin * 4);
                shapeStyle.padding = stackLayoutView.defaultSpacing;
                this._buttonLogin = createButton(shapeStyle);
                ShapeStyle shapeStyle2 = new ShapeStyle();
                shapeStyle2.container = stackLayoutView;
                shapeStyle2.setShape(ShapeType.Outline);
                shapeStyle2.inverted = true;
                Context context10 = getContext();
                Intrinsics.checkNotNullExpressionValue(context10, "getContext(...)");
                shapeStyle2.label = AppUtils.getResourceString(context10, 2131624031);
                CustomButton customButton = this._buttonLogin;
                if (customButton != null) {
                    shapeStyle2.marginTop = customButton.getFrame().bottom() + Dimens.margin;
                    shapeStyle2.padding = stackLayoutView.defaultSpacing;
                    shapeStyle2.inset = Dimens.margin;
                    this._buttonPassword = createButton(shapeStyle2);
                    Context context11 = getContext();
                    LabelConfig labelConfig2 = ViewFactory.createLabelConfig(context11, "getContext(...)");
                    labelConfig2.container = stackLayoutView;
                    labelConfig2.textStyle = Styles2.copySmall;
                    labelConfig2.lineSpacing = 1.5f;
                    Context context12 = getContext();
                    Intrinsics.checkNotNullExpressionValue(context12, "getContext(...)");
                    // Wraps the text in an anchor so the label shows it as a link, and taps reach
                    // onLinkClicked.
                    labelConfig2.text = ViewFactory.concat("<a href=\"#\">", AppUtils.getResourceString(context12, 2131624032), "</a>");
                    labelConfig2.isHtml = true;
                    CustomButton customButton2 = this._buttonPassword;
                    if (customButton2 != null) {
                        labelConfig2.marginTop = (Dimens.margin * 2) + customButton2.getFrame().bottom();
                        labelConfig2.marginBottom = stackLayoutView.defaultSpacing;
                        this._labelPrivacy = new LabelView(context11, labelConfig2);
                        // Relayout must run before the stack's bottom edge is read, or the scroll
                        // content would be sized from stale frames.
                        stackLayoutView.relayout();
                        BaseView viewScrollContent2 = get_viewScrollContent();
                        Intrinsics.checkNotNull(viewScrollContent2);
                        ObservableScrollView viewScroll = get_viewScroll();
                        Intrinsics.checkNotNull(viewScroll);
                        int scrollWidth = BaseView.getViewFrame(viewScroll).width;
                        int contentBottom = stackLayoutView.getFrame().bottom();
                        // The scroll content takes the scroll view's width and ends at the stack's
                        // bottom edge, so the whole page can scroll.
                        viewScrollContent2.setFrame(new FrameParams(scrollWidth, contentBottom));
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("_buttonPassword");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("_buttonLogin");
                throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("_textFieldPassword");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("_textFieldIdentifier");
        throw null;
    }

    public PickSource(Container container, FrameParams frameParams, Context context) {
        super(container, frameParams, context);
    }

    /**
     * The object must be a ContainerLogin; any other type fails with ClassCastException when the
     * cast runs.
     */
    @Override
    public void bind(Object obj) {
        super.bind(obj);
        this._loginContainer = (ContainerLogin) obj;
        setBackgroundImageName(2131492864);
    }
}
