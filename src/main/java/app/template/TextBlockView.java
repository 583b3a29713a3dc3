/*
 * Lays out one list row in one of two forms chosen at construction. Kind 0 splits the container's
 * text into plain runs and <li> items and stacks one label per part, with a marker label to the
 * left of each item, reusing labels from a pool. Kind 1 shows a photo beside a name label and an
 * optional company label, with the two sides centered against each other. The three Object fields
 * hold different types per kind and are cast on each use, so each may only be read as the type its
 * kind stores. onContainerSet recomputes the whole layout every time a container is set.
 */
package app.template;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import app.core.AppUtils;
import app.core.ProfileField;
import app.overlay.BaseView;
import app.overlay.FilePreviewView;
import app.overlay.FrameParams;
import app.overlay.LabelConfig;
import app.overlay.LabelView;
import app.overlay.Point;
import app.overlay.StackLayoutView;
import app.providers.ThemeHelpers;
import com.alsator.template.valueObjects.ContainerText;
import com.alsator.template.valueObjects.ContainerUser;
import container.Container;
import app.overlay.ViewFactory;
import app.theme.Dimens;
import app.theme.Icons;
import app.theme.TextStyle;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TextBlockView extends SeparatedListRow {
  // Kind 0 lays out list-formatted text, kind 1 shows a user photo with name and company.
  public final int kind;
  // Kind 0: reusable labels; kind 1: the photo view.
  public Object labelsOrPhoto;
  // Kind 0: pattern for a whole list item; kind 1: the name label.
  public Object itemPatternOrName;
  // Kind 0: pattern splitting a list item; kind 1: the company label.
  public Object listItemPatternOrCompany;

  /**
   * Kind 1 assigns nothing here, because its photo and labels are created in setupViews. Any other
   * kind gets an empty label pool and the two list-item patterns.
   */
  public TextBlockView(Context context, int kind) {
    super(context);
    this.kind = kind;
    switch (kind) {
      case 1:
        return;
      default:
        this.labelsOrPhoto = new ArrayList();
        // This pattern is non-greedy, so it matches one item at a time, along with the newline
        // after it if there is one.
        this.itemPatternOrName = Pattern.compile("<li[^>]*>(.+?)</li>\n?");
        // This pattern is greedy and is used with matches(), so the whole string must be a single
        // item: group 1 is the tag's attribute text and group 2 is the content.
        this.listItemPatternOrCompany = Pattern.compile("<li([^>]*)>(.+)</li>");
    }
  }

  /**
   * Returns a visible pooled label, styled from the container's text style, with its left edge at
   * left and its top at top. The width limit is the view box width minus left minus the default
   * spacing: a 360 box with left 16 and spacing 16 leaves 328.
   */
  public LabelView obtainLabel(ContainerText containerText, String text, int left, int top) {
    ArrayList labels = (ArrayList) this.labelsOrPhoto;
    Iterator it = labels.iterator();
    LabelView labelView = null;
    // Reuse the first hidden label, if any.
    while (it.hasNext()) {
      LabelView next = (LabelView) it.next();
      // Any visibility other than VISIBLE marks the label as free; onContainerSet hides them
      // all with GONE first.
      if (next.getVisibility() != View.VISIBLE) {
        labelView = next;
        break;
      }
    }
    // New labels are placed in the view box, have no line limit, and join the pool for later
    // reuse.
    if (labelView == null) {
      Context context = getContext();
      LabelConfig config = ViewFactory.createLabelConfig(context, "getContext(...)");
      config.container = get_viewBox();
      config.maxLines = null;
      labelView = new LabelView(context, config);
      labels.add(labelView);
    } else {
      labelView.setVisibility(View.VISIBLE);
    }
    labelView.setTypeface(ThemeHelpers.getTypeface(containerText.style));
    float textSize = ThemeHelpers.getFontSize(containerText.style);
    TextView textView = labelView.getTextView();
    // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the font size is taken as pixels.
    textView.setTextSize(0, textSize);
    fitLabelToWidth(labelView, text, get_viewBox().getBounds().width - left - StackLayoutView.defaultSpacing);
    // Placement starts from the fitted bounds, so fitLabelToWidth must run first.
    labelView.setFrame(labelView.getBounds().translate(left, top));
    labelView.setTextColor(Color.BLACK);
    return labelView;
  }

  @Override
  public final void onContainerSet(Container container) {
    switch (this.kind) {
      case 0: {
        // Every pooled label is hidden first, so obtainLabel can hand them out again for this
        // container.
        Iterator it = ((ArrayList) this.labelsOrPhoto).iterator();
        while (true) {
          if (!it.hasNext()) {
            break;
          }
          ((LabelView) it.next()).setVisibility(View.GONE);
        }
        ContainerText containerText = null;
        Container current = getContainer();
        if (current instanceof ContainerText) {
          containerText = (ContainerText) current;
        }
        if (containerText != null) {
          // The text is the first non-blank value of the Text field and the title, trimmed. If
          // both are blank, nothing is laid out.
          String[] candidates = {containerText.getValue("Text"), containerText.title};
          String text;
          int i = 0;
          while (true) {
            if (i >= 2) {
              text = null;
              break;
            }
            text = candidates[i];
            if (AppUtils.isBlank(text)) {
              i++;
            } else {
              text = AppUtils.trimOrNull(text);
              break;
            }
          }
          if (text != null) {
            // Split the text into plain parts and list items.
            ArrayList parts = new ArrayList();
            // Carriage returns are dropped, so CRLF line endings leave only the newlines that the
            // handling below expects.
            String remaining = text.replace("\r", "");
            // Each pass moves the plain text before the next item, then the trimmed item, into
            // parts. For "Intro\n<li>A</li>\n<li>B</li>" the parts become "Intro\n", "<li>A</li>",
            // "<li>B</li>" and a final empty remainder.
            while (true) {
              Matcher matcher = ((Pattern) this.itemPatternOrName).matcher(remaining);
              if (!matcher.find()) {
                break;
              }
              String group = matcher.group();
              int index = remaining.indexOf(group);
              if (index > 0) {
                text = remaining.substring(0, index);
                parts.add(text);
                remaining = remaining.substring(text.length());
              }
              // Trimming removes the newline that the item pattern may have captured.
              text = StringsKt.trim((CharSequence) group).toString();
              if (text == null) {
                text = "";
              }
              parts.add(text);
              remaining = remaining.substring(group.length());
            }
            // The remainder is added even when it is empty, so the last part can be an empty
            // label.
            parts.add(remaining);
            int size = parts.size();
            int top = 0;
            for (int position = 0; position < size; position++) {
              text = (String) parts.get(position);
              // Before a list item, a trailing newline and any spaces after it are cut, so no
              // blank line appears above the list: "Intro\n" becomes "Intro".
              if (position < parts.size() - 1 && parseListItem((String) parts.get(position + 1)).getFirst() != null) {
                text = text.replaceAll("\n *$", "");
              }
              kotlin.Pair item = parseListItem(text);
              Object itemText = item.getFirst();
              if (itemText != null) {
                text = (String) itemText;
              }
              int left = StackLayoutView.defaultSpacing;
              LabelView bulletLabel = null;
              // List items get a marker label at the default spacing, and the item text starts one
              // spacing to the right of the marker.
              if (itemText != null) {
                bulletLabel = obtainLabel(containerText, (String) item.getSecond(), left, top);
                left = Dimens.spacing + bulletLabel.getFrame().right();
              }
              LabelView label = obtainLabel(containerText, text, left, top);
              if (position > 0) {
                // Rows after the first move down by ascent minus top, which is the gap above the
                // ascent. With top -30 and ascent -26 that is 4 pixels, and the marker moves
                // together with the text.
                int offset = (int) (-label.getPaint().getFontMetrics().top - -label.getPaint().getFontMetrics().ascent);
                label.setFrame(label.getFrame().translate(0, offset));
                if (bulletLabel != null) {
                  bulletLabel.setFrame(bulletLabel.getFrame().translate(0, offset));
                }
              }
              // The next row starts under this label, plus the font's descent unless this is the
              // last part.
              top = label.getFrame().bottom();
              if (position < parts.size() - 1) {
                top += (int) label.getPaint().getFontMetrics().descent;
              }
            }
            return;
          }
          return;
        }
        return;
      }
      // For kind 1, the photo is cleared and reloaded before the type check, so a container that
      // is not a user leaves the photo empty.
      default: {
        ((FilePreviewView) this.labelsOrPhoto).setFile(null);
        ((FilePreviewView) this.labelsOrPhoto).reload();
        Container current = getContainer();
        ContainerUser containerUser = null;
        if (current instanceof ContainerUser) {
          containerUser = (ContainerUser) current;
        }
        if (containerUser != null) {
          ((FilePreviewView) this.labelsOrPhoto).setFile(containerUser.photo);
          FilePreviewView framedPhoto = (FilePreviewView) this.labelsOrPhoto;
          // The photo sits at the default spacing from the left edge, and the name and company
          // start one spacing to its right.
          framedPhoto.setFrame(framedPhoto.getBounds().translate(StackLayoutView.defaultSpacing, 0));
          ((FilePreviewView) this.labelsOrPhoto).load();
          int labelLeft = Dimens.spacing + ((FilePreviewView) this.labelsOrPhoto).getFrame().right();
          fitLabelToWidth((LabelView) this.itemPatternOrName, AppUtils.formatUserName(containerUser), get_viewBox().getBounds().width - labelLeft - StackLayoutView.defaultSpacing);
          LabelView nameLabel = (LabelView) this.itemPatternOrName;
          nameLabel.setFrame(nameLabel.getBounds().translate(labelLeft, 0));
          ((LabelView) this.listItemPatternOrCompany).setVisibility(View.GONE);
          // The company label is hidden first and is shown only when the user has a Company value.
          String metadata = containerUser.getMetadata(ProfileField.Company);
          if (metadata != null) {
            fitLabelToWidth((LabelView) this.listItemPatternOrCompany, metadata, get_viewBox().getBounds().width - labelLeft - StackLayoutView.defaultSpacing);
            LabelView companyLabel = (LabelView) this.listItemPatternOrCompany;
            companyLabel.setFrame(companyLabel.getBounds().translate(labelLeft, ((LabelView) this.itemPatternOrName).getFrame().bottom()));
            ((LabelView) this.listItemPatternOrCompany).setVisibility(View.VISIBLE);
          }
          // bottom is the lower edge of the last visible label.
          int bottom = ((LabelView) this.listItemPatternOrCompany).getVisibility() == View.GONE ? ((LabelView) this.itemPatternOrName).getFrame().bottom() : ((LabelView) this.listItemPatternOrCompany).getFrame().bottom();
          // The content height is the taller of the photo and the label block, and the photo's
          // center is set to half of it.
          int max = Math.max(((FilePreviewView) this.labelsOrPhoto).getFrame().height, bottom);
          FilePreviewView centeredPhoto = (FilePreviewView) this.labelsOrPhoto;
          centeredPhoto.setCenter(new Point(centeredPhoto.getCenter().x, max / 2));
          // With a 48-pixel photo and labels ending at 36, the photo's center goes to 24 and both
          // labels move down 6.
          int offsetY = (max - bottom) / 2;
          ((LabelView) this.itemPatternOrName).setFrame(((LabelView) this.itemPatternOrName).getFrame().translate(0, offsetY));
          ((LabelView) this.listItemPatternOrCompany).setFrame(((LabelView) this.listItemPatternOrCompany).getFrame().translate(0, offsetY));
          return;
        }
        return;
      }
    }
  }

  /**
   * Returns (content, marker) for a string that is exactly one item, otherwise (null, null). The
   * marker is the trimmed attribute text if it is not blank, otherwise a bullet: "<li>A</li>"
   * gives ("A", "•") and "<li 1.>Step</li>" gives ("Step", "1.").
   */
  public kotlin.Pair parseListItem(String text) {
    String marker = null;
    if (text.startsWith("<li")) {
      Matcher matcher = ((Pattern) this.listItemPatternOrCompany).matcher(text);
      if (matcher.matches()) {
        String content = matcher.group(2);
        String[] candidates = {matcher.group(1), "\u2022"};
        for (int i = 0; i < 2; i++) {
          String candidate = candidates[i];
          if (!AppUtils.isBlank(candidate)) {
            marker = AppUtils.trimOrNull(candidate);
            break;
          }
        }
        return new kotlin.Pair(content, marker);
      }
    }
    return new kotlin.Pair(null, null);
  }

  @Override
  public void setupViews() {
    switch (this.kind) {
      case 1:
        super.setupViews();
        // The photo is a square with sides of spacingXxl, placed in the view box with the
        // separator color as its background.
        this.labelsOrPhoto = new FilePreviewView(getContext(), new FrameParams(0, 0, Dimens.spacingXxl, Dimens.spacingXxl), Icons.User);
        get_viewBox().addView((FilePreviewView) this.labelsOrPhoto);
        BaseView.applyBackground((FilePreviewView) this.labelsOrPhoto, Dimens.separatorColor, 0, 0, ((FilePreviewView) this.labelsOrPhoto).getFrame().width / 2);
        Context nameContext = getContext();
        // The name label uses the regular font at full opacity and the company label uses the
        // small copy style. Both take the view box as their container through their config.
        LabelConfig nameConfig = ViewFactory.createLabelConfig(nameContext, "getContext(...)");
        nameConfig.container = get_viewBox();
        nameConfig.typeface = Dimens.fontRegular;
        nameConfig.alpha = 1.0f;
        this.itemPatternOrName = new LabelView(nameContext, nameConfig);
        Context companyContext = getContext();
        LabelConfig companyConfig = ViewFactory.createLabelConfig(companyContext, "getContext(...)");
        companyConfig.container = get_viewBox();
        companyConfig.textStyle = TextStyle.copySmall;
        companyConfig.alpha = 1.0f;
        this.listItemPatternOrCompany = new LabelView(companyContext, companyConfig);
        return;
      default:
        // Kind 0 builds nothing beyond the base row here; obtainLabel creates its labels on
        // demand.
        super.setupViews();
        return;
    }
  }
}
