/*
 * Sets up the intro flow for the home screen: the permissions it must request, the shared
 * background service, and the end of the intro once permissions are handled.
 */
package home;

import android.Manifest;
import android.os.Build;

import intro.BackgroundIntroService;
import intro.C4wIntroService;
import intro.IntroFlowFragment;

/**
 * The home screen ("c4w.0"): the app's first-start intro, shown while no catalogue is installed or
 * the terms are not accepted. Content update, welcome, terms and their two documents, then the
 * permissions for places nearby, route recording and their notification.
 */
public class HomeFragment extends IntroFlowFragment {
    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    public HomeFragment() {
        addRequiredPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            addRequiredPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    @Override
    protected void onPermissionsHandled() {
        // Ends the intro once the permission step is done.
        finishIntro();
    }

    @Override
    protected BackgroundIntroService createBackgroundService() {
        return C4wIntroService.instance;
    }
}
