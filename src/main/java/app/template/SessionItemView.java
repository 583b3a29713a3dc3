/*
 * Lays out one list row for a session container and keeps it in step with the session's commands.
 * The row shows a time line, title, speaker names, subtitle and a location icon with text, plus an
 * info icon and two agenda buttons at the right edge. setupViews builds every label and button
 * once. onContainerSet hides the labels, then places each visible one top to bottom, tracking a
 * running bottom offset and a right-hand limit for text width. onLoaded sets each agenda button's
 * visibility from its command, onButtonClick runs the chosen command and calls onLoaded again, and
 * layoutSeparators undoes the buttons' inset offset after the inherited separator layout.
 */
package app.template;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import app.core.AppUtils;
import app.core.Command;
import container.Container;
import app.overlay.BaseView;
import app.overlay.CustomButton;
import app.overlay.LabelConfig;
import app.overlay.LabelView;
import app.overlay.Point;
import app.overlay.ShapeStyle;
import app.overlay.ShapeType;
import app.theme.Dimens;
import app.theme.Icons;
import app.theme.TextStyle;
import app.overlay.ViewFactory;

import com.alsator.template.valueObjects.ContainerSession;
import com.alsator.template.valueObjects.ContainerSpeaker;

import java.util.ArrayList;
import java.util.List;

public class SessionItemView extends SeparatedListRow {

    /**
     * Each view field is null until setupViews creates it, and onContainerSet, onLoaded,
     * layoutSeparators and onButtonClick use them without null checks.
     */
    public LabelView _labelInfo;
    public LabelView _labelSpeakers;
    public LabelView _labelSubtitle;
    public LabelView _labelTime;
    public LabelView _labelTitle;
    public LabelView _labelLocationIcon;
    public LabelView _labelLocationText;
    public CustomButton _buttonAgendaAdd;
    public CustomButton _buttonAgendaRemove;

    /**
     * Recomputes both agenda buttons from the current container each time it runs, which is why
     * onButtonClick calls it as a refresh. The two checks are independent, so both buttons can be
     * visible or both gone, and a non-session container hides both.
     */
    @Override
    public void onLoaded() {

        // update bookmark buttons
        CustomButton addButton = _buttonAgendaAdd;
        // The add button is visible only when the container is a session whose add command
        // reports it can run; perform(null, true) is used as an availability check here, not to
        // execute it.
        ContainerSession session = (ContainerSession) ((getContainer() instanceof ContainerSession) ? getContainer() : null);
        addButton.setVisibility((session != null && session.addCommand != null && session.addCommand.execute(null, true)) ? View.VISIBLE : View.GONE);

        // the remove button is shown only while its command is available
        CustomButton removeButton = _buttonAgendaRemove;
        ContainerSession removeSession = (ContainerSession) ((getContainer() instanceof ContainerSession) ? getContainer() : null);
        removeButton.setVisibility((removeSession != null && removeSession.removeCommand != null && removeSession.removeCommand.execute(null, true)) ? View.VISIBLE : View.GONE);


    }

