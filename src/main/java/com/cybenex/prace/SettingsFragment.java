/*
 * Drives the account settings screen. It fills five pages of a ViewFlipper with the user's data
 * read from the CybenexManager singleton, then sends edits back to the server. Editing covers the
 * profile, privacy flags, password and profile picture; the screen also shares the user's personal
 * link and links or unlinks Google and Facebook chat gateways. Each showFlipN method highlights
 * one tab button and flips to its page. Saves follow one path: a UI handler collects form values
 * into a UserSettings and shows a "sending" notice. saveSettings then posts it on a background
 * thread with the stored login token and shows a confirmation back on the UI thread. Gateway
 * logins report back through the LoginListener callbacks. Each request to the WebrtcClient carries
 * an id from a counter that all instances share.
 */
package com.cybenex.prace;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cybenex.prace.adapter.ThemeAdapterWithIcon;
import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.api.GooglePlusService;
import com.cybenex.prace.api.LoginTokenService;
import com.cybenex.prace.api.Response;
import com.cybenex.prace.api.RestClientWrapper;
import com.cybenex.prace.listener.LoginListener;
import com.cybenex.prace.model.ChangePasswordResponse;
import com.cybenex.prace.model.Credentials;
import com.cybenex.prace.model.GeneralInfo;
import com.cybenex.prace.model.Language;
import com.cybenex.prace.model.Passwords;
import com.cybenex.prace.model.PictureProfiles;
import com.cybenex.prace.model.UserInfo;
import com.cybenex.prace.model.UserSettings;
import com.cybenex.prace.utils.AndroidUtils;
import com.cybenex.rtcclient.WebrtcClient;
import com.jalnovia.showcaseview.ShowcaseManager;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusShare;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.settings_fragment)
public class SettingsFragment extends Fragment implements LoginListener {

	/**
	 * Pages afterView can open first; the choice is made through setCurrentView or the host's
	 * firstStart flag.
	 */
	public enum VIEW {
		PROFILE, PROMOTE, GATEWAYS, PASSWORD, PRIVACY
	};

	/**
	 * Modes sent to WebrtcClient.saveConvers; each constant carries the text that goes over the
	 * wire.
	 */
	public enum saveConvers {

		SAVED("body"), NOT_SAVED("false"), IS_SAVED("issaved"); /* IS_SAVED queries the current state */

		/**
		 * Wire value returned by toString, so callers pass SAVED.toString() rather than the
		 * constant name.
		 */
		private final String text;

		private saveConvers(final String text) {
			this.text = text;
		}

		/**
		 * Returns the wire text instead of the enum name, e.g. NOT_SAVED gives "false".
		 */
		@Override
		public String toString() {
			return text;
		}
	}


	/**
	 * Request codes matched in onActivityResult; they must stay distinct from each other and from
	 * GooglePlusService.REQUEST_CODE_RESOLVE_ERR, because that method picks the first branch whose
	 * code matches.
	 */
	private static int LOAD_IMAGE_RESULTS = 1;
	private static int CAMERA_PIC_REQUEST = 2;
	/**
	 * Static, so ids keep growing across fragment instances; getAndIncrement is atomic, so calls
	 * from UI and background threads never get the same number, e.g. "1:pref" then "2:sendIQ".
	 */
	private static AtomicInteger requestId = new AtomicInteger(1);

	/**
	 * Created on first use by getClient and then reused for the fragment's lifetime.
	 */
	private WebrtcClient mClient;

	@ViewById(R.id.profile_btn)
	ImageButton mProfilButton;
	@ViewById(R.id.share_btn)
	ImageButton mShareButton;
	@ViewById(R.id.password_btn)
	ImageButton mPasswordButton;
	@ViewById(R.id.privacy_btn)
	ImageButton mPrivacyButton;
	@ViewById(R.id.more_btn)
	ImageButton mMoreButton;
	@ViewById(R.id.gateway_btn)
	ImageButton mGatewayButton;
	@ViewById(R.id.twitter_btn)
	ImageButton mTwitterButton;
	@ViewById(R.id.link_btn)
	ImageButton mLinkButton;
	@ViewById(R.id.google_btn)
	ImageButton mGoogleButton;

	@ViewById(R.id.fifth_layout)
	RelativeLayout mFifthLayout;

	@ViewById(R.id.first_name_edit)
	EditText mFirstNameEdit;
	@ViewById(R.id.last_name_edit)
	EditText mLastNameEdit;
	@ViewById(R.id.mail_edit)
	EditText mMailEdit;
	@ViewById(R.id.second_layout)
	RelativeLayout mSecondLayout;
	@ViewById(R.id.city_edit)
	EditText mCityEdit;
	@ViewById(R.id.radio_gender)
	RadioGroup mGenderRadio;
	@ViewById(R.id.male_rb)
	RadioButton mGenderMale;
	@ViewById(R.id.female_rb)
	RadioButton mGenderFemale;
	@ViewById(R.id.birthday_edit)
	EditText mBirthdayEdit;
	@ViewById(R.id.cybenex_link_edit)
	EditText mCybenexLinkEdit;
	@ViewById(R.id.save_convers_cb)
	CheckBox mSaveConversCb;


	@ViewById(R.id.allow_mail_cb)
	CheckBox mAllowMailCb;
	@ViewById(R.id.cybenex_directory_cb)
	CheckBox mCybenexDirectoryCb;
	@ViewById(R.id.display_profile_cb)
	CheckBox mDisplayProfilCb;
	@ViewById(R.id.display_link_cb)
	CheckBox mDisplayLinkCb;

