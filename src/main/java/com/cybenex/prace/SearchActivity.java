/*
 * Searches the directory and sends friend requests from the results. afterViews fills the filter
 * spinners and keeps, for country and language, a code list aligned with the spinner positions.
 * onSearchClick reads the query and filters on the main thread, search calls the REST client in
 * the background, and showResults or searchFailed report back on the UI thread. A friend request
 * takes the same path: sendRequest posts it to the backend in the background, then requestSent
 * follows on the UI thread with the XMPP request through the WebrtcClient held in mClient.
 */
package com.cybenex.prace;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cybenex.prace.adapter.SearchContactAdapter;
import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.api.LoginTokenService;
import com.cybenex.prace.api.Response;
import com.cybenex.prace.api.RestClientWrapper;
import com.cybenex.prace.model.Contact;
import com.cybenex.prace.model.Contacts;
import com.cybenex.prace.model.GeneralInfo;
import com.cybenex.prace.model.Request;
import com.cybenex.prace.storage.CybenexPrefs_;
import com.cybenex.prace.utils.AndroidUtils;
import com.cybenex.rtcclient.WebrtcClient;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Directory search with optional country, language, city and age filters. Each result not yet
 * among the contacts can be sent a friend request.
 */
@EActivity(R.layout.search_activity)
public class SearchActivity extends Activity {

    @ViewById(R.id.search_query_edittext)
    protected EditText mQueryEditText;

    @ViewById(R.id.search_country_spinner)
    protected Spinner mCountrySpinner;

    @ViewById(R.id.search_language_spinner)
    protected Spinner mLanguageSpinner;

    @ViewById(R.id.search_city_edittext)
    protected EditText mCityEditText;

    @ViewById(R.id.search_age_spinner)
    protected Spinner mAgeSpinner;

    @ViewById(R.id.search_button)
    protected Button mSearchButton;

    @ViewById(R.id.search_progress)
    protected ProgressBar mProgressBar;

    @ViewById(R.id.search_listview)
    protected ListView mListView;

    @ViewById(R.id.search_empty_textview)
    protected TextView mEmptyTextView;

    @Bean
    protected RestClientWrapper mRestClient;

    @Bean
    protected LoginTokenService mLoginTokenService;

    @Pref
    protected CybenexPrefs_ mCybenexPrefs;

    /**
     * Codes sent for each spinner position; position 0 ("any") is null, meaning no filter.
     */
    private List<String> mCountryCodes;
    /**
     * Both code lists are filled in afterViews and are read by index in onSearchClick, so they
     * must exist before the first click.
     */
    private List<String> mLanguageCodes;

    /**
     * Created lazily by getClient on the main thread and reused for every request sent from this
     * activity.
     */
    private WebrtcClient mClient;

    @AfterViews
    protected void afterViews() {
        CybenexManager.getInstance().changeBackground(this);
        // When the general info is null, both spinners offer only the "any" entry.
        GeneralInfo info = CybenexManager.getInstance().getGeneralInfo();
        mCountryCodes = fillSpinner(mCountrySpinner, getString(R.string.search_any_country),
                info != null ? info.getCountries() : null);
        mLanguageCodes = fillSpinner(mLanguageSpinner, getString(R.string.search_any_language),
                info != null ? info.getAvailableLanguage() : null);
        // The age spinner has no code list: position 0 means no filter, and any other position
        // sends its displayed label as the value.
        ArrayAdapter<CharSequence> ages = ArrayAdapter.createFromResource(this, R.array.search_ages,
                android.R.layout.simple_spinner_item);
        ages.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAgeSpinner.setAdapter(ages);
        // Both start hidden; progressAnimation shows the bar while a search runs, and showResults
        // shows the text only when the result is empty.
        mProgressBar.setVisibility(View.GONE);
        mEmptyTextView.setVisibility(View.GONE);
    }

