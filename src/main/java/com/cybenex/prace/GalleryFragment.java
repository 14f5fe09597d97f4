/*
 * Shows a media gallery for one chosen contact or for all contacts, in a staggered grid that loads
 * further pages as the user scrolls. Choosing a contact in the completion field, or toggling the
 * document or photo button, asks GalleryService for a fresh first page, empties the adapter and
 * resets the scroll listener. Scrolling near the end asks for the page after the stored one. The
 * service reports each loaded page through onChange, which appends it to the adapter on the UI
 * thread and keeps it as mGallery. The fragment registers with the service in onCreate and
 * unregisters in onDestroy.
 */
package com.cybenex.prace;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cybenex.prace.adapter.ContactAdapter;
import com.cybenex.prace.adapter.GalleryAdapter;
import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.api.GalleryService;
import com.cybenex.prace.model.Contact;
import com.cybenex.prace.model.Contacts;
import com.cybenex.prace.model.GalleryPage;
import com.cybenex.prace.model.Media;
import com.cybenex.prace.utils.AndroidUtils;
import com.cybenex.prace.utils.EndlessScrollListener;
import com.jalnovia.showcaseview.ShowcaseManager;
import com.etsy.android.grid.ExtendableListView;
import com.etsy.android.grid.StaggeredGridView;
import com.squareup.picasso.Picasso;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * This class contains the Gallery fragment. It shows the gallery of the
 * selected contact. Selection can be made with a text completion field.
 * Two buttons filter documents and photos.
 */
@EFragment(R.layout.gallery_fragment)
public class GalleryFragment extends Fragment implements GalleryService.GalleryListener {

    private static final String TAG = GalleryFragment.class.getName();

    /**
     * Host activity, cast in onCreate and used as the context for views, adapters, Picasso and the
     * detail intent.
     */
    private MenuActivity mMenuActivity;
    private ContactAdapter mContactAdapter;
    private Contacts mContacts;
    /**
     * Its id goes into every updateGallery call, so filter clicks and scrolling rely on a contact
     * having been set first.
     */
    private Contact mSelectedContact;
    /**
     * Last page reported by the service; loadNextPage checks whether it is the last page and
     * passes it back so the service continues after it.
     */
    private GalleryPage mGallery;

    @Bean
    protected GalleryService mGalleryService;

    @ViewById(R.id.gallery_autocompletetextview_selectcontact)
    AutoCompleteTextView mSelectContactTextView;

    /**
     * Invisible spacers added as grid header and footer, giving the grid content 128 dp of space
     * at the top and 64 dp at the bottom.
     */
    private View mFakeHeader;
    private View mFakeFooter;

    /**
     * Adapter linking selected contact gallery to the view.
     */
    private GalleryAdapter mGalleryAdapter;

    /**
     * Gallery view.
     */
    @ViewById(R.id.gallery_gridview_gallery)
    StaggeredGridView mGalleryGridView;

    /**
     * {@link android.widget.ImageView} displaying the selected contact profil
     * picture.
     */
    @ViewById(R.id.gallery_imageview_contact)
    ImageView mContactImageView;

    /**
     * {@link android.widget.ImageButton} displaying or hiding document.
     */
    @ViewById(R.id.gallery_imagebutton_document)
    ImageButton mShowDocumentButton;

    /**
     * {@link android.widget.ImageButton} displaying or hiding photo.
     */
    @ViewById(R.id.gallery_imagebutton_photo)
    ImageButton mShowPhotoButton;

    /**
     * Endless scroll for gallery presentation. Listen to scroll and load next
     * gallery paging when end is reached.
     */
    private EndlessScrollListener mScrollListener;