	@ViewById(R.id.language_spinner)
	Spinner mLanguageSpinner;
	@ViewById(R.id.country_spinner)
	Spinner mCountrySpinner;

	@ViewById(R.id.password_edit)
	EditText mPasswordEdit;
	@ViewById(R.id.new_password_edit)
	EditText mNewPasswordEdit;
	@ViewById(R.id.confirm_password_edit)
	EditText mConfirmPasswordEdit;

	@ViewById(R.id.google_gateway_btn)
	ImageButton mGoogleGateway;

	@ViewById(R.id.circle)
	View mCircle;
	@ViewById(R.id.view_flipper)
	ViewFlipper mViewFlipper;

	@ViewById(R.id.settings_wallpaper)
	ImageView mSettingsWallpaper;

	@ViewById(R.id.google_online)
	ImageView mGoogleOnline;

	@ViewById(R.id.loadingGateway)
	ProgressBar mLoadingGateway;


	/**
	 * Cached in afterView and read later by findLanguagePosition, validateProfile and
	 * updateLoginToken, so those need afterView to have run.
	 */
	private GeneralInfo mGeneralInfo;
	/**
	 * Display size in pixels, filled in afterView before the wallpaper height is derived from it.
	 */
	private Point size = new Point();
	private int dim;
	/**
	 * Page afterView opens; PROFILE unless changed before the views are bound.
	 */
	private VIEW viewId = VIEW.PROFILE;
	/**
	 * Set in onAttach; the cast throws ClassCastException if the host activity is not a
	 * MenuActivity.
	 */
	MenuActivity mMenuActivity;
	private CybenexManager mManager;
	private static final String TAG = SettingsFragment.class.getName();

	/**
	 * Last gateway name and domain used by the gateway handlers; loginSucceeded logs mGateway.
	 */
	private String mGateway;
	private String mDomain;
	/**
	 * Personal link shared by the Facebook, Google+, Twitter and chooser handlers; built in
	 * afterView from the nickname or, without one, the user id.
	 */
	private String mPostLink;

	@Bean
	protected RestClientWrapper mRestClientWrapper;

	@Bean
	LoginTokenService mLoginTokenService;
	

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Asks the client for the current conversation-saving mode as soon as the fragment is
		// created; getClient also creates and initialises the client here.
		getClient().saveConvers(requestId.getAndIncrement() + ":pref",
					saveConvers.IS_SAVED.toString());

