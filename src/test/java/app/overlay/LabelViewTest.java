/*
 * Checks that an HTML label turns its single anchor into a clickable span. Clicking that span must
 * hand the label and the anchor's exact URI to a LinkClickListener two levels up the view tree.
 */
package app.overlay;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LabelViewTest {
    /**
     * Records the last link click it receives, so the test can check the label and URI afterwards.
     */
    static class Host extends FrameLayout implements LinkClickListener {
        LabelView label;
        Uri uri;

        Host(Context context) {
            super(context);
        }

        @Override
        public void onLinkClicked(LabelView labelView2, Uri uri) {
            this.label = labelView2;
            this.uri = uri;
        }
    }

    @Test
    public void linkSpanClickReachesNearestListenerWithItsUri() {
        Context context = RuntimeEnvironment.getApplication();
        Host host = new Host(context);
        FrameLayout middle = new FrameLayout(context);
        host.addView(middle);
        LabelConfig config = new LabelConfig();
        config.isHtml = true;
        // The label goes under middle, so the listening host is not its direct parent.
        config.container = middle;
        config.text = "Read <a href=\"https://example.com/terms?x=1\">the terms</a> now";
        LabelView label = new LabelView(context, config);

        Spanned text = (Spanned) label.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // Only the anchor becomes a span; the surrounding plain text adds none.
        assertEquals(1, spans.length);
        spans[0].onClick(label.textView);

        assertSame(label, host.label);
        // The query string of the href must survive unchanged.
        assertEquals(Uri.parse("https://example.com/terms?x=1"), host.uri);
    }
}
