/*
 * Builds the terms screen as one text with two clickable links plus an accept button; each of them
 * reports an int under KEY_ToS_PP to the intro flow.
 */
package intro;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanovio.coded4walking.R;

/**
 * The terms of use and the privacy policy, with a link to each document (3, 4). Accepting
 * answers 1, then 2 to go on to the permissions; nothing else leads past this screen.
 */
public class TermsFragment extends BaseIntroChildFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = super.onCreateView(inflater, container, savedInstanceState);
        SpannableStringBuilder text = new SpannableStringBuilder(getString(R.string.terms_message));
        // Taps on the two links send 3 and 4 under the same key.
        appendLink(text, R.string.terms_document, 3);
        text.append("\n\n");
        appendLink(text, R.string.privacy_document, 4);
        messageView.setText(text);
        // Without LinkMovementMethod the ClickableSpans would be drawn but would ignore taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        showActionButton(R.string.terms_accept, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends 1 and then 2, in this order, as separate results under the same key.
                sendIntResult(IntroFlowFragment.KEY_ToS_PP, 1);
                sendIntResult(IntroFlowFragment.KEY_ToS_PP, 2);
            }
        });
        return root;
    }

    private void appendLink(SpannableStringBuilder text, int label, final int result) {
        // The link starts at the current end, so it covers only the label appended next.
        int start = text.length();
        text.append(getString(label));
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                sendIntResult(IntroFlowFragment.KEY_ToS_PP, result);
            }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
