/*
 * Main screen after login: a sliding side menu (MenuFragment) beside a content frame that shows
 * one section at a time. switchContent creates section fragments lazily, caches them in
 * mFragments, swaps the chosen one into the content frame, marks its button in the menu, toggles
 * two action-bar items and closes the menu. The current fragment is saved in onSaveInstanceState
 * and restored in onCreate, and the firstStart and settings extras pick the settings section when
 * the screen opens. Back returns to home from other sections, and logout clears stored ids and
 * services, schedules StartActivity_ and ends the process.
 */
package com.cybenex.prace;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.api.GooglePlusService;
import com.cybenex.prace.api.LoginTokenService;
import com.cybenex.prace.api.TimelineService;
import com.cybenex.prace.api.call.CallClient;
import com.cybenex.prace.manager.CybenexContactsManager;
import com.cybenex.prace.storage.CybenexPrefs_;
import com.cybenex.prace.utils.AndroidUtils;
import com.cybenex.prace.utils.ImageLoader;
import com.facebook.Session;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity
public class MenuActivity extends SlidingFragmentActivity {

    private final static String TAG = MenuActivity.class.getName();

    /**
     * Cache of section fragments, so returning to a section reuses the same instance; the settings
     * and promote entries share the one settings fragment. The cache is not saved, so after
     * recreation it starts empty while mContent is restored.
     */
    private class CybenexFragment {
        HomeFragment home;
        TimelineFragment timeline;
        GalleryFragment gallery;
        SettingsFragment settings;
    }

    /**
     * Fragment currently in the content frame; onBackPressed checks its type and onActivityResult
     * forwards some results to it.
     */
    private Fragment mContent;
    private CybenexFragment mFragments = new CybenexFragment();

    @Bean
    protected TimelineService mTimeline;

    @Bean
    protected LoginTokenService mLoginTokenService;

    @Bean
    CybenexContactsManager mCybenexContactsManager;

    @Pref
    protected CybenexPrefs_ mCybenexPrefs;

    private MenuItem mAddContactsMenuItem;

    private MenuItem mChangeWallpaper;

    private MenuFragment mMenuFragment;

    /**
     * Display size in pixels, filled once in onCreate; getDisplaySize and getSize both return this
     * same Point, so a caller that changes it changes it for every other caller too.
     */
    private Point mSize = new Point();

    /**
     * When true, onResume switches to the settings section once and then clears it.
     */
    @Extra
    Boolean settings = false;

    //@extra pour appel a réaliser depuis une autre activit
    public static final String FIRSTSTART = "thisFirstStart";
    /**
     * Chooses SettingsFragment_ instead of HomeFragment_ as the first content when nothing was
     * restored from saved state.
     */
    @Extra(FIRSTSTART)
    Boolean firstStart = false; //démarre sur l'activité settings
    private ImageLoader mImageLoader;


    //force la nouvelle intent a être prise en compte
    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see the newest intent instead of
        // the one that first started this instance.
        setIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        overridePendingTransition(android.R.anim.fade_in, R.anim.stay);

        // setup slidymenu

        SlidingMenu sm = getSlidingMenu();
        // The shadow width and the strip of content left visible while the menu is open are both
        // 64 dp, converted to pixels.
        sm.setShadowWidth(AndroidUtils.dpToPx(this, 64));
        sm.setBehindOffset(AndroidUtils.dpToPx(this, 64));


        // set slidymenu graphic that belong to desired animation to implement
        sm.setFadeDegree(0.35f);
        // A fade degree of 0.35 partly fades the menu as it opens; a scroll scale of 1.0 moves the
        // menu at the same rate as the content.
        sm.setBehindScrollScale(1.0f);

        // The menu can be dragged open from anywhere on the content, not only from the edge.
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

        if (savedInstanceState != null) {
            mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
            // The intent's settings extra was handled before the state was saved: the saved
            // section stays.
            settings = false;
        }
        if (mContent == null) {
            //activite personalié si premier demarrage
            if(firstStart) {
                mContent = new SettingsFragment_();
            } else {
                mContent = new HomeFragment_();
            }
        }

