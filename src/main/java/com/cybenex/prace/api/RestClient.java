/*
 * Declares the HTTP endpoints of one remote service as an AndroidAnnotations @Rest interface. The
 * generated implementation fills each {placeholder} in a path from the method parameter of the
 * same name, sends the GET or POST through a Spring RestTemplate, and maps JSON to and from the
 * model types. The interface keeps no session of its own: most calls take a loginToken that the
 * caller passes in every time. The exceptions are checkNickname, checkEmail, subscribe, login and
 * the two social logins.
 */
package com.cybenex.prace.api;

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

import java.util.List;

import org.androidannotations.annotations.rest.Get;
import org.androidannotations.annotations.rest.Post;
import org.androidannotations.annotations.rest.Rest;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * rootUrl is put in front of every path below. Jackson is the only registered converter, so it
 * writes every POST body and reads every response into the declared return type.
 */
@Rest(rootUrl = "https://service.example", converters = { MappingJacksonHttpMessageConverter.class })
public interface RestClient {
	
	// A placeholder name must match a parameter name exactly, or the generated code cannot bind
	// the value to the URL.
	@Get("/account/checkNickname?nickname={nickname}")
	ValidatorStatus checkNickname(String nickname);
	
	// The email parameter fills {email} but goes on the wire under the query key login.
	@Get("/account/checkAddress?login={email}")
	ValidatorStatus checkEmail(String email);
	
	@Get("/auth/check?loginToken={loginToken}")
	Response checkLogin(String loginToken);
	
	@Get("/contact/contacts?loginToken={loginToken}&pictureUrls=true")
	Response contacts(String loginToken);
	
	// On a POST, the parameter that no placeholder names (here contacts) becomes the JSON request
	// body.
	@Post("/contact/listinfo?loginToken={loginToken}")
	ContactsInfoResponse contactsInfo(String loginToken, ContactsInfoRequest contacts);
	
	@Get("/call/turninfo?loginToken={loginToken}")
	Response getTurn(String loginToken);
	
	@Get("/call/history?loginToken={loginToken}")
	Response history(String loginToken);
	
	@Get("/contact/favorites?loginToken={loginToken}")
	Response favorites(String loginToken);
	
	@Post("/account/mood?loginToken={loginToken}")
	ChangeMoodResponse changeMood(String loginToken, Mood mood);
	
	@Post("/account/changePassword?loginToken={loginToken}")
	ChangePasswordResponse changePassword(String loginToken, Passwords passwords);
	
	// This call carries no token, so the SubscribeRequest body is the whole request.
	@Post("/account/subscribe")
	SubscribeResponse subscribe(SubscribeRequest req);
	
	// A URI template must name every parameter it uses, so each combination of search filters
	// needs its own method. Filters always appear in the order country, city, language, age. For
	// example, searchCountryCity("t", "ann", "X", "Y") requests
	// /contact/search?loginToken=t&query=ann&country=X&city=Y.
	@Get("/contact/search?loginToken={loginToken}&query={name}")
	List<Contact> search(String loginToken, String name);
	
	@Get("/contact/search?loginToken={loginToken}&query={name}&country={countryCode}")
	List<Contact> searchCountry(String loginToken, String name, String countryCode);
	
	@Get("/contact/search?loginToken={loginToken}&query={name}&country={countryCode}&language={languageCode}")
	List<Contact> searchCountryLanguage(String loginToken, String name, String countryCode, String languageCode);
	
	@Get("/contact/search?loginToken={loginToken}&query={name}&country={countryCode}&city={city}")
	List<Contact> searchCountryCity(String loginToken, String name, String countryCode, String city);
	
	@Get("/contact/search?loginToken={loginToken}&query={name}&country={countryCode}&city={city}&language={languageCode}")
	List<Contact> searchCountryCityLanguage(String loginToken, String name, String countryCode, String city, String languageCode);
	
	@Get("/contact/search?loginToken={loginToken}&query={name}&city={city}")
	List<Contact> searchCity(String loginToken, String name, String city);
	
	@Get("/contact/search?loginToken={loginToken}&query={name}&city={city}&language={languageCode}")
	List<Contact> searchCityLanguage(String loginToken, String name, String city, String languageCode);
	
	@Get("/contact/search?loginToken={loginToken}&query={name}&language={languageCode}")
	List<Contact> searchLanguage(String loginToken, String name, String languageCode);
	
	// Age is passed as a String and placed into the query unchanged, with no numeric check here.
	@Get("/contact/search?loginToken={loginToken}&query={name}&age={age}")
	List<Contact> searchAge(String loginToken, String name, String age);
	
	@Get("/contact/search?loginToken={loginToken}&query={name}&country={countryCode}&age={age}")
	List<Contact> searchCountryAge(String loginToken, String name, String countryCode, String age);
	
	@Get("/contact/search?loginToken={loginToken}&query={name}&country={countryCode}&language={languageCode}&age={age}")
	List<Contact> searchCountryLanguageAge(String loginToken, String name, String countryCode, String languageCode, String age);
	
	@Get("/contact/search?loginToken={loginToken}&query={name}&country={countryCode}&city={city}&age={age}")
	List<Contact> searchCountryCityAge(String loginToken, String name, String countryCode, String city, String age);
	
	@Get("/contact/search?loginToken={loginToken}&query={name}&country={countryCode}&city={city}&language={languageCode}&age={age}")
	List<Contact> searchCountryCityLanguageAge(String loginToken, String name, String countryCode, String city, String languageCode, String age);
	
