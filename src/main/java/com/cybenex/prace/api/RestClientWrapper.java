/*
 * Wraps the calls of the injected REST client so that a network failure comes back as an error
 * value instead of an exception. Most methods first call checkOnline, which turns a missing
 * connection into the same RestClientException the REST call can throw. They then forward to the
 * matching RestClient method, and a single catch logs the error and returns a fallback. Most
 * methods return one shared Response built once in init. subscribe, changePassword and changeMood
 * instead build a fresh error object holding the exception message, and search builds its own
 * Response around raw search results.
 */
package com.cybenex.prace.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.cybenex.prace.model.ChangeMoodResponse;
import com.cybenex.prace.model.ChangePasswordResponse;
import com.cybenex.prace.model.CommentPostRequest;
import com.cybenex.prace.model.ContactsInfoRequest;
import com.cybenex.prace.model.ContactsInfoResponse;
import com.cybenex.prace.model.Credentials;
import com.cybenex.prace.model.ForwardRequest;
import com.cybenex.prace.model.GalleryPage;
import com.cybenex.prace.model.Mood;
import com.cybenex.prace.model.Passwords;
import com.cybenex.prace.model.Request;
import com.cybenex.prace.model.SpaceRequest;
import com.cybenex.prace.model.SubscribeRequest;
import com.cybenex.prace.model.SubscribeResponse;
import com.cybenex.prace.model.UserSettings;
import com.cybenex.prace.model.ValidatorStatus;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.rest.RestService;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Singleton scope means one instance serves the whole app, so the fallback objects held below are
 * shared by all of its callers.
 */
@EBean(scope = EBean.Scope.Singleton)
public class RestClientWrapper {

	private String TAG = "cybenex-api";

	/**
	 * Every network call in this class goes through this one client, including the template
	 * replaced by setRestTemplate.
	 */
	@RestService
	RestClient mRestClient;
	/**
	 * The same object is returned by every failing Response method, so all callers that get it
	 * hold one instance, and a change one caller makes to it is seen by the next.
	 */
	private Response mNetworkErrorResponse;
    private ValidatorStatus mNetworkErrorValidatorStatus;
    /**
     * This is a separate fallback because contactsInfo returns ContactsInfoResponse rather than
     * Response; it is shared by every failing contactsInfo call in the same way.
     */
    private ContactsInfoResponse mContactsInfoNetworkErrorResponse;

	@RootContext
	Context context;

	@SystemService
	ConnectivityManager connectivityManager;

