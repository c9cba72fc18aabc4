/*
 * Hosts every screen of the app as a fragment in one content frame, and turns callbacks from
 * fragments, popups, the scrolling action bar and the media controls into navigation or background
 * work. Screens are named by string tags. The on* callbacks choose a tag, a show* helper reuses
 * the fragment already registered under that tag or builds one, and showFragment replaces the
 * frame and pushes a back-stack entry with the same name. Confirmation popups carry a job id plus
 * a key in their extras, and onDialogResult dispatches on that job id. Saving, deleting and
 * sharing run as the nested Runnables through AppDirs.runInBackground, while EventBus
 * subscriptions, active only between onStart and onStop, keep badges, download state and the
 * player in step.
 */
package com.quanovio.coded4walking;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import app.content.Asset;
import app.content.ArchiveAsset;
import app.content.PdfAsset;
import app.content.BundleAsset;
import app.content.PhotoAsset;
import app.content.VideoAsset;
import app.content.LinkAsset;
import app.content.TextAsset;
import appbase.AppDirs;
import common.ElevationException;
import base.ExitDialogs;
import base.PopupListener;
import navigation.SortHelper;
import app.search.SearchFragment;
import app.search.SortingFragment;
import app.content.ContentProvider;
import app.content.EditableContentProvider;
import app.content.Track;
import app.detail.ContentListFragment;
import app.detail.DetailFragment;
import app.detail.ItemFragment;
import chart.PopupDialogFragment;
import fragment.edit.AccessibilityFragment;
import fragment.edit.CategoryFragment;
import app.filters.FilterFragment;
import app.filters.PoiFilterFragment;
import app.fragments.ActivityListFragment;
import app.fragments.DownloadableListFragment;
import app.fragments.FileInfoFragment;
import app.fragments.MenuFragment;
import app.fragments.OptionDialogFragment;
import app.fragments.SettingsFragment;
import app.fragments.TextFileFragment;
import app.viewer.GalleryFragment;
import home.HomeFragment;
import intro.IntroFlowFragment;
import app.geo.ElevationPoint;
import org.acra.ACRA;
import app.map.MapFragment;
import app.map.RouteMapFragment;
import maps.MapItem;
import mapview.MapData;
import app.collect.LocaleStrings;
import app.place.Place;
import app.place.UserPlace;
import app.detail2.BaseFragment;
import app.detail2.PoiDetailFragment;
import app.util.DensityUtil;
import app.util.AppUtils;
import app.util.IoUtils;

import com.quanovio.coded4walking.background.C4wBkgService;
import com.quanovio.coded4walking.background.PoiAlertManager;
import com.quanovio.nqwlibrary.background.HandlerStatusEvent;
import com.quanovio.nqwlibrary.downloads.runnables.DmRunnableUpdateProgress;
import com.quanovio.nqwlibrary.media.AudioPlayer;
import com.quanovio.nqwlibrary.media.NqwPlayerUi;
import com.quanovio.nqwlibrary.media.PlayerEvent;
import com.quanovio.nqwlibrary.widgets.scrolling.NqwActionBar;
import com.quanovio.nqwlibrary.widgets.scrolling.NqwScrollBar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity is the listener for popups, data callbacks, the action bar, the intro flow, exit
 * dialogs, the player UI, preference changes and sort changes. controller supplies the sort order
 * and current tag that the route chooser, state restore and the delete flows read.
 */