		CybenexManager.getInstance().getTracker(CybenexManager.TrackerName.APP_TRACKER);
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		mMenuActivity = (MenuActivity) activity;
	}


	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A null bundle means first creation rather than restore after rotation, so the showcase
		// tour runs only once per screen opening.
		if (savedInstanceState == null) {
			View view = getActivity().findViewById(R.id.view_flipper);
			// Posting waits until the flipper has been laid out; by then the fragment may have
			// been removed, hence the isAdded check.
			view.post(new Runnable() {
				@Override
				public void run() {
					if(isAdded()) {
						new ShowcaseManager(getActivity()).showcaseSettingsActivity();
					}
				}
			});
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	@AfterViews
	void afterView() {

		// Reads everything from the manager singleton, so its general info and user info must
		// already be loaded when the settings screen opens.
		mManager = CybenexManager.getInstance();
		mGeneralInfo = mManager.getGeneralInfo();
		UserInfo userInfo = mGeneralInfo.getUserInfo();
		// The xlarge picture is shown at once; it is replaced below by the size chosen for the
		// screen.
		mSettingsWallpaper.setImageBitmap(mManager.getProfilePictures().getXlarge());
		// Starting highlight at alpha 150; the showFlip call at the end replaces it with the
		// full-alpha tint.
		mProfilButton.setColorFilter(Color.argb(150, 27, 192, 207));
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		// Display.getSize needs API 13; older devices fall back to the deprecated width and height
		// getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			display.getSize(size);
		} else {
			size.set(display.getWidth(), display.getHeight());
		}

		if(mManager.isGoogleGatewayConnected())
			mGoogleOnline.setVisibility(ImageView.VISIBLE);

		
		// Uses the display height (size.y); the banner is 1/2.5 of it, truncated to int, e.g. 1920
		// px gives 768 px and 1280 px gives 512 px.
		int displayWidth = size.y;

		int finalHeight = (int) (displayWidth / 2.5);
		ViewGroup.LayoutParams params = mSettingsWallpaper.getLayoutParams();
		params.height = finalHeight;
		mSettingsWallpaper.setLayoutParams(params);

		PictureProfiles pp = mManager.getProfilePictures();
		if (pp != null) {
			// Bitwise test on screenLayout picks the xlarge picture only on extra-large screens;
			// every other size gets the large one.
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				// On a XL screen show xlarge
				mSettingsWallpaper.setImageBitmap(pp.getXlarge());
			} else {
				// On a smaller screen show large
				mSettingsWallpaper.setImageBitmap(pp.getLarge());
			}
		} else {
			Log.w(TAG, "No picture profiles");
		}
		
		Date birthdate = userInfo.getBirthdate();
		if (birthdate != null) {
			// The Date is kept in the tag so validateProfile can format it without parsing the
			// localised text shown in the field.
			mBirthdayEdit.setTag(birthdate);

			mBirthdayEdit.setText(DateUtils.formatDateTime(getActivity(),
					birthdate.getTime(), DateUtils.FORMAT_SHOW_YEAR));
		}

		// Spinner rows follow the map's values() order, and findLanguagePosition walks keySet() of
		// the same map, so a row index and a key position refer to the same entry.
		ArrayList<String> languages = new ArrayList<String>(mGeneralInfo
				.getAvailableLanguage().values());
		ArrayAdapter<String> spinnerLanguageAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_list_item_1,
				languages.toArray(new String[languages.size()]));
		spinnerLanguageAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mLanguageSpinner.setAdapter(spinnerLanguageAdapter);

		Language language = userInfo.getLanguage();
		if (language != null) {
			// Tries the full code first, then its first two letters, e.g. "fr_FR" missing from the
			// map falls back to "fr".
			int selection = findLanguagePosition(language.getCode());
			if (selection < 0) {
				selection = findLanguagePosition(language.getCode().substring(
						0, 2));
			}
			mLanguageSpinner.setSelection(selection);
		}


		ArrayList<String> countries = new ArrayList<String>(mGeneralInfo
				.getCountries().values());
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_list_item_1,
				countries.toArray(new String[countries.size()]));
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mCountrySpinner.setAdapter(spinnerAdapter);

		String userCountryCode = userInfo.getCountry();

		// Maps the stored country code to its display name and selects that row; with no code
		// stored, the last row is selected.
		if (!TextUtils.isEmpty(userCountryCode)) {
			String country = mGeneralInfo.getCountries().get(userCountryCode);
			mCountrySpinner.setSelection(countries.indexOf(country));
		} else {
			mCountrySpinner.setSelection(countries.size() - 1);
		}

		mFirstNameEdit.setText(userInfo.getFirstName());
		mLastNameEdit.setText(userInfo.getLastName());
		mMailEdit.setText(userInfo.getEmail());
		mCityEdit.setText(userInfo.getCity());

		// With no nickname, the link uses the user id and the field stays editable; once a
		// nickname exists, the link uses it and the field is locked.
		if(userInfo.getNickName().length() == 0) {
			mCybenexLinkEdit.setText(userInfo.getCybenexId());
			mCybenexLinkEdit.setFocusable(true);
			mPostLink = "https://rtc-app.example/"+userInfo.getCybenexId();
			mDisplayLinkCb.setText(getString(R.string.displayLink, userInfo.getCybenexId()));
		} else {
			mCybenexLinkEdit.setText(userInfo.getNickName());
			mCybenexLinkEdit.setFocusable(false);
			mPostLink = "https://rtc-app.example/"+userInfo.getNickName();
			mDisplayLinkCb.setText(getString(R.string.displayLink, userInfo.getNickName()));
		}


		// A missing gender, or any value containing "M", selects male; everything else selects
		// female.
		if (userInfo.getGender() == null || userInfo.getGender().contains("M")) {
			mGenderRadio.check(R.id.male_rb);
		} else {

			mGenderRadio.check(R.id.female_rb);
		}
		mAllowMailCb.setChecked(userInfo.isAllowEmailNotifications());
		mCybenexDirectoryCb.setChecked(userInfo.isVisibleInDirectory());
		mDisplayProfilCb.setChecked(userInfo.isVisibleInSearch());
		mDisplayLinkCb.setChecked(userInfo.isAllowDefaultGwMood());
		mSaveConversCb.setChecked(userInfo.isSaveConvers());

		// On the host's first start, the promote page opens instead of the requested one.
		if (getActivity() instanceof MenuActivity) {
			if (((MenuActivity) getActivity()).firstStart) {
				viewId = VIEW.PROMOTE;
			}
		}
		// The method numbers do not follow the enum names: GATEWAYS opens showFlip5 (gateway
		// page), PASSWORD opens showFlip3 (password page) and PRIVACY opens showFlip4 (privacy
		// page), matching each method's own button binding.
		switch (viewId) {

		case PROFILE:
			showFlip1();
			break;
		case PROMOTE:
			showFlip2();
			break;
		case GATEWAYS:
			showFlip5();
			break;
		case PASSWORD:
			showFlip3();
			break;
		case PRIVACY:
			showFlip4();
			break;

		default:
			showFlip1();
			break;
		}
	}

	/**
	 * Sends a screen event each time the fragment becomes visible, not only on creation.
	 */
	@Override
    public void onResume() {
        super.onResume();
        //Send analytics events
        CybenexManager.getInstance().sendDataEvents("Settings", null,null, null, null);
    }

	/**
	 * Takes effect only if called before afterView runs, since the page switch reads viewId there.
	 */
	public void setCurrentView(VIEW viewId) {
		this.viewId = viewId;
	}

	/**
	 * Returns the index of languageCode among the language map's keys, in iteration order, or -1
	 * when absent; e.g. keys [en, fr, de] and "fr" give 1.
	 */
	private int findLanguagePosition(String languageCode) {
		int selection = 0;
		for (String l : mGeneralInfo.getAvailableLanguage().keySet()) {
			if (l.equals(languageCode)) {
				return selection;
			}
			selection++;
		}
		return -1;
	}

	/**
	 * Offers camera or gallery; item 0 starts the camera and item 1 the gallery picker, and
	 * onActivityResult handles each by its request code.
	 */
	@Click(R.id.settings_wallpaper)
	void changeWallpaper() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		String[] items;
		items = new String[] {
				getString(R.string.home_takepicture),
				getString(R.string.home_joinpicture) };
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
				case 0:
					Intent cameraIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
					break;
				case 1:
					Intent gallery = new Intent(
							Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(gallery, LOAD_IMAGE_RESULTS);
					break;

				default:
					break;
				}

			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Lets the user pick one of five backgrounds; list position 0 to 4 is stored under "wallpaper"
	 * as 1 to 5, e.g. the third row stores 3.
	 */
	void changeBackground()
	{
		String[] items = {"1", "2", "3", "4", "5"};
		//list of your icons
		Integer[] icons = {R.drawable.home_background_thumbnail,
				R.drawable.home_background2_thumbnail,
				R.drawable.home_background3_thumbnail,
				R.drawable.home_background4_thumbnail,
				R.drawable.home_background5_thumbnail };

		ListAdapter adapter = new ThemeAdapterWithIcon(getActivity(), items, icons);

		new AlertDialog.Builder(getActivity())
		.setTitle(getString(R.string.settings_fragment_background_selector))
		.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				SharedPreferences settings = getActivity().getSharedPreferences("CybenexSettings", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();

				switch (item) {
				case 0:
					editor.putInt("wallpaper", 1);
					break;

				case 1:
					editor.putInt("wallpaper", 2);
					break;

				case 2:
					editor.putInt("wallpaper", 3);
					break;

				case 3:
					editor.putInt("wallpaper", 4);
					break;

				case 4:
					editor.putInt("wallpaper", 5);
					break;
				}

				// commit writes synchronously, so the value is saved before the host activity is
				// asked to apply the background.
				editor.commit();
				mMenuActivity.selectBackground();
			}
		}).show();
	}

	@Click(R.id.birthday_edit)
	void editBirthday() {
		// The picker gets the birthday field itself; validateProfile later reads that field's text
		// and its Date tag.
		DialogFragment newFragment = new DatePickerFragment(getActivity(),
				mBirthdayEdit);
		newFragment.show(getActivity().getSupportFragmentManager(),
				"datePicker");
	}


	@Click(2131624226)
	public void clickOnShare() {
		// Replays the promote page animation on its layout.
		new ButtonAnimation().autoAnimatePromoteButton(mSecondLayout);
	}

	/**
	 * Shows the profile page; the active tab gets the full-alpha tint and the others a fully
	 * transparent one, and any animation on the promote and gateway pages is reset.
	 */
	@Click(R.id.profile_btn)
	public void showFlip1() {
		mProfilButton.setColorFilter(Color.argb(255, 27, 192, 207));
		mShareButton.setColorFilter(Color.argb(0, 155, 155, 155));
		mGatewayButton.setColorFilter(Color.argb(0, 155, 155, 155));
		mPasswordButton.setColorFilter(Color.argb(0, 155, 155, 155));
		mPrivacyButton.setColorFilter(Color.argb(0, 155, 155, 155));
		// The second call wins: the page is finally chosen by its layout id's position among the
		// flipper's children, not by the fixed index.
		mViewFlipper.setDisplayedChild(0);
		mViewFlipper.setDisplayedChild(mViewFlipper
				.indexOfChild(getView().findViewById(R.id.first_layout)));

		new ButtonAnimation().resetGateway(mFifthLayout);
		new ButtonAnimation().resetPromote(mSecondLayout);

	}

	/**
	 * Shows the promote page and starts its button animation while resetting the gateway page.
	 */
	@Click(R.id.share_btn)
	public void showFlip2() {
		mProfilButton.setColorFilter(Color.argb(0, 155, 155, 155));
		mShareButton.setColorFilter(Color.argb(255, 27, 192, 207));
		mGatewayButton.setColorFilter(Color.argb(0, 155, 155, 155));
		mPasswordButton.setColorFilter(Color.argb(0, 155, 155, 155));
		mPrivacyButton.setColorFilter(Color.argb(0, 155, 155, 155));
		mViewFlipper.setDisplayedChild(1);
		mViewFlipper.setDisplayedChild(mViewFlipper
				.indexOfChild(getView().findViewById(R.id.second_layout)));

		new ButtonAnimation().resetGateway(mFifthLayout);
		new ButtonAnimation().autoAnimatePromoteButton(mSecondLayout);
	}

	/**
	 * Shows the gateway page, starts its button animation and resets the promote page.
	 */
	@Click(R.id.gateway_btn)
	public void showFlip5() {
		mProfilButton.setColorFilter(Color.argb(0, 155, 155, 155));
		mShareButton.setColorFilter(Color.argb(0, 155, 155, 155));
		mGatewayButton.setColorFilter(Color.argb(255, 27, 192, 207));
		mPasswordButton.setColorFilter(Color.argb(0, 155, 155, 155));
		mPrivacyButton.setColorFilter(Color.argb(0, 155, 155, 155));
		mViewFlipper.setDisplayedChild(4);
		mViewFlipper.setDisplayedChild(mViewFlipper
				.indexOfChild(getView().findViewById(R.id.fifth_layout)));
		new ButtonAnimation().autoAnimateGatewayButton(mFifthLayout);
		new ButtonAnimation().resetPromote(mSecondLayout);
	}

	/**
	 * Shows the password page with both animated pages reset.
	 */
	@Click(R.id.password_btn)
	public void showFlip3() {
		mProfilButton.setColorFilter(Color.argb(0, 155, 155, 155));
		mShareButton.setColorFilter(Color.argb(0, 155, 155, 155));
		mGatewayButton.setColorFilter(Color.argb(0, 155, 155, 155));
		mPasswordButton.setColorFilter(Color.argb(255, 27, 192, 207));
		mPrivacyButton.setColorFilter(Color.argb(0, 155, 155, 155));
		mViewFlipper.setDisplayedChild(2);
		mViewFlipper.setDisplayedChild(mViewFlipper
				.indexOfChild(getView().findViewById(R.id.third_layout)));

		new ButtonAnimation().resetGateway(mFifthLayout);
		new ButtonAnimation().resetPromote(mSecondLayout);
	}

	/**
	 * Shows the privacy page with both animated pages reset.
	 */
	@Click(R.id.privacy_btn)
	public void showFlip4() {

		mProfilButton.setColorFilter(Color.argb(0, 155, 155, 155));
		mShareButton.setColorFilter(Color.argb(0, 155, 155, 155));
		mGatewayButton.setColorFilter(Color.argb(0, 155, 155, 155));
		mPasswordButton.setColorFilter(Color.argb(0, 155, 155, 155));
		mPrivacyButton.setColorFilter(Color.argb(255, 27, 192, 207));
		mViewFlipper.setDisplayedChild(3);
		mViewFlipper.setDisplayedChild(mViewFlipper
				.indexOfChild(getView().findViewById(R.id.fourth_layout)));

		new ButtonAnimation().resetGateway(mFifthLayout);
		new ButtonAnimation().resetPromote(mSecondLayout);
	}

	/**
	 * Tries three ways in turn: the native share dialog when the Facebook app can present it, a
	 * web feed dialog when a session is already open, otherwise opening a session. When the
	 * session opens, the callback calls this method again and the web dialog path runs. Only the
	 * web dialog path sends an analytics event.
	 */
	@Click(2131624222)
	@UiThread
	public void fbPostWall() {
		if (FacebookDialog.canPresentShareDialog(getActivity())) {
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(
					getActivity()).setLink(mPostLink).build();
			shareDialog.present();
		} else {

			Session session = Session.getActiveSession();
			if (session != null && session.isOpened()) {
				Bundle params = new Bundle();
				params.putString("link", mPostLink);

				// publish the post
				WebDialog feedDialog = new WebDialog.FeedDialogBuilder(
						getActivity(), session, params).build();
				feedDialog.show();
				CybenexManager.getInstance().sendDataEvents("Settings", "Link shared by Facebook", null , null, null);
			} else {
				Session.openActiveSession(getActivity(), this, true,
						new Session.StatusCallback() {

							@Override
							public void call(Session session,
									SessionState state, Exception exception) {
								if (state.isOpened()) {
									fbPostWall();
								}
							}

						});
			}
		}
	}

	@Click(R.id.google_btn)
	@UiThread
	public void googlePlusTrigger() {
		// When Play services is missing or outdated, its own error dialog is shown and nothing is
		// shared.
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		if (errorCode != ConnectionResult.SUCCESS)
			GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), 0)
					.show();
		else {
			Intent shareIntent = new PlusShare.Builder(getActivity())
					.setType("text/plain")
					.setText(
							getString(R.string.register_share_googleplus) + " "+mPostLink)
					.getIntent();

			CybenexManager.getInstance().sendDataEvents("Settings", "Link shared by Google", null , null, null);
			// Request code 0 matches none of the branches in onActivityResult, so the share's
			// result is ignored.
			startActivityForResult(shareIntent, 0);
		}
	}

	/**
	 * Opens a tweet compose page with the link; runs in the background because it queries the
	 * package manager.
	 */
	@Background
	@Click(R.id.twitter_btn)
	public void twitterTrigger() {

		String tweetUrl = "https://twitter.com/intent/tweet?text="
				+ getString(R.string.register_share_twitter) + " "
				+ mPostLink;
		Uri uri = Uri.parse(tweetUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		List<ResolveInfo> resInfo = getActivity().getPackageManager()
				.queryIntentActivities(intent, 0);
		// When the Twitter app resolves the intent it is targeted directly; otherwise the default
		// handler for the URL, such as a browser, opens it.
		for (ResolveInfo info : resInfo) {
			if (info.activityInfo.packageName
					.equals("com.twitter.android")) {
				intent.setPackage(info.activityInfo.packageName);
				break;
			}
		}
		CybenexManager.getInstance().sendDataEvents("Settings", "Link shared by Twitter", null , null, null);
		startActivity(intent);

	}

	/**
	 * Builds one ACTION_SEND intent per app that can share plain text, leaving out this app's own
	 * package. The first intent becomes the chooser's main entry and the rest are added as initial
	 * intents.
	 */
	@Background
	@Click(R.id.link_btn)
	public void linkedInTrigger() {
		List<Intent> targetShareIntents = new ArrayList<Intent>();
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		List<ResolveInfo> resInfo = getActivity().getApplicationContext().getPackageManager()
				.queryIntentActivities(shareIntent, 0);
		String shareBody = getString(R.string.register_share_content)
				+ " " + mPostLink;
		if (!resInfo.isEmpty()) {
			for (ResolveInfo info : resInfo) {
				Intent targetedShareIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				targetedShareIntent.setType("text/plain");

				String packageName = info.activityInfo.packageName;
				if (!packageName
						.equals(getActivity().getApplicationContext()
								.getPackageName())) {
					// Skip the intents of our own package
					targetedShareIntent
							.putExtra(
									android.content.Intent.EXTRA_SUBJECT,
									getString(R.string.register_share_title));
					targetedShareIntent.putExtra(
							android.content.Intent.EXTRA_TEXT, shareBody);
					targetedShareIntent.setPackage(packageName);
					targetShareIntents.add(targetedShareIntent);
				}
			}
		}

		// remove(0) takes the first intent out of the list so it is not offered twice in the
		// chooser.
		Intent chooserIntent = Intent.createChooser(
				targetShareIntents.remove(0),
				getString(R.string.register_share_picker));
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				targetShareIntents.toArray(new Parcelable[] {}));
		startActivity(chooserIntent);
		CybenexManager.getInstance().sendDataEvents("Settings", "Link shared by an other service", null , null, null);

	}

	// update
	@Click(R.id.save_profil_btn_new)
	public void validateProfile() {
		UserSettings userSettings = new UserSettings();

		// Dates are sent as day/month/year, e.g. 5 March 1990 becomes "05/03/1990"; an empty
		// birthday field sends none (null is left out of the request).
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		Date currentDate = null;
		if (mBirthdayEdit.getText().length() != 0) {
			currentDate = (Date) mBirthdayEdit.getTag();
		}
		String datetime = currentDate != null ? sdf.format(currentDate) : null;

		// Spinners hold display names, so each is mapped back to its code by scanning the map's
		// values; the first entry with an equal name supplies the code.
		String countryName = (String) mCountrySpinner.getSelectedItem();

		if (!TextUtils.isEmpty(countryName)) {
			for (Map.Entry<String, String> e : mGeneralInfo.getCountries()
					.entrySet()) {
				if (e.getValue().equals(countryName)) {
					userSettings.setCountry(e.getKey());
					break;
				}
			}
		}

		String languageName = (String) mLanguageSpinner.getSelectedItem();
		if (!TextUtils.isEmpty(languageName)) {
			for (Map.Entry<String, String> e : mGeneralInfo.getAvailableLanguage()
					.entrySet()) {
				if (e.getValue().equals(languageName)) {
					userSettings.setLanguage(e.getKey());
					break;
				}
			}
		}

		userSettings.setFirstName(mFirstNameEdit.getText().toString());
		userSettings.setLastName(mLastNameEdit.getText().toString());
		userSettings.setEmail(mMailEdit.getText().toString());
		userSettings.setNickName(mCybenexLinkEdit.getText().toString());

		userSettings.setGender(mGenderMale.isChecked() ? "M" : "F");
		userSettings.setBirthdate(datetime);
		userSettings.setCity(mCityEdit.getText().toString());
		TextView menuCity = (TextView) getActivity().findViewById(R.id.tv_locate);
        // Collapses runs of whitespace and trims the city before adding the country code, e.g. "
        // New   York " with "US" becomes "New York, US".
        menuCity.setText(mCityEdit.getText().toString().trim().replaceAll("\\s+", " ") + ", " +
				userSettings.getCountry().toString());
        showSending();

		saveSettings(mLoginTokenService.get(), userSettings);
	}

	@Click(R.id.send_password_btn)
	void changePassword() {
		// Left empty here and saved by changePasswordRest only after the password change succeeds.
		UserSettings userSettings = new UserSettings();
		// All three fields must be non-empty and the new password must equal the confirmation
		// before anything is sent; otherwise a notice is shown and no request is made.
		if (mPasswordEdit.getText() != null
				&& mNewPasswordEdit.getText() != null
				&& mConfirmPasswordEdit.getText() != null
				&& !TextUtils.isEmpty(mPasswordEdit.getText().toString())
				&& !TextUtils.isEmpty(mNewPasswordEdit.getText().toString())
				&& !TextUtils.isEmpty(mConfirmPasswordEdit.getText()
						.toString())) {
			if (mNewPasswordEdit.getText().toString()
					.equals(mConfirmPasswordEdit.getText().toString())) {
				changePasswordRest(mLoginTokenService.get(), userSettings);
			} else {

				Crouton.makeText(getActivity(), R.string.notIdenticalPassword,
						Style.ALERT).show();
			}
		} else {
			Crouton.makeText(getActivity(), R.string.noModifications,
					Style.INFO).show();
		}

	}

    /**
     * Creates and initialises the client once per fragment; later calls return the same instance.
     */
    private WebrtcClient getClient() {
        if (mClient == null) {
            mClient = WebrtcClient.getInstance(getActivity());
            mClient.init();
        }
        return mClient;
    }
	

	/**
	 * <b>Save the allowance of the user
	 * <b>The boolean settings of the user are set here
	 */
	@Click(R.id.save_allow_btn)
	public void sendAllowance() {
		UserSettings userSettings = new UserSettings();

		userSettings.setAllowEmailNotifications(mAllowMailCb.isChecked());
		userSettings.setVisibleInSearch(mDisplayProfilCb.isChecked());
		userSettings.setAllowDefaultGwMood(mDisplayLinkCb.isChecked());
		userSettings.setVisibleInDirectory(mCybenexDirectoryCb.isChecked());
		userSettings.setSaveConvers(mSaveConversCb.isChecked());

		// Update the conversation saving mode on the client
		getClient().saveConvers(requestId.getAndIncrement()+":pref", mSaveConversCb.isChecked() ? saveConvers.SAVED.toString(): saveConvers.NOT_SAVED.toString());
		showSending();
		saveSettings(mLoginTokenService.get(), userSettings);
	}

	/**
	 * Runs on a background thread. On success it logs in again to refresh the token, then saves
	 * settings with the token passed in, which was read before the change. An error message
	 * exactly equal to "Wrong password" maps to showError; any other failure maps to
	 * showBadPassword.
	 */
	@Background
	void changePasswordRest(String token, UserSettings params) {
		Passwords pwd = new Passwords();
		pwd.setOldPassword(mPasswordEdit.getText().toString());
		pwd.setNewPassword(mNewPasswordEdit.getText().toString());

		ChangePasswordResponse response = mRestClientWrapper.changePassword(
				mLoginTokenService.get(), pwd);
		if (response.getPasswordChanged() != null
				&& response.getPasswordChanged().equals("true")) {

			updateLoginToken(); // now we update the loginToken
			saveSettings(token, params);
			showSuccess();
		} else if (response.getErrorMsg() != null
				&& response.getErrorMsg().equals(
						"Wrong password")) {
			showError();
		} else {
			showBadPassword();
		}
	}

	/**
	 * Called from the background thread in changePasswordRest. It logs in with the account email
	 * and the confirmation field, which changePassword checked is equal to the new password. On
	 * success it replaces the manager's general info and stores the new token.
	 */
	void updateLoginToken() {
		Response response;

		Credentials credentials = new Credentials();
		credentials.setLogin(mGeneralInfo.getUserEmail());
		credentials.setPassword(mConfirmPasswordEdit.getText().toString());
		response = mRestClientWrapper.login(credentials);

		if (response.hasErrors()) {
			// Appends the server's error label to the login error text.
			showAlert(getString(R.string.login_error) + response.getErrorLabel());
		} else {
			GeneralInfo generalInfo = response.getDataAs(GeneralInfo.class);
			mManager.setGeneralInfo(generalInfo,null);
			String loginToken = generalInfo.getLoginToken();
			mLoginTokenService.save(loginToken);
		}
	}

	/**
	 * Runs on the UI thread so background methods such as updateLoginToken and uploadPicture can
	 * show notices.
	 */
	@UiThread
	void showAlert(String text) {
		Crouton.makeText(getActivity(), text, Style.ALERT).show();
	}

	@UiThread
	void showError() {
		Crouton.makeText(getActivity(), R.string.mistake, Style.ALERT).show();
	}

	@UiThread
	void showBadPassword() {
		Crouton.makeText(getActivity(), R.string.wrongPassword, Style.ALERT)
				.show();
	}

	@UiThread
	void showSuccess() {
		Crouton.makeText(getActivity(), R.string.passwordSuccess, Style.CONFIRM)
				.show();
	}

	/**
	 * Shows the in-progress notice that the confirmation from showSent follows once the save
	 * succeeds.
	 */
	@UiThread
	void showSending() {
		Crouton.showText(getActivity(), R.string.sending, Style.INFO);
	}

	@UiThread
	void showSent() {
		Crouton.showText(getActivity(), R.string.settings_fragment_confirm, Style.CONFIRM);
	}

	/**
	 * Posts settings on a background thread. On success it stores the returned user info in the
	 * manager and confirms; on errors no further notice follows the "sending" one.
	 */
	@Background
	void saveSettings(String token, UserSettings params) {
		Response response = mRestClientWrapper.saveSettings(token, params);
		if (!response.hasErrors()) {
			UserInfo newUserInfo = response.getDataAs(UserInfo.class);
			mManager.updateUserInfo(newUserInfo);
			showSent();
		}
	}


	/**
	 * Decodes the image sampled to at most the screen width in both dimensions, encodes it as
	 * base64 and saves it as a JPEG data URI in the profile picture setting.
	 */
	@Background
	void uploadPicture(String filePath) {
		UserSettings userSettings = new UserSettings();
		dim = this.getResources().getDisplayMetrics().widthPixels;
		String encodedFile = "";

		try {
			encodedFile = AndroidUtils.encodeBase64(AndroidUtils
					.decodeSampledBitmapInternal(filePath, dim, dim));
		} catch (Exception e) {
			Log.e(TAG, "Exception during encoding base64", e);
			// On an encoding failure no "sending" message is shown and nothing is uploaded; the
			// user is told.
			showAlert(getString(R.string.upload_error));
			return;
		}
		showSending();
		userSettings.setProfilePicture("data:image/jpeg;base64," + encodedFile);

		saveSettings(mLoginTokenService.get(), userSettings);

	}

	/**
	 * Inserts the bitmap into the shared media store under the title "Title" and returns the
	 * content URI of the new entry.
	 */
	public Uri getImageUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		String path = MediaStore.Images.Media.insertImage(
				inContext.getContentResolver(), inImage, "Title", null);
		return Uri.parse(path);
	}

	/**
	 * Reads the file path from the DATA column of the first row the resolver returns for the URI.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		Cursor cursor = getActivity().getContentResolver().query(contentUri,
				null, null, null, null);
		cursor.moveToFirst();

		int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
		String path = cursor.getString(idx);
		cursor.close();
		return path;
	}

	/**
	 * Dispatches on request code: gallery pick, camera capture, and the Google account prompt.
	 * Both picture branches start the upload and show the new image in the banner and in the side
	 * menu avatar.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		ImageView menuAvatar = (ImageView) getActivity().findViewById(R.id.img_profile);

		String imagePath;
		Cursor cursor;

		// The gallery path comes from the DATA column and is uploaded in the background while the
		// preview decodes the same file here.
		if (requestCode == LOAD_IMAGE_RESULTS && resultCode == Activity.RESULT_OK
				&& null != data) {
			// Looks up the picked image's file path through the content resolver, since the intent
			// only carries a content URI.
			Uri pickedImage = data.getData();
			// Let's read picked image path using content resolver
			String[] filePath = { MediaStore.Images.Media.DATA };
			cursor = getActivity().getContentResolver().query(pickedImage,
					filePath, null, null, null);
			cursor.moveToFirst();
			imagePath = cursor.getString(cursor.getColumnIndex(filePath[0]));

			uploadPicture(imagePath);
			mSettingsWallpaper.setImageBitmap(BitmapFactory
					.decodeFile(imagePath));

			menuAvatar.setImageBitmap(BitmapFactory
					.decodeFile(imagePath));

			cursor.close();
		} else if (requestCode == CAMERA_PIC_REQUEST && resultCode == Activity.RESULT_OK
				&& null != data) {
			// Without EXTRA_OUTPUT the camera returns a small bitmap in the "data" extra; it is
			// inserted into the media store so uploadPicture gets a file path.
			Bitmap bitmapImage = (Bitmap) data.getExtras().get("data");
			Uri tempUri = getImageUri(getActivity(), bitmapImage);

			// CALL THIS METHOD TO GET THE ACTUAL PATH
			String finalFile = new String(getRealPathFromURI(tempUri));
			uploadPicture(finalFile);
			mSettingsWallpaper.setImageBitmap(bitmapImage);

			menuAvatar.setImageBitmap(bitmapImage);

		} else if(requestCode == GooglePlusService.REQUEST_CODE_RESOLVE_ERR && resultCode == Activity.RESULT_OK) { // Google Gateway
			// The account prompt was answered: the login goes on.
			googleGateway();
		} else if(requestCode == GooglePlusService.REQUEST_CODE_RESOLVE_ERR) {
			// google Failed

			loginFailed("Google");

		}
	}

	/**
	 * Hides the Google online indicator only for domains containing "google", but shows the
	 * disconnected notice for every domain.
	 */
	public void xmppDisconnectConfirmation(String domain) {

		if(domain.contains("google"))
			mGoogleOnline.setVisibility(ImageView.GONE);


		Crouton.showText(getActivity(), getString(R.string.settings_gateway_disconnected), Style.INFO);
	}

	@Click(R.id.google_gateway_btn)
	public void googleGateway() {
		// Toggles the Google gateway: when not connected it shows the spinner and starts the
		// login, with this fragment as listener; when connected it asks for confirmation before
		// disconnecting.
		if (!mManager.isGoogleConnected()) {
			mLoadingGateway.setVisibility(ProgressBar.VISIBLE);
			CybenexManager
			.getInstance()
			.setActivity(getActivity())
					.setLoginListener(this).googlePlusLogin();
		}
		else {
			// dialog confirmation to disconnect gateway
			new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.settings_gateway_google))
					.setMessage(getString(R.string.settings_gateway_disconnect_confirmation))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// disconnection
							CybenexManager.getInstance().googlePlusLogout();
							// The disconnect is sent through gatewayConnect with an empty gateway
							// name for the Google domain.
							mGateway = "";
							mDomain = "googleplus.jabber.app.example";
							gatewayConnect(mGateway, mDomain);
							xmppDisconnectConfirmation(mDomain);
						}
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,final int which) {
						}
					})
					.setIcon(R.drawable.ic_googlelogo_30)
					.show();
		}

	}

	/**
	 * Links the Facebook account as a gateway (CybenexManager stores its token, then loginSucceeded
	 * connects the gateway), or unlinks it.
	 */
	@Click(R.id.facebook_gateway_btn)
	public void facebookGateway() {
		// The listener and activity are set on the manager before either branch, so the login
		// result reaches loginSucceeded or loginFailed.
		CybenexManager manager = CybenexManager.getInstance().setActivity(getActivity()).setLoginListener(this);
		if (!manager.isFacebookGatewayConnected()) {
			mLoadingGateway.setVisibility(ProgressBar.VISIBLE);
			manager.facebookConnectGateway();
		} else {
			manager.facebookLogout(getActivity());
			// The unlink also sends an empty gateway name, this time to the Facebook domain.
			gatewayConnect("", "facebook.jabber.app.example");
			xmppDisconnectConfirmation("facebook.jabber.app.example");
		}
	}

	@Override
	@UiThread
	public void loginSucceeded(GeneralInfo user, String from) {
		// Only a gateway source ("google", "facebook") sets the gateway fields; for any other source
		// mGateway keeps its previous value, null if never set, and that is what gets logged.
		if("google".equals(from)){
			mGateway = "googleplus";
			mDomain = "googleplus.jabber.app.example";
			gatewayConnect(mGateway, mDomain);
			mGoogleOnline.setVisibility(ImageView.VISIBLE);

			Crouton.showText(getActivity(), getString(R.string.settings_gateway_connected), Style.CONFIRM);
			
		} else if ("facebook".equals(from)) {
			mGateway = "facebook";
			mDomain = "facebook.jabber.app.example";
			gatewayConnect(mGateway, mDomain);
			Crouton.showText(getActivity(), getString(R.string.settings_gateway_connected), Style.CONFIRM);
		}
		logRegistration(mGateway);
		// The spinner is hidden after every successful login, whatever its source.
		mLoadingGateway.setVisibility(ProgressBar.INVISIBLE);
	}

	@Override
	@UiThread
	public void loginFailed(String error) {
		Log.d(TAG, "Google login Failed");
		// The login is not started again, so a cancelled prompt stays closed; the gateway button
		// starts a new one.
		mLoadingGateway.setVisibility(ProgressBar.INVISIBLE);
		
	}


	/**
	 * Runs on the UI thread so dialog handlers and login callbacks can call it alike; each call
	 * takes a fresh id such as "7:sendIQ".
	 */
	@UiThread
	public void gatewayConnect(String gatewayName, String domain) {
		getClient().connectGateway(gatewayName, requestId.getAndIncrement()+":sendIQ", domain);
	}

	/**
	 * Sends the same gateway registration to both the manager's analytics and its Facebook events,
	 * e.g. "Gateway facebook".
	 */
	private void logRegistration(String from) {
        CybenexManager.getInstance().sendDataEvents("Settings", "Gateway " + from,null, null, null);
		CybenexManager.getInstance().sendFacebookEvents(getActivity(), "Gateway", from);
	}

}
