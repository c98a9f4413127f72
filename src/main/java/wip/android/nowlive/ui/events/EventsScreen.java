/*
 * Runs the main screen and gates its startup. It first checks connectivity, then initialises the
 * application and asks BuildInfo for remote settings. The BuildInfo callbacks then either show an
 * update prompt or build the UI. Building the UI wires the navigation drawer and puts the events
 * list into the single container. Drawer picks then swap that container between events, the user's
 * events and web pages, or open login and account screens for a result. Back closes the drawer,
 * then steps back inside a web page, and only then falls through to the default.
 */
package wip.android.nowlive.ui.events;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;

import com.afollestad.materialdialogs.MaterialDialog;

import wip.android.nowlive.BuildInfo;
import wip.android.nowlive.NowLiveApplication;
import wip.android.nowlive.R;
import wip.android.nowlive.base.BaseToolbarActivity;
import wip.android.nowlive.data.EventsManager;
import wip.android.nowlive.rest.model.User;
import wip.android.nowlive.trackers.WoopraTrackerUtils;
import wip.android.nowlive.ui.WebViewFragment;
import wip.android.nowlive.ui.account.EditAccountActivity;
import wip.android.nowlive.ui.account.LoginActivity;
import wip.android.nowlive.ui.navDrawer.NavigationDrawerCallbacks;
import wip.android.nowlive.ui.navDrawer.NavigationDrawerFragment;
import wip.android.nowlive.util.ActivityIntentUtils;
import wip.android.nowlive.util.NowlivePrefsManager;
import wip.android.nowlive.util.VersionChecker;

public class EventsScreen extends BaseToolbarActivity implements NavigationDrawerCallbacks,BuildInfo.BuildInfoCallback {
    /**
     * Tags identify which screen sits in the container, and hasFragment looks them up so that
     * picking the screen already shown does nothing. The class-name prefix keeps them distinct
     * from tags used by other classes.
     */
    private static final String EVENTS_FRAG_TAG = EventsScreen.class.getName() + "#EVENTS_FRAG_TAG";
    private static final String MY_EVENTS_FRAG_TAG = EventsScreen.class.getName() + "#MY_EVENTS_FRAG_TAG";
    private static final String FAQ_FRAG_TAG = EventsScreen.class.getName() + "#FAQ_FRAG_TAG";
    private static final String SUPPORT_FRAG_TAG = EventsScreen.class.getName() + "#SUPPORT_FRAG_TAG";
    private static final String TERMS_FRAG_TAG = EventsScreen.class.getName() + "#TERMS_FRAG_TAG";
    private static final String PRIVACY_FRAG_TAG = EventsScreen.class.getName() + "#PRIVACY_FRAG_TAG";

    private static final String SUPPORT_EMAIL_ADDRESS = "support@eventsapp.example";

    /**
     * REQ_CODE_INVALID marks an intent that needs no result, so onNavigationDrawerItemSelected
     * launches it with plain startActivity. Login and account edit use their own codes, and
     * onActivityResult treats both the same way.
     */
    private static final int REQ_CODE_INVALID = -1;
    private static final int REQ_CODE_LAUNCH_LOGIN = 0;
    private static final int REQ_CODE_LAUNCH_EDIT_ACCOUNT = 1;

    /**
     * Stays null until setupUI runs, which happens only after the settings fetch succeeds without
     * an update or fails, so onBackPressed checks for null first.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_events_screen;
    }

    @Override
    public void onPostSetContentView() {
        // When offline, a dialog gates startup: its positive button checks connectivity again,
        // then either continues or finishes the activity. continueWithActivityCreate is therefore
        // reached only after a successful online check.
        final NowLiveApplication app = (NowLiveApplication)getApplication();
        if (!app.isOnline()) {
            showDialog(getString(R.string.internet_unavailable), false, new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog materialDialog) {
                    if (app.isOnline()) {
                        continueWithActivityCreate();
                    }else {
                        finish();
                    }
                }
            });
        }else {
            continueWithActivityCreate();
        }
    }

    /**
     * Initialises the application and registers this activity with BuildInfo, whose
     * settingsFetched or settingsError later builds the UI. Until one of them runs, neither the
     * drawer nor any content screen exists.
     */
    private void continueWithActivityCreate() {
        ((NowLiveApplication) getApplication()).init();
        BuildInfo.setup(this);
    }

