/*
 * Supplies the intro's foreground service with its notification icon, a tap target that opens the
 * main activity, and the content updater that does the work.
 */
package intro;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.quanovio.coded4walking.C4wMainActivity;
import com.quanovio.nqwlibrary.intro.AppUpdater;

import app.resources.ActionIds;
import app.util.AppUtils;

/**
 * Runs the content update of the intro; one for the app, a handler of the foreground service.
 */
public class C4wIntroService extends BackgroundIntroService {
    /**
     * One shared instance, so every HomeFragment hands the same service to the flow.
     */
    public static final C4wIntroService instance = new C4wIntroService();

    @Override
    protected int getNotificationIconRes() {
        return ActionIds.notificationIcon;
    }

    @Override
    protected PendingIntent createPendingIntent(Context context) {
        return PendingIntent.getActivity(context, 1117, new Intent(context, C4wMainActivity.class), AppUtils.pendingIntentFlags());
    }

    @Override
    protected AppUpdater createUpdater(Context context) {
        // The application context keeps the updater from holding on to an activity.
        return new ContentUpdater(context.getApplicationContext());
    }
}
