/*
 * Runs the home screen: one list view shows either the call and message history or the contact
 * list, which the search, status and favorites filters sort or narrow. Tapping a row stores
 * mSelectedContact, and the strip buttons (profile, timeline, chat, video call, share file or
 * photo) act on that contact. The shared contacts and history notify this fragment through
 * observers registered in onCreate, and each change runs updateAdapter on the current adapter. An
 * invisible header row sits under the strip; as the list scrolls, onScroll fades the avatar and
 * moves the strip views. The chosen filter is saved with the instance state and applied again in
 * onResume by clicking its button.
 */
package com.cybenex.prace;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cybenex.prace.adapter.ContactAdapter;
import com.cybenex.prace.adapter.HistoryAdapter;
import com.cybenex.prace.anim.HomeSearchAnimator;
import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.api.HistoryService;
import com.cybenex.prace.api.call.CallClient;
import com.cybenex.prace.api.call.ChatHandler;
import com.cybenex.prace.model.Contact;
import com.cybenex.prace.model.Contacts;
import com.cybenex.prace.model.History;
import com.cybenex.prace.utils.AndroidUtils;
import com.cybenex.prace.utils.ObservableArrayList;
import com.cybenex.rtcclient.Presence;
import com.cybenex.rtcclient.WebrtcClient;
import com.jalnovia.showcaseview.ShowcaseManager;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ItemLongClick;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.home_fragment)
public class HomeFragment extends Fragment implements AbsListView.OnScrollListener, ChatHandler {
	/**
	 * Used as the log tag and as the prefix of the bundle key for the saved filter.
	 */
	private static final String TAG = HomeFragment.class.getName();

	public static int SELECT_FILE_TO_SHARE_INTENT_RESULT_CODE = 712;
	public static int SELECT_PICTURE_TO_SHARE_INTENT_RESULT_CODE = 713;

	/**
	 * Selects what the list shows: HISTORY uses mHistoryAdapter, and the other three use
	 * mContactAdapter with a different filter or sort order.
	 */
	private enum Filter {
		SEARCH, HISTORY, STATUS, FAVORITES
	}

	private static final String KEY_FILTER = TAG + ".Filter";

	/**
	 * Shared by all instances; gatewayConnect takes successive values, so its requests carry
	 * distinct ids such as 1 and then 2.
	 */
	private static AtomicInteger requestId = new AtomicInteger(1);

	/**
	 * Stays true until initView has run once, so onCreate and initView build the adapters,
	 * observers and spacer views only once per instance.
	 */
	private boolean mIsFirstLaunch = true;
	@ViewById(R.id.home_strip_layout)
	ViewGroup mStripLayout;

	@ViewById(R.id.home_filterfavorites_button)
	ImageButton mFilterFavoritesButton;
	@ViewById(R.id.home_filtersearch_button)
	ImageButton mFilterSearchButton;
	@ViewById(R.id.home_filterstatus_button)
	ImageButton mFilterStatusButton;
	@ViewById(R.id.home_filterhistory_button)
	ImageButton mFilterHistoryButton;
	@ViewById(R.id.home_filters_layout)
	LinearLayout mFiltersLayout;
	@ViewById(R.id.home_contacts_listview)
	protected ListView mListViewContacts;
	@ViewById(R.id.home_avatar_roundedimageview)
	protected ImageView mSelectedAvatar;
	@ViewById(R.id.home_searchbar_edittext)
	EditText mSearchBarEditText;

	@ViewById(R.id.home_nocontact_button)
	Button mNoContactButton;

	/**
	 * Invisible spacer row added as the list header, so the first real row starts below the header
	 * area; touches on it are passed to the strip layout.
	 */
	private View mFakeHeader;
	/**
	 * Invisible spacer of 64dp added as the list footer.
	 */
	private View mFakeFooter;
	private ContactAdapter mContactAdapter;
	private HistoryAdapter mHistoryAdapter;
	/**
	 * Points to mContactAdapter or mHistoryAdapter; it stays null until a filter click sets it,
	 * and updateAdapter only logs while it is null.
	 */
	private BaseAdapter mCurrentAdapter;
	private ObservableArrayList.ArrayListObserver mContactsObserver;
	private HistoryService.HistoryListener mHistoryListener;

	private Filter mCurrentFilter = Filter.HISTORY;

	private Contacts mContacts;
	/**
	 * Set by resolveSelectedContact; null means nothing is selected, which every strip action
	 * checks first.
	 */
	private Contact mSelectedContact;

