// Stand-in for luseen's autolinklibrary AutoLinkTextView (not served by the registry): a small working
// replacement, inflatable from XML. setAutoLinkText finds web addresses (MODE_URL) and matches of the custom
// regex (MODE_CUSTOM), in the order the modes were given (an earlier match wins an overlap), and makes each a
// coloured clickable span that calls the listener with its mode and matched text.
package com.luseen.autolinklibrary;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutoLinkTextView extends TextView {
    private AutoLinkMode[] modes = {};
    private Pattern customPattern;
    private int urlColor = Color.BLUE, customColor = Color.BLUE;
    private AutoLinkOnClickListener listener;

    public AutoLinkTextView(Context context, AttributeSet attrs) { super(context, attrs); }

    /** The modes used by the next setAutoLinkText (replacing those given before). */
    public void addAutoLinkMode(AutoLinkMode... autoLinkModes) { modes = autoLinkModes.clone(); }

    public void setCustomRegex(String regex) { customPattern = regex == null ? null : Pattern.compile(regex); }

    public void setUrlModeColor(int color) { urlColor = color; }

    public void setCustomModeColor(int color) { customColor = color; }

    public void setAutoLinkOnClickListener(AutoLinkOnClickListener listener) { this.listener = listener; }

    public void setAutoLinkText(String text) {
        SpannableString s = new SpannableString(text == null ? "" : text);
        for (AutoLinkMode mode : modes) {
            Pattern p = mode == AutoLinkMode.MODE_URL ? Patterns.WEB_URL : customPattern;
            if (p == null) continue;
            Matcher m = p.matcher(s);
            while (m.find()) {
                if (m.end() == m.start() || s.getSpans(m.start(), m.end(), LinkSpan.class).length > 0) continue;
                s.setSpan(new LinkSpan(mode, m.group()), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(s);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    private class LinkSpan extends ClickableSpan {
        final AutoLinkMode mode;
        final String matched;
        LinkSpan(AutoLinkMode mode, String matched) { this.mode = mode; this.matched = matched; }
        @Override public void onClick(View widget) { if (listener != null) listener.onAutoLinkTextClick(mode, matched); }
        @Override public void updateDrawState(TextPaint ds) {
            ds.setColor(mode == AutoLinkMode.MODE_URL ? urlColor : customColor);
            ds.setUnderlineText(false);
        }
    }
}
