package app.util;

import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;

public abstract class HtmlUtils {
    public interface LinkResolver {
        LinkSpan resolveLink(String url);
    }

    // Create a Spanned from string, possibly HTML.
    public static Spanned fromHtml(String html, LinkResolver linkResolver) {
        Spanned text;
        // FROM_HTML_MODE_LEGACY keeps the same block spacing as the single-argument form used
        // below N.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            text = Html.fromHtml(html);
        }

        // Replace all URLSpan elements with our own clickable implementation
        return replaceUrlSpans(text, linkResolver);
    }

    // Replaces the URLSpan elements of a text with the custom implementations given by the resolver.
    private static Spanned replaceUrlSpans(Spanned text, LinkResolver linkResolver) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // Spans are collected before the loop, so removing and adding spans does not change what
        // is iterated.
        URLSpan[] urlSpans = ssb.getSpans(0, ssb.length(), URLSpan.class);

        for (URLSpan span : urlSpans) {
            LinkSpan linkSpan = linkResolver.resolveLink(span.getURL());
            // A null from the resolver leaves the original URLSpan in place.
            if(linkSpan != null) {
                int start = ssb.getSpanStart(span);
                int end = ssb.getSpanEnd(span);

                ssb.removeSpan(span);
                // The new span takes the exact range of the removed one, so the same text stays
                // linked.
                ssb.setSpan(linkSpan, start, end, 0);
            }
        }
        return ssb;
    }

    /**
     * Clicks go to onUrlClicked; URLSpan's own handling of the URL is not called.
     */
    public static abstract class LinkSpan extends URLSpan {
        public LinkSpan(String url) {
            super(url);
        }

        // Handles clicks on links.
        @Override
        public void onClick(View view) {
            onUrlClicked(view);
        }

        protected abstract void onUrlClicked(View view);
    }
}