    /**
     * Wires the drawer fragment to the layout's DrawerLayout and toolbar, then shows the events
     * list as the first screen.
     */
    private void setupUI() {
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.fragment_drawer);
        mNavigationDrawerFragment.setup(R.id.fragment_drawer, (DrawerLayout) findViewById(R.id.drawer), getToolbar());
        addEventsFragment();
    }
    /**
     * Replace swaps out whatever is in the container, so only one screen shows at a time. Nothing
     * is added to the back stack, so back never returns to an earlier screen.
     */
    private void addFragment(Fragment frag, String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, frag, tag);
        ft.commit();
    }
    private boolean hasFragment(String tag) {
        // see if fragment already there
        FragmentManager fm = getSupportFragmentManager();
        return fm.findFragmentByTag(tag) != null;
    }
    /**
     * Used for Home and after a successful login or account edit. An events fragment already in
     * the container is left as it is.
     */
    private void addEventsFragment() {
        if (!hasFragment(EVENTS_FRAG_TAG)) {
            EventsFragment frag = new EventsFragment();
            addFragment(frag, EVENTS_FRAG_TAG);
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(NavigationDrawerFragment.DrawerItem item) {
        Intent intent = null;
        int reqCode = REQ_CODE_INVALID;
        final int itemId = item.getId();
        // item ids as defined by the navigation drawer
        switch (itemId) {
            case NavigationDrawerFragment.DrawerItem.ID_LOGIN:
                WoopraTrackerUtils.trackEvent("mobile_menu_auth");
                intent = new Intent(this, LoginActivity.class);
                reqCode = REQ_CODE_LAUNCH_LOGIN;
                break;

            case NavigationDrawerFragment.DrawerItem.ID_USER_ACCOUNT:
                WoopraTrackerUtils.trackEvent("mobile_menu_settings");
				intent= new Intent(this, EditAccountActivity.class);
                reqCode = REQ_CODE_LAUNCH_EDIT_ACCOUNT;
                break;
            case NavigationDrawerFragment.DrawerItem.ID_HOME:
                WoopraTrackerUtils.trackEvent("mobile_menu_home");
                addEventsFragment();
                break;
            // My Events needs a stored user. Without one, login opens for a result, and a
            // successful login then shows the events list rather than My Events.
            case NavigationDrawerFragment.DrawerItem.ID_MY_EVENTS:
                WoopraTrackerUtils.trackEvent("mobile_menu_my_events");
                User user = NowlivePrefsManager.getUserInfo(getApplicationContext());
                if (user == null) {
                    // we don't have user, launch login
                    intent = new Intent(this, LoginActivity.class);
                    reqCode = REQ_CODE_LAUNCH_LOGIN;
                }else {
                    // show my events unless already shown
                    if (!hasFragment(MY_EVENTS_FRAG_TAG)) {
                        Fragment frag = MyEventsFragment.newInstance();
                        addFragment(frag, MY_EVENTS_FRAG_TAG);
                    }
                }
                break;
            case NavigationDrawerFragment.DrawerItem.ID_FAQ:
                WoopraTrackerUtils.trackEvent("mobile_menu_faq");
				addWebViewFragment(FAQ_FRAG_TAG);
                break;
            case NavigationDrawerFragment.DrawerItem.ID_SUPPORT:
                WoopraTrackerUtils.trackEvent("mobile_menu_support");
				addWebViewFragment(SUPPORT_FRAG_TAG);
                break;
            case NavigationDrawerFragment.DrawerItem.ID_FEEDBACK:
                WoopraTrackerUtils.trackEvent("mobile_menu_feedback");
                // sendEmail reports whether an email app took the request. The early return skips
                // the launch step below, since no intent was collected.
                boolean isEmailAppFound = ActivityIntentUtils.sendEmail(SUPPORT_EMAIL_ADDRESS, this);
                if (!isEmailAppFound) {
                    showDialog(getString(R.string.txt_email_app_not_found));
                }
                return;
            case NavigationDrawerFragment.DrawerItem.ID_TERMS:
                WoopraTrackerUtils.trackEvent("mobile_menu_tos");
				addWebViewFragment(TERMS_FRAG_TAG);
                break;
            case NavigationDrawerFragment.DrawerItem.ID_PRIVACY:
                WoopraTrackerUtils.trackEvent("mobile_menu_policy");
				addWebViewFragment(PRIVACY_FRAG_TAG);
                break;
        }
        // Example: ID_USER_ACCOUNT sets reqCode 1, so EditAccountActivity starts for a result and
        // its outcome comes back through onActivityResult.
        if (intent != null) {
            if (reqCode == REQ_CODE_INVALID) {
                startActivity(intent);
            }else {
                startActivityForResult(intent, reqCode);
            }
        }
    }
	
	/**
	 * The URL is looked up and a new web fragment built only when the tag's fragment is not
	 * already in the container.
	 */
	private void addWebViewFragment(String tag) {
        if (!hasFragment(tag)) {
            String url = getUrlForWebViewFrag(tag);
            WebViewFragment frag = WebViewFragment.newInstance(url);
            addFragment(frag, tag);
        }
    }
    /**
     * Each of the four web-page tags maps to its BuildInfo URL; any other tag yields null.
     */
    private String getUrlForWebViewFrag(String fragTag) {
        String url = null;
        if (FAQ_FRAG_TAG.equals(fragTag)) {
            url = BuildInfo.getInstance().getFaqUrl();
        }else if (SUPPORT_FRAG_TAG.equals(fragTag)) {
            url = BuildInfo.getInstance().getSupportUrl();
        }else if (TERMS_FRAG_TAG.equals(fragTag)) {
            url = BuildInfo.getInstance().getTermsUrl();
        }else if (PRIVACY_FRAG_TAG.equals(fragTag)) {
            url = BuildInfo.getInstance().getPrivacyUrl();
        }
        return url;
    }

    @Override
    public void onBackPressed() {
        // Order matters. An open drawer is closed first. Then a web page with history goes back
        // inside itself. Only then does back go to the superclass.
        if (mNavigationDrawerFragment != null && mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.closeDrawer();
        } else {
			Fragment frag = getSupportFragmentManager().findFragmentById(R.id.container);
            if (frag instanceof WebViewFragment && ((WebViewFragment)frag).canGoBack()) {
                ((WebViewFragment)frag).goBack();
            }else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled login or edit leaves the current screen unchanged; only RESULT_OK brings the
        // events list back.
        switch(requestCode) {
            case REQ_CODE_LAUNCH_LOGIN:
            case REQ_CODE_LAUNCH_EDIT_ACCOUNT:
                if (resultCode == RESULT_OK) {
                    // reload events
                    addEventsFragment();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing separates a real exit from a destroy the system will follow with a new
        // instance. Only a real exit cleans up application state; otherwise just the events
        // manager's callback is removed.
        if (isFinishing()) {
            // we want to destroy
            ((NowLiveApplication) getApplication()).cleanup();
        }else {
            // just remove the callback
            EventsManager.getInstance().removeCallback();
        }
    }

    @Override
    public void settingsFetched() {
        // A newer version shown in the settings leads to the update prompt instead of the UI, so
        // setupUI is not called on that path.
        final String newVersion = BuildInfo.getInstance().getDroidVersion();
        if (VersionChecker.isVersionUpdate(newVersion)) {
            // we have a new version
            showUpdateAvailableInfo();
        }else {
            // no new version
            setupUI();
        }
    }

    @Override
    public void settingsError() {
        // continue without handling error
        setupUI();
    }

}
