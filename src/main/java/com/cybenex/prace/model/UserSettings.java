/*
 * Holds the user's settings as written to the server: identity, profile strings, visibility and
 * notification flags, language, timezone and an optional picture. Under NON_NULL inclusion,
 * Jackson leaves out every property that is still null. A caller therefore sets only what should
 * change and leaves the rest null.
 */
package com.cybenex.prace.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Request body of the settings save. Only the properties that were set are written, so a partial
 * update (only the strings, only the flags, only the picture, or nothing) leaves the others
 * unchanged on the server. For that reason the flags are boxed and start null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class UserSettings {

	private String cybenexId;

	private String email;

	/**
	 * Null leaves this flag out of the save.
	 */
	private Boolean visibleInSearch;

	/**
	 * Text in "dd/MM/yyyy" form, e.g. "05/03/1990".
	 */
	private String birthdate;

	/**
	 * Boxed like the other flags, so that null means unchanged rather than false.
	 */
	private Boolean allowDefaultGwMood;

	private Boolean allowEmailNotifications;

	/**
	 * Null leaves the server's value as it is; false is sent as false, not left out.
	 */
	private Boolean saveConvers;

	private String city;

	/**
	 * A country code, a key of GeneralInfo.getCountries().
	 */
	private String country;

	private String firstName;

	private String lastName;

	/**
	 * "M" or "F".
	 */
	private String gender;

	/**
	 * A language code, a key of GeneralInfo.getAvailableLanguage().
	 */
	private String language;

	/**
	 * Sent as text exactly as given; nothing here checks its form.
	 */
	private String missedCallPeriod;

	private String nickName;

	/**
	 * Sent as text; nothing here checks it against a list of zones.
	 */
	private String timezone;

	private Boolean visibleInDirectory;

	/**
	 * A data URI, "data:image/jpeg;base64,...".
	 */
	private String profilePicture;

	/**
	 * Every property starts null, so a fresh instance is written as the empty object {}.
	 */
	public UserSettings() {
	}

	public String getCybenexId() {
		return cybenexId;
	}

	public void setCybenexId(String cybenexId) {
		this.cybenexId = cybenexId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Boolean getVisibleInSearch() {
		return visibleInSearch;
	}

	/**
	 * Passing null takes the flag out of the next save.
	 */
	public void setVisibleInSearch(Boolean visibleInSearch) {
		this.visibleInSearch = visibleInSearch;
	}

	public String getBirthdate() {
		return birthdate;
	}

	public void setBirthdate(String birthdate) {
		this.birthdate = birthdate;
	}

	public Boolean getAllowDefaultGwMood() {
		return allowDefaultGwMood;
	}

	public void setAllowDefaultGwMood(Boolean allowDefaultGwMood) {
		this.allowDefaultGwMood = allowDefaultGwMood;
	}

	public Boolean getAllowEmailNotifications() {
		return allowEmailNotifications;
	}

	public void setAllowEmailNotifications(Boolean allowEmailNotifications) {
		this.allowEmailNotifications = allowEmailNotifications;
	}

	public Boolean getSaveConvers() {
		return saveConvers;
	}

	public void setSaveConvers(Boolean saveConvers) {
		this.saveConvers = saveConvers;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getMissedCallPeriod() {
		return missedCallPeriod;
	}

	public void setMissedCallPeriod(String missedCallPeriod) {
		this.missedCallPeriod = missedCallPeriod;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public Boolean getVisibleInDirectory() {
		return visibleInDirectory;
	}

	public void setVisibleInDirectory(Boolean visibleInDirectory) {
		this.visibleInDirectory = visibleInDirectory;
	}

	public String getProfilePicture() {
		return profilePicture;
	}

	/**
	 * Base64 makes the data about a third larger: 300 KB of JPEG becomes about 400 KB of text in
	 * this one body.
	 */
	public void setProfilePicture(String profilePicture) {
		this.profilePicture = profilePicture;
	}
}