    private boolean mIsFirstLaunch = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tracker is fetched but the returned value is not kept here.
        CybenexManager.getInstance().getTracker(CybenexManager.TrackerName.APP_TRACKER);
        if (mIsFirstLaunch) {
            mMenuActivity = (MenuActivity) getActivity();

            mContacts = CybenexManager.getInstance().getContacts();
            mContactAdapter = new MyAllContactAdapter(mMenuActivity, mContacts);

            mFakeHeader = new View(mMenuActivity);
            ExtendableListView.LayoutParams gridParams = new ExtendableListView.LayoutParams(
                    ExtendableListView.LayoutParams.MATCH_PARENT,
                    ExtendableListView.LayoutParams.WRAP_CONTENT);
            // The header height of 128 dp is converted to pixels for the current screen density.
            gridParams.height = AndroidUtils.dpToPx(mMenuActivity, 128);
            mFakeHeader.setLayoutParams(gridParams);
            mFakeHeader.setVisibility(View.INVISIBLE);

            mFakeFooter = new View(mMenuActivity);
            gridParams = new ExtendableListView.LayoutParams(
                    ExtendableListView.LayoutParams.MATCH_PARENT,
                    ExtendableListView.LayoutParams.WRAP_CONTENT);
            gridParams.height = AndroidUtils.dpToPx(mMenuActivity, 64);
            mFakeFooter.setLayoutParams(gridParams);
            mFakeFooter.setVisibility(View.INVISIBLE);

            // Registered before the gallery is read so that every later page reaches onChange.
            mGalleryService.addGalleryListener(this);
            mGallery = mGalleryService.getGallery();
            mGalleryAdapter = new GalleryAdapter(mMenuActivity, mGallery);

            // Unlike the filter and contact handlers, which pass null, this passes the stored page
            // so the current query continues; nothing is requested once that page is marked last.
            mScrollListener = new EndlessScrollListener(4) {
                @Override
                public void loadNextPage(int index) {
                    if (!mGallery.isLastPage()) {
                        mGalleryService.updateGallery(getFilter(),
                                mSelectedContact.getCybenexId(), mGallery);
                    }
                }
            };

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The showcase runs only on a fresh start, not after a state restore. Posting to the
        // button delays it until the view has been laid out, and isAdded skips it if the fragment
        // was detached in between.
        if (savedInstanceState == null) {
            View view = getActivity().findViewById(R.id.gallery_imagebutton_document);
            view.post(new Runnable() {

                @Override
                public void run() {
                    if (isAdded()) {
                        new ShowcaseManager(getActivity()).showcaseGalleryActivity();
                    }
                }
            });
        }

    }

