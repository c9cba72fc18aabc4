/*
 * Drives the intro as a back stack of child screens in one container, each pushed under a tag that
 * is also its fragment result key. Children report through setFragmentResult, and onFragmentResult
 * picks the next screen from the result key, the current top back stack entry and the value sent.
 * A sticky EventBus status event from an AppUpdater chooses between the terms and welcome screens
 * after the update screen. The back stack listener keeps the page counter in step. The hosting
 * context must implement IntroFlowListener, which receives terms acceptance and completion.
 */
package intro;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quanovio.nqwlibrary.background.TaskStatusEvent;
import com.quanovio.nqwlibrary.intro.AppUpdater;

import app.viewer.EmptyFragment;
import app.viewer.SingleViewFragment;

import appbase.AppDirs;
import common.PopupException;

import res.LayoutIds;
import res.ViewIds;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts the intro screen sequence, shows the current page number and moves between the child screens
 * according to the results they send back.
 */
public abstract class IntroFlowFragment extends EmptyFragment implements FragmentManager.OnBackStackChangedListener, FragmentResultListener {
    /**
     * Permission names collected by addRequiredPermissions and copied into the permission screen
     * when that screen is created.
     */
    private final ArrayList requiredPermissions = new ArrayList<>();
    /**
     * Set in restoreContent; showStartScreen dereferences it, so it must exist before the first
     * onResume that finds an empty back stack.
     */
    private BackgroundIntroService backgroundService;

    private IntroFlowListener flowListener;

    /**
     * Denominator of the page counter; while it is 3 the permission screen's result ends the
     * intro, and any other value routes to onPermissionsHandled instead.
     */
    private int totalPages = 3;
    protected TextView pageCounter;
    /**
     * Hidden while a file content screen is shown and made visible again when that screen's T1
     * result pops it.
     */
    private Group optionalGroup;

    /**
     * Looks up the fragment tagged with the top back stack entry name and shows its page, for
     * example TermsFragment on top with 3 pages gives 2/3; an empty stack passes a null tag, and a
     * null fragment classifies as 0.
     */
    private void updatePageCounter() {
        final FragmentManager fragManager = getChildFragmentManager();

        final int backStackCount = fragManager.getBackStackEntryCount();
        final String currentTag = backStackCount > 0 ? fragManager.getBackStackEntryAt(backStackCount - 1).getName() : null;
        final int pageNumber = classifyFragment(fragManager.findFragmentByTag(currentTag));
        // Locale.US keeps the digits ASCII whatever the device locale.
        pageCounter.setText(String.format(Locale.US, "%1$d/%2$d", pageNumber, totalPages));
    }

    /**
     * T1 and T2 share the file viewer and differ only in the AppDirs file index they load, 0 or 1;
     * an unknown tag throws PopupException.
     */
    protected Fragment createScreen(String tag) {
        switch (tag) {
            case KEY_U:
                return new UpdateFragment();
            case KEY_F_H:
                return new WelcomeFragment();
            case KEY_T1:
            case KEY_T2:
                File content = AppDirs.getFile(tag.equals(KEY_T1) ? 0 : 1);
                return FileContentFragment.newFileInstance(content);
            case KEY_ToS_PP:
                return new TermsFragment();
            case KEY_P_C:
                // The screen gets the list as it stands now; permissions added later do not reach
                // a screen that already exists.
                return PermissionRequestFragment.newInstance(requiredPermissions);
            default:
                throw new PopupException();
        }
    }

    /**
     * Welcome or update gives 1, terms or file content 2, permissions 3, and anything else,
     * including null, 0.
     */
    protected int classifyFragment(Fragment currentFragment) {
        final int pageNumber;
        if (currentFragment instanceof WelcomeFragment || currentFragment instanceof UpdateFragment) {
            pageNumber = 1;
        } else if (currentFragment instanceof TermsFragment || currentFragment instanceof FileContentFragment) {
            pageNumber = 2;
        } else if (currentFragment instanceof PermissionRequestFragment) {
            pageNumber = 3;
        } else pageNumber = 0;
        return pageNumber;
    }