	/**
	 * A connection that is still being set up counts as online, so a call can pass this test and
	 * still fail inside the REST call; it then ends in the same catch and fallback.
	 */
	public boolean isOnline() {
		// getActiveNetworkInfo returns null when no network is active, and that case is treated as
		// offline.
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Throwing the same exception type the REST calls throw lets each caller's single catch handle
	 * both cases. No request is attempted while offline, and the caller gets the usual fallback.
	 */
	void checkOnline() throws RestClientException {
		if (!isOnline()) {
			throw new RestClientException("Device has no network access");
		}
	}

	/**
	 * Runs after the fields are injected; RestClientWrapper_ calls it at the end of init_. Before
	 * it runs, the three fallback fields are null, and a failing call would return null.
	 */
	@AfterInject
	void init() {
		mNetworkErrorResponse = Response.generateError("Error Network");
		mNetworkErrorValidatorStatus = new ValidatorStatus();
		mNetworkErrorValidatorStatus.setErrorMessage("Error Network");
        mContactsInfoNetworkErrorResponse = new ContactsInfoResponse();
        mContactsInfoNetworkErrorResponse.setErrorMessage("Error Network");
	}


	

	/**
	 * login and checkLogin do not call checkOnline, so while offline they go straight to the REST
	 * call and rely on it failing to reach the fallback.
	 */
	public Response login(Credentials credentials) {
		try {
			return mRestClient.login(credentials);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		} 
		// This line is reached only through the catch; a successful call returns inside the try.
		return mNetworkErrorResponse;
	}
	
	/**
	 * Follows the pattern of the Response methods below: check the connection, forward the
	 * arguments unchanged, and on RestClientException log and return the shared fallback. Only
	 * RestClientException is caught, so any other runtime exception reaches the caller.
	 */
	public Response getTurn(String loginToken) {
	    try {
            checkOnline();
            return mRestClient.getTurn(loginToken);
        } catch (RestClientException e) {
            Log.e(TAG, "Network error : " + e.getMessage(), e);
        }
	    return mNetworkErrorResponse;
	}

	public Response checkLogin(String loginToken) {
		try {
			return mRestClient.checkLogin(loginToken);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mNetworkErrorResponse;
	}

	public Response timeline(String loginToken) {
		try {
			checkOnline();
			return mRestClient.timeline(loginToken);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mNetworkErrorResponse;
	}

	/**
	 * before is passed through as is. TimelineService passes the id of the last event it already
	 * holds, so that the next page follows it.
	 */
	public Response timelineBefore(String loginToken, long before) {
		try {
			checkOnline();
			return mRestClient.timelineBefore(loginToken, before);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mNetworkErrorResponse;
	}

	/**
	 * with is a contact's id; TimelineService passes contact.getCybenexId() here to load that
	 * contact's timeline.
	 */
	public Response timelineWith(String loginToken, String with) {
		try {
			checkOnline();
			return mRestClient.timelineWith(loginToken, with);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mNetworkErrorResponse;
	}

	public Response timelineWithBefore(String loginToken, String with, long before) {
		try {
			checkOnline();
			return mRestClient.timelineWithBefore(loginToken, with, before);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mNetworkErrorResponse;
	}

	public Response notification(String loginToken) {
		try {
			checkOnline();
			return mRestClient.notification(loginToken);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mNetworkErrorResponse;
	}

	public Response notificationBefore(String loginToken, long before) {
		try {
			checkOnline();
			return mRestClient.notificationBefore(loginToken, before);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mNetworkErrorResponse;
	}
	

	public Response media(String loginToken, String hash) {
		try {
			checkOnline();
			return mRestClient.media(loginToken, hash);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mNetworkErrorResponse;
	}

	public Response contacts(String loginToken) {
		try {
			checkOnline();
			return mRestClient.contacts(loginToken);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mNetworkErrorResponse;
	}

	/**
	 * On failure this returns the ContactsInfoResponse fallback, whose error message was set in
	 * init.
	 */
	public ContactsInfoResponse contactsInfo(String loginToken, ContactsInfoRequest contactsInfoRequest) {
		try {
			checkOnline();
			return mRestClient.contactsInfo(loginToken, contactsInfoRequest);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mContactsInfoNetworkErrorResponse;
    }

	public Response postComment(String loginToken, CommentPostRequest commentPostRequest) {
		try {
			checkOnline();
			return mRestClient.postComment(loginToken, commentPostRequest);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mNetworkErrorResponse;
	}

	public Response gallery(String loginToken) {
		try {
			checkOnline();
			return mRestClient.gallery(loginToken);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mNetworkErrorResponse;
	}

	public Response galleryFilter(String loginToken, GalleryPage.FilterOption filter) {
		try {
			checkOnline();
			return mRestClient.galleryFilter(loginToken, filter);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mNetworkErrorResponse;
	}

	public Response galleryWith(String loginToken, String cybenexId) {
		try {
			checkOnline();
			return mRestClient.galleryWith(loginToken, cybenexId);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mNetworkErrorResponse;
	}

	public Response galleryFilterWith(String loginToken, GalleryPage.FilterOption filter, String cybenexId) {
		try {
			checkOnline();
			return mRestClient.galleryFilterWith(loginToken, filter, cybenexId);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mNetworkErrorResponse;
	}

	public Response galleryBefore(String loginToken, long before) {
		try {
			checkOnline();
			return mRestClient.galleryBefore(loginToken, before);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mNetworkErrorResponse;
	}

	public Response galleryFilterBefore(String loginToken, GalleryPage.FilterOption filter, long before) {
		try {
			checkOnline();
			return mRestClient.galleryFilterBefore(loginToken, filter, before);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mNetworkErrorResponse;
	}

	public Response galleryWithBefore(String loginToken, String cybenexId, long before) {
		try {
			checkOnline();
			return mRestClient.galleryWithBefore(loginToken, cybenexId, before);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mNetworkErrorResponse;
	}

	public Response galleryFilterWithBefore(String loginToken, GalleryPage.FilterOption filter, String cybenexId, long before) {
		try {
			checkOnline();
			return mRestClient.galleryFilterWithBefore(loginToken, filter, cybenexId, before);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mNetworkErrorResponse;
	}

	public Response favorites(String loginToken) {
		try {
			checkOnline();
			return mRestClient.favorites(loginToken);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mNetworkErrorResponse;
	}

	public Response submitSpace(String loginToken, SpaceRequest spaceRequest) {
		try {
			checkOnline();
			return mRestClient.submitSpace(loginToken, spaceRequest);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mNetworkErrorResponse;
	}

	/**
	 * On failure this builds a new SubscribeResponse for each call, carrying the exception's
	 * message, for example "Device has no network access" when checkOnline fails. The shared
	 * fallback is not used here.
	 */
	public SubscribeResponse subscribe(SubscribeRequest request) {
		try {
			checkOnline();
			return mRestClient.subscribe(request);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
			SubscribeResponse response = new SubscribeResponse();
			response.setErrorMsg(e.getMessage());
			return response;
		}
	}

	/**
	 * checkEmail and checkNickname return the same shared ValidatorStatus fallback, whose error
	 * message is "Error Network".
	 */
	public ValidatorStatus checkEmail(String email) {
		try {
			checkOnline();
			return mRestClient.checkEmail(email);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mNetworkErrorValidatorStatus;
	}
	
	public ValidatorStatus checkNickname(String nickname) {
        try {
            checkOnline();
            return mRestClient.checkNickname(nickname);
        } catch (RestClientException e) {
            Log.e(TAG, "Network error : " + e.getMessage(), e);
        }
        return mNetworkErrorValidatorStatus;
    }

	public Response forwardMedia(String loginToken, ForwardRequest forwardRequest) {
		try {
			checkOnline();
			return mRestClient.forwardMedia(loginToken, forwardRequest);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mNetworkErrorResponse;
	}

	public Response saveSettings(String loginToken, UserSettings userSettings) {
		try {
			checkOnline();
			return mRestClient.saveSettings(loginToken, userSettings);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mNetworkErrorResponse;
	}

	public Response facebookLogin(String accessToken) {
		try {
			checkOnline();
			return mRestClient.facebookLogin(accessToken);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mNetworkErrorResponse;
	}

	public Response storeFbToken(String loginToken, String token) {
		try {
			checkOnline();
			return mRestClient.storeFbToken(loginToken, token);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mNetworkErrorResponse;
	}
	
	public Response googleLogin(String accessToken) {
        try {
            checkOnline();
            return mRestClient.googleLogin(accessToken);
        } catch (RestClientException e) {
            Log.e(TAG, "Network error : " + e.getMessage(), e);
        }
        return mNetworkErrorResponse;
    }

    public Response storeGToken(String loginToken, String token) {
        try {
            checkOnline();
            return mRestClient.storeGToken(loginToken, token);
        } catch (RestClientException e) {
            Log.e(TAG, "Network error : " + e.getMessage(), e);
        }
        return mNetworkErrorResponse;
    }

    /**
     * Unlike most methods here, the log call does not pass the exception, so no stack trace is
     * written.
     */
    public Response xmppPassword(String loginToken, String token) {
        try {
            checkOnline();
            return mRestClient.xmppPassword(loginToken, token);
        } catch (RestClientException e) {
            Log.e(TAG, "Network error : " + e.getMessage());
        }
        return mNetworkErrorResponse;
    }

    /**
     * As with subscribe, each failure yields a new ChangePasswordResponse holding the exception
     * message.
     */
    public ChangePasswordResponse changePassword(String loginToken, Passwords passwords){
	    try {
            checkOnline();
            return mRestClient.changePassword(loginToken, passwords);
        } catch (RestClientException e) {
            Log.e(TAG, "Network error : " + e.getMessage());
            ChangePasswordResponse response = new ChangePasswordResponse();
            response.setErrorMsg(e.getMessage().toString());
            return response;
        }
    }
    
	/**
	 * changeMood handles failure the same way, with a new ChangeMoodResponse per failure.
	 */
	public ChangeMoodResponse changeMood(String loginToken, Mood mood){
        try {
            checkOnline();
            return mRestClient.changeMood(loginToken, mood);
        } catch (RestClientException e) {
            Log.e(TAG, "Network error : " + e.getMessage());
            ChangeMoodResponse response = new ChangeMoodResponse();
            response.setErrorMsg(e.getMessage().toString());
            return response;
        }
    }

    public Response history(String loginToken) {
        try {
            checkOnline();
            return mRestClient.history(loginToken);
        } catch (RestClientException e) {
            Log.e(TAG, "Network error : " + e.getMessage(), e);
        }
        return mNetworkErrorResponse;
    }
	
	/**
	 * Picks one of sixteen search endpoints from which filters are present. city counts only when
	 * it is non-null and non-empty, while country, language and age count whenever they are not
	 * null. An empty string for those three therefore still selects a filtered endpoint. Example:
	 * country null, city "", language "fr" and age null fails the city test, then passes the
	 * language test, and calls searchLanguage(loginToken, directory, "fr").
	 */
	public Response search(String loginToken, String directory, String country, String language, String city, String age) {
		try {
			checkOnline();
			
			// The search endpoints return raw data rather than a Response, so a new Response is
			// built for each call and filled with setData below.
			Response response = new Response();
			
			// With no country, the branch tree below has the same shape as the country branch but
			// calls the endpoints without a country argument.
			if(country == null) {
			    if(city != null && city.length() > 0) {
			        if(language != null){
			            if(age != null){
			                response.setData(mRestClient.searchCityLanguageAge(loginToken, directory, city, language, age));
			            } else {
			                response.setData(mRestClient.searchCityLanguage(loginToken, directory, city, language));
			            }
			        } else {
			            if(age != null) {
			                response.setData(mRestClient.searchCityAge(loginToken, directory, city, age));
			            } else {
			                response.setData(mRestClient.searchCity(loginToken, directory, city));
			            }
			        }
			    } else {
			        if(language != null) {
			            if(age != null){
			                response.setData(mRestClient.searchLanguageAge(loginToken, directory, language, age));
			            } else {
			                response.setData(mRestClient.searchLanguage(loginToken, directory, language));
			            }
			        } else {
                        if(age != null){
                            response.setData(mRestClient.searchAge(loginToken, directory, age));
                        } else {
                            response.setData(mRestClient.search(loginToken, directory));
                        }
                    }
			    }
			} else {
			    // The same tests as the no-country branch, except that each endpoint here also
			    // receives country.
			    if(city != null && city.length() > 0) {
                    if(language != null){
                        if(age != null) {
                            response.setData(mRestClient.searchCountryCityLanguageAge(loginToken, directory, country, city, language, age));
                        } else {
                            response.setData(mRestClient.searchCountryCityLanguage(loginToken, directory, country, city, language));
                        }
                    } else {
                        if(age != null) {
                            response.setData(mRestClient.searchCountryCityAge(loginToken, directory, country, city, age));
                        } else {
                            response.setData(mRestClient.searchCountryCity(loginToken, directory, country, city));
                        }
                    }
                } else {
                    if(language != null) {
                        if(age != null) {
                            response.setData(mRestClient.searchCountryLanguageAge(loginToken, directory, country, language, age));
                        } else {
                            response.setData(mRestClient.searchCountryLanguage(loginToken, directory, country, language));
                        }
                    } else {
                        if(age != null){
                            response.setData(mRestClient.searchCountryAge(loginToken, directory, country, age));
                        } else {
                            response.setData(mRestClient.searchCountry(loginToken, directory, country));
                        }
                    }
                }
			}
			// Success is marked only after one endpoint has returned. If that endpoint throws,
			// this line is skipped and the shared fallback is returned instead of the new
			// Response.
			response.setError(false);
			return response;
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mNetworkErrorResponse;
	}

	/**
	 * request follows the same pattern, forwarding the Request body unchanged.
	 */
	public Response request(String loginToken, Request request){
		try{
			checkOnline();
			return mRestClient.request(loginToken, request);
		} catch (RestClientException e) {
			Log.e(TAG, "Network error : " + e.getMessage(), e);
		}
		return mNetworkErrorResponse;
	}

	/**
	 * The checkOnline call here sits outside any try, so while offline this throws
	 * RestClientException to the caller instead of returning a fallback.
	 */
	public RestTemplate getRestTemplate() {
		checkOnline();
		return mRestClient.getRestTemplate();
	}

	/**
	 * No online check is made here. The template is handed to the REST client that every method of
	 * this singleton calls.
	 */
	public void setRestTemplate(RestTemplate restTemplate) {
		mRestClient.setRestTemplate(restTemplate);
	}

}
