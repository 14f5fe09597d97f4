/*
 * Shows a friend's name and extra-large avatar, fading in over a held "stay" animation and fading
 * out the same way on finish. The name comes from the Timeline event's author fields and the
 * picture from the Contact extra, both injected before afterView runs.
 */
package com.cybenex.prace;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.model.Contact;
import com.cybenex.prace.model.Timeline;
import com.cybenex.prace.utils.ImageLoader;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.friendship)
public class Friendship extends Activity {

    public static final String THE_AUTHOR = "theAuthor";
    public static final String THIS_EVENT = "thisEvent";

    @Extra(THE_AUTHOR)
    Contact user;

    @Extra(THIS_EVENT)
    Timeline.Event event;

    @ViewById
    ImageView friendAvatar;

    @ViewById
    TextView tvName;

    public ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Pairs with finish(): this screen fades in while the previous one holds still, and fades
        // out on close.
        overridePendingTransition(android.R.anim.fade_in, R.anim.stay);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.stay, android.R.anim.fade_out);
    }

    @AfterViews
    void afterView(){
        CybenexManager.getInstance().changeBackground(this);

        imageLoader = new ImageLoader(this);
        // First and last name are joined with a single space.
        tvName.setText(event.getAuthorFirstName() + " " + event.getAuthorLastName());
        // The image loader is created per activity and loads the contact's extra-large picture URL
        // into the avatar.
        imageLoader.displayImage(user.getPictureUrls().getXlarge(), friendAvatar);
    }
}
