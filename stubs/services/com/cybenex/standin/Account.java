// Stand-in for the app's backend server: one account as the backend stand-in keeps it (see Backend).
package com.cybenex.standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An account of the backend stand-in. Identity fields (id, jid) are fixed at creation, the XMPP
 * password too unless Backend.renewXmppPassword issues a new one; the rest can be set by a test
 * or changes through the endpoints. The jid is {@code nickname@jabber.app.example} with the
 * nickname the account was created with: a later nickname change (the register flow's link step,
 * settings) keeps the jid, as the app stores it at sign-in.
 */
public final class Account {

	final String cybenexId;
	final String jid;
	volatile String xmppPassword;
	final Date creationDate = new Date();
	final boolean anonym;
	final Set<String> contactIds = new LinkedHashSet<>();
	final Set<String> favoriteIds = new LinkedHashSet<>();
	final Set<String> loginTokens = new LinkedHashSet<>();
	/** provider ("facebook", "google") to the access token of the linked identity */
	final Map<String, String> gateways = new LinkedHashMap<>();

	private String email, password, firstName, lastName, nickName, provider;
	private String city, country, language = "en", gender, mood, timezone, missedCallPeriod;
	private Date birthdate, lastUpdate = new Date();
	private boolean visibleInSearch = true, visibleInDirectory = true, allowEmailNotifications = true;
	private boolean allowDefaultGwMood = true, saveConvers = true;
	private byte[] picture;
	private String pictureType;
	private int pictureVersion;

	Account(String cybenexId, String jid, String xmppPassword, boolean anonym) {
		this.cybenexId = cybenexId;
		this.jid = jid;
		this.xmppPassword = xmppPassword;
		this.anonym = anonym;
	}

	public String getCybenexId() { return cybenexId; }
	public String getJid() { return jid; }
	public String getXmppPassword() { return xmppPassword; }
	public Date getCreationDate() { return creationDate; }
	public boolean isAnonym() { return anonym; }
	public Set<String> getContactIds() { return new LinkedHashSet<>(contactIds); }
	public Set<String> getFavoriteIds() { return new LinkedHashSet<>(favoriteIds); }
	public List<String> getLoginTokens() { return new ArrayList<>(loginTokens); }
	public Set<String> getGateways() { return new LinkedHashSet<>(gateways.keySet()); }

	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email == null ? null : email.trim().toLowerCase(); touch(); }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; touch(); }
	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; touch(); }
	public String getLastName() { return lastName; }
	public void setLastName(String lastName) { this.lastName = lastName; touch(); }
	public String getFullName() { return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim(); }
	public String getNickName() { return nickName; }
	public void setNickName(String nickName) { this.nickName = nickName == null ? null : nickName.toLowerCase(); touch(); }
	/** "facebook" or "google" for accounts made by a social sign-in, else null */
	public String getProvider() { return provider; }
	public void setProvider(String provider) { this.provider = provider; }
	public String getCity() { return city; }
	public void setCity(String city) { this.city = city; touch(); }
	/** a country code, e.g. "FR" */
	public String getCountry() { return country; }
	public void setCountry(String country) { this.country = country; touch(); }
	/** a language code, e.g. "en" */
	public String getLanguage() { return language; }
	public void setLanguage(String language) { this.language = language; touch(); }
	public String getGender() { return gender; }
	public void setGender(String gender) { this.gender = gender; touch(); }
	public Date getBirthdate() { return birthdate; }
	public void setBirthdate(Date birthdate) { this.birthdate = birthdate; touch(); }
	public String getMood() { return mood; }
	public void setMood(String mood) { this.mood = mood; touch(); }
	public String getTimezone() { return timezone; }
	public void setTimezone(String timezone) { this.timezone = timezone; touch(); }
	public String getMissedCallPeriod() { return missedCallPeriod; }
	public void setMissedCallPeriod(String missedCallPeriod) { this.missedCallPeriod = missedCallPeriod; touch(); }
	public boolean isVisibleInSearch() { return visibleInSearch; }
	public void setVisibleInSearch(boolean visibleInSearch) { this.visibleInSearch = visibleInSearch; touch(); }
	public boolean isVisibleInDirectory() { return visibleInDirectory; }
	public void setVisibleInDirectory(boolean visibleInDirectory) { this.visibleInDirectory = visibleInDirectory; touch(); }
	public boolean isAllowEmailNotifications() { return allowEmailNotifications; }
	public void setAllowEmailNotifications(boolean allow) { this.allowEmailNotifications = allow; touch(); }
	public boolean isAllowDefaultGwMood() { return allowDefaultGwMood; }
	public void setAllowDefaultGwMood(boolean allow) { this.allowDefaultGwMood = allow; touch(); }
	public boolean isSaveConvers() { return saveConvers; }
	public void setSaveConvers(boolean saveConvers) { this.saveConvers = saveConvers; touch(); }
	public Date getLastUpdate() { return lastUpdate; }

	/** The picture's bytes, or null for the default picture. */
	public byte[] getPicture() { return picture; }
	public String getPictureType() { return pictureType; }
	public boolean hasPicture() { return picture != null; }
	public int getPictureVersion() { return pictureVersion; }

	/** Sets the profile picture; the content type is read from the bytes (PNG, JPEG, GIF). Null: the default picture. */
	public void setPicture(byte[] bytes) {
		setPicture(bytes, bytes == null ? null : Bytes.imageType(bytes));
	}

	public void setPicture(byte[] bytes, String contentType) {
		this.picture = bytes;
		this.pictureType = bytes == null ? null : contentType;
		pictureVersion++;
		touch();
	}

	private void touch() {
		lastUpdate = new Date();
	}

	@Override
	public String toString() {
		return "Account{" + cybenexId + ", " + jid + ", " + email + "}";
	}
}
