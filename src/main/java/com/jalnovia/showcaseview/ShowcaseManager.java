/*
 * Builds the tutorial overlay steps for five screens and displays them, with one public method per
 * screen. Each method creates a fresh ShowcaseViews bound to the stored Activity and adds steps
 * that pair an optional view id with title and content string resources and a ConfigOptions. It
 * may attach one animated gesture and calls show() last. The methods share only the Activity, so
 * they can be called in any order and more than once, and nothing here records which tutorials
 * have already appeared.
 */
package com.jalnovia.showcaseview;

import android.app.Activity;

import com.cybenex.prace.R;

/**
 * Builds the tutorial overlay for each screen. Every step sets shotType to TYPE_ONE_SHOT, and each
 * showcaseId is used once across the screens.
 */
public class ShowcaseManager {

    /**
     * Sole shared state, assigned once in the constructor and passed to every ShowcaseViews the
     * methods create.
     */
    private final Activity activity;

    /**
     * Constructs the ShowcaseManager
     */
    public ShowcaseManager(Activity iActivity) {
        // Kept as given; the constructor does no null check.
        activity = iActivity;
    }

    /**
     * Start screen, two steps. The first ConfigOptions never sets showcaseId and so keeps the
     * ConfigOptions default, while the second takes 1. A new step anywhere needs an id not yet
     * taken; the ids in use are 1, 2 and 4 through 17.
     */
    public void showcaseStartActivity() {
        final ShowcaseViews showcaseViews = new ShowcaseViews(activity);

        final ShowcaseView.ConfigOptions configOption1 = new ShowcaseView.ConfigOptions();
        configOption1.shotType = ShowcaseView.TYPE_ONE_SHOT;
        showcaseViews.addView(new ShowcaseViews.ItemViewProperties(R.id.start_link_button, R.string.showcase_start_activity_title, R.string.showcase_start_activity_content1, 0.5f,configOption1));

        final ShowcaseView.ConfigOptions configOption2 = new ShowcaseView.ConfigOptions();
        configOption2.showcaseId = 1;
        configOption2.shotType = ShowcaseView.TYPE_ONE_SHOT;
        showcaseViews.addView(new ShowcaseViews.ItemViewProperties(R.id.start_login_button, R.string.showcase_start_activity_title, R.string.showcase_start_activity_content2, 0.5f,configOption2));

        showcaseViews.show();
    }

    /**
     * Home screen, three steps added in the order contacts list, filters layout, video strip, with
     * ids 2, 4 and 5. configOption3 is added before configOption2, so go by the addView sequence,
     * not the variable numbers, when editing.
     */
    public void showcaseHomeActivity() {

        final ShowcaseViews showcaseViews = new ShowcaseViews(activity);

        final ShowcaseView.ConfigOptions configOption1 = new ShowcaseView.ConfigOptions();
        configOption1.showcaseId = 2;
        configOption1.shotType = ShowcaseView.TYPE_ONE_SHOT;
        // These steps use the ItemViewProperties constructor without the float argument that the
        // start and settings screens pass as 0.5f.
        showcaseViews.addView(new ShowcaseViews.ItemViewProperties(R.id.home_contacts_listview, R.string.showcase_home_title_contact, R.string.showcase_home_contact1, configOption1));

        final ShowcaseView.ConfigOptions configOption3 = new ShowcaseView.ConfigOptions();
        configOption3.showcaseId = 4;
        configOption3.shotType = ShowcaseView.TYPE_ONE_SHOT;
        showcaseViews.addView(new ShowcaseViews.ItemViewProperties(R.id.home_filters_layout, R.string.showcase_home_title_contact, R.string.showcase_home_contact3, configOption3));

        final ShowcaseView.ConfigOptions configOption2 = new ShowcaseView.ConfigOptions();
        configOption2.showcaseId = 5;
        configOption2.shotType = ShowcaseView.TYPE_ONE_SHOT;
        showcaseViews.addView(new ShowcaseViews.ItemViewProperties(R.id.home_video_stripview, R.string.showcase_home_title_languette, R.string.showcase_home_languette1, configOption2));

        showcaseViews.show();
    }

