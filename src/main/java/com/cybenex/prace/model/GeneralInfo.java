/*
 * Jackson-bound bundle of account and session values: authentication state, login token, the
 * user's UserInfo, language and country tables, base URLs, and profile picture URLs. Unknown JSON
 * keys are ignored, so extra fields from the server don't break reading. Every member is a plain
 * getter and setter pair with no checks. Keys missing from the JSON leave their field null, or
 * false for newUser.
 */
package com.cybenex.prace.model;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GeneralInfo {
	
	/**
	 * Held as text rather than a boolean; this class does no conversion, so whatever string the
	 * JSON carries is what the getter returns.
	 */
	private String authenticated;
	
	private String loginToken;
	
	private UserInfo userInfo;
	
	private String currentLanguage;
	
	private String baseImageUrl;
	
	private String baseCybenexUri;
	
	private String serviceName;
	
	private String userPassword;
	
	private String userEmail;
	
	private String userVoiceId;
	
	/**
	 * Kept as a String; nothing here parses or range-checks it, so any text in the JSON passes
	 * through unchanged.
	 */
	private String searchMinCharacters;
	
	/**
	 * The annotation binds this field to the JSON key UserVoiceSSO with its capital first letter,
	 * unlike the lower-case keys of the other fields.
	 */
	@JsonProperty("UserVoiceSSO")
	private String UserVoiceSSO;
	
	/**
	 * Primitive, so an absent key leaves it false rather than null.
	 */
	private boolean newUser;
	
	/**
	 * String-to-String tables that stay null until set; the getters return the stored map itself,
	 * so changes made through a returned map show up here.
	 */
	private Map<String, String> countries;

	private Map<String, String> availableLanguage;
	
	private PictureProfileUrls pictureUrls;

	public String getAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(String authenticated) {
		this.authenticated = authenticated;
	}

	public String getLoginToken() {
		return loginToken;
	}

	public void setLoginToken(String loginToken) {
		this.loginToken = loginToken;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public String getCurrentLanguage() {
		return currentLanguage;
	}

	public void setCurrentLanguage(String currentLanguage) {
		this.currentLanguage = currentLanguage;
	}

	public String getBaseImageUrl() {
		return baseImageUrl;
	}

	public void setBaseImageUrl(String baseImageUrl) {
		this.baseImageUrl = baseImageUrl;
	}

	public String getBaseCybenexUri() {
		return baseCybenexUri;
	}

	public void setBaseCybenexUri(String baseCybenexUri) {
		this.baseCybenexUri = baseCybenexUri;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public String getUserVoiceId() {
		return userVoiceId;
	}

	public void setUserVoiceId(String userVoiceId) {
		this.userVoiceId = userVoiceId;
	}

	public String getSearchMinCharacters() {
		return searchMinCharacters;
	}

	public void setSearchMinCharacters(String searchMinCharacters) {
		this.searchMinCharacters = searchMinCharacters;
	}

	public String getUserVoiceSSO() {
		return UserVoiceSSO;
	}

	public void setUserVoiceSSO(String userVoiceSSO) {
		UserVoiceSSO = userVoiceSSO;
	}

	public boolean isNewUser() {
		return newUser;
	}

	public void setNewUser(boolean newUser) {
		this.newUser = newUser;
	}

	public Map<String, String> getCountries() {
		return countries;
	}

	public void setCountries(Map<String, String> countries) {
		this.countries = countries;
	}

	public Map<String, String> getAvailableLanguage() {
		return availableLanguage;
	}

	public void setAvailableLanguage(Map<String, String> availableLanguage) {
		this.availableLanguage = availableLanguage;
	}

	public PictureProfileUrls getPictureUrls() {
		return pictureUrls;
	}

	public void setPictureUrls(PictureProfileUrls pictureUrls) {
		this.pictureUrls = pictureUrls;
	}
}
