/*
 * Builds a scrolling login page of an icon, a heading, identifier and password fields, a submit
 * button, a reset button and a link label, and ties it to a ContainerLogin supplied through bind.
 * Text typed into the two fields is written straight into that container, and every edit re-runs
 * onLoaded. onLoaded enables each button from the boolean result of its container command executed
 * with true as the second argument. Taps on the buttons and the link run the matching command with
 * false and ignore its result. setupViews and bind must both run before any callback or onLoaded,
 * because each one throws an UninitializedPropertyAccessException when a field it reads is still
 * null.
 */
package app.template;

import android.content.Context;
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
import app.theme.TextStyle;
import com.alsator.template.R;
import com.alsator.template.valueObjects.ContainerLogin;
import kotlin.jvm.internal.Intrinsics;

public final class LoginView extends TemplatePageView {
    /**
     * Set only by bind. It holds the email and code that the fields write, and the three commands
     * that the buttons and the link run.
     */
    public ContainerLogin _loginContainer;
    /**
     * The five view fields are assigned once in setupViews, in top-to-bottom order, and the
     * callbacks tell views apart by comparing references against them.
     */
    public TextField _textFieldIdentifier;
    public TextField _textFieldPassword;
    public CustomButton _buttonPassword;
    public CustomButton _buttonLogin;
    public LabelView _labelPrivacy;

    /**
     * Routes an edit by identity: the identifier field's text becomes email, the password field's
     * text becomes code, and any other field stores nothing. Text is stored exactly as given, even
     * when empty or null. onLoaded still runs for every field.
     */
    @Override
    public void onValueChanged(TextField textField, String text) {
        Intrinsics.checkNotNullParameter(textField, "textField");
        TextField textFieldIdentifier = this._textFieldIdentifier;
        if (textFieldIdentifier == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_textFieldIdentifier");
            throw null;
        }
        if (textField == textFieldIdentifier) {
            ContainerLogin containerLogin = this._loginContainer;
            if (containerLogin == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_loginContainer");
                throw null;
            }
            containerLogin.email = text;
        } else {
            TextField textFieldPassword = this._textFieldPassword;
            if (textFieldPassword == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_textFieldPassword");
                throw null;
            }
            if (textField == textFieldPassword) {
                ContainerLogin passwordContainer = this._loginContainer;
                if (passwordContainer == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_loginContainer");
                    throw null;
                }
                passwordContainer.code = text;
            }
        }
        // Runs after the write so that both button checks see the new value.
        onLoaded();
    }

    /**
     * Only a link tapped in _labelPrivacy runs the container's privacyCommand, and the uri is
     * ignored. A null privacyCommand makes the tap do nothing. Links in any other label go to the
     * superclass.
     */
    @Override
    public void onLinkClicked(LabelView label, Uri uri) {
        Intrinsics.checkNotNullParameter(label, "label");
        LabelView labelPrivacy = this._labelPrivacy;
        if (labelPrivacy == null) {
            Intrinsics.throwUninitializedPropertyAccessException("_labelPrivacy");
            throw null;
        }
        if (label == labelPrivacy) {
            ContainerLogin containerLogin = this._loginContainer;
            if (containerLogin == null) {
                Intrinsics.throwUninitializedPropertyAccessException("_loginContainer");
                throw null;
            }
            Command command = containerLogin.privacyCommand;
            if (command != null) {
                command.execute(null, false);
                return;
            }
            return;
        }
        super.onLinkClicked(label, uri);
    }

