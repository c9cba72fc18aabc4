/*
 * A callback that one popup's result is delivered to.
 */
package base;

import android.os.Bundle;

/**
 * Receives the result of a popup: the button's action (-100 when cancelled), the popup's job id,
 * its extras and whether its check box was ticked.
 */
public interface PopupListener {
    void onDialogResult(int which, String jobId, Bundle extras, boolean checked);
}
