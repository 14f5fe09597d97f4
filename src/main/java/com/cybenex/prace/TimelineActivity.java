/*
 * Hosts the timeline fragment for the contact passed in the CONTACT extra, which
 * AndroidAnnotations injects into the field and getContact hands to the fragment.
 */
package com.cybenex.prace;

import android.support.v4.app.FragmentActivity;

import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.model.Contact;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

/**
 * The timeline shared with one contact. The layout holds a TimelineFragment, which asks this
 * activity for the contact.
 */
@EActivity(R.layout.timeline_activity)
public class TimelineActivity extends FragmentActivity {

    public static final String CONTACT = "com.cybenex.prace.TimelineActivity.Contact";

    @Extra(CONTACT)
    Contact contact;

    @AfterViews
    void afterViews() {
        CybenexManager.getInstance().changeBackground(this);
    }

    public Contact getContact() {
        return contact;
    }
}