	private CallClient mCallClient;
	/**
	 * Created and initialised on first use by getClient.
	 */
	private WebrtcClient mClient;
	private HomeSearchAnimator mSearchAnimator;
    /**
     * Holds the URI returned when the camera is chosen, so onActivityResult can pass it to
     * requestFileActivityResult.
     */
    public Uri mPendingFileUri;

	@Bean
	protected HistoryService mHistory;
	
	private MenuActivity mMenuActivity;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CybenexManager.getInstance().getTracker(CybenexManager.TrackerName.APP_TRACKER);
        // The adapters and the two observers are set up only once per fragment instance. Each
        // observer refreshes whichever adapter is current. onDestroy lets go of the observers and
        // of the history adapter; when the menu shows this fragment again they are registered again.
        if(mIsFirstLaunch){
	        // The host must be a MenuActivity; any other activity makes this cast throw.
	        mMenuActivity = (MenuActivity)getActivity();
	        mContacts = CybenexManager.getInstance().getContacts();
	        mContactAdapter = new ContactAdapter(getActivity(), mContacts);
	        mContactAdapter.setShowTopArrow(true);
	        mHistoryAdapter = new HistoryAdapter(getActivity(), mHistory);
	        mContacts.registerObserver(mContactsObserver = new ObservableArrayList.ArrayListObserver(){
				@Override
				public void onChange() {
					updateAdapter();
				}
	        });
	        mHistory.addHistoryListener(mHistoryListener = new HistoryService.HistoryListener(){
				@Override
				public void onChange() {
					updateAdapter();
				}
	        });
        } else {
	        mHistory.addHistoryListener(mHistoryAdapter);
	        mContacts.registerObserver(mContactsObserver);
	        mHistory.addHistoryListener(mHistoryListener);
        }
        // A filter saved in the bundle replaces the current value, so the list mode survives
        // recreation.
        if (savedInstanceState != null && savedInstanceState.get(KEY_FILTER) != null) {
            mCurrentFilter = (Filter) savedInstanceState.get(KEY_FILTER);
        }else if(mCurrentFilter == null){
        	mCurrentFilter = Filter.HISTORY;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);