    /**
     * The superclass handles every click first. Then the reset button runs forgotPasswordCommand
     * and the login button runs submitCommand, each skipped when null, and other buttons get
     * nothing more.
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
            Command command = containerLogin.forgotPasswordCommand;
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
                ContainerLogin loginContainer = this._loginContainer;
                if (loginContainer == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("_loginContainer");
                    throw null;
                }
                Command loginCommand = loginContainer.submitCommand;
                if (loginCommand != null) {
                    loginCommand.execute(null, false);
                }
            }
        }
    }

    /**
     * A button is enabled only if its command exists and execute(null, true) returns true. For
     * example, a null submitCommand disables the login button, and a present one returning false
     * disables it too. It reads both buttons and _loginContainer, so calling it before setupViews
     * or bind throws.
     */
    @Override
    public void onLoaded() {
        CustomButton buttonPassword = this._buttonPassword;
        if (buttonPassword != null) {
            ContainerLogin containerLogin = this._loginContainer;
            boolean canReset = false;
            if (containerLogin != null) {
                Command command = containerLogin.forgotPasswordCommand;
                // A missing command leaves canReset false, which disables the button instead of throwing.
                if (command != null && command.execute(null, true)) {
                    canReset = true;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("_loginContainer");
                throw null;
            }
            buttonPassword.setEnabled(canReset);
            CustomButton buttonLogin = this._buttonLogin;
            if (buttonLogin != null) {
                ContainerLogin loginContainer = this._loginContainer;
                if (loginContainer != null) {
                    Command loginCommand = loginContainer.submitCommand;
                    buttonLogin.setEnabled(loginCommand != null && loginCommand.execute(null, true));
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

    /**
     * setupViews below reads both the scroll content and the scroll view, and checkNotNull throws
     * if either is null.
     */
    @Override
    public boolean hasScrollView() {
        return true;
    }

    /**
     * Stacks the views top to bottom in a StackLayoutView inside the scroll content. Each view's
     * marginTop is the bottom of the view above plus a gap, so creation order matters and each
     * step reads the field set by the step before. The closing relayout and setFrame size the
     * scroll content to the stack.
     */
    @Override
    public void setupViews() {
        super.setupViews();
        BaseView viewScrollContent = get_viewScrollContent();
        Intrinsics.checkNotNull(viewScrollContent);
        StackLayoutView stackLayoutView = new StackLayoutView(viewScrollContent);
        ImageView icon = createIcon();
        stackLayoutView.addView(icon);
        int stackWidth = stackLayoutView.getBounds().width;
        float iconFrameHeight = (float) BaseView.getViewFrame(icon).height;
        // Scales the icon to the stack width and keeps its aspect ratio. A 120×60 icon in a
        // 360-wide stack gets height 360 / 120 × 60 = 180.
        int iconHeight = (int) (((float) stackLayoutView.getBounds().width) / ((float) BaseView.getViewFrame(icon).width) * iconFrameHeight);
        BaseView.setViewFrame(icon, new FrameParams(0, 0, stackWidth, iconHeight));
        Context context = getContext();
        LabelConfig labelConfig = ViewFactory.createLabelConfig(context, "getContext(...)");
        labelConfig.container = stackLayoutView;
        labelConfig.textStyle = TextStyle.h2;
        labelConfig.lineSpacing = 1.5f;
        labelConfig.marginTop = -1;
        Context headingContext = getContext();
        Intrinsics.checkNotNullExpressionValue(headingContext, "getContext(...)");
        labelConfig.text = AppUtils.getResourceString(headingContext, R.string.login_heading);
        // The heading starts at the icon's bottom edge.
        labelConfig.marginTop = BaseView.getViewFrame(icon).bottom();
        labelConfig.marginBottom = stackLayoutView.defaultSpacing;
        LabelView headingLabel = new LabelView(context, labelConfig);
        TextFieldConfig identifierConfig = new TextFieldConfig();
        identifierConfig.container = stackLayoutView;
        identifierConfig.keyboardType = KeyboardType.Mail;
        identifierConfig.enabled = true;
        Context identifierContext = getContext();
        Intrinsics.checkNotNullExpressionValue(identifierContext, "getContext(...)");
        identifierConfig.placeholder = AppUtils.getResourceString(identifierContext, R.string.login_identifier);
        // The gaps are four margins from heading to identifier, one between the fields, four above
        // the login button, one between the buttons and two above the link.
        identifierConfig.marginTop = headingLabel.getFrame().bottom() + (Dimens.margin * 4);
        identifierConfig.marginLeft = stackLayoutView.defaultSpacing;
        // The returned field is kept both for identity checks in the callbacks and for positioning
        // the next view.
        this._textFieldIdentifier = createTextField(identifierConfig);
        TextFieldConfig passwordConfig = new TextFieldConfig();
        passwordConfig.container = stackLayoutView;
        passwordConfig.keyboardType = KeyboardType.Password;
        passwordConfig.enabled = true;
        Context passwordContext = getContext();
        Intrinsics.checkNotNullExpressionValue(passwordContext, "getContext(...)");
        passwordConfig.placeholder = AppUtils.getResourceString(passwordContext, R.string.login_password);
        TextField textFieldIdentifier = this._textFieldIdentifier;
        // These nested checks guard reads of fields assigned just above. A null result from
        // createTextField or createButton ends setupViews with an
        // UninitializedPropertyAccessException.
        if (textFieldIdentifier != null) {
            passwordConfig.marginTop = BaseView.getViewFrame(textFieldIdentifier).bottom() + Dimens.margin;
            passwordConfig.marginLeft = stackLayoutView.defaultSpacing;
            this._textFieldPassword = createTextField(passwordConfig);
            ShapeStyle loginStyle = new ShapeStyle();
            loginStyle.container = stackLayoutView;
            loginStyle.setShape(ShapeType.Solid);
            loginStyle.inverted = true;
            Context loginContext = getContext();
            Intrinsics.checkNotNullExpressionValue(loginContext, "getContext(...)");
            loginStyle.label = AppUtils.getResourceString(loginContext, R.string.login_button);
            TextField textFieldPassword = this._textFieldPassword;
            if (textFieldPassword != null) {
                loginStyle.marginTop = BaseView.getViewFrame(textFieldPassword).bottom() + (Dimens.margin * 4);
                loginStyle.padding = stackLayoutView.defaultSpacing;
                this._buttonLogin = createButton(loginStyle);
                ShapeStyle resetStyle = new ShapeStyle();
                resetStyle.container = stackLayoutView;
                resetStyle.setShape(ShapeType.Outline);
                resetStyle.inverted = true;
                Context resetContext = getContext();
                Intrinsics.checkNotNullExpressionValue(resetContext, "getContext(...)");
                resetStyle.label = AppUtils.getResourceString(resetContext, R.string.login_reset);
                CustomButton buttonLogin = this._buttonLogin;
                if (buttonLogin != null) {
                    resetStyle.marginTop = buttonLogin.getFrame().bottom() + Dimens.margin;
                    resetStyle.padding = stackLayoutView.defaultSpacing;
                    resetStyle.inset = Dimens.margin;
                    this._buttonPassword = createButton(resetStyle);
                    Context privacyContext = getContext();
                    LabelConfig privacyConfig = ViewFactory.createLabelConfig(privacyContext, "getContext(...)");
                    privacyConfig.container = stackLayoutView;
                    privacyConfig.textStyle = TextStyle.copySmall;
                    privacyConfig.lineSpacing = 1.5f;
                    Context linkContext = getContext();
                    Intrinsics.checkNotNullExpressionValue(linkContext, "getContext(...)");
                    // Wraps the text in an anchor so the label shows it as a link, and taps reach
                    // onLinkClicked.
                    privacyConfig.text = ViewFactory.concat("<a href=\"#\">", AppUtils.getResourceString(linkContext, R.string.login_help), "</a>");
                    privacyConfig.isHtml = true;
                    CustomButton buttonPassword = this._buttonPassword;
                    if (buttonPassword != null) {
                        privacyConfig.marginTop = (Dimens.margin * 2) + buttonPassword.getFrame().bottom();
                        privacyConfig.marginBottom = stackLayoutView.defaultSpacing;
                        this._labelPrivacy = new LabelView(privacyContext, privacyConfig);
                        // relayout runs before the stack's frame is read, so the height used below
                        // is taken after every view has been added.
                        stackLayoutView.relayout();
                        BaseView scrollContent = get_viewScrollContent();
                        Intrinsics.checkNotNull(scrollContent);
                        ObservableScrollView viewScroll = get_viewScroll();
                        Intrinsics.checkNotNull(viewScroll);
                        int scrollWidth = BaseView.getViewFrame(viewScroll).width;
                        int contentBottom = stackLayoutView.getFrame().bottom();
                        // The content takes the scroll view's width and the stack's bottom as its
                        // height. For example, a stack ending at 1400 in a 1080-wide scroll view
                        // gives 1080×1400 content.
                        scrollContent.setFrame(new FrameParams(scrollWidth, contentBottom));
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

    public LoginView(Container container, FrameParams frameParams, Context context) {
        super(container, frameParams, context);
    }

    /**
     * A content object of any other type throws ClassCastException. A null content leaves the
     * container unset, so later callbacks throw.
     */
    @Override
    public void bind(Object content) {
        super.bind(content);
        this._loginContainer = (ContainerLogin) content;
        setBackgroundImageName(R.drawable.image_background);
    }
}
