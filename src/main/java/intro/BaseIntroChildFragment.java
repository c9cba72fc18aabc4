package intro;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import res.LayoutIds;
import res.ViewIds;

/**
 * Base for the intro's child screens: a message view plus an optional row with a title and an action button.
 * Results are sent to the parent fragment manager under a request key.
 */
public abstract class BaseIntroChildFragment extends Fragment {
    protected LinearLayout rootLayout;
    protected TextView titleView, actionView, messageView;
    protected Space spacer;

    /**
     * True only between view creation in onCreateView and teardown in onDestroyView or a new onCreate. While it is false, the
     * show methods do nothing because the view fields may be null.
     */
    private boolean viewsReady;

    /**
     * Styles the message view as the screen's only content and hides the {@link #rootLayout}.
     */
    protected final void showMessageOnly() {
        if (viewsReady) {
            messageView.setTextSize(24.0F);
            messageView.setGravity(Gravity.CENTER);
            messageView.setBackgroundDrawable(null);
            rootLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the action button in place of the title and spacer.
     *
     * @param text     the string resource id the button will show
     * @param onAction the listener invoked when the user presses the action button
     */
    protected final void showActionButton(@StringRes int text, View.OnClickListener onAction) {
        if (viewsReady) {
            titleView.setVisibility(View.GONE);
            spacer.setVisibility(View.GONE);
            actionView.setText(text);
            actionView.setOnClickListener(onAction);
            actionView.setVisibility(View.VISIBLE);
            rootLayout.setVisibility(View.VISIBLE);
        }
    }

    @CallSuper
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutIds.introChild, container, false);
        rootLayout = root.findViewById(ViewIds.childRoot);
        titleView = root.findViewById(ViewIds.childTitle);
        actionView = root.findViewById(ViewIds.childAction);
        messageView = root.findViewById(ViewIds.childMessage);
        spacer = root.findViewById(ViewIds.childSpacer);
        // Set only after every view field is assigned.
        viewsReady = true;

        return root;
    }

    @CallSuper
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        viewsReady = false;
        // Views are released with the view hierarchy; the cleared flag keeps later show calls from
        // touching them.
        rootLayout = null;
        titleView = actionView = messageView = null;
        spacer = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new creation has no views until onCreateView runs again.
        viewsReady = false;
    }

    /**
     * The request key doubles as the bundle entry key, so the receiver reads the value with the
     * same string. An IllegalStateException is printed and the result is dropped.
     */
    protected final void sendIntResult(final String requestKey, final int result) {
        final Bundle data = new Bundle();
        data.putInt(requestKey, result);
        try {
            getParentFragmentManager().setFragmentResult(requestKey, data);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same contract as sendIntResult, with a boolean value.
     */
    protected final void sendBooleanResult(final String requestKey, final boolean result) {
        final Bundle data = new Bundle();
        data.putBoolean(requestKey, result);
        try {
            getParentFragmentManager().setFragmentResult(requestKey, data);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
