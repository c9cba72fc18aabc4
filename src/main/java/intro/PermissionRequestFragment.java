/*
 * Requests permissions for the intro in two steps. onCreate reads the names from the arguments
 * into an ordered set and registers a multiple-permissions request. onCreateView keeps only the
 * names not yet granted and launches the request, or waits two seconds when none remain. Either
 * way it sends true under the P_C key, which IntroFlowFragment turns into finishing the intro or
 * into onPermissionsHandled.
 */
package intro;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import res.StringIds;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Shows a message and immediately requests the permissions that are not granted yet; when nothing needs to be
 * requested it reports back after a short delay.
 */
public class PermissionRequestFragment extends BaseIntroChildFragment {

    private static final String KEY_ARGS = "com.quanovio.nqwlibrary.intro.AbsIntroChildFrag.KEY_ARGS";

    private ActivityResultLauncher permissionLauncher;
    /**
     * Insertion ordered, so duplicate names in the arguments collapse and the request keeps the
     * order in which names first appeared.
     */
    private final LinkedHashSet<String> pendingPermissions = new LinkedHashSet<>();

    /**
     * Copying into a new ArrayList turns a null collection into an empty list and keeps later
     * changes to the caller's list out of the arguments.
     */
    static PermissionRequestFragment newInstance(Collection ungrantedPermissions) {
        final PermissionRequestFragment newFragment = new PermissionRequestFragment();
        final ArrayList<String> ungrantedList = new ArrayList<>();
        if (ungrantedPermissions != null) {
            ungrantedList.addAll(ungrantedPermissions);
        }
        final Bundle args = new Bundle();
        args.putStringArrayList(KEY_ARGS, ungrantedList);
        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the permissionLauncher
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback() {
            @Override
            public void onActivityResult(Object result) {
                // The map of each permission to its grant state is not inspected.
                onPermissionsResult((Map) result);
            }

            public void onPermissionsResult(Map result) {
                // the flow advances whatever the user chose
                sendBooleanResult(IntroFlowFragment.KEY_P_C, true);
            }
        });

        final Bundle args = this.getArguments();
        // Without arguments the set stays empty, so onCreateView takes the delayed-result path.
        ArrayList<String> ungrantedList = args != null ? args.getStringArrayList(KEY_ARGS) : new ArrayList<String>();

        pendingPermissions.addAll(ungrantedList);
    }

    // Shows the message and launches the permission request
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // instruct the parent to create the views
        final View root = super.onCreateView(inflater, container, savedInstanceState);

        // configure the message
        showMessageOnly();
        // showMessageOnly has already applied the centred 24sp style and hidden the title row, so
        // only this text is shown.
        messageView.setText(StringIds.permissionMessage);

        // Request only the permissions that are not granted yet
        LinkedHashSet permissionSet = new LinkedHashSet();
        // Each name is checked against the current grant state, so a revisit asks only for what is
        // still missing.
        for (String permission : pendingPermissions) {
            if (!AppUtils.isPermissionGranted(this.requireContext(), permission)) {
                // We didn't have that permission, add it to the permission request
                permissionSet.add(permission);
                // Above API 30 (Android R), a fine location request is paired with coarse
                // location; the set keeps coarse unique even if it was already listed.
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) && Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    permissionSet.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
            }

        }

        if (!permissionSet.isEmpty()) {
            // toArray with a zero-length String array returns the String[] that launch takes.
            final String[] permissions = (String[]) permissionSet.toArray(new String[0]);
            permissionLauncher.launch(permissions);
        } else {
            // With nothing to request, the result is posted on the root layout's message queue and
            // sent after 2000 ms.
            rootLayout.postDelayed(new Runnable() {
                                       @Override
                                       public void run() {
                                           sendBooleanResult(IntroFlowFragment.KEY_P_C, true);
                                       }
                                   },
                    2000);

        }

        return root;
    }

}