        // The showcase is shown only on a fresh start, not after a restore; posting to the avatar
        // view defers it until the view is attached, and isAdded skips it if the fragment was
        // removed by then.
        if(savedInstanceState == null){
	        View v = getActivity().findViewById(R.id.home_avatar_roundedimageview);
	        v.post(new Runnable(){
				@Override
				public void run() {
					if(isAdded()) {
						new ShowcaseManager(getActivity()).showcaseHomeActivity();
					}
				}
	        });
        }
    }

	@AfterViews
	void initView() {
		mCallClient = CallClient.getInstance();
		mCallClient.setChatHandler(this);
		mSearchAnimator = new HomeSearchAnimator(mFiltersLayout);
		// Header spacer height is the header dimension minus the strip's minimum height and the
		// divider; for example, 200 - 56 - 1 gives a 143px spacer.
		int fakeHeaderHeight = (int) (getResources().getDimension(R.dimen.home_header_height)
				- getResources().getDimension(R.dimen.home_stripbar_minheight)
				- mListViewContacts.getDividerHeight());
        // Sized once here from the list's current height; onScroll resizes it while the list
        // scrolls.
        mNoContactButton.setHeight(mListViewContacts.getHeight() - fakeHeaderHeight);

		if (mIsFirstLaunch) {
	        mFakeHeader = new View(mMenuActivity);
			AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			headerParams.height = fakeHeaderHeight;
	        mFakeHeader.setLayoutParams(headerParams);
	        mFakeHeader.setVisibility(View.INVISIBLE);
			mFakeFooter  = new View(mMenuActivity);
			AbsListView.LayoutParams footerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			footerParams.height = AndroidUtils.dpToPx(mMenuActivity, 64);
	        mFakeFooter.setLayoutParams(footerParams);
	        mFakeFooter.setVisibility(View.INVISIBLE);

		}
        // Header and footer are added before setAdapter because older ListView versions reject
        // header views added after an adapter is set.
        if(mListViewContacts.getAdapter() == null){
        	mListViewContacts.addHeaderView(mFakeHeader);
        	mListViewContacts.addFooterView(mFakeFooter);
        	mListViewContacts.setAdapter(mCurrentAdapter);
        }
        mListViewContacts.setOnScrollListener(this);
        mListViewContacts.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	boolean result = false;
	            // Touches over the fake header are forwarded to the strip layout drawn behind it
	            if(ViewHelper.getY(mFakeHeader) < event.getY() && ViewHelper.getY(mFakeHeader) + mFakeHeader.getHeight() > event.getY()){
		            result = true;
		            // The point is moved down by the strip's minimum height before the strip
		            // layout receives it.
		            event.setLocation(event.getX(), event.getY() + getResources().getDimension(R.dimen.home_stripbar_minheight));
		            mStripLayout.dispatchTouchEvent(event);
	            }
	            return result;
	        }
	    });
        mIsFirstLaunch = false;
         // When views are rebuilt while a contact is still selected, the avatar, title and strip
         // are shown for it again.
         if (mSelectedContact != null) {
            selectContact();
        }
	}

	/**
	 * Called for incoming chat messages; a message from an unknown jabber id, or one arriving
	 * before the history adapter exists, is dropped. Otherwise a "message" event stamped with the
	 * current time goes in at index 0, so the newest shows first.
	 */
	public void onChatMessage(String jabberId, String message) {
        Contact user = CybenexManager.getInstance().getContactByJid(jabberId);
        if(mHistoryAdapter != null && user != null){
            History.Event event = new History.Event();
            event.setUser(user);
            event.setType("message");
            event.setCallBegin(new Date());
            mHistoryAdapter.add(0, event);
        }
	}
	
	public void onArchiveChatMessage(String chatArchive)
	{
	}
	
	@Override
    public void onResume() {
        super.onResume();
        CybenexManager.getInstance().sendDataEvents("Home", null, null, null, null);
        // The saved filter is re-applied through the button click handlers, so the selected
        // button, sort order and adapter all go through one path. A search still open is left as
        // it is: its click would toggle it shut.
        if (mCurrentFilter == Filter.SEARCH) {
            if (!mSearchAnimator.isInSearchMode())
                mFilterSearchButton.performClick();
        } else if (mCurrentFilter == Filter.STATUS) {
            mFilterStatusButton.performClick();
        } else if (mCurrentFilter == Filter.FAVORITES) {
            mFilterFavoritesButton.performClick();
        } else {
            mFilterHistoryButton.performClick();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The enum is Serializable, and onCreate reads it back with get under the same key.
        outState.putSerializable(KEY_FILTER, mCurrentFilter);
        super.onSaveInstanceState(outState);
    }

	/**
	 * Runs on the UI thread, because the observers in onCreate call it whenever contacts or
	 * history change. Setting the adapter again swaps the list to whatever the last filter chose,
	 * and notifyDataSetChanged then redraws the rows.
	 */
	@UiThread
	protected void updateAdapter() {
        if(mCurrentAdapter != null){
        	mListViewContacts.setAdapter(mCurrentAdapter);
    		mCurrentAdapter.notifyDataSetChanged();
        }else{
        	Log.e(TAG,"mCurrentAdapter is null");
        }

	}
	
    /**
     * Estimates the list's scroll offset: the first visible child's offset above the top, plus one
     * row height for each earlier position, plus an assumed header height of screen height / 2.5
     * once position 0 has scrolled away. For example, position 2, rows of 80, top -20 and a 1000px
     * screen give 20 + 160 + 400 = 580. It assumes all rows share the first child's height.
     */
    public int getScrollY() {
        View c = mListViewContacts.getChildAt(0);
        if (c == null) {
            return 0;
        }

        int firstVisiblePosition = mListViewContacts.getFirstVisiblePosition();
        int top = c.getTop();

        int headerHeight = 0;
        if (firstVisiblePosition >= 1) {
            headerHeight = (int) (mMenuActivity.getSize().y / 2.5);
        }

        return -top + firstVisiblePosition * c.getHeight() + headerHeight;
    }

	@ItemClick(R.id.home_contacts_listview)
	public void myListItemClicked(int position) {

		// The index has shifted by one because of the added header
		position -= 1;

		// A tap on the header becomes -1, which resolveSelectedContact ignores, so the selection
		// stays as it was while selectContact still runs.
		resolveSelectedContact(position);
		selectContact();
	}

	@ItemLongClick(R.id.home_contacts_listview)
	public void myListItemLongClicked(int position) {
		// Same header shift as for a short click; the long press also selects the row before
		// offering deletion.
		resolveSelectedContact(position - 1);
		selectContact();

        // Only contacts with a Cybenex id can be deleted. Gateway contacts get an info message
        // instead.
        if(mSelectedContact.getCybenexId() != null){
            AlertDialog.Builder deleteAlert = new AlertDialog.Builder(getActivity());

            deleteAlert.setItems(new String[] { getString(R.string.home_alert_delete_contact) },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Index 0 is the only item offered, the delete action.
                            switch (which) {
                                case 0:
                                    AlertDialog.Builder confirmAlert = new AlertDialog.Builder(getActivity());

                                    confirmAlert.setIcon(android.R.drawable.ic_dialog_alert);
                                    confirmAlert.setTitle(getString(R.string.home_alert_confirm_action));
                                    confirmAlert.setMessage(getString(R.string.home_alert_confirm_message, mSelectedContact.getFullName()));
                                    confirmAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        	// Removes the contact on the server through the WebRTC
                                        	// client by jabber id, then deletes it locally by
                                        	// Cybenex id and refreshes the list.
                                        	getClient().deleteFriendRequest(mSelectedContact.getJabberId());
                                        	CybenexManager.getInstance().deleteContactByCybenexId(mSelectedContact.getCybenexId());
                                            updateAdapter();
                                        }

                                    });
                                    confirmAlert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    confirmAlert.create().show();
                                    break;
                            }
                        }
                    });
            deleteAlert.create().show();
        } else {
            Crouton.showText(getActivity(), getString(R.string.home_contact_from_gateway), Style.INFO);
        }
	}
	
	@UiThread
	protected void selectContact() {
        // With picture URLs, Picasso loads the medium image into the avatar and the title becomes
        // an empty string; without a contact or picture, the avatar is cleared and the title is
        // set to null.
        if (mSelectedContact != null && mSelectedContact.getPictureUrls() != null) {
            Picasso.with(getActivity())
            		.load(mSelectedContact.getPictureUrls().getMedium())
                    .into(mSelectedAvatar);
			mMenuActivity.setTitle("");
        } else {
			mSelectedAvatar.setImageBitmap(null);
			mMenuActivity.setTitle(null);
        }
		
		// The strip animation runs on every selection, even when the same contact is tapped again.
		new StripAnimation().displayMovement(mStripLayout);
	}
	


    //------------------StripView On click actions

    @Click(R.id.home_viewprofil_stripview)
    public void ViewProfile() {
    	// Only Cybenex contacts have a profile to show.
    	if (mSelectedContact != null && mSelectedContact.getCybenexId() != null) {
            Intent intent = new Intent(getActivity(), Profile_.class);
            intent.putExtra("thisUser", mSelectedContact);
            startActivity(intent);
    	}
    }

    @Click(R.id.home_launchtimeline_stripview)
    public void StartTimeline() {
        // Cybenex contacts open the timeline. A contact whose jabber id contains "facebook" or
        // "google" gets the gateway info message, and any other case, including a contact with
        // neither, gets the no-selection alert.
        if (mSelectedContact != null && mSelectedContact.getCybenexId() != null) {
				Intent intent = new Intent(getActivity(), TimelineActivity_.class);
				intent.putExtra("com.cybenex.prace.TimelineActivity.Contact", mSelectedContact);
				startActivity(intent);
		} else if (mSelectedContact != null && (mSelectedContact.getJabberId().contains("facebook") || mSelectedContact.getJabberId().contains("google"))) {
			Crouton.showText(getActivity(), R.string.home_contact_from_gateway, Style.INFO);
		} else {
        	Crouton.showText(getActivity(), R.string.home_no_selection, Style.ALERT);
		}
    }

    @Click(R.id.home_launchchat_stripview)
    public void StartChat() {
        if (mSelectedContact != null) {
			Intent intent = new Intent(getActivity(), Chat_.class);
			intent.putExtra("thisUser", mSelectedContact);
			startActivity(intent);
		} else {
        	Crouton.showText(getActivity(), R.string.home_no_selection, Style.ALERT);
		}
    }

    @Click(R.id.home_launchvideocall_stripview)
    public void StartVideo() {
    	if (mSelectedContact == null) {
        	Crouton.showText(getActivity(),	R.string.home_no_selection, Style.ALERT);
        } else if (mSelectedContact.getPresence() == Presence.OFFLINE && mSelectedContact.getCybenexId() != null){
        	Crouton.showText(getActivity(), R.string.call_offline_user, Style.ALERT);
        } else if (mSelectedContact.getJabberId().contains("facebook")){
        	// For these gateway contacts no call starts: a chat message with a video-call
        	// invitation and the user's own Cybenex id is sent, then a confirmation is shown.
        	getClient().sendChatMessage(mSelectedContact.getJabberId(), getString(R.string.home_start_video_call, "http://cybenex.com/bfl/") + CybenexManager.getInstance().getUserInfo().getCybenexId());
        	Crouton.showText(getActivity(), R.string.home_video_call_request, Style.CONFIRM);
        } else if (mSelectedContact.getJabberId().contains("google")){
        	getClient().sendChatMessage(mSelectedContact.getJabberId(), getString(R.string.home_start_video_call, "http://cybenex.com/") + CybenexManager.getInstance().getUserInfo().getCybenexId());
        	Crouton.showText(getActivity(), R.string.home_video_call_request, Style.CONFIRM);
        } else {
			// All other contacts are called directly through the shared call client.
			mCallClient.callContact(mSelectedContact, getActivity());
		}
    }

    @Click(R.id.home_sharefile_stripview)
    public void startShareFile() {
    	// The file browser is started from the host activity; the chosen file comes back through
    	// requestFileActivityResult in onActivityResult.
    	AndroidUtils.getFileFromBrowser(mMenuActivity);
    }

    @Click(R.id.home_sharephoto_stripview)
    public void startSharePhoto() {
    	AlertDialog.Builder cameraDialog = new AlertDialog.Builder(getActivity());

    	cameraDialog.setItems(new String[] { getString(R.string.home_takepicture), getString(R.string.home_joinpicture) },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 is the camera, whose target URI is kept for later; item 1 is the
						// gallery, which needs no stored URI.
						switch (which) {
							case 0:
                                mPendingFileUri = AndroidUtils.getImageFromCamera(mMenuActivity);
								break;
							case 1:
								AndroidUtils.getImageFromGallery(mMenuActivity);
								break;
						}
					}
				});
		cameraDialog.create().show();
    }

    //-----------------------FILTERS ----------------------------

    /**
     * Applies the "Search" filter
     */
    @Click(R.id.home_filtersearch_button)
    protected void filterBySearch() {
        // Shows all contacts sorted by name, then toggles the search bar animation; a second click
        // while in search mode toggles it closed.
        mCurrentFilter = Filter.SEARCH;

        selectButton(R.id.home_filtersearch_button);

    	mContactAdapter.filterShowAll(mContacts);
    	mContacts.sortByName();

        mCurrentAdapter = mContactAdapter;
        updateAdapter();

    	mSearchAnimator.anim();
    }

    @TextChange(R.id.home_searchbar_edittext)
    void onTextChangesOnSearchBar() {
    	// Each edit runs the adapter's Filter again on the typed text; Android filters do the work
    	// off the UI thread and publish the results afterwards.
    	mContactAdapter.getFilter().filter(mSearchBarEditText.getText());
    }

	/**
	 * Applies the "History" filter
	 */
	@Click(R.id.home_filterhistory_button)
	protected void filterByHistory() {
        mCurrentFilter = Filter.HISTORY;

        selectButton(R.id.home_filterhistory_button);

        // History rows need no sort or filter call here; the history adapter is just made current.
        mCurrentAdapter = mHistoryAdapter;
		updateAdapter();
	}

    /**
     * Applies the "Status" filter
     */
    @Click(R.id.home_filterstatus_button)
    protected void filterByStatus() {
        mCurrentFilter = Filter.STATUS;

        selectButton(R.id.home_filterstatus_button);

    	// Clears any favorites or text filter, then orders contacts by status before the list
    	// refreshes.
    	mContactAdapter.filterShowAll(mContacts);
    	mContacts.sortByStatus();

        mCurrentAdapter = mContactAdapter;
		updateAdapter();
    }

    /**
     * Applies the "Favorites" filter
     */
    @Click(R.id.home_filterfavorites_button)
    protected void filterByFavorites() {
        mCurrentFilter = Filter.FAVORITES;

        selectButton(R.id.home_filterfavorites_button);

    	// Narrows the adapter to the favorites list, then sorts by name; both happen before
    	// updateAdapter, so the refresh shows the new order.
    	mContactAdapter.filterShowFavorites(mContacts, CybenexManager.getInstance().getFavoritesContacts());
    	mContacts.sortByName();

        mCurrentAdapter = mContactAdapter;
		updateAdapter();
    }

    @UiThread
    protected void selectButton(int id) {
        // Exactly the button matching id is marked selected, and all the others are cleared.
        mFilterSearchButton.setSelected(id == R.id.home_filtersearch_button);
        mFilterHistoryButton.setSelected(id == R.id.home_filterhistory_button);
        mFilterStatusButton.setSelected(id == R.id.home_filterstatus_button);
        mFilterFavoritesButton.setSelected(id == R.id.home_filterfavorites_button);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AndroidUtils.OnRequestFileActivityResultListener listener = new AndroidUtils.OnRequestFileActivityResultListener() {
            @Override
            public void onSuccess(Uri uri) {
                // On success the upload screen opens with the file URI and the contact selected at
                // that moment, which may be null.
                Intent intent = new Intent(getActivity(), UploadActivity_.class);
                intent.putExtra("com.cybenex.prace.UploadActivity.PendingFileUri", uri);
                intent.putExtra("com.cybenex.prace.UploadActivity.SelectedContact", mSelectedContact);
                startActivity(intent);
            }

            @Override
            public void onFailed() {

            }
        };
        // requestFileActivityResult works out from the request and result codes whether a file
        // came back, using mPendingFileUri for a camera capture; failures are ignored.
        AndroidUtils.requestFileActivityResult(requestCode, resultCode, data, mPendingFileUri, listener);
    }

    /**
     * Positions below 0, which come from the header, leave the selection unchanged. Otherwise the
     * contact is taken from the adapter now on screen, and its index is stored so that adapter can
     * mark the row.
     */
    private void resolveSelectedContact(int position){
		if(position >= 0){
			if(mCurrentAdapter == mContactAdapter){
				mSelectedContact = mContactAdapter.getEventContact(position);
                mContactAdapter.setSelectedIndex(position);
			}else{
				mSelectedContact = mHistoryAdapter.getEventContact(position);
                mHistoryAdapter.setSelectedIndex(position);
			}
		}
	}
    @Override
    public void onDestroy(){
    	// Detaching the adapter here stops it from holding the list view after the fragment is
    	// destroyed. The shared contacts and history let go of this fragment too, or they would
    	// keep feeding its list.
    	mListViewContacts.setAdapter(null);
    	mContacts.unregisterObserver(mContactsObserver);
    	mHistory.removeHistoryListener(mHistoryListener);
    	mHistory.removeHistoryListener(mHistoryAdapter);
    	super.onDestroy();
    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * y is the part of the header region still showing: divider + header height - getScrollY(),
	 * floored at 0. For example, a 143px header, a 1px divider and a scroll of 44 give y = 100, so
	 * the avatar alpha and the strip translation percent are about 0.7 and the no-contact button
	 * is the list height minus 100.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
        int fakeHeaderBase = mFakeHeader.getHeight();
        int y = Math.max(0, ((ListView)view).getDividerHeight() + fakeHeaderBase - getScrollY());
        mNoContactButton.setHeight(view.getHeight() - y);

        // Before the header is measured its height is 0, so the base falls back to y and the
        // avatar alpha and the strip's translation percent are 1 whenever y is positive.
        if(mFakeHeader.getHeight() != 0)
            fakeHeaderBase = mFakeHeader.getHeight();
        else
            fakeHeaderBase = y;

        ViewHelper.setAlpha(mSelectedAvatar, y / (float) (fakeHeaderBase));
        for (int i = 0; i < mStripLayout.getChildCount(); i++) {
        	if (mStripLayout.getChildAt(i) instanceof StripView) {
        		((StripView) mStripLayout.getChildAt(i)).setApplyTranslationPercent(y / (float) (fakeHeaderBase));
        	}
        }
	}

    @UiThread
    public void gatewayConnect(String gateway, String domain) {
        // The request id sent with the gateway call has the form "N:sendIQ", with N taken from the
        // shared counter.
        getClient().connectGateway(gateway, requestId.getAndIncrement() + ":sendIQ", domain);
    }

	/**
	 * Returns true only when it closed search mode, so the caller knows the back press was used
	 * here.
	 */
	public boolean onBackPressed() {
        boolean retValue = false;
        if (mSearchAnimator.isInSearchMode()) {
            mSearchAnimator.anim();
            retValue = true;
        }
        return retValue;
    }
    /**
     * The client is fetched and init is called only on first use by this fragment; later calls
     * return the same instance.
     */
    private WebrtcClient getClient() {
        if (mClient == null) {
            mClient = WebrtcClient.getInstance(getActivity());
            mClient.init();
        }
        return mClient;
    }
}