    /**
     * Reads getContainer() rather than the parameter. All seven labels are hidden first, so a row
     * that returns early for a non-session container shows none of the previous session's text.
     * The agenda buttons are not hidden here; only onLoaded sets their visibility.
     */
    @Override
    public void onContainerSet(Container container) {

        BaseView.setViewHidden(_labelInfo, true);
        BaseView.setViewHidden(_labelTime, true);
        BaseView.setViewHidden(_labelTitle, true);
        BaseView.setViewHidden(_labelSpeakers, true);
        BaseView.setViewHidden(_labelSubtitle, true);
        BaseView.setViewHidden(_labelLocationIcon, true);
        BaseView.setViewHidden(_labelLocationText, true);

        ContainerSession session = (ContainerSession) ((getContainer() instanceof ContainerSession) ? getContainer() : null);
        if (session == null)
            return;

        // right is the x limit for content, and leadingForContent shrinks to the left edge of
        // whatever sits at the right side; for a 400 px box and spacing 16, right is 384.
        final int width = get_viewBox().getBounds().width;
        int right = width - Dimens.spacing;
        int leadingForContent = right; // maximum width for any cell content

        Command command = session.openCommand;
        // The info icon is shown only when the open command reports it can run, using the same
        // execute(null, true) check as onLoaded.
        BaseView.setViewHidden(_labelInfo, !(command != null && command.execute(null, true)));

        if (!BaseView.isViewHidden(_labelInfo)) {

            // The icon is shifted by right minus its width (384 - 24 = 360 in the example), so
            // text to its left is capped at that left edge.
            _labelInfo.setFrame(_labelInfo.getBounds().translate(right - _labelInfo.getFrame().width, 0));
            leadingForContent = Math.min(right, _labelInfo.getFrame().leftMargin); // we reached width of content
        }

        // account for agenda buttons
        if (session.bookmarked) {
            // The inset offset is added here and removed again in layoutSeparators, so the two
            // must stay in step.
            _buttonAgendaAdd.setFrame(_buttonAgendaAdd.getBounds().translate(right - _buttonAgendaAdd.getFrame().width + _buttonAgendaAdd.getParameters().inset, 0));
            _buttonAgendaRemove.setFrame(_buttonAgendaRemove.getBounds().translate(right - _buttonAgendaRemove.getFrame().width + _buttonAgendaRemove.getParameters().inset, 0));
            int buttonBottom = Math.max(_buttonAgendaAdd.getFrame().bottom(), _buttonAgendaRemove.getFrame().bottom());
            // Text width is capped by whichever button starts further left, and never beyond the
            // limit already set by the info icon.
            leadingForContent = Math.min(leadingForContent, Math.min(_buttonAgendaAdd.getFrame().leftMargin, _buttonAgendaRemove.getFrame().leftMargin));
        }

        // bottom is the running y offset: each visible block is placed at it and then moves it
        // past itself, so the order of the blocks below fixes their vertical order.
        int bottom = 0;

        // session time
        _labelTime.setVisibility(View.GONE);
        String times = AppUtils.formatSessionTimes(session);
        // When formatSessionTimes returns null, the time label stays gone and the title starts at
        // y 0.
        if (times != null) {

            fitLabelToWidth(_labelTime, times, (leadingForContent - Dimens.spacing));
            _labelTime.setFrame(_labelTime.getBounds().translate(Dimens.spacing, bottom)); // top
            _labelTime.setVisibility(View.VISIBLE);

            // Only the time line adds a full spacing after itself; later blocks add half or one
            // and a half spacings before themselves.
            bottom = _labelTime.getFrame().bottom() + Dimens.spacing;
        }

        // title
        fitLabelToWidth(_labelTitle, session.getTitle(), (leadingForContent - Dimens.spacing));
        _labelTitle.setFrame(_labelTitle.getBounds().translate(Dimens.spacing, bottom));
        // The title is made visible for every session, whatever getTitle returns.
        BaseView.setViewHidden(_labelTitle, false);

        bottom = _labelTitle.getFrame().bottom();

        // if the bookmark buttons are within our vertical bounds
        // accommodate their frames as well
        if (session.bookmarked) {
            // Once the text reaches below both buttons' bottoms, the width limit goes back to the
            // full right edge (width - spacing, equal to right), so later lines, which start below
            // the buttons, can use the whole width.
            if (bottom >= _buttonAgendaAdd.getFrame().bottom()) {
                if (bottom >= _buttonAgendaRemove.getFrame().bottom())
                    leadingForContent = get_viewBox().getBounds().width - Dimens.spacing; // extend to maximum again
            }
        }

        // speakers
        ArrayList<String> names = new ArrayList<String>();
        // Each entry of session.rooms is read as a ContainerSpeaker. Its refresh command, if any,
        // runs before the name is formatted, and entries whose formatted name is null are skipped.
        for (ContainerSpeaker speaker : (List<ContainerSpeaker>) session.rooms) {

            Command refreshCommand = speaker.refreshCommand;
            if (refreshCommand != null)
                refreshCommand.execute(null, false);

            List speakerItems = kotlin.collections.CollectionsKt.emptyList();
            String name = AppUtils.formatUserName(speaker);
            if (name != null)
                names.add(name);

        }

        _labelSpeakers.setVisibility(names.isEmpty() ? View.GONE : View.VISIBLE);
        if (_labelSpeakers.getVisibility() == View.VISIBLE) {

            // Speakers go on one comma-separated line (maxLines 1 from setupViews), placed half a
            // spacing below the previous block, which is 8 px for spacing 16.
            bottom += (Dimens.spacing / 2);
            String speakerNames = TextUtils.join(", ", names);
            fitLabelToWidth(_labelSpeakers, speakerNames, (leadingForContent - Dimens.spacing));
            _labelSpeakers.setFrame(_labelSpeakers.getBounds().translate(Dimens.spacing, bottom));
            bottom = _labelSpeakers.getFrame().bottom();

        }

        String subtitle = AppUtils.trimOrNull(session.getValue("Subtitle"));
        // Visibility depends on the trimmed subtitle, but the label is given the untrimmed value
        // from getValue.
        _labelSubtitle.setVisibility((subtitle == null || subtitle.length() == 0) ? View.GONE : View.VISIBLE);
        if (_labelSubtitle.getVisibility() == View.VISIBLE) {

            bottom += (Dimens.spacing / 2);
            fitLabelToWidth(_labelSubtitle, session.getValue("Subtitle"), (leadingForContent - Dimens.spacing));
            _labelSubtitle.setFrame(_labelSubtitle.getBounds().translate(Dimens.spacing, bottom));
            bottom = _labelSubtitle.getFrame().bottom();

        }

        // if the bookmark buttons are within our vertical bounds
        // accommodate their frames as well
        if (session.bookmarked) {
            // Repeats the width reset now that speakers and subtitle may have moved bottom further
            // down, so the location line can use the full width.
            if (bottom >= _buttonAgendaAdd.getFrame().bottom()) {
                if (bottom >= _buttonAgendaRemove.getFrame().bottom())
                    leadingForContent = get_viewBox().getBounds().width - Dimens.spacing; // extend to maximum again
            }
        }

        // location

        String location = AppUtils.trimOrNull(session.getValue("Location"));
        // The location icon and text share one visibility, taken from the trimmed value; the text
        // label again receives the untrimmed value.
        _labelLocationIcon.setVisibility((location == null || location.length() == 0) ? View.GONE : View.VISIBLE);
        _labelLocationText.setVisibility(_labelLocationIcon.getVisibility());

        if (_labelLocationIcon.getVisibility() == View.VISIBLE) {

            // The location row starts one and a half spacings below the last block (24 px for
            // spacing 16). The y of 0 in the translations below is replaced by setCenter
            // afterwards.
            bottom += ((int) (Dimens.spacing * 1.5));

            _labelLocationIcon.setFrame(_labelLocationIcon.getBounds().translate(Dimens.spacing, 0));

            // place the text right of the icon
            fitLabelToWidth(_labelLocationText, session.getValue("Location"), (leadingForContent - _labelLocationIcon.getFrame().right() - Dimens.spacing));
            // The text's width is leadingForContent minus the icon's right edge and one spacing,
            // and the text starts one spacing right of the icon.
            _labelLocationText.setFrame(_labelLocationText.getBounds().translate(_labelLocationIcon.getFrame().right() + Dimens.spacing, 0));

            // Center everything vertically
            int totalHeight = Math.max(_labelLocationIcon.getFrame().height, _labelLocationText.getFrame().height);
            // Both views are centred in a band as tall as the taller of the two, starting at
            // bottom; with an icon of 20 and text of 32, both centres sit at bottom + 16.
            _labelLocationIcon.setCenter(new Point(_labelLocationIcon.getCenter().x, bottom + (totalHeight / 2)));
            _labelLocationText.setCenter(new Point(_labelLocationText.getCenter().x, bottom + (totalHeight / 2)));
        }
    }