    /**
     * Settings screen, seven steps with ids 6 through 12. The first five are buttons given 0.5f,
     * the sixth passes no float, and the seventh has no view id at all.
     */
    public void showcaseSettingsActivity() {
        final ShowcaseViews showcaseViews = new ShowcaseViews(activity);

        final ShowcaseView.ConfigOptions configOption1 = new ShowcaseView.ConfigOptions();
        configOption1.showcaseId = 6;
        configOption1.shotType = ShowcaseView.TYPE_ONE_SHOT;
        showcaseViews.addView(new ShowcaseViews.ItemViewProperties(R.id.profile_btn, R.string.showcase_settings_title, R.string.showcase_settings_content1, 0.5f,configOption1));

        final ShowcaseView.ConfigOptions configOption2 = new ShowcaseView.ConfigOptions();
        configOption2.showcaseId = 7;
        configOption2.shotType = ShowcaseView.TYPE_ONE_SHOT;
        showcaseViews.addView(new ShowcaseViews.ItemViewProperties(R.id.share_btn, R.string.showcase_settings_title, R.string.showcase_settings_content2, 0.5f,configOption2));

        final ShowcaseView.ConfigOptions configOption3 = new ShowcaseView.ConfigOptions();
        configOption3.showcaseId = 8;
        configOption3.shotType = ShowcaseView.TYPE_ONE_SHOT;
        showcaseViews.addView(new ShowcaseViews.ItemViewProperties(R.id.gateway_btn, R.string.showcase_settings_title, R.string.showcase_settings_content3, 0.5f,configOption3));

        final ShowcaseView.ConfigOptions configOption4 = new ShowcaseView.ConfigOptions();
        configOption4.showcaseId = 9;
        configOption4.shotType = ShowcaseView.TYPE_ONE_SHOT;
        showcaseViews.addView(new ShowcaseViews.ItemViewProperties(R.id.password_btn, R.string.showcase_settings_title, R.string.showcase_settings_content4, 0.5f,configOption4));

        final ShowcaseView.ConfigOptions configOption5 = new ShowcaseView.ConfigOptions();
        configOption5.showcaseId = 10;
        configOption5.shotType = ShowcaseView.TYPE_ONE_SHOT;
        showcaseViews.addView(new ShowcaseViews.ItemViewProperties(R.id.privacy_btn, R.string.showcase_settings_title, R.string.showcase_settings_content5, 0.5f,configOption5));

        final ShowcaseView.ConfigOptions configOption6 = new ShowcaseView.ConfigOptions();
        configOption6.showcaseId = 11;
        configOption6.shotType = ShowcaseView.TYPE_ONE_SHOT;
        showcaseViews.addView(new ShowcaseViews.ItemViewProperties(R.id.settings_wallpaper, R.string.showcase_settings_title, R.string.showcase_settings_content6,configOption6));

        final ShowcaseView.ConfigOptions configOption7 = new ShowcaseView.ConfigOptions();
        configOption7.showcaseId = 12;
        configOption7.shotType = ShowcaseView.TYPE_ONE_SHOT;
        // Title, content and options only: this step names no view id, unlike every other step in
        // the class.
        showcaseViews.addView(new ShowcaseViews.ItemViewProperties(R.string.showcase_settings_title, R.string.showcase_settings_content7,configOption7));

        // Added after all seven steps and before show(). The second and fourth arguments are equal
        // at 1000f while the first and third run from 200f to 800f; the document details gesture
        // reverses that pair.
        showcaseViews.addAnimatedGestureToView(6, 200f, 1000f, 800f, 1000f, true);

        showcaseViews.show();

    }

    /**
     * Gallery screen, two steps with ids 13 and 14, both without the float argument and with no
     * gesture.
     */
    public void showcaseGalleryActivity() {

        final ShowcaseViews showcaseViews = new ShowcaseViews(activity);

        final ShowcaseView.ConfigOptions configOption1 = new ShowcaseView.ConfigOptions();
        configOption1.showcaseId = 13;
        configOption1.shotType = ShowcaseView.TYPE_ONE_SHOT;
        showcaseViews.addView(new ShowcaseViews.ItemViewProperties(R.id.contact_layout, R.string.showcase_gallery_title, R.string.showcase_gallery_content1,configOption1));

        final ShowcaseView.ConfigOptions configOption2 = new ShowcaseView.ConfigOptions();
        configOption2.showcaseId = 14;
        configOption2.shotType = ShowcaseView.TYPE_ONE_SHOT;
        showcaseViews.addView(new ShowcaseViews.ItemViewProperties(R.id.sort_layout, R.string.showcase_gallery_title, R.string.showcase_gallery_content2,configOption2));

        showcaseViews.show();
    }

    /**
     * Document details screen, ids 15 to 17; only the share button step passes 0.5f.
     */
    public void showcaseDocDetailsActivity() {

        final ShowcaseViews showcaseViews = new ShowcaseViews(activity);

        final ShowcaseView.ConfigOptions configOption1 = new ShowcaseView.ConfigOptions();
        configOption1.showcaseId = 15;
        configOption1.shotType = ShowcaseView.TYPE_ONE_SHOT;
        showcaseViews.addView(new ShowcaseViews.ItemViewProperties(R.id.docdetails_share_button, R.string.showcase_docdetails_title, R.string.showcase_docdetails_content1, 0.5f,configOption1));

        final ShowcaseView.ConfigOptions configOption2 = new ShowcaseView.ConfigOptions();
        configOption2.showcaseId = 16;
        configOption2.shotType = ShowcaseView.TYPE_ONE_SHOT;
        showcaseViews.addView(new ShowcaseViews.ItemViewProperties(R.id.docdetails_contacts_hlistview, R.string.showcase_docdetails_title, R.string.showcase_docdetails_content2,configOption2));

        final ShowcaseView.ConfigOptions configOption3 = new ShowcaseView.ConfigOptions();
        configOption3.showcaseId = 17;
        configOption3.shotType = ShowcaseView.TYPE_ONE_SHOT;
        showcaseViews.addView(new ShowcaseViews.ItemViewProperties(R.id.docdetails_chat_viewpager, R.string.showcase_docdetails_title, R.string.showcase_docdetails_content3,configOption3));

        // Mirror of the settings gesture: the first and third arguments go from 800f to 200f, both
        // others sit at 1350f, and the leading int is 2 instead of 6.
        showcaseViews.addAnimatedGestureToView(2, 800f, 1350f, 200f, 1350f, true);

        showcaseViews.show();
    }
}
