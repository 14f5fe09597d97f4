/*
 * Implements the RestClient interface as a blocking HTTP client for one JSON service: each request
 * method joins a path template onto rootUrl, puts its arguments into a map keyed by placeholder
 * name, and calls RestTemplate.exchange. exchange fills in and encodes the placeholders, sends the
 * request and decodes the reply into the declared type through the Jackson converter added at
 * construction. Lookups such as searches and the gallery, timeline and notification pages go out
 * as GET with every value in the query string. Writes go out as POST with a model object as the
 * JSON body and only the session token in the URL. Every call after sign-in passes that token as
 * loginToken; login, subscribe, checkNickname, checkEmail, facebookLogin and googleLogin do not.
 * All request methods share one error path: a RestClientException is rethrown unless
 * restErrorHandler is set, in which case the handler receives it and the method returns null.
 */
package com.cybenex.prace.api;

import com.cybenex.prace.api.java.util.List_Contact;
import com.cybenex.prace.model.ChangeMoodResponse;
import com.cybenex.prace.model.ChangePasswordResponse;
import com.cybenex.prace.model.CommentPostRequest;
import com.cybenex.prace.model.Contact;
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

import java.util.HashMap;
import java.util.List;

import org.androidannotations.api.rest.RestErrorHandler;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Keeps no per-user state: the session token comes in with each call, so one instance can serve
 * any signed-in user. The three fields below are the only state, and every request method reads
 * all three.
 */
public final class RestClient_ implements RestClient {
	/**
	 * Carries out every request. Replacing it through setRestTemplate changes the transport for
	 * all methods at once, including calls made afterwards on other threads holding this instance.
	 */
	private RestTemplate restTemplate;
	/**
	 * Base address that each path is appended to with concat. It is read once in the constructor,
	 * so changing the system property later does not move an existing instance. Each path starts
	 * with a slash, so a base ending in '/' would give requests such as '//auth/login'.
	 */
	private String rootUrl;
	/**
	 * Decides the error path shared by every request method. When null, a RestClientException goes
	 * to the caller. When set, the handler gets the exception and the method returns its
	 * still-null result instead of a body.
	 */
	private RestErrorHandler restErrorHandler;

	public RestClient_() {
		// The template must exist before the converter can be added to its list two lines below.
		restTemplate = new RestTemplate();
		// System.getProperty returns the second argument when the property is unset, so starting
		// the JVM with -Dcybenex.rootUrl set points this client at another server without code
		// changes.
		rootUrl = System.getProperty("cybenex.rootUrl", "https://service.example");
		// Appends a Jackson JSON converter to the template's default converters. It decodes
		// replies into Response, List_Contact, ValidatorStatus and the other model types, and it
		// encodes the POST bodies as JSON.
		restTemplate.getMessageConverters().add(new MappingJacksonHttpMessageConverter());
	}

	/**
	 * The form AndroidAnnotations uses for a @RestService field; the context is not needed.
	 */
	public RestClient_(android.content.Context context) {
		// Delegates to the no-argument constructor, so both forms end up with the same template,
		// root address and converter. The context argument is dropped.
		this();
	}

	/**
	 * Returns the live template, not a copy. Changes made to it, such as adding converters, apply
	 * to every later request from this instance.
	 */
	public RestTemplate getRestTemplate() {
		return this.restTemplate;
	}