public class C4wMainActivity extends AppCompatActivity
        implements PopupListener, C4wApp.DataListener
        , NqwScrollBar.SelectionCallback, IntroFlowFragment.IntroFlowListener, ExitDialogs.ExitListener
        , NqwPlayerUi.Listener, SharedPreferences.OnSharedPreferenceChangeListener, SortHelper.SortListener {

    /**
     * Applies a monitoring state returned by stopMonitor to its place, saves the place, then
     * writes state.title into the place's file with append off, so that file holds only that text.
     * A null state does nothing, and silentUpdate true skips the two events so listeners are not
     * told.
     */
    public static class ReloadStateTask implements Runnable {
        private final PoiAlertManager.PoiAlertState state;
        private final boolean silentUpdate;

        public ReloadStateTask(PoiAlertManager.PoiAlertState state, boolean silentUpdate) {
            this.state = state;
            this.silentUpdate = silentUpdate;
        }

        @Override
        public void run() {
            if(null != state) {
                state.poi.setDistance(state.distance);
                state.poi.setPosition(state.position);
                // Each write has its own try block, so a failed save still lets the title be
                // written and the events be posted.
                try {
                    state.poi.save();
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
                try {
                    IoUtils.writeString(state.poi.getFile(), state.title, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(!this.silentUpdate) {
                    AppEvents.postPoi(state.poi);
                    AppEvents.postActivity(state.poi);
                }
            }
        }
    }

    /**
     * Removes a stored item's directory and, for an EditableContentProvider, also its separate
     * file; other DataStore types only lose the directory. Every caller here has already taken the
     * item out of C4wApp, so this only clears the stored copies, off the main thread.
     */
    private static class DeleteItemTask implements Runnable {
        private final C4wApp.DataStore item;

        public void run() {
            item.getDirectory().delete();
            if(item instanceof EditableContentProvider) {
                ((EditableContentProvider) item).getFile().delete();
            }
        }

        private DeleteItemTask(C4wApp.DataStore item) {
            this.item = item;
        }
    }

    public static abstract class IntentRouteHolder {
        static EditableContentProvider extractRoute(IntentRouteHolder holder) {
            throw null;
        }
    }

    /**
     * Saves any C4wApp.DataStore off the main thread. On an IOException or JSONException it posts
     * t_save_failed with the item's label for editable routes and user places; any other store
     * type only prints the stack trace.
     */
    private static class SaveItemTask implements Runnable {
        private final C4wApp.DataStore item;

        public void run() {
            try {
                item.save();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                if(item instanceof EditableContentProvider) {
                    AppEvents.postAction(R.string.t_save_failed, ((EditableContentProvider) item).getLabel());
                } else if(item instanceof UserPlace) {
                    AppEvents.postAction(R.string.t_save_failed, ((UserPlace) item).getLabel());
                }
            }
        }

        private SaveItemTask(C4wApp.DataStore item) {
            this.item = item;
        }
    }

    /**
     * Discards a route's track: the file is deleted, the distance is set to -1.0 and the position
     * cleared, and the route is saved in that reset state.
     */
    private static class DeleteTrackTask implements Runnable {
        private final EditableContentProvider track;

        public void run() {
            track.getFile().delete();
            track.setDistance(-1.0);
            track.setPosition(null);
            try {
                track.save();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            // The recorded data is dropped and events are posted even if the save above failed.
            C4wApp.unassignRoute(track);
            AppEvents.postPoi(track);
            AppEvents.postActivity(track);
        }

        private DeleteTrackTask(EditableContentProvider track) {
            this.track = track;
        }
    }

    /**
     * Writes the route as JSON into the shared directory and hands it to another app with
     * ACTION_SEND. For a route key "r1" the file is c4w_r1.json, overwritten on each share because
     * writeString is called with append false.
     */
    private static class ShareJsonTask implements Runnable {
        private final Context context;
        private final EditableContentProvider track;

        public void run() {
            try {
                File jsonData = new File(C4wApp.getSharedDir(), "c4w_" + track.getKey() + ".json");
                IoUtils.writeString(jsonData, EditableContentProvider.toJsonText(track), false);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI that
                // FileProvider builds below under the provider_authority string.
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri data = FileProvider.getUriForFile(context, context.getString(R.string.provider_authority), jsonData);
                shareIntent.setType("application/json");
                shareIntent.putExtra(Intent.EXTRA_STREAM, data);
                context.startActivity(shareIntent);
            } catch (final JSONException | IOException e) {
                AppEvents.postAction(R.string.t_share_failed, track.getLabel());
            }
        }

        private ShareJsonTask(Context context, EditableContentProvider track) {
            this.context = context;
            this.track = track;
        }
    }

    /**
     * Created in onCreate before the back callback, the views and the event subscriptions, so
     * every later callback can rely on it.
     */
    private RouteTagHandler controller;
    private NqwPlayerUi playerUi;
    private NqwActionBar actionBar;
    /**
     * Plays archive assets and, via onEvent_nqwMediaEvent, the files ttsSpeaker produces for an
     * utterance; created once in onCreate.
     */
    private AudioPlayer mediaController;
    /**
     * Whether playback was running when the activity last paused; onResume restarts it once, and
     * it survives recreation under the "p" key of the saved state.
     */
    private boolean wasPlaying;

    /**
     * Builds a fresh fragment for a screen tag that needs no content. Any tag not listed,
     * including "c4w.200" which onStateRestored falls back to, yields a MenuFragment.
     */
    private Fragment createFragment(String tag) {
        switch (tag) {
            case "c4wTag.m1":
                return new SearchFragment();
            case "c4wTag.m2":
                return new SortingFragment();
            case "c4w.0":
                return HomeFragment.newInstance();
            case "c4w.2":
                return new SettingsFragment();
            case "c4w.3":
                return new FilterFragment();
            case "c4w.4":
                return new PoiFilterFragment();
            case "c4w.7":
                return new DownloadableListFragment();
            case "c4w.8":
                return new ActivityListFragment();
            default:
                return new MenuFragment();
        }
    }

    /**
     * Only "c4w.112" has a place detail screen; for any other tag a MenuFragment is returned and
     * the place and route are not used.
     */
    private Fragment createRouteItemFragment(String tag, Place poi, ContentProvider route) {
        switch (tag) {
            case "c4w.112":
                return PoiDetailFragment.newInstance(poi, route);
            default:
                return new MenuFragment();
        }
    }

    /**
     * Maps route screens: "c4w.111" detail, "c4w.114" content list, "c4w.5" RouteMapFragment and
     * "c4w.6" MapFragment. The route may be null, as onShowScreen and the empty route chooser pass
     * for "c4w.5".
     */
    private Fragment createFragmentWithItem(String tag, ContentProvider route) {
        switch (tag) {
            case "c4w.111":
                return DetailFragment.newInstance(route);
            case "c4w.114":
                return ContentListFragment.newInstance(route);
            case "c4w.5":
                return RouteMapFragment.newInstance(route);
            case "c4w.6":
                return MapFragment.newInstance(route);
            default:
                return new MenuFragment();
        }
    }

    /**
     * Creates a user place at the background service's last known location, labelled
     * np_spawn_point in the device language, registers it with C4wApp and saves it in the
     * background through onPlaceAction "c4w.507". Without a location it shows t_no_location and
     * returns null, so callers must check the result.
     */
    private UserPlace createPlaceAtLocation() {
        ElevationPoint cp = C4wApp.backgroundService.getLastLocation();
        if(null != cp) {
            UserPlace spawnPoi = new UserPlace(Locale.getDefault().getLanguage()
                    , getString(R.string.np_spawn_point), cp);
            C4wApp.addItem(spawnPoi);
            onPlaceAction("c4w.507", spawnPoi);
            return spawnPoi;
        }
        showMessage(R.string.t_no_location);
        return null;
    }

    @Override
    public void apply(final SortHelper.SortOrder sortOrder) {
        controller.applySortOrder(sortOrder);
    }

    /**
     * The link travels in EXTRA_1 so the OPEN_EXT_LINK case of onDialogResult can open it; ticking
     * the checkbox turns the confirmation off for later links.
     */
    private void openExternalLinkDialog(final String extLink) {
        Bundle extras = new Bundle();
        extras.putString("com.quanovio.c4w.main.C4W_BUNDLE_EXTRA_1", extLink);
        new PopupDialogFragment.PopupBuilder(this, "com.quanovio.c4w.OPEN_EXT_LINK", extras)
                .setTitle(null, getString(R.string.popup_title_info), R.color.title_info)
                .setMessage(getString(R.string.dialog_open_external_link))
                .setPositiveButtonResource(R.string.popup_btn_yes, 1)
                .setNegativeButtonResource(R.string.popup_btn_no, 2)
                .setCheckBoxResource(R.string.popup_prompt_future, false)
                .create(PopupDialogFragment.class).show(getSupportFragmentManager(), "com.quanovio.c4w.OPEN_EXT_LINK");
    }

    /**
     * Offers to attach a new place at the current location to the route. The checkbox, ticked by
     * default, decides whether the new place's editor opens afterwards, in the "c4w.503" case of
     * onDialogResult.
     */
    private void showSaveDialog(final EditableContentProvider route) {
        Bundle extras = new Bundle();
        extras.putString("com.quanovio.c4w.main.C4W_BUNDLE_EXTRA_1", route.getKey());
        new PopupDialogFragment.PopupBuilder(this, "c4w.503", extras)
                .setTitle(null, getString(R.string.popup_title_info), R.color.title_info)
                .setMessage(getString(R.string.n_route_unassigned))
                .setCheckBoxResource(R.string.n_d_create_poi, true)
                .setPositiveButtonResource(R.string.popup_btn_yes, 1)
                .setNegativeButtonResource(R.string.popup_btn_no, 2)
                .create(PopupDialogFragment.class).show(getSupportFragmentManager(), "c4w.503");
    }

    /**
     * Confirmation before DeleteTrackTask; only the positive button (1) deletes.
     */
    private void showDeleteTrackDialog(final EditableContentProvider route) {
        Bundle extras = new Bundle();
        extras.putString("com.quanovio.c4w.main.C4W_BUNDLE_EXTRA_1", route.getKey());
        new PopupDialogFragment.PopupBuilder(this, "com.quanovio.c4w.DIALOG_TAG_DELETE_TRACK", extras)
                .setTitle(null, getString(R.string.popup_title_info), R.color.title_info)
                .setMessage(getString(R.string.dialog_message_delete_track))
                .setPositiveButtonResource(R.string.popup_btn_ok, 1)
                .setNegativeButtonResource(R.string.popup_btn_no, 2)
                .create(PopupDialogFragment.class).show(getSupportFragmentManager(), "com.quanovio.c4w.DIALOG_TAG_DELETE_TRACK");
    }

    /**
     * Here the positive button reads "no" and the negative one "delete", so onDialogResult deletes
     * only on which == 2. The message receives the number of routes that contain the place, e.g. 2
     * for a place used by two routes.
     */
    private void showDeletePoiDialog(final UserPlace poi) {
        Bundle extras = new Bundle();
        extras.putString("com.quanovio.c4w.main.C4W_BUNDLE_EXTRA_1", poi.getKey());
        new PopupDialogFragment.PopupBuilder(this, "com.quanovio.c4w.DIALOG_TAG_DELETE_POI", extras)
                .setTitle(null, getString(R.string.popup_title_info), R.color.title_info)
                .setMessage(getString(R.string.n_message_delete_cp, Integer.valueOf(C4wApp.getRoutesContaining(poi).size())))
                .setPositiveButtonResource(R.string.popup_btn_no, 1)
                .setNegativeButtonResource(R.string.popup_btn_delete, 2)
                .create(PopupDialogFragment.class).show(getSupportFragmentManager(), "com.quanovio.c4w.DIALOG_TAG_DELETE_POI");
    }

    /**
     * The checkbox, ticked by default, also removes the route's user places that no other route
     * contains once this route is gone.
     */
    private void showDeleteRouteDialog(final EditableContentProvider route) {
        Bundle extras = new Bundle();
        extras.putString("com.quanovio.c4w.main.C4W_BUNDLE_EXTRA_1", route.getKey());
        new PopupDialogFragment.PopupBuilder(this, "com.quanovio.c4w.DIALOG_TAG_DELETE_ROUTE", extras)
                .setTitle(null, getString(R.string.popup_title_info), R.color.title_info)
                .setMessage(getString(R.string.dialog_message_delete_route))
                .setPositiveButtonResource(R.string.popup_btn_ok, 1)
                .setNegativeButtonResource(R.string.popup_btn_no, 2)
                .setCheckBoxResource(R.string.popup_delete_pois, true).create(PopupDialogFragment.class)
                .show(getSupportFragmentManager(), "com.quanovio.c4w.DIALOG_TAG_DELETE_ROUTE");
    }

    /**
     * EXTRA_1 carries the job id itself, because this popup has no item key.
     */
    private void showDeletePersonalDataDialog() {
        Bundle extras = new Bundle();
        extras.putString("com.quanovio.c4w.main.C4W_BUNDLE_EXTRA_1", "com.quanovio.c4w.DELETE_PI");
        new PopupDialogFragment.PopupBuilder(this, "com.quanovio.c4w.DELETE_PI", extras)
                .setTitle(null, getString(R.string.popup_title_info), R.color.title_info)
                .setMessage(getString(R.string.dialog_message_delete_pi))
                .setPositiveButtonResource(R.string.popup_btn_yes, 1)
                .setNegativeButtonResource(R.string.popup_btn_no, 2)
                .create(PopupDialogFragment.class).show(getSupportFragmentManager(), "com.quanovio.c4w.DELETE_PI");
    }

    /**
     * Builds one of four cancelable map download popups keyed by the map item's key;
     * onDialogResult passes the answer to handleDialogResult. Any other tag returns before a popup
     * is created.
     */
    private void showDialogForTag(final String tag, final MapItem mapItem) {
        Bundle extras = new Bundle();
        extras.putString("com.quanovio.c4w.main.C4W_BUNDLE_EXTRA_1", mapItem.getKey());
        PopupDialogFragment.PopupBuilder dlgBuilder = new PopupDialogFragment.PopupBuilder(this, tag, extras)
                .setTitle(null, getString(R.string.popup_title_info), R.color.title_info)
                .setCancelable(true);

        switch (tag) {
            case "c4w.700":
                dlgBuilder.setMessage(getString(R.string.dialog_message_download_default_map))
                        .setPositiveButtonResource(R.string.popup_btn_ok, 1)
                        .setNegativeButtonResource(R.string.popup_btn_no, 2);
                break;
            case "c4w.701":
                dlgBuilder.setMessage(getString(R.string.dialog_message_cancel_map))
                        .setPositiveButtonResource(R.string.popup_btn_ok, 1)
                        .setNegativeButtonResource(R.string.popup_btn_no, 2);
                break;
            case "c4w.702":
                dlgBuilder.setMessage(getString(R.string.dialog_message_retry_map))
                        .setPositiveButtonResource(R.string.popup_btn_retry, 1)
                        .setNegativeButtonResource(R.string.popup_btn_delete, 2);
                break;
            case "c4w.703":
                dlgBuilder.setMessage(getString(R.string.dialog_message_remove_map))
                        .setPositiveButtonResource(R.string.popup_btn_yes, 1)
                        .setNegativeButtonResource(R.string.popup_btn_no, 2);
                break;
            default:
                return;
        }

        dlgBuilder.create(PopupDialogFragment.class).show(getSupportFragmentManager(), tag);
    }

    /**
     * Extras stay empty: the QUIT case of onDialogResult only reads the button and the checkbox,
     * which stops the question on later exits.
     */
    private void showQuitDialog() {
        Bundle extras = new Bundle();
        new PopupDialogFragment.PopupBuilder(this, "com.quanovio.c4w.main.QUIT", extras)
                .setTitle(null, getString(R.string.popup_title_info), R.color.title_exit)
                .setMessage(getString(R.string.dialog_message_pref_confirm_exit))
                .setPositiveButtonResource(R.string.popup_btn_exit, 1)
                .setNegativeButtonResource(R.string.popup_btn_no, 2)
                .setCheckBoxResource(R.string.popup_prompt_future, false)
                .create(PopupDialogFragment.class).show(getSupportFragmentManager(), "com.quanovio.c4w.main.QUIT");
    }

    /**
     * Same job id and button order as showDeletePoiDialog, so the same onDialogResult branch
     * deletes on which == 2; a null place shows nothing.
     */
    private void showDeletePoiWarning(UserPlace poi) {
        if (null != poi) {
            Bundle extras = new Bundle();
            extras.putString("com.quanovio.c4w.main.C4W_BUNDLE_EXTRA_1", poi.getKey());
            new PopupDialogFragment.PopupBuilder(this, "com.quanovio.c4w.DIALOG_TAG_DELETE_POI", extras)
                    .setTitle(null, getString(R.string.popup_title_info), R.color.title_info)
                    .setMessage(getString(R.string.n_dialog_message_delete_this_poi, poi.getLabel()))
                    .setPositiveButtonResource(R.string.popup_btn_keep, 1)
                    .setNegativeButtonResource(R.string.popup_btn_delete, 2)
                    .create(PopupDialogFragment.class).show(getSupportFragmentManager(), "com.quanovio.c4w.DIALOG_TAG_DELETE_POI");
        }
    }

    /**
     * Only "c4w.TIP_GPS_1" has a message. Ticking the checkbox and confirming stores false under
     * that tag, which onRouteAction reads before showing the tip again.
     */
    private void showGpsTipDialog(final String tag) {
        Bundle extras = new Bundle();
        PopupDialogFragment.PopupBuilder dlgBuilder = new PopupDialogFragment.PopupBuilder(this, tag, extras)
                .setTitle(null, getString(R.string.popup_title_info), R.color.title_info)
                .setCheckBoxResource(R.string.popup_ignore_tip, false)
                .setCancelable(true);

        switch (tag) {
            case "c4w.TIP_GPS_1":
                dlgBuilder.setMessage(getString(R.string.gps_change_distance_tip))
                        .setPositiveButtonResource(R.string.popup_btn_ok, 1);
                break;
            default:
                return;
        }

        dlgBuilder.create(PopupDialogFragment.class).show(getSupportFragmentManager(), tag);
    }

    @Override
    public void finishActivity() {
        finish();
    }

    /**
     * Returns the name of the newest back-stack entry, which showFragment sets to the fragment's
     * tag, or null when the stack is empty.
     */
    private String getTopBackStackName() {
        FragmentManager fragMgr = getSupportFragmentManager();
        String tag;
        int bsc = fragMgr.getBackStackEntryCount();
        if (bsc > 0) {
            tag = fragMgr.getBackStackEntryAt(bsc - 1).getName();
        } else {
            tag = null;
        }
        return tag;
    }

    // Button ids of the popups: 1 = positive, 2 = negative.
    private void handleDialogResult(int which, final String tag, final Bundle extras) {
        // The map is found by the key in EXTRA_1; an unknown key turns every answer into a no-op.
        // For "c4w.702" the positive answer restarts the download and the negative one cancels it,
        // while the other tags act only on the positive button.
        final MapData mapLoader = C4wApp.getMap(extras.getString("com.quanovio.c4w.main.C4W_BUNDLE_EXTRA_1"));
        if (null != mapLoader) {
            switch (tag) {
                case "c4w.700":
                    if (which == 1) {
                        C4wApp.imageCache.startDownload(this, mapLoader, null);
                    }
                    break;
                case "c4w.701":
                    if (which == 1) {
                        C4wApp.imageCache.cancelDownload(mapLoader);
                    }
                    break;
                case "c4w.702":
                    if (which == 1) {
                        C4wApp.imageCache.restartDownload(this, mapLoader, null);
                    } else if (which == 2) {
                        C4wApp.imageCache.cancelDownload(mapLoader);
                    }
                    break;
                case "c4w.703":
                    if (which == 1) {
                        C4wApp.imageCache.removeDownload(mapLoader);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onHomeRequested() {
        onShowScreen("c4w.0");
    }

    /**
     * Skips the transaction when the same tag is already on top, so a screen is not stacked twice;
     * e.g. with settings open, tapping settings again finds "c4w.2" on top and commits nothing.
     * The show* helpers call setContent before this, so a reused fragment on top still gets its
     * new content.
     */
    private void showFragment(Fragment fragment, String tag) {
        if (!tag.equals(getTopBackStackName())) {
            // replace removes whatever the frame held, and the entry is named with the tag, which
            // getTopBackStackName and the back-stack listener in onCreate rely on.
            getSupportFragmentManager().beginTransaction().
                    replace(R.id.fragment_content_frame, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
        }
    }

    /**
     * A link no installed app can open shows t_action_failed instead of propagating the exception.
     */
    private void openUrl(String link) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setData(Uri.parse(link));
        try {
            startActivity(viewIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showMessage(R.string.t_action_failed);
        }
    }

    /**
     * The string ids double as the entries' tags: the listener reads the id back from the clicked
     * view to pick the action, and dismisses the PopupWindow stored under R.id.popup_tag, the id
     * passed to showListPopup.
     */
    private void showActionMenu() {
        int[] menuSetup = new int[]{
                R.string.me_create_new,
                R.string.me_text_editor, R.string.me_render_react, R.string.me_dir_browser
                , R.string.me_delete_pi
        };

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag instanceof Integer) {
                    int textId = (Integer) tag;
                    if (textId == R.string.me_text_editor) {
                        onShowScreen("c4w.11");
                    } else if (textId == R.string.me_render_react) {
                        onShowScreen("c4w.12");
                    } else if (textId == R.string.me_dir_browser) {
                        onShowScreen("c4w.13");
                    } else if (textId == R.string.me_delete_pi) {
                        showDeletePersonalDataDialog();
                    } else if (textId == R.string.me_create_new) {
                        onShowScreen("c4w.512");
                    }
                }
                Object pTag = v.getTag(R.id.popup_tag);
                if (pTag instanceof PopupWindow) {
                    ((PopupWindow) pTag).dismiss();
                }
            }
        };

        actionBar.showListPopup(R.drawable.ic_me_actions, menuSetup, listener
                , R.color.menu_text, R.drawable.btn_fill_selector_light, R.color.menu_text
                , true, R.id.popup_tag);
    }

    /**
     * Reuses the FileInfoFragment registered as "c4wTag.m3" and points it at the new directory, or
     * creates one for it.
     */
    private void showFileFragment(File dir) {
        String tag = "c4wTag.m3";
        Fragment fileBrowser = getSupportFragmentManager().findFragmentByTag(tag);
        if (fileBrowser instanceof FileInfoFragment) {
            ((FileInfoFragment) fileBrowser).setContent(dir);
        } else {
            fileBrowser = FileInfoFragment.createForFile(dir);
        }
        showFragment(fileBrowser, tag);
    }

    /**
     * Lists each route entry as a radio button in a popup at the route overview icon. The entry
     * whose route key equals the first sort argument is checked, but only while the current tag is
     * "c4w.5" or "c4w.6"; e.g. order ("c4w.6", ["r1"]) checks route r1, any other tag checks
     * nothing.
     */
    private void showRouteChooser(ArrayList<RouteTagHandler.RouteEntry> routes) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.n_route_chooser, null);

        TextView tvTitle = popupView.findViewById(R.id.route_chooser_head);
        tvTitle.setText(R.string.dialog_route_default_chooser_text);
        tvTitle.setBackgroundColor(ContextCompat.getColor(this, R.color.chooser_head));
        RadioGroup routeList = popupView.findViewById(R.id.route_list);
        String checkId = null;
        SortHelper.SortOrder sortOrder = controller.getSortOrder();
        String currentTag = sortOrder.getKey();
        String[] routeArgs = sortOrder.getArgs();
        if ("c4w.5".equals(currentTag) || "c4w.6".equals(currentTag)) {
            if (routeArgs.length > 0) {
                checkId = routeArgs[0];
            }
        }

        RadioButton menuEntry;
        int padding = DensityUtil.dpToPx(this, 8);
        ContentProvider route;
        for (RouteTagHandler.RouteEntry entry : routes) {
            route = entry.getRoute();
            menuEntry = new RadioButton(this);
            menuEntry.setTextSize(18);
            menuEntry.setPadding(padding, padding, padding, padding);
            // Map entries use dialog_show_route, a route the background service is monitoring is
            // labelled and coloured as assigned, and the rest show their plain label.
            if ("c4w.6".equals(entry.getTag())) {
                menuEntry.setText(getString(R.string.dialog_show_route
                        , route.getLabel()));
            } else if (route instanceof EditableContentProvider && C4wApp.backgroundService
                    .isMonitoringPoi((EditableContentProvider) route)) {
                menuEntry.setText(getString(R.string.n_dialog_show_assigned_route
                        , route.getLabel()));
                menuEntry.setTextColor(ContextCompat.getColor(this, R.color.route_monitored));
            } else {
                menuEntry.setText(route.getLabel());
            }
            // Checked before the listener is attached below, so the preselection does not itself
            // open a screen.
            menuEntry.setChecked(route.getKey().equals(checkId));
            menuEntry.setTag(entry);
            routeList.addView(menuEntry);
        }
        // Set listener for radiogroup items
        routeList.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Picking a button opens its entry through onShowRoute and then dismisses the
                // popup read from the group's R.id.popup_tag, the id and group passed to
                // showPopupAt.
                Object tag = null;
                RadioButton radioButton = group.findViewById(checkedId);
                if (radioButton != null) {
                    tag = radioButton.getTag();
                }

                if (tag instanceof RouteTagHandler.RouteEntry) {
                    RouteTagHandler.RouteEntry entry = (RouteTagHandler.RouteEntry) tag;
                    onShowRoute(entry.getTag(), entry.getRoute());
                }

                Object pTag = group.getTag(R.id.popup_tag);
                if (pTag instanceof PopupWindow) {
                    ((PopupWindow) pTag).dismiss();
                }
            }
        });

        actionBar.showPopupAt(R.drawable.mn_route_overview, popupView, true
                , R.id.popup_tag, routeList);
    }

    /**
     * Reuses a TextFileFragment under the tag, or builds the header variant for "c4w.115" and the
     * plain one for "c4w.9"; other tags return without showing anything.
     */
    private void showFileFragmentByTag(String tag, File file) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if(fragment instanceof TextFileFragment) {
            ((TextFileFragment) fragment).setContent(file);
        } else if("c4w.115".equals(tag)) {
            fragment = TextFileFragment.HeaderTextFragment.createHeaderForFile(file);
        } else if("c4w.9".equals(tag)) {
            fragment = TextFileFragment.createForFile(file);
        } else {
            return;
        }
        showFragment(fragment, tag);
    }

    /**
     * Reuses whatever fragment is registered under the tag as it is; only when none exists does
     * createFragment build one.
     */
    private void showFragmentByTag(final String tag) {
        Fragment targetFrag = getSupportFragmentManager().findFragmentByTag(tag);
        if (targetFrag == null) {
            targetFrag = createFragment(tag);
        }
        showFragment(targetFrag, tag);
    }

    /**
     * msgId must name a format string with one argument, which extraInfo fills.
     */
    private void showMessageFormatted(int msgId, String extraInfo) {
        String msg = getString(msgId, extraInfo);
        showMessageDialog(msg);
    }

    /**
     * Reuses the fragment under the tag when it is an ItemFragment and swaps in the route;
     * otherwise createFragmentWithItem builds it.
     */
    private void showItemFragment(String tag, ContentProvider route) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof ItemFragment) {
            ((ItemFragment) fragment).setContent(route);
        } else {
            fragment = createFragmentWithItem(tag, route);
        }
        showFragment(fragment, tag);
    }

    @Override
    public void onItemSelected(NqwScrollBar bar, View target, Object tag) {
        // The tags are the icon drawable ids registered through setIcons in onCreate.
        if (tag instanceof Integer) {
            int action = (Integer) tag;
            if (action == R.drawable.mn_exit) {
                handleExit(true);
            } else if (action == R.drawable.mn_settings) {
                showFragmentByTag("c4w.2");
            } else if (action == R.drawable.mn_downloads) {
                showFragmentByTag("c4w.7");
            } else if (action == R.drawable.mn_notifications) {
                showFragmentByTag("c4w.8");
            } else if (action == R.drawable.mn_latest) {
                // Reopens the controller's current tag; a tag createFragment does not know, with
                // no fragment registered under it, ends at a MenuFragment.
                showFragmentByTag(controller.getCurrentTag());
            } else if (action == R.drawable.mn_route_overview) {
                ArrayList<RouteTagHandler.RouteEntry> routeEntries = controller.getRouteEntries();
                // With no routes to choose from, the route map opens with a null route instead of
                // an empty chooser.
                if(routeEntries.isEmpty()) {
                    showItemFragment("c4w.5", null);
                } else {
                    showRouteChooser(routeEntries);
                }
            } else if (action == R.drawable.ic_me_actions) {
                showActionMenu();
            }
        }
    }

    /**
     * GPS is turned off before the prompt, so it is off whether or not the exit goes ahead;
     * onResume turns it on again. showPrompt false finishes at once, which onExitConfirmed uses
     * after ExitDialogs.
     */
    private void handleExit(boolean showPrompt) {
        C4wApp.backgroundService.setGpsEnabled(false);
        if (showPrompt) {
            ExitDialogs.show(7, this);
        } else {
            finishActivity();
        }
    }

    /**
     * Reuses a PoiDetailFragment by wrapping place and route in BaseFragment.Args; the route may
     * be null.
     */
    private void showRouteItemFragment(String tag, Place poi, ContentProvider route) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof PoiDetailFragment) {
            ((PoiDetailFragment) fragment).setContent(new BaseFragment.Args(poi, route));
        } else {
            fragment = createRouteItemFragment(tag, poi, route);
        }
        showFragment(fragment, tag);
    }

    /**
     * GONE rather than INVISIBLE, so the bar also gives up its layout space.
     */
    private void setBarVisible(boolean visible) {
        if (visible) {
            this.actionBar.setVisibility(View.VISIBLE);
        } else {
            this.actionBar.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the player and hides its controls when notified of a back-stack step.
     */
    @Override
    public void onBackStackNotify() {
        mediaController.reset();
        this.playerUi.setVisibility(View.GONE);
    }

    @Override
    public void onShowPlace(String tag, Place poi, ContentProvider target) {
        showRouteItemFragment(tag, poi, target);
    }

    /**
     * Opens screens that need no item. The three file browser tags open AppDirs.getFile(0), (1)
     * and (2), "c4w.512" shows the option dialog whose answer returns through onDialogResult, and
     * unknown tags are ignored.
     */
    @Override
    public void onShowScreen(final String tag) {
        switch (tag) {
            case "c4wTag.m1":
            case "c4wTag.m2":
            case "c4w.200":
            case "c4w.0":
            case "c4w.2":
            case "c4w.3":
            case "c4w.4":
            case "c4w.7":
            case "c4w.8":
                showFragmentByTag(tag);
                break;
            case "c4w.11":
                showFileFragment(AppDirs.getFile(0));
                break;
            case "c4w.12":
                showFileFragment(AppDirs.getFile(1));
                break;
            case "c4w.13":
                showFileFragment(AppDirs.getFile(2));
                break;
            case "c4w.512":
                OptionDialogFragment.newExportInstance().show(getSupportFragmentManager(), tag);
                break;
            case "c4w.5":
                showItemFragment(tag, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onOpenLink(final String link) {
        // The resource bool is the default; a pref stored with another type throws
        // ClassCastException and leaves that default in place.
        boolean confirmExtLink = getResources().getBoolean(R.bool.open_ext_link_confirm);
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            confirmExtLink = sp.getBoolean(getString(R.string.pref_key_open_ext_link_confirm)
                    , confirmExtLink);
        } catch (ClassCastException ignored) {
        }
        if (confirmExtLink) {
            openExternalLinkDialog(link);
        } else {
            openUrl(link);
        }
    }

    @Override
    public void onRouteAction(final String tag, final EditableContentProvider currentRoute) {
        // The application object is cast to AppDirs for runInBackground, which keeps file work off
        // the main thread.
        AppDirs app = (AppDirs) getApplication();
        switch (tag) {
            case "c4w.503":
                showSaveDialog(currentRoute);
                break;
            case "c4w.505":
                showTrackFragment(currentRoute);
                break;
            case "c4w.507":
                app.runInBackground(new SaveItemTask(currentRoute));
                break;
            case "c4w.508":
            case "c4w.509":
                // Deleting or sharing is refused with no_modification_allowed while the background
                // service monitors this route.
                if (C4wApp.backgroundService.isMonitoringPoi(currentRoute)) {
                    showMessage(R.string.no_modification_allowed);
                } else {
                    if (tag.equals("c4w.508")) {
                        showDeleteRouteDialog(currentRoute);
                    } else if (tag.equals("c4w.509")) {
                        app.runInBackground(new ShareJsonTask(this, currentRoute));
                    }
                }
                break;
            case "c4w.514":
                OptionDialogFragment.newElevationInstance(currentRoute).show(getSupportFragmentManager(), tag);
                break;
            case "c4w.601":
                // The GPS tip appears unless it was turned off through its checkbox; monitoring
                // starts either way, with the tip shown over it.
                boolean tipEnabled = true;
                try {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    tipEnabled = prefs.getBoolean("c4w.TIP_GPS_1", tipEnabled);
                } catch (ClassCastException ignored) {
                }
                if (tipEnabled) {
                    showGpsTipDialog("c4w.TIP_GPS_1");
                }
                C4wApp.backgroundService.startMonitor((C4wApp) getApplication(), currentRoute);
                break;
            case "c4w.602":
                if (C4wApp.backgroundService.isMonitoringPoi(currentRoute)) {
                    // stopMonitor returns the final state, which ReloadStateTask writes back to
                    // the place and announces, since silentUpdate is false.
                    app.runInBackground(new ReloadStateTask(C4wApp.backgroundService.stopMonitor(), false));
                } else {
                    showMessage(R.string.t_action_failed);
                }
                break;
            case "c4w.603":
                // Pause and resume act only on the monitored route; any other route gets
                // t_action_failed.
                if (C4wApp.backgroundService.isMonitoringPoi(currentRoute)) {
                    C4wApp.backgroundService.setPaused(true);
                } else {
                    showMessage(R.string.t_action_failed);
                }
                break;
            case "c4w.604":
                if (C4wApp.backgroundService.isMonitoringPoi(currentRoute)) {
                    C4wApp.backgroundService.setPaused(false);
                } else {
                    showMessage(R.string.t_action_failed);
                }
                break;
            case "c4w.605":
                showDeleteTrackDialog(currentRoute);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDownloadAction(String tag, MapItem mapItem) {
        showDialogForTag(tag, mapItem);
    }

    @Override
    public void onExitConfirmed() {
        handleExit(false);
    }

    @Override
    public void onPlaceAction(final String tag, final UserPlace poi) {
        // Unknown actions show t_action_failed, unlike onRouteAction, which ignores them.
        switch (tag) {
            case "c4w.504":
                showPoiFragment(poi);
                break;
            case "c4w.507":
                AppDirs app = (AppDirs) getApplication();
                app.runInBackground(new SaveItemTask(poi));
                break;
            case "c4w.508":
                showDeletePoiDialog(poi);
                break;
            case "c4w.513":
                // The warning is offered only when no route contains the place any more.
                if(C4wApp.getRoutesContaining(poi).isEmpty()) {
                    showDeletePoiWarning(poi);
                }
                break;
            default:
                showMessage(R.string.t_action_failed);
        }
    }

    @Override
    public void onShowImage(final File image, final Integer marker) {
        showImageFragment(image, marker);
    }

    @Override
    public void onBackRequested() {
        // With confirmation on, the quit popup comes first and its positive answer calls
        // handleExit(true); with it off, handleExit(true) runs directly. Either way ExitDialogs is
        // shown.
        boolean confirmExit = getResources().getBoolean(R.bool.exit_confirm);
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            confirmExit = sp.getBoolean(getString(R.string.pref_key_exit_confirm)
                    , confirmExit);
        } catch (ClassCastException ignored) {
        }
        if (confirmExit) {
            showQuitDialog();
        } else {
            handleExit(true);
        }
    }

    @Override
    public void onShowTrackFile(final String tag, final Track route) {
        // Only "c4w.115" opens the track file, as a header text screen; other tags are ignored.
        if ("c4w.115".equals(tag)) {
            showFileFragmentByTag("c4w.115", route.getFile());
        }
    }

    @Override
    public void onAssetSelected(Asset asset) {
        // Bundle assets are usable only after download: a ready archive loads into the player and
        // a ready PDF opens through the FileProvider authority, while one that can still be
        // downloaded gets the "c4w.700" popup; any other state does nothing. Photos open the
        // gallery, text files the "c4w.9" viewer, links go through onOpenLink, and videos are
        // ignored.
        if (asset instanceof BundleAsset) {
            BundleAsset download = (BundleAsset) asset;
            DmRunnableUpdateProgress progress = C4wApp.imageCache.progressFor(download);
            if (progress.isReady()) {
                if (asset instanceof ArchiveAsset) {
                    mediaController.load(Asset.fileFor((ArchiveAsset) asset));
                } else if (asset instanceof PdfAsset) {
                    try {
                        AppUtils.openPdf(this, getString(R.string.provider_authority), Asset.fileFor((PdfAsset) asset));
                    } catch (ElevationException e) {
                        showMessageDialog(getString(R.string.t_open_file_failed));
                    }
                }
            } else if (progress.canDownload()) {
                showDialogForTag("c4w.700", download);
            }
        } else if (asset instanceof PhotoAsset) {
            showImageFragment(Asset.fileFor((PhotoAsset) asset), null);
        } else if (asset instanceof TextAsset) {
            showFileFragmentByTag("c4w.9", Asset.fileFor((TextAsset) asset));
        } else if (asset instanceof VideoAsset) {
            return;
        } else if (asset instanceof LinkAsset) {
            onOpenLink(((LinkAsset) asset).getLink());
        }
    }

    @Override
    public void onStateRestored(SortHelper.SortOrder order) {
        // Reopens the screen a saved sort order names, using its args to find the item again:
        // args[0] is a route key, place key or file path and, for "c4w.112", args[1] the route
        // key. A missing arg or an item no longer in C4wApp breaks out of the switch to the
        // fallback at the end.
        String key = order.getKey();
        String[] args = order.getArgs();
        ContentProvider route = null;
        Object item = null;
        switch (key) {
            case "c4wTag.m1":
            case "c4wTag.m2":
            case "c4w.0":
            case "c4w.2":
            case "c4w.3":
            case "c4w.4":
            case "c4w.7":
            case "c4w.8":
                showFragmentByTag(key);
                return;
            case "c4wTag.m3":
                if (args.length > 0 && args[0] != null) {
                    showFileFragment(new File(args[0]));
                    return;
                }
                break;
            case "c4w.111":
            case "c4w.114":
                if (args.length > 0) {
                    ContentProvider found = C4wApp.getRoute(args[0]);
                    if (found != null) {
                        showItemFragment(key, found);
                        return;
                    }
                }
                break;
            case "c4w.112": {
                Place poi;
                if (args.length > 0) {
                    poi = C4wApp.getPoi(args[0]);
                } else {
                    poi = null;
                }
                if (poi != null) {
                    if (args.length > 1) {
                        route = C4wApp.getRoute(args[1]);
                    }
                    showRouteItemFragment(key, poi, route);
                    return;
                }
                break;
            }
            case "c4w.504":
                if (args.length > 0) {
                    item = C4wApp.getPoi(args[0]);
                }
                if (item instanceof UserPlace) {
                    showPoiFragment((UserPlace) item);
                    return;
                }
                break;
            case "c4w.505":
                if (args.length > 0) {
                    item = C4wApp.getRoute(args[0]);
                }
                if (item instanceof EditableContentProvider) {
                    showTrackFragment((EditableContentProvider) item);
                    return;
                }
                break;
            case "c4w.5":
                if (args.length > 0) {
                    // The route map opens even without a route; empty args or an unknown key give
                    // it a null route.
                    route = C4wApp.getRoute(args[0]);
                }
                showItemFragment(key, route);
                return;
            case "c4w.6":
                if (args.length > 0) {
                    route = C4wApp.getRoute(args[0]);
                }
                if (route != null) {
                    showItemFragment(key, route);
                    return;
                }
                break;
            case "c4w.9":
            case "c4w.115":
                if (args.length > 0) {
                    showFileFragmentByTag(key, new File(args[0]));
                    return;
                }
                break;
            case "c4w.116":
                // The gallery's args are its file and the shown photo's index, which may be null.
                if (args.length > 1) {
                    showImageFragment(new File(args[0]), args[1] != null ? Integer.valueOf(args[1]) : null);
                    return;
                }
                break;
            default:
                break;
        }
        // "c4w.200" is not a case in createFragment, so unless a fragment is already registered
        // under it this shows a MenuFragment; e.g. key "c4w.111" whose route key no longer exists
        // ends here.
        onShowScreen("c4w.200");
    }

    @Override
    public void onReadAloud(String prefix, LocaleStrings.LocalizedEntry clip) {
        // The utterance key joins prefix and locale, e.g. prefix "intro" and locale "de" give
        // "intro_de"; entries without text are skipped.
        String id = clip.getLocale();
        String text = clip.getText();
        if (text != null) {
            playTrack(prefix + "_" + id, id, text);
        }
    }

    private void showMessage(final int msgId) {
        String message = getString(msgId);
        showMessageDialog(message);
    }

    private void showMessageDialog(String msg) {
        Bundle extras = new Bundle();
        // Every plain message uses the same job id, which onDialogResult ignores.
        new PopupDialogFragment.PopupBuilder(this, "com.quanovio.c4w.main.ignore", extras)
                .setTitle(null, getString(R.string.popup_title_info), R.color.title_info)
                .setMessage(msg)
                .setPositiveButtonResource(R.string.popup_btn_ok, 1)
                .create(PopupDialogFragment.class).show(getSupportFragmentManager(), "com.quanovio.c4w.main.ignore");
    }

    @Override
    public void onShowRoute(String tag, ContentProvider route) {
        // "c4w.100" lets the route decide: a Track whose map asset is ready, or reports a hash
        // mismatch, opens MapFragment ("c4w.6"), and every other route opens RouteMapFragment
        // ("c4w.5"). Other tags go straight to showItemFragment.
        if ("c4w.100".equals(tag)) {
            String desTag = "c4w.5";
            if(route instanceof Track) {
                DmRunnableUpdateProgress progress = C4wApp.imageCache.progressFor(((Track)route).getMapAsset());
                if(progress.isReady() || progress.isHashMismatch()) {
                    desTag = "c4w.6";
                }
            }
            showItemFragment(desTag, route);
        } else {
            showItemFragment(tag, route);
        }
    }

    @Override
    public void onNext() {
        // Skipping ends speech as well as playback and hides the controls.
        C4wApp.ttsSpeaker.stop();
        mediaController.reset();
        this.playerUi.setVisibility(View.GONE);
    }

    @Override
    public void onPrevious() {
        // A clip has no previous one; it starts again.
        mediaController.seekTo(0);
    }

    @Override
    public void onPlayRequested() {
        mediaController.play();
    }

    @Override
    public void onPauseRequested() {
        mediaController.pause();
    }

    @Override
    public void onSeekRequested(int position) {
        mediaController.seekTo(position);
    }

    private void playTrack(String key, String id, String text) {
        // Reset first so clip playback and speech do not overlap; the spoken file reaches the
        // player later, when onEvent_nqwMediaEvent gets an UtteranceEvent with code 2.
        mediaController.reset();
        C4wApp.ttsSpeaker.speak(key, id, text, false, true);
    }

    private void showPoiFragment(UserPlace poi) {
        // The place editor lives under "c4w.504", reusing a CategoryFragment when one is
        // registered there.
        String tag = "c4w.504";
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof CategoryFragment) {
            ((CategoryFragment) fragment).setContent(poi);
        } else {
            fragment = CategoryFragment.newInstance(poi);
        }
        showFragment(fragment, tag);
    }

    private void showTrackFragment(EditableContentProvider route) {
        // The route editor lives under "c4w.505", reusing an AccessibilityFragment when one is
        // registered there.
        String tag = "c4w.505";
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof AccessibilityFragment) {
            ((AccessibilityFragment) fragment).setContent(route);
        } else {
            fragment = AccessibilityFragment.newInstance(route);
        }
        showFragment(fragment, tag);
    }

    private void showImageFragment(File file, Integer marker) {
        // The gallery lives under "c4w.116"; marker may be null, as onAssetSelected passes for a
        // single photo.
        String tag = "c4w.116";
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof GalleryFragment) {
            ((GalleryFragment) fragment).setContent(
                    new GalleryFragment.GalleryArgs(file, marker));
        } else {
            fragment = GalleryFragment.newInstance(file, marker);
        }
        showFragment(fragment, tag);
    }

    @Override
    public void onIntroComplete() {
        // The controller starts only after the intro flow reports completion.
        controller.onStartup();
    }

    /**
     * The acceptance is stored, so later starts go straight to the app (RouteTagHandler).
     */
    @Override
    public void onTermsAccepted() {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(RouteTagHandler.KEY_TERMS_ACCEPTED, true).apply();
    }

    @Override
    public void onDialogResult(int which, final String jobId, final Bundle extras, boolean checked) {
        // Single handler for every popup: jobId is the popup's tag, which is 1 for positive and 2
        // for negative, and checked is the checkbox state. id is the string in EXTRA_1, or null
        // when the popup stored none or, as for "c4w.512", stored another type.
        final String id = extras.getString("com.quanovio.c4w.main.C4W_BUNDLE_EXTRA_1");
        AppDirs app = (AppDirs) getApplication();
        switch (jobId) {
            case "c4w.700":
            case "c4w.701":
            case "c4w.702":
            case "c4w.703":
                handleDialogResult(which, jobId, extras);
                break;
            case "com.quanovio.c4w.main.QUIT":
                // The checkbox is saved even when the answer is "no", so confirmation stops for
                // later exits either way.
                if (checked) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    prefs.edit().putBoolean(getString(R.string.pref_key_exit_confirm), false).apply();
                }
                if (which == 1) {
                    handleExit(true);
                }
                break;
            case "com.quanovio.c4w.DELETE_PI":
                if(which == 1) {
                    // The installation is deleted asynchronously; only a failure is reported,
                    // through t_delete_pi_failed.
                    FirebaseInstallations.getInstance().delete()
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    if (!task.isSuccessful()) {
                                        showMessage(R.string.t_delete_pi_failed);
                                    }
                                }
                            });
                    // The request is recorded by logging it as an exception through ACRA.
                    ACRA.getErrorReporter().handleSilentException(new ElevationException("Personal Data Deletion Request"));
                }
                break;
            case "com.quanovio.c4w.DIALOG_TAG_DELETE_POI":
                if (which == 2) {
                    // removeUserPlace returns null for an unknown key, and then nothing else
                    // happens.
                    UserPlace poi = C4wApp.removeUserPlace(id);
                    if (null != poi) {
                        ArrayList<EditableContentProvider> broken = new ArrayList<>();
                        // Routes are looked up after removeUserPlace. Those still assigned to the place
                        // are detached with setInRoute(poi, false) and collected, so each one is
                        // saved once after the loop.
                        for (ContentProvider content : (HashSet<ContentProvider>) C4wApp.getRoutesContaining(poi)) {
                            if (content instanceof EditableContentProvider && content.containsPoint(poi)) {
                                EditableContentProvider epp = (EditableContentProvider) content;
                                epp.setInRoute(poi, false);
                                broken.add(epp);
                            }
                        }
                        for (EditableContentProvider rEntry : broken) {
                            app.runInBackground(new SaveItemTask(rEntry));
                        }
                        app.runInBackground(new DeleteItemTask(poi));
                        // Goes back when a place detail screen is current, so it does not keep
                        // showing the removed place.
                        if ("c4w.112".equals(controller.getSortOrder().getKey())) {
                            onBackPressed();
                        }
                    }
                }
                break;
            case "com.quanovio.c4w.DIALOG_TAG_DELETE_TRACK":
                if (which == 1) {
                    ContentProvider route = C4wApp.getRoute(id);
                    if (route instanceof EditableContentProvider) {
                        EditableContentProvider cp = (EditableContentProvider) route;
                        app.runInBackground(new DeleteTrackTask(cp));
                    }
                }
                break;
            case "com.quanovio.c4w.DIALOG_TAG_DELETE_ROUTE":
                if (which == 1) {
                    // The route leaves C4wApp first, so getRoutesContaining below no longer counts
                    // it. Example: route with user places A, B and C, where C is also in another
                    // route; with the box ticked A and B are removed and their files deleted, and
                    // C stays.
                    EditableContentProvider cp = C4wApp.removeRoute(id);
                    if (null != cp) {
                        ArrayList<UserPlace> deadPois = new ArrayList<>();
                        if(checked) {
                            ArrayList<Place> pois = cp.getPoints();
                            for(Place poi : pois) {
                                if(poi instanceof UserPlace
                                        && C4wApp.getRoutesContaining(poi).isEmpty()) {
                                    C4wApp.removeUserPlace(poi.getKey());
                                    deadPois.add((UserPlace) poi);
                                }
                            }
                        }
                        for(UserPlace poi : deadPois) {
                            app.runInBackground(new DeleteItemTask(poi));
                        }
                        app.runInBackground(new DeleteItemTask(cp));
                        // Goes back when a route detail screen is current.
                        if ("c4w.111".equals(controller.getSortOrder().getKey())) {
                            onBackPressed();
                        }
                    }
                }
                break;
            case "c4w.512":
                if (which == 1) {
                    // The option dialog stores the chosen radio id as an int under EXTRA_1, which
                    // is why id is null in this case.
                    int choice = extras.getInt("com.quanovio.c4w.main.C4W_BUNDLE_EXTRA_1");
                    if (choice == R.id.option_create_poi) {
                        UserPlace poi = createPlaceAtLocation();
                        if(null != poi) {
                            showPoiFragment(poi);
                        }
                    } else if (choice == R.id.option_create_route) {
                        // The new route is labelled np_spawn_point in the device language,
                        // registered, saved in the background, and then opened through onShowRoute
                        // with "c4w.100".
                        EditableContentProvider cp = new EditableContentProvider(Locale.getDefault().getLanguage()
                                , getString(R.string.np_spawn_point));
                        C4wApp.addItem(cp);
                        onRouteAction("c4w.507", cp);
                        onShowRoute("c4w.100", cp);
                    }
                }
                break;
            case "c4w.514":
                if (which == 1) {
                    final ContentProvider target = C4wApp.getRoute(id);
                    // Elevations are added only when the key names an EditableContentProvider, and
                    // the line from EXTRA_2 is skipped when absent.
                    if (target instanceof EditableContentProvider) {
                        String line = extras.getString("com.quanovio.c4w.main.C4W_BUNDLE_EXTRA_2");
                        if (null != line) {
                            C4wApp.syncManager.addElevations((EditableContentProvider) target, line);
                        }
                    }
                }
                break;
            case "com.quanovio.c4w.OPEN_EXT_LINK":
                if (which == 1) {
                    if (checked) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                        prefs.edit().putBoolean(getString(R.string.pref_key_open_ext_link_confirm)
                                , false).apply();
                    }
                    // id is the link stored by openExternalLinkDialog.
                    openUrl(id);
                }
                break;
            case "c4w.503":
                if (which == 1) {
                    ContentProvider target = C4wApp.getRoute(id);
                    if (target instanceof EditableContentProvider) {
                        EditableContentProvider cp = (EditableContentProvider) target;
                        // createPlaceAtLocation returns null and has already shown t_no_location when
                        // there is no location fix. In that case the route is left unassigned and
                        // unsaved.
                        UserPlace poi = createPlaceAtLocation();
                        if(null != poi) {
                            cp.setInRoute(poi, true);
                            onRouteAction("c4w.507", cp);
                            AppEvents.postActivity(cp);
                            if(checked) {
                                showPoiFragment(poi);
                            }
                        }
                    }
                }
                break;
            case "c4w.TIP_GPS_1":
                // The pref key is the job id itself; it is the same key read in onRouteAction for
                // "c4w.601".
                if (which == 1 && checked) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    prefs.edit().putBoolean(jobId, false).apply();
                }
                break;
            case "com.quanovio.c4w.READ_POST":
                // id is the link; nothing opens without one.
                if (which == 1 && null != id) {
                    openUrl(id);
                }
                break;
            case "com.quanovio.c4w.main.ignore":
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = null;
        // A saved state means the activity is being recreated, so the launch intent is not handed
        // over again and the controller gets null.
        if (null == savedInstanceState) {
            intent = getIntent();
        }
        controller = new RouteTagHandler(this, this
                , SortHelper.sortOrderFor("c4wTag.m1")
                , SortHelper.sortOrderFor("c4w.0")
                , intent);
        // Back presses go to the controller instead of popping the fragment back stack directly.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                controller.onBackRequested();
            }
        };

        OnBackPressedDispatcher onBackPressedDispatcher = getOnBackPressedDispatcher();
        onBackPressedDispatcher.addCallback(this, callback);

        mediaController = new AudioPlayer();
        setContentView(R.layout.activity_content);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ConstraintLayout layout = findViewById(R.id.main_layout);
        // keep the content below the system bars
        ViewCompat.setOnApplyWindowInsetsListener((RelativeLayout) findViewById(R.id.fragment_content_frame), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.topMargin = insets.top;
            v.setLayoutParams(mlp);
            // Returning CONSUMED stops the insets from reaching the frame's children, so they do
            // not add the same space again.
            return WindowInsetsCompat.CONSUMED;
        });

        actionBar = findViewById(R.id.scrollbar);
        ViewCompat.setOnApplyWindowInsetsListener(actionBar, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // The bottom margin keeps the bar clear of the navigation bar; the insets are consumed
            // here too.
            mlp.bottomMargin = insets.bottom;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });
        // Icon order is the bar order; notifications get a text badge starting at "0", and
        // downloads an image slot that updateProgressIndicator fills.
        actionBar.setAnchor(layout).setIcons(new Integer[]{R.drawable.mn_latest
                , R.drawable.mn_route_overview, R.drawable.mn_notifications, R.drawable.mn_downloads, R.drawable.mn_settings
                , R.drawable.ic_me_actions, R.drawable.mn_exit
        }).addTextItem(R.drawable.mn_notifications, R.style.ScrollbarBadge
                , "0").addImageItem(R.drawable.mn_downloads, null)
                .setCallbacks(this);
        this.playerUi = findViewById(R.id.n_media_ui);
        this.playerUi.setNqwPlayerUiListener(this);
        // Reads any sticky PoiSetEvent already posted, since the subscriptions only begin in
        // onStart.
        this.updateNotificationCount();
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // With an empty stack bsName is null, and a missing fragment fails every
                // instanceof, so the bar stays visible.
                String bsName = getTopBackStackName();
                Fragment showFrg = getSupportFragmentManager().findFragmentByTag(bsName);
                boolean showScrollbar = !(showFrg instanceof FileInfoFragment || showFrg instanceof TextFileFragment
                        || showFrg instanceof GalleryFragment || showFrg instanceof SettingsFragment
                        || showFrg instanceof FilterFragment || showFrg instanceof HomeFragment
                        || showFrg instanceof MenuFragment);
                setBarVisible(showScrollbar);
            }
        });

        // The bar defaults to visible; only a recreated activity reads the "s_b_m" and "p" flags
        // written by onSaveInstanceState, and a missing value keeps the default.
        boolean scrollbar_state = true;
        if (null != savedInstanceState) {
            JSONObject ins_state;
            String ins_state_l = savedInstanceState.getString("com.quanovio.c4w.main.KEY_DATA");
            wasPlaying = false;
            try {
                ins_state = new JSONObject(ins_state_l);
            } catch (JSONException e) {
                e.printStackTrace();
                ins_state = null;
            }
            if (null != ins_state) {
                try {
                    scrollbar_state = ins_state.getBoolean("s_b_m");
                } catch (JSONException ignored) {
                }
                try {
                    wasPlaying = ins_state.getBoolean("p");
                } catch (JSONException ignored) {
                }
            }
            this.setBarVisible(scrollbar_state);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent_c4wJob(HandlerStatusEvent event) {
        // Sticky, so the latest handler status arrives again on each register in onStart; only
        // events from the image cache change the icon.
        if(C4wApp.imageCache.equals(event.handler)) {
            updateProgressIndicator();
        }
    }

    private void updateProgressIndicator() {
        if(null != actionBar) {
            Integer drawable = null;
            // Shows the offline pin on the downloads icon when the image cache cannot run, and
            // passes null otherwise.
            if(!C4wApp.imageCache.canRun(this)) {
                drawable = R.drawable.mn_offline_pin;
            }
            actionBar.updateImage(R.drawable.mn_downloads, drawable);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent_c4wNotification(AppEvents.PoiSetEvent event) {
        // Sticky, so the badge catches up with the latest point set whenever the activity
        // registers again.
        updateNotificationCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent_feedback(AppEvents.ActionEvent event) {
        // Removed from the sticky store so a message posted as sticky is shown once, not again on
        // the next register; arg, when present, fills the message's format argument.
        EventBus.getDefault().removeStickyEvent(event);
        String label = event.arg;
        if (null != label) {
            showMessageFormatted(event.labelId, label);
        } else {
            showMessage(event.labelId);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent_gpsControls(AppEvents.PoiEvent event) {
        updateGpsControls();
    }

    private void updateGpsControls() {
        // Refreshes the background service's monitor on each PoiEvent and on resume, only when a
        // monitor exists.
        if(null != actionBar && C4wApp.backgroundService.hasMonitor()) {
            C4wApp.backgroundService.refreshMonitor();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent_nqwMediaEvent(PlayerEvent event) {
        if(null != playerUi) {
            // The player UI sees every event first; its visibility then follows the event type,
            // and an UtteranceEvent with code 2 is removed from the sticky store so the utterance
            // file is loaded once. PlayerStateEvents with codes 3, 4, 5 or 7 keep the controls
            // shown, and anything else hides them.
            playerUi.onPlayerEvent(event);
            if(event instanceof PlayerEvent.PositionEvent) {
                playerUi.setVisibility(View.VISIBLE);
            } else if(event instanceof PlayerEvent.UtteranceEvent) {
                playerUi.setVisibility(View.VISIBLE);
                if(event.code == 2) {
                    EventBus.getDefault().removeStickyEvent(event);
                    mediaController.load(C4wApp.ttsSpeaker.getFile(((PlayerEvent.UtteranceEvent) event).utteranceId));
                }
            } else if(event instanceof PlayerEvent.PlayerStateEvent
                    && (event.code == 3
                    || event.code == 4
                    || event.code == 5
                    || event.code == 7)) {
                playerUi.setVisibility(View.VISIBLE);
            } else {
                playerUi.setVisibility(View.GONE);
            }
        }
    }

    private void updateNotificationCount() {
        if (null != actionBar) {
            int cnt = 0;
            // The badge shows the number of points in the latest sticky PoiSetEvent, or 0 when
            // none has been posted.
            AppEvents.PoiSetEvent ev = EventBus.getDefault().getStickyEvent(AppEvents.PoiSetEvent.class);
            if(null != ev) {
                cnt = ev.getPoints().size();
            }
            actionBar.updateText(R.drawable.mn_notifications, Integer.toString(cnt));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent_intentRoute(IntentRouteHolder holder) {
        EditableContentProvider route = IntentRouteHolder.extractRoute(holder);
        if (null != route) {
            onShowRoute("c4w.100", route);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent arriving before the controller is ready is parked in its intent field.
        if (controller.isReady()) {
            controller.handleIntent(intent);
        } else {
            controller.intent = intent;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        controller.onPause();
        // Playback pauses while hidden, and whether it was running is kept for onResume.
        wasPlaying = mediaController.pauseIfPlaying();
        // Work still running when the app leaves the screen keeps the service in the foreground,
        // until onResume sends SAFE_STOP.
        if (C4wApp.backgroundTasks.anyNotReady(this)) {
            // Background work still pending when the app leaves the screen starts C4wBkgService in
            // the foreground.
            Intent runService = new Intent(this, C4wBkgService.class);
            runService.setAction("com.quanovio.nqwlibrary.NqwService.START_FOREGROUND");
            ContextCompat.startForegroundService(this, runService);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.onResume();
        // The same check sends SAFE_STOP, ending the foreground run started in onPause.
        if (C4wApp.backgroundTasks.anyNotReady(this)) {
            Intent runService = new Intent(this, C4wBkgService.class);
            runService.setAction("com.quanovio.nqwlibrary.NqwService.SAFE_STOP");
            startService(runService);
        }
        C4wApp.backgroundService.setGpsEnabled(true);
        updateGpsControls();
        updateProgressIndicator();
        // Playback resumes only when the player is ready and was running at the last pause;
        // wasPlaying is cleared so it resumes once.
        if(mediaController.isReady()) {
            if(wasPlaying) {
                wasPlaying = false;
                mediaController.play();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both flags go into one JSON string under KEY_DATA, parsed back in onCreate.
        JSONObject nqw_wa_state = new JSONObject();
        try {
            nqw_wa_state.put("s_b_m"
                    , (this.actionBar.getVisibility() == View.VISIBLE));
        } catch (JSONException ignored) {
        }
        try {
            nqw_wa_state.put("p", wasPlaying);
        } catch (JSONException ignored) {
        }
        outState.putString("com.quanovio.c4w.main.KEY_DATA", nqw_wa_state.toString());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys are compared ignoring case; changes to any other preference are ignored.
        if (getString(R.string.pref_key_change_distance).equalsIgnoreCase(key)) {
            C4wApp.backgroundService.loadDistance(this, sharedPreferences, key);
        } else if (getString(R.string.pref_key_notifications).equalsIgnoreCase(key)) {
            C4wApp.backgroundService.loadAlertsEnabled(this, sharedPreferences, key);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering delivers pending sticky events at once; the matching unregister in onStop
        // keeps events from reaching a stopped activity.
        EventBus.getDefault().register(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The listener is registered here and removed in onStop, so preference changes are handled
        // only while the activity is started.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
}
