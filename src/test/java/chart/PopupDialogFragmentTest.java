/*
 * Opens a route's detail, taps the link in its description and drives the confirmation dialog that
 * comes up. tapLink clicks the first clickable span and returns the latest dialog only while it
 * shows, so null means no question was asked. The test checks the dialog's texts, then cancel,
 * then No, then Yes with the check box set, reading the started activity and the stored preference
 * after each.
 */
package chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.quanovio.coded4walking.C4wApp;
import app.viewer.Screens;

import com.quanovio.coded4walking.C4wMainActivity;
import com.quanovio.coded4walking.R;
import com.quanovio.coded4walking.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The message and question popup (D9), as a route description's link asks before it opens: its
 * answers reach the activity, a cancelled popup answers nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupDialogFragmentTest {
    private C4wMainActivity activity;

    private Dialog tapLink() throws InterruptedException {
        TextView description = activity.findViewById(R.id.detail_description);
        ((Spanned) description.getText()).getSpans(0, description.length(), ClickableSpan.class)[0].onClick(description);
        TestApp.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be one already closed, so isShowing separates a new prompt from an
        // old one.
        return dialog.isShowing() ? dialog : null;
    }

    @Test
    public void popupAnswersReachTheActivity() throws Exception {
        TestApp.isolate();
        TestApp.install(TestApp.DATA);
        activity = TestApp.startPastIntro();
        activity.onShowRoute("c4w.111", C4wApp.getRoute("town_r1"));
        TestApp.idle();
        Dialog popup = tapLink();
        assertEquals("Coded4Walking", ((TextView) popup.findViewById(R.id.dlg_title)).getText().toString());
        assertEquals(activity.getString(R.string.dialog_open_external_link),
                ((TextView) popup.findViewById(R.id.textView)).getText().toString());
        assertEquals(activity.getString(R.string.popup_prompt_future),
                ((TextView) popup.findViewById(R.id.textCheckBox)).getText().toString());
        // cancelled, and answered no: nothing opens, nothing is kept
        ((CheckBox) popup.findViewById(R.id.checkBox)).setChecked(true);
        popup.cancel();
        TestApp.idle();
        // button2 is the negative answer; No must start nothing either.
        tapLink().findViewById(android.R.id.button2).performClick();
        TestApp.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        String key = activity.getString(R.string.pref_key_open_ext_link_confirm);
        // Neither cancel nor No wrote the key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains(key));
        // yes, with "don't ask again"
        popup = tapLink();
        ((CheckBox) popup.findViewById(R.id.checkBox)).setChecked(true);
        // button1 is the positive answer: it closes the dialog, starts the link's intent and
        // stores the choice.
        popup.findViewById(android.R.id.button1).performClick();
        TestApp.idle();
        assertFalse(popup.isShowing());
        assertEquals("https://example.org/town", shadowOf(activity).getNextStartedActivity().getDataString());
        // A default of true would pass if nothing were stored, so reading false proves the answer
        // was written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(key, true));
        // After "don't ask again", either no new dialog came up or the latest one is already
        // closed.
        assertTrue(tapLink() == null || !ShadowDialog.getLatestDialog().isShowing());
    }
}