    /**
     * Runs the inherited separator layout first, then moves each agenda button up by its inset
     * (Dimens.spacing, set in setupViews). Because the method is final, subclasses cannot drop
     * this step.
     */
    @Override
    public final void layoutSeparators() {

        super.layoutSeparators();

        // shift the agenda buttons back up by their offset
        _buttonAgendaAdd.setFrame(_buttonAgendaAdd.getFrame().translate(0, -_buttonAgendaAdd.getParameters().inset));
        _buttonAgendaRemove.setFrame(_buttonAgendaRemove.getFrame().translate(0, -_buttonAgendaRemove.getParameters().inset));
    }

    /**
     * Buttons are matched by identity against the two agenda fields, and any other button only
     * reaches the superclass handler. The matched command runs with false, and onLoaded runs even
     * when no session or command was found.
     */
    @Override
    public final void onButtonClick(View button) {

        super.onButtonClick(button);
        if (button == _buttonAgendaAdd) {

            ContainerSession session = (ContainerSession) ((getContainer() instanceof ContainerSession) ? getContainer() : null);
            if (session != null) {
                Command command = session.addCommand;
                if (command != null)
                    command.execute(null, false);
            }

            onLoaded(); // refresh the agenda buttons

        } else if (button == _buttonAgendaRemove) {

            ContainerSession session = (ContainerSession) ((getContainer() instanceof ContainerSession) ? getContainer() : null);
            if (session != null) {
                Command command = session.removeCommand;
                if (command != null)
                    command.execute(null, false);
            }

            onLoaded(); // refresh the agenda buttons

        }
    }