    @AfterViews
    public void initViews() {
        // Both toggles start selected, so getFilter returns null and no media type is filtered
        // out.
        mShowDocumentButton.setSelected(true);
        mShowPhotoButton.setSelected(true);

        mSelectContactTextView.setAdapter(mContactAdapter);
        mSelectContactTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Clears the typed text so that the next search starts empty.
                mSelectContactTextView.setText("");
                AndroidUtils.hideKeyboard(mMenuActivity);
                setSelectedContact((Contact) mContactAdapter.getItem(position));
            }
        });
        // The spacers are added before the adapter is set.
        mGalleryGridView.addHeaderView(mFakeHeader);
        mGalleryGridView.addFooterView(mFakeFooter);
        // The adapter and scroll listener are attached only when the grid has no adapter yet.
        if (mGalleryGridView.getAdapter() == null) {
            mGalleryGridView.setAdapter(mGalleryAdapter);
            mGalleryGridView.setOnScrollListener(mScrollListener);
        }
    }

    @Click(R.id.gallery_imagebutton_document)
    protected void onDocumentFilterButtonClick() {
        // Goes ahead when turning documents back on, or when photos stay shown. For example, with
        // documents on and photos off the click is ignored. Together with the photo handler, this
        // keeps at least one type selected.
        if (!mShowDocumentButton.isSelected() || mShowPhotoButton.isSelected()) { //Avoid to hide all results
            mShowDocumentButton.setSelected(!mShowDocumentButton.isSelected());
            // A null last argument asks for the first page; the adapter is emptied and the scroll
            // listener reset so paging starts over with the new filter.
            mGalleryService.updateGallery(getFilter(), mSelectedContact.getCybenexId(), null);
            mGalleryAdapter.clear();
            mScrollListener.reset();
        }
    }

    @Click(R.id.gallery_imagebutton_photo)
    protected void onPhotoFilterButtonClick() {
        if (mShowDocumentButton.isSelected() || !mShowPhotoButton.isSelected()) { //Avoid to hide all results
            mShowPhotoButton.setSelected(!mShowPhotoButton.isSelected());
            // Same restart as for the document button, with the toggled photo filter.
            mGalleryService.updateGallery(getFilter(), mSelectedContact.getCybenexId(), null);
            mGalleryAdapter.clear();
            mScrollListener.reset();
        }
    }

    @UiThread
    protected void setSelectedContact(Contact contact) {
        mSelectedContact = contact;
        // Without a medium picture URL the image view is removed from the layout instead of
        // showing a stale picture.
        if(mSelectedContact.getPictureUrls().getMedium() != null){
            mContactImageView.setVisibility(View.VISIBLE);
            Picasso.with(mMenuActivity).load(mSelectedContact.getPictureUrls().getMedium())
            .into(mContactImageView);
        }else{
            mContactImageView.setVisibility(View.GONE);
        }
        mMenuActivity.setTitle("");
        // A new first page is requested for this contact and the old items are dropped, so the
        // next page loaded by scrolling follows the new query.
        mGalleryService.updateGallery(getFilter(), mSelectedContact.getCybenexId(), null);
        mGalleryAdapter.clear();
        mScrollListener.reset();
    }

    @Click(R.id.gallery_imagebutton_contact)
    protected void onContactButtonClick() {
        mSelectContactTextView.showDropDown();
    }

    @ItemClick(R.id.gallery_gridview_gallery)
    public void onMediaClick(Media media) {
        if (media != null) {
            Intent intent = new Intent(mMenuActivity, DocumentDetailActivity_.class);
            // Only the media hash is passed, under this fixed extra key, which the detail activity
            // must read under the same name.
            intent.putExtra("com.cybenex.prace.DocumentDetailActivity.Media", media.getHash());
            startActivity(intent);
        }
    }

    private GalleryPage.FilterOption getFilter() {
        // Documents off gives image (photos only), photos off gives other. Both on falls through
        // to null, meaning no filter; both off cannot happen because of the click guards.
        if (!mShowDocumentButton.isSelected()) {
            return GalleryPage.FilterOption.image;
        } else if (!mShowPhotoButton.isSelected()) {
            return GalleryPage.FilterOption.other;
        }
        return null;
    }

    @Override
    public void onChange() {
        // applyView is marked for the UI thread, so the adapter is updated there whichever thread
        // calls onChange.
        applyView(mGalleryService.getGallery());
    }

    @UiThread
    void applyView(GalleryPage gallery) {
        Log.v(TAG, "applyView: retrieved gallery with " + gallery.getNumberOfElements());
        // The incoming page is appended only when a page is already stored; either way it then
        // becomes the stored page that loadNextPage checks and passes on.
        if (mGallery != null) {
            mGalleryAdapter.appendGallery(gallery);
        }
        mGallery = gallery;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics.
        CybenexManager.getInstance().sendDataEvents("Gallery", null,
                null, null, null);
    }

    @Override
    public void onDestroy() {
        // onCreate adds the listener again when the menu shows this fragment again; kept, it would
        // hand each page to the adapter twice.
        mGalleryService.removeGalleryListener(this);
        super.onDestroy();
    }

    /**
     * Specific implementation for Adapter linked to the auto completion field
     * for contact selection. Adds an "All contacts" item at the first position.
     */
    private class MyAllContactAdapter extends ContactAdapter {

        /**
         * One shared instance, returned at position 0 and set as the initial selection.
         */
        private Contact allContactsItem = new AllContactsItem();

        public MyAllContactAdapter(Context context, Contacts contacts) {
            super(context, contacts);
            // Starts with "All contacts" selected when the adapter is built.
            setSelectedContact(allContactsItem);
        }

        @Override
        public int getCount() {
            // One more than the contact list for the extra first item.
            return super.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Positions shift by one: position 0 gives the All contacts item, position 3 gives the
            // contact at index 2.
            return position == 0 ? allContactsItem : super.getItem(position - 1);
        }
    }

    /**
     * "All contacts" special {@link Contact}.
     */
    private class AllContactsItem extends Contact {

        public AllContactsItem() {}

        @Override
        public String getFullName() {
            // Fixed label shown in the completion drop-down for the first item.
            return "All contacts";
        }
    };

}