    /**
     * onFragmentResult compares result tags with getPreviousScreenName(), so the tags given here must match the
     * result keys.
     */
    protected final void showScreen(String tag) {
        // Using the tag both for replace and for addToBackStack makes it the fragment tag and the
        // back stack entry name, which updatePageCounter and getPreviousScreenName read.
        final Fragment nextScreen = createScreen(tag);
        getChildFragmentManager()
                .beginTransaction()
                .replace(ViewIds.screenContainer, nextScreen, tag)
                .addToBackStack(tag)
                .commit();
    }

    @CallSuper
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(LayoutIds.introFlow, container, false);
        pageCounter = root.findViewById(ViewIds.pageCounter);
        optionalGroup = root.findViewById(ViewIds.optionalGroup);
        return root;
    }

    @CallSuper
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pageCounter = null;
        optionalGroup = null;
    }

    @CallSuper
    @Override
    public void onDetach() {
        super.onDetach();
        flowListener = null;
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the counter that onBackStackChanged skips while hidden, then starts the flow
        // only when no screen has been pushed, so a restored back stack is kept.
        updatePageCounter();
        final FragmentManager fragManager = getChildFragmentManager();
        final int backStackCount = fragManager.getBackStackEntryCount();
        if (backStackCount == 0) showStartScreen();
    }

    @Override
    public void onFragmentResult(String tag, Bundle data) {
        // Handle results based on its source
        final String previousTag = getPreviousScreenName();
        // The welcome result is handled whatever screen is on top: true restarts at the update
        // screen, and false goes to terms.
        final boolean isWelcomeResult = KEY_F_H.equals(tag);
        if (isWelcomeResult)
        {
            boolean ok = data.getBoolean(KEY_F_H);
            if (ok) showStartScreen();
            else showScreen(KEY_ToS_PP);
            return;
        }

        // Terms results count only while the terms screen is still the top entry, so a result from
        // a screen that has already been replaced is ignored.
        final boolean isTermsResult = KEY_ToS_PP.equals(tag) && KEY_ToS_PP.equals(previousTag);
        if (isTermsResult) {
            // Action 1 accepts the terms through the listener, 2 opens permissions, and 3 or 4
            // open file content T1 or T2 with the optional group hidden; other values do nothing.
            final int action = data.getInt(KEY_ToS_PP);

            if (action == 1) flowListener.onTermsAccepted();
            else if (action == 2) showScreen(KEY_P_C);
            else if (action == 3 || action == 4) {
                if (optionalGroup != null) optionalGroup.setVisibility(View.GONE);
                showScreen(action == 3 ? KEY_T1 : KEY_T2);
            }
        } else if (KEY_T1.equals(tag)) {
            getChildFragmentManager().popBackStack();
            optionalGroup.setVisibility(View.VISIBLE);
        } else if (KEY_P_C.equals(tag) && KEY_P_C.equals(previousTag)) {
            // Like terms results, permission results apply only while that screen is on top.
            if (totalPages == 3) finishIntro();
            else onPermissionsHandled();
        }
    }

    protected abstract void onPermissionsHandled();

    /**
     * Called from restoreContent; the returned service starts the update when the start screen is
     * shown.
     */
    protected abstract BackgroundIntroService createBackgroundService();

    @CallSuper
    @Override
    public void onStart() {
        super.onStart();
        // Registration runs from onStart to onStop; a sticky update event posted while the
        // fragment was stopped is delivered on the main thread when it registers again.
        EventBus.getDefault().register(this);
    }

    @CallSuper
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @CallSuper
    @Override
    protected Void restoreContent(Bundle savedInstanceState) {
        Void result = super.restoreContent(savedInstanceState);

        FragmentManager fragManager = getChildFragmentManager();

        fragManager.addOnBackStackChangedListener(this);

        // The child manager's listeners use this fragment as lifecycle owner; T2 needs none
        // because its screen reports under T1.
        fragManager.setFragmentResultListener(KEY_ToS_PP, this, this);
        fragManager.setFragmentResultListener(KEY_T1, this, this);
        fragManager.setFragmentResultListener(KEY_F_H, this, this);
        fragManager.setFragmentResultListener(KEY_P_C, this, this);

        // Each call builds a new service, whose constructor starts a thread and registers it with
        // EventBus.
        backgroundService = createBackgroundService();

        return result;
    }

    /**
     * Null varargs are ignored; duplicates stay in the list, and the permission screen later
     * collapses them into a set.
     */
    protected final void addRequiredPermissions(String... perms) {
        if (perms != null) {
            requiredPermissions.addAll(Arrays.asList(perms));
        }
    }

    /**
     * Wraps a content class in SingleViewFragment, and the empty fillArguments adds no arguments.
     */
    public static class IntroHostFragment extends SingleViewFragment {
        public IntroHostFragment(Class contentClass) {
            super(contentClass);
        }

        @Override
        protected void fillArguments(Bundle savedInstanceState) {
        }
    }

    /**
     * Implemented by the host context and obtained by the cast in onAttach.
     */
    public interface IntroFlowListener {
        void onIntroComplete();

        void onTermsAccepted();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onNqwAppUpdateEvent(TaskStatusEvent event) {
        // Only AppUpdater tasks are handled: progress -10001 leads to terms and -10002 to welcome,
        // with the sticky event removed first so it is not delivered again on the next
        // registration; other values leave the event in place.
        if (event.task instanceof AppUpdater) {
            long progressCode = event.progress.value;
            if (progressCode == -10001L) {
                EventBus.getDefault().removeStickyEvent(event);
                showScreen(KEY_ToS_PP);
            } else if (progressCode == -10002L) {
                EventBus.getDefault().removeStickyEvent(event);
                showScreen(KEY_F_H);
            }
        }
    }

    @Override
    public final void onBackStackChanged() {
        // Skipped while hidden; onResume refreshes the counter again.
        if (isVisible()) updatePageCounter();
    }

    /**
     * Uses the listener set in onAttach, so it must run while the fragment is attached.
     */
    protected final void finishIntro() {
        flowListener.onIntroComplete();
    }

    /**
     * Changes both the counter denominator and whether the permission result ends the intro, which
     * happens only at 3.
     */
    protected final void setTotalPages(final int totalPages) {
        this.totalPages = totalPages;
    }

    @CallSuper
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement IntroFlowListener, or this cast throws
        // ClassCastException. The listener is dropped in onDetach.
        flowListener = (IntroFlowListener) context;
    }

    /**
     * Name of the top back stack entry, which after showScreen is the visible screen's tag; null
     * on an empty stack.
     */
    protected final String getPreviousScreenName() {
        final FragmentManager fragManager = getChildFragmentManager();
        final int backStackCount = fragManager.getBackStackEntryCount();
        return backStackCount > 0 ? fragManager.getBackStackEntryAt(backStackCount - 1).getName() : null;
    }

    private void showStartScreen()
    {
        // Shows the update screen, then starts the update; ensureStarted ignores the call while
        // one is pending, so a repeat from a welcome result does not queue a second update.
        showScreen(KEY_U);
        backgroundService.ensureStarted(requireContext());
    }

    // ************ Fields and constants ************
    static final String
            KEY_T1 = "com.quanovio.nqwlibrary.AbsIntroFrag.T1",
            KEY_T2 = "com.quanovio.nqwlibrary.AbsIntroFrag.T2",
            KEY_ToS_PP = "com.quanovio.nqwlibrary.AbsIntroFrag.ToS_PP",
            KEY_P_C = "com.quanovio.nqwlibrary.AbsIntroFrag.P_C",
            KEY_F_H = "com.quanovio.nqwlibrary.AbsIntroFrag.F_H",
            KEY_U = "com.quanovio.nqwlibrary.AbsIntroFrag.U";
}