	/**
	 * Swaps the whole transport. The Jackson converter added in the constructor belonged to the
	 * old template, so a replacement must carry its own converters able to read and write these
	 * JSON bodies.
	 */
	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	/**
	 * Search my Contacts by name
	 */
	@SuppressWarnings("rawtypes")
	public List<Contact> search(String loginToken, String name) {
		// Stays a raw List because the body arrives typed as List_Contact. The cast on return
		// narrows it to List<Contact> with no check of each element, so a mismatched element shows
		// up only when a caller reads it.
		List responseEntity = null;
		// Keys must match the {placeholders} in the template by name. A key with no placeholder is
		// ignored. A placeholder with no key makes the expansion fail with an exception that this
		// catch block, which handles only RestClientException, does not handle.
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		urlVariables.put("name", name);
		try {
			// The name argument travels as the query parameter. RestTemplate encodes the expanded
			// values, so a name such as 'Ann Lee' goes out as query=Ann%20Lee and does not break
			// the query string.
			ResponseEntity<List_Contact> response = restTemplate.exchange(rootUrl.concat("/contact/search?loginToken={loginToken}&query={name}"), HttpMethod.GET,
					null, List_Contact.class, urlVariables);
			// getBody() is null when the server sends no body, so callers must handle a null list
			// as well as an empty one.
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			// exchange throws RestClientException for transport failures, and also for 4xx and 5xx
			// statuses under RestTemplate's default error handler. This branch picks between
			// rethrowing and handing off.
			if (restErrorHandler == null) {
				throw (e);
			} else {
				// The handler takes the failure, so control falls through to the return and the
				// caller receives null instead of an exception.
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return (List<Contact>)responseEntity;
	}

	@SuppressWarnings("rawtypes")
	public Response checkLogin(String loginToken) {
		Response responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		try {
			// Sends only the session token and decodes whatever the server reports into Response.
			// With no handler set, an error status comes back as an exception rather than as a
			// null result.
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/auth/check?loginToken={loginToken}"),
					HttpMethod.GET, null, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	/**
	 * Loads the first page of the gallery
	 */
	@SuppressWarnings("rawtypes")
	public Response gallery(String loginToken) {
		Response responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		try {
			// First gallery page: no beforeId and a fixed size of 20. galleryBefore, galleryWith
			// and the filter variants keep the same size, so pages line up when a caller continues
			// from here.
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/gallery?loginToken={loginToken}&size=20"),
					HttpMethod.GET, null, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	/**
	 * Search my Contacts by name, country and language
	 */
	@SuppressWarnings("rawtypes")
	public List<Contact> searchCountryLanguage(String loginToken, String name, String countryCode, String languageCode) {
		List responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		// Insertion order does not matter: exchange looks each value up by placeholder name, so
		// languageCode is put first here yet fills the last parameter of the query.
		urlVariables.put("languageCode", languageCode);
		urlVariables.put("name", name);
		urlVariables.put("countryCode", countryCode);
		try {
			// countryCode and languageCode go out under the shorter parameter names country and
			// language, the same mapping every search variant uses.
			ResponseEntity<List_Contact> response = restTemplate.exchange(rootUrl.concat("/contact/search?loginToken={loginToken}&query={name}&country={countryCode}&language={languageCode}"),
					HttpMethod.GET, null, List_Contact.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return (List<Contact>)responseEntity;
	}

	@SuppressWarnings("rawtypes")
	public Response facebookLogin(String accessToken) {
		Response responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		// Only the Facebook access token is sent, with no loginToken, so this call needs no
		// earlier sign-in.
		urlVariables.put("accessToken", accessToken);
		try {
			// supportVideo=true is fixed in the template; callers cannot send any other value for
			// it.
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/facebook/back?accessToken={accessToken}&supportVideo=true"),
					HttpMethod.GET, null, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	/**
	 * Search my Contacts by name, city and age
	 */
	@SuppressWarnings("rawtypes")
	public List<Contact> searchCityAge(String loginToken, String name, String city, String age) {
		List responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		// age is a String and is sent as written, so "25" yields age=25. No parsing or range check
		// happens here; any limits are the server's.
		urlVariables.put("age", age);
		urlVariables.put("name", name);
		urlVariables.put("city", city);
		try {
			ResponseEntity<List_Contact> response = restTemplate.exchange((rootUrl.concat("/contact/search?loginToken={loginToken}&query={name}&city={city}&age={age}")), HttpMethod.GET, null, List_Contact.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return (List<Contact>)responseEntity;
	}

	@SuppressWarnings("rawtypes")
	public Response galleryFilter(String loginToken, GalleryPage.FilterOption filter) {
		Response responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		// The FilterOption value is expanded through its string form. For an enum that does not
		// override toString, the server receives the constant's name.
		urlVariables.put("filter", filter);
		try {
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/gallery?loginToken={loginToken}&filterOption={filter}&size=20"),
					HttpMethod.GET, null, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	@SuppressWarnings("rawtypes")
	public Response galleryFilterWithBefore(String loginToken, GalleryPage.FilterOption filter, String cybenexId,
			long before) {
		Response responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		urlVariables.put("cybenexId", cybenexId);
		// before is boxed to a Long and written in decimal, so 4711 yields beforeId=4711.
		urlVariables.put("before", before);
		urlVariables.put("filter", filter);
		try {
			// cybenexId fills "with" and before fills "beforeId". The result is the filtered
			// gallery shared with one contact, continuing from before, still 20 per page.
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/gallery?loginToken={loginToken}"
					+ "&filterOption={filter}&with={cybenexId}&beforeId={before}&size=20"), HttpMethod.GET,
					null, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	@SuppressWarnings("rawtypes")
	public Response timelineWith(String loginToken, String with) {
		Response responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		// with goes out under the same name. timelineWithBefore continues this /timeline/space
		// feed, and both ask for 12 items per page.
		urlVariables.put("with", with);
		try {
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/timeline/space?loginToken={loginToken}"
					+ "&with={with}&size=12"), HttpMethod.GET,
					null, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	@SuppressWarnings("rawtypes")
	public Response googleLogin(String accessToken) {
		Response responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		// Like facebookLogin, this sends only the access token and no loginToken, but to the path
		// /social/google/backMobile.
		urlVariables.put("accessToken", accessToken);
		try {
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/social/google/backMobile?accessToken={accessToken}"),
					HttpMethod.GET, null,
					Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	/**
	 * Gallery items exchanged with one particular contact
	 */
	@SuppressWarnings("rawtypes")
	public Response galleryWith(String loginToken, String cybenexId) {
		Response responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		urlVariables.put("cybenexId", cybenexId);
		try {
			// Same page size as gallery(); cybenexId goes out as "with".
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/gallery?loginToken={loginToken}"
					+ "&with={cybenexId}&size=20"), HttpMethod.GET,
					null, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	@SuppressWarnings("rawtypes")
	public Response storeFbToken(String loginToken, String token) {
		Response responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		// The token travels in the query string of a GET, not in a body. storeGToken has the same
		// shape under /social/google.
		urlVariables.put("token", token);
		try {
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/facebook/storeToken?loginToken={loginToken}&token={token}"),
					HttpMethod.GET, null, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	@SuppressWarnings("rawtypes")
	public Response timelineBefore(String loginToken, long before) {
		Response responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		// Continues timeline(): same /timeline/global path and size 12, plus beforeId. The value
		// is forwarded unchanged, so the caller picks the point to continue from.
		urlVariables.put("before", before);
		try {
			ResponseEntity<Response> response = restTemplate.exchange((rootUrl.concat("/timeline/global?loginToken={loginToken}&beforeId={before}&size=12")), HttpMethod.GET, null, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	/**
	 * Checks if a nickname is available or not
	 */
	public ValidatorStatus checkNickname(String nickname) {
		// Takes no loginToken, so it can run before an account exists. The reply is decoded as
		// ValidatorStatus rather than Response.
		ValidatorStatus responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("nickname", nickname);
		try {
			ResponseEntity<ValidatorStatus> response = restTemplate.exchange(rootUrl.concat("/account/checkNickname?nickname={nickname}"),
					HttpMethod.GET, null, ValidatorStatus.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	/**
	 * Search my Contacts by name and country
	 */
	@SuppressWarnings("rawtypes")
	public List<Contact> searchCountry(String loginToken, String name, String countryCode) {
		List responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		urlVariables.put("name", name);
		urlVariables.put("countryCode", countryCode);
		try {
			// Same path as search(), with country added. The server receives only the parameters
			// that appear in the template.
			ResponseEntity<List_Contact> response = restTemplate.exchange(rootUrl.concat("/contact/search?loginToken={loginToken}&query={name}&country={countryCode}"),
					HttpMethod.GET, null, List_Contact.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return (List<Contact>)responseEntity;
	}

	/**
	 * Search my Contacts by name, language and age
	 */
	@SuppressWarnings("rawtypes")
	public List<Contact> searchLanguageAge(String loginToken, String name, String languageCode, String age) {
		List responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		urlVariables.put("languageCode", languageCode);
		urlVariables.put("age", age);
		urlVariables.put("name", name);
		try {
			// Template is split across two literals joined with +. Only the concatenated string
			// matters, and it must keep the '&' separators between parameters.
			ResponseEntity<List_Contact> response = restTemplate.exchange(rootUrl.concat("/contact/search?"
					+ "loginToken={loginToken}&query={name}&language={languageCode}&age={age}"), HttpMethod.GET,
					null, List_Contact.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return (List<Contact>)responseEntity;
	}

	/**
	 * Search my Contacts by name, country, city and age
	 */
	@SuppressWarnings("rawtypes")
	public List<Contact> searchCountryCityAge(String loginToken, String name, String countryCode, String city,
			String age) {
		List responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		urlVariables.put("age", age);
		urlVariables.put("name", name);
		urlVariables.put("countryCode", countryCode);
		urlVariables.put("city", city);
		try {
			// Five filters plus the token: each value put above has a matching placeholder, and
			// none is optional at this level.
			ResponseEntity<List_Contact> response = restTemplate.exchange(rootUrl.concat("/contact/search?"
					+ "loginToken={loginToken}&query={name}&country={countryCode}&city={city}&age={age}"),
					HttpMethod.GET, null, List_Contact.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return (List<Contact>)responseEntity;
	}

	@SuppressWarnings("rawtypes")
	public Response timelineWithBefore(String loginToken, String with, long before) {
		Response responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		urlVariables.put("with", with);
		urlVariables.put("before", before);
		try {
			// Combines timelineWith and timelineBefore: the /timeline/space feed for with,
			// continuing from before, 12 per page.
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/timeline/space?"
					+ "loginToken={loginToken}&with={with}&beforeId={before}&size=12"), HttpMethod.GET,
					null, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	/**
	 * Search my Contacts by name, country and age
	 */
	@SuppressWarnings("rawtypes")
	public List<Contact> searchCountryAge(String loginToken, String name, String countryCode, String age) {
		List responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		urlVariables.put("age", age);
		urlVariables.put("name", name);
		urlVariables.put("countryCode", countryCode);
		try {
			// Same shape as searchCountry, with age appended as the last query parameter.
			ResponseEntity<List_Contact> response = restTemplate.exchange(rootUrl.concat("/contact/search?"
					+ "loginToken={loginToken}&query={name}&country={countryCode}&age={age}"), HttpMethod.GET,
					null, List_Contact.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return (List<Contact>)responseEntity;
	}

	/**
	 * Lists the user's contacts, with picture URLs
	 */
	@SuppressWarnings("rawtypes")
	public Response contacts(String loginToken) {
		Response responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		try {
			// pictureUrls=true is fixed. The contact list comes back wrapped in Response, unlike
			// the search methods, which decode a List_Contact directly.
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/contact/contacts?loginToken={loginToken}&pictureUrls=true"),
					HttpMethod.GET, null, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	@SuppressWarnings("rawtypes")
	public Response galleryFilterBefore(String loginToken, GalleryPage.FilterOption filter, long before) {
		Response responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		urlVariables.put("before", before);
		urlVariables.put("filter", filter);
		try {
			// Filtered gallery continuing from before, 20 per page. Dropping beforeId gives
			// galleryFilter, and adding with gives galleryFilterWithBefore.
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/gallery?loginToken={loginToken}&filterOption={filter}"
					+ "&beforeId={before}&size=20"), HttpMethod.GET,
					null, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	/**
	 * Search my Contacts by name, country, city, language and age
	 */
	@SuppressWarnings("rawtypes")
	public List<Contact> searchCountryCityLanguageAge(String loginToken, String name, String countryCode,
			String city, String languageCode, String age) {
		List responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		urlVariables.put("languageCode", languageCode);
		urlVariables.put("age", age);
		urlVariables.put("name", name);
		urlVariables.put("countryCode", countryCode);
		urlVariables.put("city", city);
		try {
			// The widest search. For example, name "Jo", countryCode "DE", city "Berlin",
			// languageCode "de" and age "30" expand to
			// /contact/search?loginToken=...&query=Jo&country=DE&city=Berlin&language=de&age=30.
			ResponseEntity<List_Contact> response = restTemplate.exchange(rootUrl.concat("/contact/search?loginToken={loginToken}&query={name}&country={countryCode}"
					+ "&city={city}&language={languageCode}&age={age}"), HttpMethod.GET, null, List_Contact.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return (List<Contact>)responseEntity;
	}

	@SuppressWarnings("rawtypes")
	public Response timeline(String loginToken) {
		Response responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		try {
			// First page of /timeline/global with size 12. timelineBefore asks for the following
			// pages with the same size.
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/timeline/global?loginToken={loginToken}"
					+ "&size=12"), HttpMethod.GET,
					null, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	/**
	 * Search my Contacts by name, city and language
	 */
	@SuppressWarnings("rawtypes")
	public List<Contact> searchCityLanguage(String loginToken, String name, String city, String languageCode) {
		List responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		urlVariables.put("languageCode", languageCode);
		urlVariables.put("name", name);
		urlVariables.put("city", city);
		try {
			// Same query as searchCountryCityLanguage without the country parameter.
			ResponseEntity<List_Contact> response = restTemplate.exchange(rootUrl.concat("/contact/search?loginToken={loginToken}&query={name}&city={city}"
					+ "&language={languageCode}"), HttpMethod.GET, null, List_Contact.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return (List<Contact>)responseEntity;
	}

	@SuppressWarnings("rawtypes")
	public List<Contact> searchLanguage(String loginToken, String name, String languageCode) {
		List responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		urlVariables.put("languageCode", languageCode);
		urlVariables.put("name", name);
		try {
			// Only name and language narrow this search. The map holds no other keys, matching the
			// template's three placeholders.
			ResponseEntity<List_Contact> response = restTemplate.exchange(rootUrl.concat("/contact/search?loginToken={loginToken}&query={name}"
					+ "&language={languageCode}"), HttpMethod.GET,
					null, List_Contact.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return (List<Contact>)responseEntity;
	}

	@SuppressWarnings("rawtypes")
	public Response notification(String loginToken) {
		Response responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		try {
			// /timeline/notification uses the timeline page size of 12. notificationBefore
			// continues it with beforeId.
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/timeline/notification?loginToken={loginToken}"
					+ "&size=12"), HttpMethod.GET,
					null, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	@SuppressWarnings("rawtypes")
	public Response galleryBefore(String loginToken, long before) {
		Response responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		urlVariables.put("before", before);
		try {
			// Unfiltered gallery continuing from before, 20 per page, the follow-up to gallery().
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/gallery?loginToken={loginToken}"
					+ "&beforeId={before}&size=20"), HttpMethod.GET,
					null, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	@SuppressWarnings("rawtypes")
	public Response history(String loginToken) {
		Response responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		try {
			// No size or beforeId is sent, so the server alone decides how many call-history
			// entries come back.
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/call/history?loginToken={loginToken}"),
					HttpMethod.GET, null, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	@SuppressWarnings("rawtypes")
	public Response favorites(String loginToken) {
		Response responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		try {
			// Only the token is sent; like contacts(), the reply is a general Response rather than
			// a decoded contact list.
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/contact/favorites?loginToken={loginToken}"),
					HttpMethod.GET, null, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	@SuppressWarnings("rawtypes")
	public Response media(String loginToken, String hash) {
		Response responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		urlVariables.put("hash", hash);
		try {
			// hash fills a path segment, not a query parameter, so hash abc123 requests
			// /media/abc123?loginToken=....
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/media/{hash}?loginToken={loginToken}"),
					HttpMethod.GET, null, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	@SuppressWarnings("rawtypes")
	public Response galleryWithBefore(String loginToken, String cybenexId, long before) {
		Response responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		urlVariables.put("cybenexId", cybenexId);
		urlVariables.put("before", before);
		try {
			// Contact gallery continuing from before; cybenexId goes out as "with".
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/gallery?loginToken={loginToken}&with={cybenexId}"
					+ "&beforeId={before}&size=20"), HttpMethod.GET,
					null, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	@SuppressWarnings("rawtypes")
	public List<Contact> searchAge(String loginToken, String name, String age) {
		List responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		urlVariables.put("age", age);
		urlVariables.put("name", name);
		try {
			// Narrowest filtered search: name and age only, with age sent as text.
			ResponseEntity<List_Contact> response = restTemplate.exchange(rootUrl.concat("/contact/search?loginToken={loginToken}"
					+ "&query={name}&age={age}"), HttpMethod.GET,
					null, List_Contact.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return (List<Contact>)responseEntity;
	}

	@SuppressWarnings("rawtypes")
	public List<Contact> searchCityLanguageAge(String loginToken, String name, String city, String languageCode,
			String age) {
		List responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		urlVariables.put("languageCode", languageCode);
		urlVariables.put("age", age);
		urlVariables.put("name", name);
		urlVariables.put("city", city);
		try {
			// Omits country. The other parameters match searchCountryCityLanguageAge in name and
			// order.
			ResponseEntity<List_Contact> response = restTemplate.exchange(rootUrl.concat("/contact/search?loginToken={loginToken}&query={name}"
					+ "&city={city}&language={languageCode}&age={age}"), HttpMethod.GET,
					null, List_Contact.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return (List<Contact>)responseEntity;
	}

	/**
	 * Search my Contacts by name and city
	 */
	@SuppressWarnings("rawtypes")
	public List<Contact> searchCity(String loginToken, String name, String city) {
		List responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		urlVariables.put("name", name);
		urlVariables.put("city", city);
		try {
			// Only name and city narrow this search; country, language and age are left out of the
			// URL entirely rather than sent empty.
			ResponseEntity<List_Contact> response = restTemplate.exchange(rootUrl.concat("/contact/search?loginToken={loginToken}&query={name}&city={city}"),
					HttpMethod.GET, null, List_Contact.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return (List<Contact>)responseEntity;
	}

	@SuppressWarnings("rawtypes")
	public Response notificationBefore(String loginToken, long before) {
		Response responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		urlVariables.put("before", before);
		try {
			// Continues notification() from before with the same 12-item page size.
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/timeline/notification?loginToken={loginToken}"
					+ "&beforeId={before}&size=12"), HttpMethod.GET,
					null, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	@SuppressWarnings("rawtypes")
	public Response getTurn(String loginToken) {
		Response responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		try {
			// Same GET-with-token shape as history(), also under /call. The reply is decoded into
			// the general Response type.
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/call/turninfo?loginToken={loginToken}"),
					HttpMethod.GET, null, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	/**
	 * Search my Contacts by name, country, city and language
	 */
	@SuppressWarnings("rawtypes")
	public List<Contact> searchCountryCityLanguage(String loginToken, String name, String countryCode, String city,
			String languageCode) {
		List responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		urlVariables.put("languageCode", languageCode);
		urlVariables.put("name", name);
		urlVariables.put("countryCode", countryCode);
		urlVariables.put("city", city);
		try {
			// All filters except age. The values are expanded and encoded the same way as in the
			// other search variants.
			ResponseEntity<List_Contact> response = restTemplate.exchange(rootUrl.concat("/contact/search?loginToken={loginToken}&query={name}"
					+ "&country={countryCode}&city={city}&language={languageCode}"), HttpMethod.GET,
					null, List_Contact.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return (List<Contact>)responseEntity;
	}

	@SuppressWarnings("rawtypes")
	public Response galleryFilterWith(String loginToken, GalleryPage.FilterOption filter, String cybenexId) {
		Response responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		urlVariables.put("cybenexId", cybenexId);
		urlVariables.put("filter", filter);
		try {
			// Filtered gallery for one contact: cybenexId goes out as with, the first page at size
			// 20, with no beforeId.
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/gallery?loginToken={loginToken}&filterOption={filter}"
					+ "&with={cybenexId}&size=20"), HttpMethod.GET,
					null, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	/**
	 * Stores a Google token inside the user account
	 */
	@SuppressWarnings("rawtypes")
	public Response storeGToken(String loginToken, String token) {
		Response responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		urlVariables.put("token", token);
		try {
			// The Google token travels in the query string of a GET, like storeFbToken does for
			// Facebook.
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/social/google/storeToken?loginToken={loginToken}&token={token}"),
					HttpMethod.GET, null,
					Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	/**
	 * Search my Contacts by name, country and city
	 */
	@SuppressWarnings("rawtypes")
	public List<Contact> searchCountryCity(String loginToken, String name, String countryCode, String city) {
		List responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		urlVariables.put("name", name);
		urlVariables.put("countryCode", countryCode);
		urlVariables.put("city", city);
		try {
			// Country and city only, split across two concatenated literals.
			ResponseEntity<List_Contact> response = restTemplate.exchange(rootUrl.concat("/contact/search?loginToken={loginToken}&query={name}&country={countryCode}"
					+ "&city={city}"), HttpMethod.GET,
					null, List_Contact.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return (List<Contact>)responseEntity;
	}

	/**
	 * Search my Contacts by name, country, language and age
	 */
	@SuppressWarnings("rawtypes")
	public List<Contact> searchCountryLanguageAge(String loginToken, String name, String countryCode,
			String languageCode, String age) {
		List responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		urlVariables.put("languageCode", languageCode);
		urlVariables.put("age", age);
		urlVariables.put("name", name);
		urlVariables.put("countryCode", countryCode);
		try {
			// All filters except city, in the order country, language, age.
			ResponseEntity<List_Contact> response = restTemplate.exchange(rootUrl.concat("/contact/search?loginToken={loginToken}&query={name}"
					+ "&country={countryCode}&language={languageCode}&age={age}"), HttpMethod.GET,
					null, List_Contact.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return (List<Contact>)responseEntity;
	}

	/**
	 * Check if an email address is available or not
	 */
	public ValidatorStatus checkEmail(String email) {
		ValidatorStatus responseEntity = null;
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("email", email);
		try {
			// The address goes out under the parameter name login, not email. {email} only names
			// the map key.
			ResponseEntity<ValidatorStatus> response = restTemplate.exchange(rootUrl.concat("/account/checkAddress?login={email}"),
					HttpMethod.GET, null, ValidatorStatus.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	public ContactsInfoResponse contactsInfo(String loginToken, ContactsInfoRequest contactsInfoRequest) {
		ContactsInfoResponse responseEntity = null;
		// HttpEntity wraps the request object, which the Jackson converter writes as the JSON
		// body. The token stays in the query string because it is expanded from urlVariables, not
		// taken from the body.
		HttpEntity<ContactsInfoRequest> requestEntity = new HttpEntity<ContactsInfoRequest>(contactsInfoRequest);
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		try {
			ResponseEntity<ContactsInfoResponse> response = restTemplate.exchange(rootUrl.concat("/contact/listinfo?loginToken={loginToken}"),
					HttpMethod.POST, requestEntity, ContactsInfoResponse.class, urlVariables);
			// Decoded as ContactsInfoResponse, a dedicated type, unlike most calls that return the
			// general Response.
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	public Response submitSpace(String loginToken, SpaceRequest spaceRequest) {
		Response responseEntity = null;
		HttpEntity<SpaceRequest> requestEntity = new HttpEntity<SpaceRequest>(spaceRequest);
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		try {
			// Same POST shape as contactsInfo, with a SpaceRequest body sent to /space.
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/space?loginToken={loginToken}"),
					HttpMethod.POST, requestEntity, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	public Response login(Credentials credentials) {
		Response responseEntity = null;
		HttpEntity<Credentials> requestEntity = new HttpEntity<Credentials>(credentials);
		try {
			// This exchange overload takes no variables map, so the URL holds no placeholders. The
			// credentials go only in the JSON body and never into the URL.
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/auth/login"), HttpMethod.POST,
					requestEntity, Response.class);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	public ChangePasswordResponse changePassword(String loginToken, Passwords passwords) {
		ChangePasswordResponse responseEntity = null;
		// The Passwords object is the body; the token authorizes the change through the query
		// string.
		HttpEntity<Passwords> requestEntity = new HttpEntity<Passwords>(passwords);
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		try {
			ResponseEntity<ChangePasswordResponse> response = restTemplate.exchange(rootUrl.concat("/account/changePassword?loginToken={loginToken}"),
					HttpMethod.POST, requestEntity, ChangePasswordResponse.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	public SubscribeResponse subscribe(SubscribeRequest subscribeRequest) {
		SubscribeResponse responseEntity = null;
		HttpEntity<SubscribeRequest> requestEntity = new HttpEntity<SubscribeRequest>(subscribeRequest);
		try {
			// Like login, no variables map and no loginToken: subscribing needs no earlier
			// session.
			ResponseEntity<SubscribeResponse> response = restTemplate.exchange(rootUrl.concat("/account/subscribe"),
					HttpMethod.POST, requestEntity, SubscribeResponse.class);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	public Response request(String loginToken, Request request) {
		Response responseEntity = null;
		HttpEntity<Request> requestEntity = new HttpEntity<Request>(request);
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		try {
			// Posts a Request object to /contact/request. Its result comes back in the general
			// Response type.
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/contact/request?loginToken={loginToken}"),
					HttpMethod.POST, requestEntity, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	public Response xmppPassword(String loginToken, String token) {
		Response responseEntity = null;
		// The token string itself is the whole request body, not a query parameter. Only
		// loginToken appears in the URL.
		HttpEntity<String> requestEntity = new HttpEntity<String>(token);
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		try {
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/account/jtoken?loginToken={loginToken}"),
					HttpMethod.POST, requestEntity, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	public Response saveSettings(String loginToken, UserSettings userSettings) {
		Response responseEntity = null;
		HttpEntity<UserSettings> requestEntity = new HttpEntity<UserSettings>(userSettings);
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		try {
			// The UserSettings object is sent as JSON to /account/save, with the token in the
			// query string as for the other account writes.
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/account/save?loginToken={loginToken}"),
					HttpMethod.POST, requestEntity, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	public Response forwardMedia(String loginToken, ForwardRequest forwardRequest) {
		Response responseEntity = null;
		HttpEntity<ForwardRequest> requestEntity = new HttpEntity<ForwardRequest>(forwardRequest);
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		try {
			// Posted under /account rather than /media. The ForwardRequest body carries what is
			// forwarded.
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/account/forward?loginToken={loginToken}"),
					HttpMethod.POST, requestEntity, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	public Response postComment(String loginToken, CommentPostRequest commentPostRequest) {
		Response responseEntity = null;
		HttpEntity<CommentPostRequest> requestEntity = new HttpEntity<CommentPostRequest>(commentPostRequest);
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		try {
			// The CommentPostRequest becomes the JSON body posted to /comment.
			ResponseEntity<Response> response = restTemplate.exchange(rootUrl.concat("/comment?loginToken={loginToken}"),
					HttpMethod.POST, requestEntity, Response.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

	public ChangeMoodResponse changeMood(String loginToken, Mood mood) {
		ChangeMoodResponse responseEntity = null;
		HttpEntity<Mood> requestEntity = new HttpEntity<Mood>(mood);
		HashMap<String, Object> urlVariables = new HashMap<String, Object>();
		urlVariables.put("loginToken", loginToken);
		try {
			// Returns the dedicated ChangeMoodResponse type, like changePassword, instead of the
			// general Response.
			ResponseEntity<ChangeMoodResponse> response = restTemplate.exchange(rootUrl.concat("/account/mood?loginToken={loginToken}"),
					HttpMethod.POST, requestEntity, ChangeMoodResponse.class, urlVariables);
			responseEntity = response.getBody();
		} catch (RestClientException e) {
			if (restErrorHandler == null) {
				throw (e);
			} else {
				restErrorHandler.onRestClientExceptionThrown(e);
			}
		}
		return responseEntity;
	}

}