	@Get("/contact/search?loginToken={loginToken}&query={name}&city={city}&age={age}")
	List<Contact> searchCityAge(String loginToken, String name, String city, String age);
	
	@Get("/contact/search?loginToken={loginToken}&query={name}&city={city}&language={languageCode}&age={age}")
	List<Contact> searchCityLanguageAge(String loginToken, String name, String city, String languageCode, String age);
	
	// This is the last of the search variants. The only combination not declared is a search with
	// no filters besides query, which search above covers.
	@Get("/contact/search?loginToken={loginToken}&query={name}&language={languageCode}&age={age}")
	List<Contact> searchLanguageAge(String loginToken, String name, String languageCode, String age);

	// Here the hash is a path segment rather than a query value, so it lands between /media/ and
	// the query string.
	@Get("/media/{hash}?loginToken={loginToken}")
	Response media(String loginToken, String hash);

	// Gallery pages have a fixed size of 20 in every gallery variant. Callers cannot change the
	// size without adding a new method.
	@Get("/gallery?loginToken={loginToken}&size=20")
	Response gallery(String loginToken);
	
	@Get("/gallery?loginToken={loginToken}&with={cybenexId}&size=20")
	Response galleryWith(String loginToken, String cybenexId);
	
	// The long value is written into beforeId in decimal. For example, galleryBefore("t", 500)
	// requests /gallery?loginToken=t&beforeId=500&size=20.
	@Get("/gallery?loginToken={loginToken}&beforeId={before}&size=20")
	Response galleryBefore(String loginToken, long before);
	
	@Get("/gallery?loginToken={loginToken}&with={cybenexId}&beforeId={before}&size=20")
	Response galleryWithBefore(String loginToken, String cybenexId, long before);
	
	// The FilterOption enum reaches the URL through its string form when the template is expanded.
	@Get("/gallery?loginToken={loginToken}&filterOption={filter}&size=20")
	Response galleryFilter(String loginToken, GalleryPage.FilterOption filter);
	
	@Get("/gallery?loginToken={loginToken}&filterOption={filter}&with={cybenexId}&size=20")
	Response galleryFilterWith(String loginToken, GalleryPage.FilterOption filter, String cybenexId);
	
	@Get("/gallery?loginToken={loginToken}&filterOption={filter}&beforeId={before}&size=20")
	Response galleryFilterBefore(String loginToken, GalleryPage.FilterOption filter, long before);
	
	@Get("/gallery?loginToken={loginToken}&filterOption={filter}&with={cybenexId}&beforeId={before}&size=20")
	Response galleryFilterWithBefore(String loginToken, GalleryPage.FilterOption filter, String cybenexId, long before);

	// Timeline and notification pages use a fixed size of 12, unlike the gallery's 20.
	@Get("/timeline/global?loginToken={loginToken}&size=12")
	Response timeline(String loginToken);
	
	@Get("/timeline/global?loginToken={loginToken}&beforeId={before}&size=12")
	Response timelineBefore(String loginToken, long before);
	
	// This call switches from the global path to /timeline/space and adds a with value.
	@Get("/timeline/space?loginToken={loginToken}&with={with}&size=12")
	Response timelineWith(String loginToken, String with);
	
	@Get("/timeline/space?loginToken={loginToken}&with={with}&beforeId={before}&size=12")
	Response timelineWithBefore(String loginToken, String with, long before);
	
	@Get("/timeline/notification?loginToken={loginToken}&size=12")
	Response notification(String loginToken);
	
	@Get("/timeline/notification?loginToken={loginToken}&beforeId={before}&size=12")
	Response notificationBefore(String loginToken, long before);
	
	/**
	 * Account based login.
	 * 
	 * @param login the user's credentials
	 */
	@Post("/auth/login")
	Response login(Credentials login);
	
	// The social logins take the provider's accessToken in place of a loginToken. The Facebook
	// call also always sends supportVideo=true.
	@Get("/social/google/backMobile?accessToken={accessToken}")
	Response googleLogin(String accessToken);
	
	@Get("/facebook/back?accessToken={accessToken}&supportVideo=true")
	Response facebookLogin(String accessToken);
	
	// These two calls attach a provider token to an account that already has a loginToken.
	@Get("/social/google/storeToken?loginToken={loginToken}&token={token}")
	Response storeGToken(String loginToken, String token);
	
	@Get("/facebook/storeToken?loginToken={loginToken}&token={token}")
	Response storeFbToken(String loginToken, String token);

	@Post("/account/save?loginToken={loginToken}")
	Response saveSettings(String loginToken, UserSettings settings);
	
	@Post("/contact/request?loginToken={loginToken}")
	Response request(String loginToken, Request request);
	
	@Post("/account/forward?loginToken={loginToken}")
	Response forwardMedia(String loginToken, ForwardRequest request);
	
	// The account String is the request body, and Jackson, the only registered converter, writes
	// it.
	@Post("/account/jtoken?loginToken={loginToken}")
	Response xmppPassword(String loginToken, String account);
	
	@Post("/space?loginToken={loginToken}")
	Response submitSpace(String loginToken, SpaceRequest request);
	
	@Post("/comment?loginToken={loginToken}")
	Response postComment(String loginToken, CommentPostRequest request);
	
	// The generated implementation exposes its RestTemplate through these two methods. Callers can
	// read it or replace it, for example to set a different request factory. A replacement
	// template needs its own converters, because the one listed in @Rest applies to the template
	// the generated code creates.
	RestTemplate getRestTemplate();
	void setRestTemplate(RestTemplate restTemplate);
}
