/*
 * Builds and drives a page that, depending on mode, is either an email form for resetting a
 * password or a read-only ticket showing project, dates, participant and a QR code. Each lifecycle
 * override switches on mode and mostly defers to TemplatePageView, adding per-mode work. bind
 * stores the container, and setupViews creates the views and fills primaryView and secondaryView.
 * load renders the QR image, and the input and click callbacks feed the email into the container
 * and run its submit command. The views and container stored by one override are cast and read by
 * the others, so the mode fixed at construction ties them together.
 */
package app.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.alsator.template.R;
import com.alsator.template.valueObjects.ContainerPassword;
import com.alsator.template.valueObjects.ContainerTicket;

import app.core.AppUtils;
import app.core.ProfileField;
import app.overlay.TextFieldConfig;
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
import app.providers.ThemeHelpers;
import app.theme.Dimens;
import app.theme.KeyboardType;
import app.theme.TextStyle;
import container.Container;

import java.util.Locale;

/**
 * One page class with two layouts picked by mode: 0 is the password reset form bound to a
 * ContainerPassword, any other value is the ticket page bound to a ContainerTicket. The casts of
 * formContainer, primaryView and secondaryView in every override must match the mode.
 */
public final class FormView extends TemplatePageView {

    // Members.
    public Container formContainer;
    /**
     * Filled by setupViews: the email TextField in mode 0, otherwise the QR ImageView.
     * onValueChanged, onDetach and load compare or cast it to match.
     */
    public View primaryView;
    /**
     * Filled by setupViews: the reset CustomButton in mode 0, otherwise the placeholder LabelView,
     * whose visibility load toggles.
     */
    public BaseView secondaryView;

    /**
     * Copied from the constructor's index and never changed, so every switch below takes the same
     * branch for the life of the view.
     */
    public final int mode;

    // Constructor.
    public FormView(Container container, FrameParams bounds, Context context, int index) {
        super(container, bounds, context);

        mode = index;
    }

