/*
 * Shows the welcome message and reports one boolean under KEY_F_H to the intro flow: true when the
 * message is tapped, false from the action button.
 */
package intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanovio.coded4walking.R;

/**
 * Welcomes a new user. A tap on the message runs the content update again (true), the action
 * button goes on to the terms (false).
 */
public class WelcomeFragment extends BaseIntroChildFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = super.onCreateView(inflater, container, savedInstanceState);
        messageView.setText(R.string.welcome_message);
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message view itself is clickable, so a tap anywhere on it sends true.
                sendBooleanResult(IntroFlowFragment.KEY_F_H, true);
            }
        });
        showActionButton(R.string.welcome_continue, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBooleanResult(IntroFlowFragment.KEY_F_H, false);
            }
        });
        return root;
    }
}