    /**
     * Every label and button is attached to get_viewBox. The two icon labels use the large font
     * size, and the speaker and location icon labels carry a top margin of one spacing.
     */
    @Override
    public void setupViews() {

        super.setupViews();

        LabelConfig infoConfig = ViewFactory.createLabelConfig(getContext());
        infoConfig.container = get_viewBox();
        infoConfig.setIcon(Icons.InfoCircle);
        infoConfig.fontSize = Dimens.fontSizeL;
        _labelInfo = new LabelView(getContext(), infoConfig);

        LabelConfig timeConfig = ViewFactory.createLabelConfig(getContext());
        timeConfig.container = get_viewBox();
        timeConfig.textStyle = TextStyle.copySmall;
        timeConfig.lineSpacing = 1.5f;
        _labelTime = new LabelView(getContext(), timeConfig);

        LabelConfig titleConfig = ViewFactory.createLabelConfig(getContext());
        titleConfig.container = get_viewBox();
        titleConfig.textStyle = TextStyle.copyMedium;
        titleConfig.lineSpacing = 1.5f;
        _labelTitle = new LabelView(getContext(), titleConfig);

        LabelConfig speakerConfig = ViewFactory.createLabelConfig(getContext());
        speakerConfig.container = get_viewBox();
        speakerConfig.maxLines = 1;
        speakerConfig.marginTop = Dimens.spacing;
        _labelSpeakers = new LabelView(getContext(), speakerConfig);

        LabelConfig subtitleConfig = ViewFactory.createLabelConfig(getContext());
        subtitleConfig.container = get_viewBox();
        _labelSubtitle = new LabelView(getContext(), subtitleConfig);

        LabelConfig locationConfig = ViewFactory.createLabelConfig(getContext());
        locationConfig.container = get_viewBox();
        locationConfig.setIcon(Icons.LocationCheck);
        locationConfig.fontSize = Dimens.fontSizeL;
        locationConfig.marginTop = Dimens.spacing;
        _labelLocationIcon = new LabelView(getContext(), locationConfig);

        LabelConfig locationTextConfig = ViewFactory.createLabelConfig(getContext());
        locationTextConfig.container = get_viewBox();
        locationTextConfig.textStyle = TextStyle.copySmall;
        locationTextConfig.lineSpacing = 1.5f;
        _labelLocationText = new LabelView(getContext(), locationTextConfig);

        ShapeStyle addStyle = ViewFactory.createShapeStyle(getContext());
        addStyle.container = get_viewBox();
        addStyle.setShape(ShapeType.Icon);
        addStyle.icon = Icons.CalendarPlus;
        // inset is reused as a pixel offset for the button position in onContainerSet and
        // layoutSeparators.
        addStyle.inset = Dimens.spacing;
        _buttonAgendaAdd = new CustomButton(getContext(), addStyle);
        // Both agenda buttons register this row as their click listener.
        _buttonAgendaAdd.setOnClickListener(this);

        ShapeStyle removeStyle = ViewFactory.createShapeStyle(getContext());
        removeStyle.container = get_viewBox();
        removeStyle.setShape(ShapeType.Icon);
        removeStyle.icon = Icons.CalendarMinusFull;
        removeStyle.inset = Dimens.spacing;
        _buttonAgendaRemove = new CustomButton(getContext(), removeStyle);
        _buttonAgendaRemove.setOnClickListener(this);
    }

    public SessionItemView(Context context) {
        super(context);
    }
}
