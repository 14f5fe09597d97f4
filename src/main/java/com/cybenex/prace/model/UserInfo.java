/*
 * Jackson-bound profile of one user: identity, names, contact details, privacy and notification
 * flags, language, location and dates. Unknown JSON keys are ignored. Setters store values as
 * given, except email and nickname, which are lowercased, so text read from JSON and text set by
 * code end up normalized alike. getLocale derives a Locale from the language, and toUserSettings
 * copies a subset of the fields into a UserSettings, turning the birthdate into text and the
 * language into its code.
 */
package com.cybenex.prace.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserInfo {

	/**
	 * Starts true, as do allowEmailNotifications, visibleInSearch, allowDefaultGwMood and
	 * saveConvers. A new object, or JSON that omits these keys, keeps them on, while the other
	 * booleans start false.
	 */
	private boolean visibleInDirectory = true;

	private boolean anonym;
	
	private boolean acknowledged;
	
	private boolean allowEmailNotifications = true;
	
	private boolean visibleInSearch = true;
	
	private String cybenexId;
	
	private boolean bounced;
	
	private boolean imageLoaded;
	
	private Date creationDate;
	
	private String email;
	
	private String firstName;
	
	private boolean foundProfileByMail;
	
	private String gender;
	
	private boolean hideMail;
	
	private boolean hideProfilFromList;
	
	private boolean hideProfileOnWeb;
	
	private boolean allowDefaultGwMood = true;
	
	private boolean saveConvers = true;
	
	private String jabberId;
	
	/**
	 * Its code drives both getLocale and the language value that toUserSettings sends; a null
	 * language or code affects both.
	 */
	private Language language;
	
	private String lastName;
	
	private String mood;
	
	private String nickName;
	
	private String provider;
	
	private boolean showLocation;
	
	private String timezone;
	
	private String origin;
	
	private String missedCallPeriod;
	
	private String city;
	
	private String country;
	
	/**
	 * Of the three dates, only this one reaches toUserSettings; creationDate and lastUpdate are
	 * not sent.
	 */
	private Date birthdate;
	
	private Date lastUpdate;
	
	private String invite;
	
	/**
	 * An explicit false that matches the primitive default, so an absent key leaves the user
	 * unbanned.
	 */
	private boolean banned = false;

	/**
	 * Jackson needs this no-argument constructor to build the object before calling setters, since
	 * another constructor is declared; every field keeps its declared default.
	 */
	public UserInfo() {
	}

	/**
	 * Sets only the names; every other field keeps its default, including the five booleans that
	 * start true.
	 */
	public UserInfo(String firstName, String lastName) {
		this.firstName = firstName;
		this.lastName = lastName;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public boolean isVisibleInDirectory() {
		return visibleInDirectory;
	}

	public void setVisibleInDirectory(boolean visibleInDirectory) {
		this.visibleInDirectory = visibleInDirectory;
	}

	public boolean isAnonym() {
		return anonym;
	}

	public void setAnonym(boolean anonym) {
		this.anonym = anonym;
	}

	/**
	 * Builds a Locale from the language code alone, with no country part, and falls back to
	 * English when the language or its code is null. Example: a code of fr yields the Locale fr,
	 * while a null language yields Locale.ENGLISH. A new Locale is built on each call.
	 */
	public Locale getLocale() {
		return (getLanguage() != null && getLanguage().getCode() != null) ? new Locale(getLanguage().getCode())
				: Locale.ENGLISH;
	}

	public boolean isAcknowledged() {
		return acknowledged;
	}

	public void setAcknowledged(boolean acknowledged) {
		this.acknowledged = acknowledged;
	}

	public boolean isAllowEmailNotifications() {
		return allowEmailNotifications;
	}

	public void setAllowEmailNotifications(boolean allowEmailNotifications) {
		this.allowEmailNotifications = allowEmailNotifications;
	}

	public boolean isVisibleInSearch() {
		return visibleInSearch;
	}

	public void setVisibleInSearch(boolean visibleInSearch) {
		this.visibleInSearch = visibleInSearch;
	}

	public String getCybenexId() {
		return cybenexId;
	}

	public void setCybenexId(String cybenexId) {
		this.cybenexId = cybenexId;
	}

	public boolean isBounced() {
		return bounced;
	}

	public void setBounced(boolean bounced) {
		this.bounced = bounced;
	}

	public boolean isImageLoaded() {
		return imageLoaded;
	}

	public void setImageLoaded(boolean imageLoaded) {
		this.imageLoaded = imageLoaded;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email == null ? null : email.toLowerCase();
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public boolean isFoundProfileByMail() {
		return foundProfileByMail;
	}

	public void setFoundProfileByMail(boolean foundProfileByMail) {
		this.foundProfileByMail = foundProfileByMail;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public boolean isHideMail() {
		return hideMail;
	}

	public void setHideMail(boolean hideMail) {
		this.hideMail = hideMail;
	}

	public boolean isHideProfilFromList() {
		return hideProfilFromList;
	}

	public void setHideProfilFromList(boolean hideProfilFromList) {
		this.hideProfilFromList = hideProfilFromList;
	}

	public boolean isHideProfileOnWeb() {
		return hideProfileOnWeb;
	}

	public void setHideProfileOnWeb(boolean hideProfileOnWeb) {
		this.hideProfileOnWeb = hideProfileOnWeb;
	}
	
	public boolean isAllowDefaultGwMood() {
		return allowDefaultGwMood;
	}

	public void setAllowDefaultGwMood(boolean allowDefaultGwMood) {
		this.allowDefaultGwMood = allowDefaultGwMood;
	}

	public boolean isSaveConvers() {
		return saveConvers;
	}

	public void setSaveConvers(boolean saveConvers) {
		this.saveConvers = saveConvers;
	}

	public String getJabberId() {
		return jabberId;
	}

	public void setJabberId(String jabberId) {
		this.jabberId = jabberId;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastname) {
		this.lastName = lastname;
	}

	public String getMood() {
		return mood;
	}

	public void setMood(String mood) {
		this.mood = mood;
	}

	public String getNickName() {
		return nickName;
	}

	public boolean isBanned() {
		return banned;
	}

	public void setBanned(boolean banned) {
		this.banned = banned;
	}

	/**
	 * Lowercased the same way as email; null stays null. Example: JoeB is stored as joeb.
	 */
	public void setNickName(String nickName) {
		this.nickName = nickName == null ? null : nickName.toLowerCase();
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public boolean isShowLocation() {
		return showLocation;
	}

	public void setShowLocation(boolean showLocation) {
		this.showLocation = showLocation;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}
	
	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getMissedCallPeriod() {
		return missedCallPeriod;
	}

	public void setMissedCallPeriod(String missedCallPeriod) {
		this.missedCallPeriod = missedCallPeriod;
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

	public Date getBirthdate() {
		return birthdate;
	}
	
	public void setBirthdate(Date birthdate) {
		this.birthdate = birthdate;
	}

	public String getInvite() {
		return invite;
	}

	public void setInvite(String invite) {
		this.invite = invite;
	}
	
	/**
	 * Builds a new UserSettings from the fields a settings update carries. Others, such as anonym,
	 * banned, hideMail, jabberId, mood, provider, origin and showLocation, are not copied. Email
	 * and nickname go out in the lowercased form their setters stored. The birthdate is formatted
	 * in the JVM's default time zone.
	 */
	public UserSettings toUserSettings() {
		UserSettings settings = new UserSettings();
		settings.setCybenexId(cybenexId);
		settings.setEmail(email);
		settings.setVisibleInSearch(visibleInSearch);
		// Birthdate is sent as text in day/month/four-digit-year form with two-digit day and
		// month. When no birthdate is set, none is sent.
		settings.setBirthdate((birthdate != null) ? new SimpleDateFormat("dd/MM/yyyy").format(birthdate) : null);
		settings.setAllowDefaultGwMood(allowDefaultGwMood);
		settings.setAllowEmailNotifications(allowEmailNotifications);
		settings.setSaveConvers(saveConvers);
		settings.setCity(city);
		settings.setCountry(country);
		settings.setFirstName(firstName);
		settings.setGender(gender);
		// With no language set, none is sent.
		settings.setLanguage((language != null) ? language.getCode() : null);
		settings.setLastName(lastName);
		settings.setMissedCallPeriod(missedCallPeriod);
		settings.setNickName(nickName);
		settings.setTimezone(timezone);
		settings.setVisibleInDirectory(visibleInDirectory);
		return settings;
	}
}
