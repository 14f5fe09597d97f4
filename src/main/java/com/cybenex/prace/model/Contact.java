package com.cybenex.prace.model;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import com.cybenex.rtcclient.Presence;

/**
 * A person of the contact list, the search results or the anonymous list. Serializable so it can
 * travel as an Intent extra. Presence comes from XMPP, not from the server, so it is not a JSON
 * property; it starts OFFLINE and is never null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Contact implements Serializable, Comparable<Contact> {

	private static final long serialVersionUID = 1L;

	/**
	 * Null for gateway or jid-only contacts.
	 */
	private String cybenexId;

	/**
	 * Bare jid; may be null.
	 */
	private String jabberId;

	private String firstName;

	private String lastName;

	private String nickName;

	private String city;

	/**
	 * A country code, a key of GeneralInfo.getCountries().
	 */
	private String country;

	/**
	 * Empty URLs, not null, for a contact made without them (gateway contacts, GalleryFragment's
	 * "All contacts" item): the adapters read getMedium() straight away.
	 */
	private PictureProfileUrls pictureUrls = new PictureProfileUrls();

	/**
	 * The hash of the space shared with this contact (stored in the contacts table as spaceHash).
	 */
	private String hash;

	private Presence presence = Presence.OFFLINE;

	public Contact() {
	}

	/**
	 * First and last name joined by one space, each part trimmed, so a last name with a leading
	 * space (as built by CybenexManager.addContactsByJid) gives no double space. With neither part
	 * set, the nickname is used; never null.
	 */
	@JsonIgnore
	public String getFullName() {
		String first = firstName == null ? "" : firstName.trim();
		String last = lastName == null ? "" : lastName.trim();
		String fullName = (first + " " + last).trim();
		return fullName.length() > 0 ? fullName : getNickName();
	}

	/**
	 * By full name, ignoring case.
	 */
	@Override
	public int compareTo(Contact another) {
		return getFullName().compareToIgnoreCase(another.getFullName());
	}

	@JsonIgnore
	public Presence getPresence() {
		return presence;
	}

	/**
	 * Null is stored as OFFLINE.
	 */
	@JsonIgnore
	public void setPresence(Presence presence) {
		this.presence = presence == null ? Presence.OFFLINE : presence;
	}

	public String getCybenexId() {
		return cybenexId;
	}

	public void setCybenexId(String cybenexId) {
		this.cybenexId = cybenexId;
	}

	public String getJabberId() {
		return jabberId;
	}

	public void setJabberId(String jabberId) {
		this.jabberId = jabberId;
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

	/**
	 * Empty string when unset, never null.
	 */
	public String getNickName() {
		return nickName == null ? "" : nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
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

	public PictureProfileUrls getPictureUrls() {
		return pictureUrls;
	}

	public void setPictureUrls(PictureProfileUrls pictureUrls) {
		this.pictureUrls = pictureUrls;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}
}