    // Methods.
    @Override
    public void onLoaded() {
        switch (mode) {
            // The button is enabled only when a submit command exists and execute, called with
            // null and true, returns true. A null command leaves it disabled without calling
            // anything.
            case 0:
                // Enabled?
                ((CustomButton) this.secondaryView).setEnabled(((ContainerPassword) this.formContainer).submitCommand != null && ((ContainerPassword) this.formContainer).submitCommand.execute(null, true));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean usesScrollView() {
        switch (mode) {
            case 1:
                // The ticket page is laid out in the page itself, which is why its setupViews adds
                // the stack to this rather than to the scroll content.
                return false;
            default:
                return super.usesScrollView();
        }
    }

    @Override
    public boolean hasScrollView() {
        switch (mode) {
            case 0:
                // The reset form is built inside get_viewScrollContent, so mode 0 reports a scroll
                // view whatever the base class says.
                return true;
            default:
                return super.hasScrollView();
        }
    }

    @Override
    public void onDetach() {
        switch (mode) {
            case 1:
                // After the base detach, the QR ImageView drops its drawable, so the page no
                // longer holds the bitmap set by load.
                super.onDetach();
                ((ImageView) this.primaryView).setImageDrawable(null);
                break;
            default:
                super.onDetach();
                break;
        }
    }

    @Override
    public void onValueChanged(TextField textField, String text) {
        switch (mode) {
            case 0:
                // Only the email field writes into nodeId. Any field change still reruns onLoaded,
                // so the reset button's enabled state follows the current input.
                if (textField == this.primaryView) {
                    ((ContainerPassword) this.formContainer).nodeId = text;
                }
                onLoaded();
                break;
            default:
                super.onValueChanged(textField, text);
                break;
        }
    }

    @Override
    public void onButtonClick(View button) {
        switch (mode) {
            case 0:
                // The base click handling runs first. The submit command then runs with false as
                // its second argument, only for the reset button, and its result is ignored.
                super.onButtonClick(button);

                if (button == this.secondaryView && ((ContainerPassword) this.formContainer).submitCommand != null) {
                    ((ContainerPassword) this.formContainer).submitCommand.execute(null, false);
                }
                break;
            default:
                super.onButtonClick(button);
                break;
        }
    }

    @Override
    public final void bind(Object container) {
        switch (mode) {
            case 0:
                // Reset values.
                super.bind(container);

                // Bind values.
                this.formContainer = (ContainerPassword) container;

                // Only the password form sets this background; ticket mode binds the container and
                // leaves the background to the base class.
                setBackgroundImageName(R.drawable.image_background_forgot);
                break;
            default:
                // Reset values.
                super.bind(container);

                // Bind values.
                this.formContainer = (ContainerTicket) container;
                break;
        }
    }

    @Override
    public void load() {
        switch (mode) {
            case 1:
                // Reset values.
                super.load();

                // Render the ticket's QR code.
                final String code = ((ContainerTicket) this.formContainer).owner.getMetadata(ProfileField.QrCode);

                // primaryView is the ImageView built by ticket-mode setupViews, so setupViews must
                // have run before load.
                ImageView imageQRCode = (ImageView) this.primaryView;

                // The bitmap is sized from the image view's current frame width. A null result
                // clears the image instead of keeping an old one.
                Bitmap bitmapQR = ThemeHelpers.makeQrBitmap(BaseView.getViewFrame(imageQRCode).width, code);

                if (bitmapQR != null) {
                    imageQRCode.setImageBitmap(bitmapQR);
                } else {
                    imageQRCode.setImageDrawable(null);
                }

                // The placeholder label is hidden exactly when a QR bitmap was produced, so the
                // contact text only shows over an empty image.
                BaseView.setViewHidden(this.secondaryView, bitmapQR != null);
                break;
            default:
                // Reset values.
                super.load();
                break;
        }
    }

    @Override
    public final void setupViews() {
        switch (mode) {
            case 0: {
                // Reset values.
                super.setupViews();

                // Create views.
                BaseView scrollContent = this.get_viewScrollContent();
                assert scrollContent != null;

                // Create logo.
                StackLayoutView stackLayout = new StackLayoutView(scrollContent);

                // The logo is added first so it sits at the top of the stack, and its frame is
                // then rescaled to the stack's full width.
                ImageView logoView = createIcon();
                stackLayout.addView(logoView);

                int logoWidth = stackLayout.getBounds().width;

                FrameParams frame = BaseView.getViewFrame(logoView);
                // Keeps the icon's aspect ratio at the stack width: a 300-wide stack and a 100 by
                // 50 icon frame give 300 / 100 * 50 = 150.
                int logoHeight = (int) ((float) stackLayout.getBounds().width / frame.width * frame.height);

                BaseView.setViewFrame(logoView, new FrameParams(0, 0, logoWidth, logoHeight));

                // Create label: Title
                LabelConfig configTitle = new LabelConfig();
                configTitle.container = stackLayout;
                configTitle.textStyle = TextStyle.h1;
                configTitle.lineSpacing = 1.5f;
                configTitle.marginTop = -1;
                configTitle.text = this.getContext().getResources().getString(R.string.EnterYourEmailAddressAndWeWillSendLinkToResetPassword);
                // Each control's top margin comes from the bottom of the view above it, so the
                // controls are created top to bottom and each must exist before the next is
                // configured.
                configTitle.marginTop = BaseView.getViewFrame(logoView).bottom();
                configTitle.marginBottom = StackLayoutView.defaultSpacing;
                LabelView labelTitle = new LabelView(getContext(), configTitle);

                // Create control: Mail
                LabelConfig configMail = new LabelConfig();
                configMail.container = stackLayout;
                configMail.text = this.getContext().getResources().getString(R.string.Mail);
                configMail.marginTop = labelTitle.getFrame().bottom() + Dimens.unit * 2;
                configMail.marginBottom = StackLayoutView.defaultSpacing;
                LabelView labelMail = new LabelView(getContext(), configMail);

                TextFieldConfig configIdentifier = new TextFieldConfig();
                configIdentifier.container = stackLayout;
                configIdentifier.keyboardType = KeyboardType.Mail;
                configIdentifier.enabled = true;
                configIdentifier.placeholder = getContext().getResources().getString(R.string.EnterYourEmailAddressHere);
                configIdentifier.marginTop = labelMail.getFrame().bottom() + Dimens.unit * 4;
                configIdentifier.marginBottom = StackLayoutView.defaultSpacing;
                // The email field becomes primaryView, which onValueChanged compares against to
                // decide whether to store the text.
                this.primaryView = this.createTextField(configIdentifier);

                ShapeStyle configReset = new ShapeStyle();
                configReset.container = stackLayout;
                configReset.setShape(ShapeType.Solid);
                configReset.inverted = true;
                configReset.label = getContext().getResources().getString(R.string.Reset);
                configReset.marginTop = Dimens.unit * 4 + BaseView.getViewFrame(this.primaryView).bottom();
                configReset.padding = StackLayoutView.defaultSpacing;
                // The reset button becomes secondaryView, the view that onLoaded enables and
                // onButtonClick matches.
                this.secondaryView = this.createButton(configReset);

                // Layout.
                stackLayout.relayout();

                // Resize!
                scrollContent = this.get_viewScrollContent();
                assert scrollContent != null;

                ObservableScrollView scrollView = this.get_viewScroll();
                assert scrollView != null;

                // After relayout the scroll content takes the scroll view's width and the stack's
                // bottom edge as its height, which sets how far the form can scroll.
                scrollContent.setFrame(new FrameParams(BaseView.getViewFrame(scrollView).width, stackLayout.getFrame().bottom()));
                break;
            }
            default: {
                // Reset values.
                super.setupViews();

                // Create layout.
                StackLayoutView stackLayout = new StackLayoutView(this);

                // Tracks the top of the next row as the key and value rows are stacked.
                int yOffset = 0;

                // Rows are project name, dates and participant name, in that order. A row whose
                // value is null is skipped and leaves yOffset unchanged, so the next row moves up.
                for (int i = 0; i < 3; i++) {
                    String label = null;
                    String headline = null;

                    float scale = ThemeHelpers.getFontSize(TextStyle.Text);

                    switch (i) {
                        case 0:
                            label = this.getContext().getResources().getString(R.string.Project);
                            headline = ((ContainerTicket) this.formContainer).project.name;

                            // The project row uses the h2 font size instead of the body text size
                            // and starts one unit lower.
                            scale = ThemeHelpers.getFontSize(TextStyle.h2);
                            yOffset += Dimens.unit;
                            break;
                        case 1:
                            label = this.getContext().getResources().getString(R.string.Date);
                            headline = AppUtils.formatProjectDates(((ContainerTicket) this.formContainer).project);
                            break;
                        case 2:
                            label = this.getContext().getResources().getString(R.string.Participant);
                            headline = AppUtils.formatUserName(((ContainerTicket) this.formContainer).owner);
                            break;
                    }

                    if (headline != null) {
                        LabelConfig configKey = new LabelConfig();
                        configKey.container = stackLayout;
                        configKey.marginBottom = StackLayoutView.defaultSpacing;
                        configKey.marginTop = yOffset;
                        configKey.text = label;
                        LabelView labelKey = new LabelView(getContext(), configKey);

                        LabelConfig configValue = new LabelConfig();
                        configValue.container = stackLayout;
                        configValue.typeface = ThemeHelpers.getBoldTypeface();
                        configValue.fontSize = scale;
                        configValue.marginBottom = StackLayoutView.defaultSpacing;
                        configValue.marginTop = labelKey.getFrame().bottom();
                        configValue.text = headline;
                        LabelView labelValue = new LabelView(getContext(), configValue);

                        // The next row starts two units below this value label.
                        yOffset = labelValue.getFrame().bottom() + Dimens.unit * 2;
                    }
                }

                // Three more units separate the last row from the QR area.
                yOffset += Dimens.unit * 3;

                // Square QR area, shrunk until it fits the visible bounds.
                int qrWidth = stackLayout.getBounds().width - StackLayoutView.defaultSpacing * 2 - Dimens.unit * 8;

                // qrWidth starts as the stack width less twice the default spacing and eight
                // units; computeBounds gives the lowest edge the square may reach.
                final FrameParams frameContent = this.computeBounds();

                // Shrinks the square one unit at a time until yOffset + qrWidth is no lower than
                // that edge. With a unit of 8, yOffset 500, qrWidth 400 and a bottom of 850, seven
                // steps give 344.
                for (; yOffset + qrWidth > frameContent.bottom(); qrWidth -= Dimens.unit ) ;

                // A plain container holds the QR image and the placeholder so both share the
                // square frame and its background.
                BaseView container = new BaseView(this.getContext(), null, 6);
                stackLayout.addView(container);

                // Centres the square horizontally: a 360-wide stack and a 280 square give an x
                // offset of 40.
                int offsetX = (stackLayout.getBounds().width - qrWidth) / 2;
                container.setFrame(new FrameParams(offsetX, yOffset, qrWidth, qrWidth));

                BaseView.applyBackground(container, -1, 0, 0, Dimens.margin);

                this.primaryView = new ImageView(this.getContext());
                container.addView(this.primaryView);

                // The image sits two units inside the container on every side.
                BaseView.setViewFrame(this.primaryView, container.getBounds().inset(Dimens.unit * 2, Dimens.unit * 2));

                LabelConfig configPlaceholder = new LabelConfig();
                configPlaceholder.container = container;
                configPlaceholder.textStyle = TextStyle.copyMedium;
                configPlaceholder.lineSpacing = 1.5f;
                // The placeholder uses the image's frame, so it fills the same area the QR code
                // would.
                configPlaceholder.frame = BaseView.getViewFrame(this.primaryView);
                configPlaceholder.gravity = Gravity.CENTER;
                configPlaceholder.visible = true;
                // The message format receives an HTML mailto anchor whose target and text are both
                // the RegistrationMail string.
                configPlaceholder.text = String.format(Locale.getDefault(), this.getContext().getResources().getString(R.string.PleaseContactTheRegistrationTeamIfYouHaventReceivedAQRCodeAt), "<a href=\"mailto:" + this.getContext().getResources().getString(R.string.RegistrationMail) + "\">" + this.getContext().getResources().getString(R.string.RegistrationMail) + "</a>");
                this.secondaryView = new LabelView(this.getContext(), configPlaceholder);

                this.secondaryView.setFrame(BaseView.getViewFrame(this.primaryView));

                // Layout.
                stackLayout.relayout();
                break;
            }
        }
    }
}