    /**
     * Shows "any" then the names of a code to name map, sorted by name, and returns the codes in
     * the same order.
     */
    private List<String> fillSpinner(Spinner spinner, String any, Map<String, String> codeToName) {
        List<Map.Entry<String, String>> entries = new ArrayList<Map.Entry<String, String>>();
        if (codeToName != null)
            entries.addAll(codeToName.entrySet());
        // Sorts case-insensitively by display name, and String.valueOf turns a null name into
        // "null", so the comparator never throws. Example: {de: "germany", at: "Austria"} sorts to
        // Austria, then germany.
        Collections.sort(entries, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> l, Map.Entry<String, String> r) {
                return String.valueOf(l.getValue()).compareToIgnoreCase(String.valueOf(r.getValue()));
            }
        });
        List<String> codes = new ArrayList<String>();
        List<String> names = new ArrayList<String>();
        // Position 0 is the "any" entry with a null code, so codes.get(position) maps every
        // spinner position straight to its code.
        codes.add(null);
        names.add(any);
        for (Map.Entry<String, String> entry : entries) {
            codes.add(entry.getKey());
            names.add(entry.getValue());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        return codes;
    }

    /**
     * The minimum query length comes from the general info as text. A missing or unreadable
     * value sets no minimum.
     */
    private int minCharacters() {
        GeneralInfo info = CybenexManager.getInstance().getGeneralInfo();
        try {
            // Whitespace around the number is allowed. A null text throws NullPointerException and
            // a non-number throws NumberFormatException, and both are caught as 0. Example: " 3 "
            // gives 3.
            return info != null ? Integer.parseInt(info.getSearchMinCharacters().trim()) : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * A query shorter than the minimum sends nothing. Filters left at "any", and an empty city,
     * are sent as null.
     */
    @Click(R.id.search_button)
    protected void onSearchClick() {
        AndroidUtils.hideKeyboard(this);
        String query = mQueryEditText.getText().toString().trim();
        int min = minCharacters();
        // With a minimum of 0, every query passes, even an empty one.
        if (query.length() < min) {
            Crouton.showText(this, getString(R.string.search_too_short, String.valueOf(min)), Style.ALERT);
            return;
        }
        // Math.max maps INVALID_POSITION (-1, nothing selected) to 0, the "any" entry, so get
        // never receives a negative index.
        String country = mCountryCodes.get(Math.max(mCountrySpinner.getSelectedItemPosition(), 0));
        String language = mLanguageCodes.get(Math.max(mLanguageSpinner.getSelectedItemPosition(), 0));
        String city = mCityEditText.getText().toString().trim();
        if (TextUtils.isEmpty(city))
            city = null;
        String age = mAgeSpinner.getSelectedItemPosition() > 0
                ? mAgeSpinner.getSelectedItem().toString() : null;
        mEmptyTextView.setVisibility(View.GONE);
        // The search button stays disabled until showResults or searchFailed runs, so only one
        // search is in flight at a time.
        progressAnimation(true);
        search(query, country, language, city, age);
    }

    @Background
    protected void search(String query, String country, String language, String city, String age) {
        Log.d("Cybenex", "SearchActivity: search");
        // Runs off the main thread and fetches the login token from LoginTokenService on every
        // call.
        Response response = mRestClient.search(mLoginTokenService.get(), query, country, language, city, age);
        if (response.hasErrors())
            searchFailed(response.getErrorLabel());
        else
            showResults(response.getDataAs(Contacts.class));
    }

    @UiThread
    protected void showResults(Contacts contacts) {
        progressAnimation(false);
        // A null body is shown as an empty list, so the "no result" text appears instead of a
        // failure.
        if (contacts == null)
            contacts = new Contacts();
        mListView.setAdapter(new SearchContactAdapter(this, contacts));
        mEmptyTextView.setText(R.string.search_no_result);
        mEmptyTextView.setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @UiThread
    protected void searchFailed(String reason) {
        progressAnimation(false);
        Crouton.showText(this, reason, Style.ALERT);
    }

    /**
     * Called by the result list for a person not yet among the contacts. The request goes to the
     * backend first; the XMPP friend request follows only when the backend accepted it.
     */
    public void onSendRequestClick(Contact contact) {
        // The client is created here, on the main thread, because it builds Handlers.
        getClient();
        // sendRequest returns at once; its outcome arrives later in requestSent on the UI thread.
        sendRequest(contact);
    }

    @Background
    protected void sendRequest(Contact contact) {
        Log.d("Cybenex", "SearchActivity: sendRequest");
        Request request = new Request();
        // Only the target's id and a fixed message go to the backend.
        request.setCybenexId(contact.getCybenexId());
        request.setMessage(getString(R.string.search_request_message));
        Response response = mRestClient.request(mLoginTokenService.get(), request);
        requestSent(contact, !response.hasErrors());
    }

    /**
     * The XMPP request carries the request message, and the sender's own Cybenex id as its
     * application data.
     */
    @UiThread
    protected void requestSent(Contact contact, boolean success) {
        if (success) {
            // Without a Jabber id, only the backend request is made, and the confirmation is still
            // shown.
            if (contact.getJabberId() != null)
                getClient().sendFriendRequest(contact.getJabberId(),
                        getString(R.string.search_request_message), mCybenexPrefs.cybenexId().get());
            Crouton.showText(this, R.string.search_request_sent, Style.CONFIRM);
        } else {
            Crouton.showText(this, R.string.search_request_failed, Style.ALERT);
        }
    }

    @UiThread
    protected void progressAnimation(boolean enable) {
        mProgressBar.setVisibility(enable ? View.VISIBLE : View.GONE);
        mSearchButton.setEnabled(!enable);
    }

    private WebrtcClient getClient() {
        // Fetched and initialised once per activity, as the other screens do.
        if (mClient == null) {
            // getInstance receives the application context rather than this activity, and init
            // runs only on this first fetch.
            mClient = WebrtcClient.getInstance(getApplicationContext());
            mClient.init();
        }
        return mClient;
    }
}