        setContentView(R.layout.content_frame);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).commit();


        // The menu fragment must exist before any section switch, because switchContent calls its
        // selectButton.
        mMenuFragment = new MenuFragment_();
        setBehindContentView(R.layout.menu_frame);
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, mMenuFragment).commit();

        Display display = getWindowManager().getDefaultDisplay();

        // Newer platforms fill the Point through getSize; older ones fall back to the separate
        // width and height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            display.getSize(mSize);
        } else {
            mSize.set(display.getWidth(), display.getHeight());
        }

        // customize the SlidingMenu

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The action bar slides together with the content when the menu opens.
        setSlidingActionBarEnabled(true);
        selectBackground();

        mImageLoader = new ImageLoader(this);
        mCybenexContactsManager.onCreateAndLogin(this);
    }

    void selectBackground() {
        CybenexManager.getInstance().changeBackground(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.main, menu);

        // Keeps the two items whose visibility switchContent toggles. They stay null until the
        // options menu is created (after the first onResume), and switchContent skips them until then.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem currentItem = menu.getItem(i);
            if (R.id.action_contact == currentItem.getItemId()) {
                mAddContactsMenuItem = currentItem;
            } else if (R.id.change_wallpaper == currentItem.getItemId()) {
                mChangeWallpaper = currentItem;
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // Home toggles the side menu and consumes the event; the add-contact and wallpaper items
        // act and then still fall through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                toggle();
                return true;
            case R.id.action_contact:
                startActivity(new Intent(this, SearchActivity_.class));
                break;
            case R.id.change_wallpaper:
                mFragments.settings.changeBackground();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (settings) {
            switchContent(R.id.btn_settings);
            // Cleared after switching, so later resumes keep whatever section the user has moved
            // to.
            settings = false;
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.stay, android.R.anim.fade_out);
    }

    public void switchContent(int id) {
        Fragment newContent = null;

        // Home, timeline and gallery show the add-contact item and hide the wallpaper item;
        // settings and promote do the reverse and differ only in the view they set on the shared
        // settings fragment.
        switch (id) {
            case R.id.btn_home:
                if (mFragments.home == null) {
                    mFragments.home = new HomeFragment_();
                }
                newContent = mFragments.home;
                if (mAddContactsMenuItem != null) mAddContactsMenuItem.setVisible(true);
                if (mChangeWallpaper != null) mChangeWallpaper.setVisible(false);
                break;

            case R.id.btn_timeline:
                if (mFragments.timeline == null) {
                    mFragments.timeline = new TimelineFragment_();
                }
                newContent = mFragments.timeline;
                if (mAddContactsMenuItem != null) mAddContactsMenuItem.setVisible(true);
                if (mChangeWallpaper != null) mChangeWallpaper.setVisible(false);
                break;

            case R.id.btn_gallery:
                if (mFragments.gallery == null) {
                    mFragments.gallery = new GalleryFragment_();
                }
                newContent = mFragments.gallery;
                if (mAddContactsMenuItem != null) mAddContactsMenuItem.setVisible(true);
                if (mChangeWallpaper != null) mChangeWallpaper.setVisible(false);
                break;

            case R.id.btn_settings:
                if (mFragments.settings == null) {
                    mFragments.settings = new SettingsFragment_();
                }
                // Set before the swap, so the fragment opens on the profile view even when promote
                // selected it last time.
                mFragments.settings.setCurrentView(SettingsFragment.VIEW.PROFILE);
                newContent = mFragments.settings;
                if (mAddContactsMenuItem != null) mAddContactsMenuItem.setVisible(false);
                if (mChangeWallpaper != null) mChangeWallpaper.setVisible(true);
                break;

            case R.id.btn_promote:
                if (mFragments.settings == null) {
                    mFragments.settings = new SettingsFragment_();
                }
                mFragments.settings.setCurrentView(SettingsFragment.VIEW.PROMOTE);
                newContent = mFragments.settings;
                if (mAddContactsMenuItem != null) mAddContactsMenuItem.setVisible(false);
                if (mChangeWallpaper != null) mChangeWallpaper.setVisible(true);
                break;
        }
        // An id outside the five cases changes nothing here, but the menu is still closed below.
        if (newContent != null) {
            mMenuFragment.selectButton(id);
            mContent = newContent;
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, newContent)
                    .commit();
        }
        getSlidingMenu().showContent();
    }

    public void logout() {
        // Logs the logout, clears the stored ids, disconnects the login token service, empties the
        // timeline and logs out of calls before restarting.
        CybenexManager.getInstance().sendDataEvents("Login", "logout", null, null, null);
        CybenexManager.getInstance().sendFacebookEvents(this, "Logout", null);
        mCybenexPrefs.cybenexId().put(null);
        mCybenexPrefs.jabberId().put(null);
        mLoginTokenService.disconnect();
        mTimeline.clear();
        CallClient.getInstance().logout();

        Intent restartIntent = new Intent(this, StartActivity_.class);
        int pendingIntentId = 123456;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, pendingIntentId, restartIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Schedules StartActivity_ 50 ms from now; System.exit then ends the process, so the app
        // comes back with no in-memory state left. RTC does not wake the device, so a sleeping
        // device starts it on wake.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 50, pendingIntent);
        finish();
        System.exit(0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by onCreate, so a recreated activity shows the same section.
        getSupportFragmentManager().putFragment(outState, "mContent", mContent);
    }

    public Point getDisplaySize() {
        return mSize;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    @Override
    public void onBackPressed() {
        // Three cases: with the menu open the superclass handles back; on the home section
        // HomeFragment may consume the press, otherwise default back; any other section returns to
        // home instead of leaving.
        if (getSlidingMenu().isMenuShowing() == true) {
            super.onBackPressed();
        } else if (mContent instanceof HomeFragment) {
            if (!((HomeFragment) mContent).onBackPressed()) {
                super.onBackPressed();
            }
        } else {
            switchContent(R.id.btn_home);
        }
    }

    public Point getSize() {
        return mSize;
    }

    @Override
    public void onActivityResult(int request, int response, Intent data) {
        // File, camera, gallery and Google+ resolution results go to the current section fragment,
        // the Facebook authorize code goes to the active Facebook session, and all other results
        // go to the superclass.
        if ((request == AndroidUtils.REQUEST_FILE_FROM_BROWSER) ||
                (request  == AndroidUtils.REQUEST_IMAGE_FROM_CAMERA) ||
                (request == AndroidUtils.REQUEST_IMAGE_FROM_GALLERY) ||
                (request == GooglePlusService.REQUEST_CODE_RESOLVE_ERR)){
            mContent.onActivityResult(request, response, data);
        } else {
           if (request == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
               Session.getActiveSession().onActivityResult(this, request, response, data);
           } else {
               super.onActivityResult(request, response, data);

           }
        }
    }

    }
