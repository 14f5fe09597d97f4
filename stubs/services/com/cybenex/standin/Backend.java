// Stand-in for the app's backend server: every REST endpoint of RestClient_, the upload of
// UploadActivity, the push registration of GCMIntentService, and the pictures and files whose URLs
// it hands out, served in memory over HTTP on 127.0.0.1 (free port), with a Java API for tests and
// for the XMPP engine stand-in. Nothing is canned: each answer is computed from the kept data.
package com.cybenex.standin;

import com.cybenex.prace.model.*;
import com.cybenex.standin.Items.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.*;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.*;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.*;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class Backend {

	/** The XMPP domain of users: nick@DOMAIN, anonymous callers x_anonymous@DOMAIN. */
	public static final String DOMAIN = "jabber.app.example";
	public static final Map<String, String> COUNTRIES = ordered("FR", "France", "DE", "Germany", "GB", "United Kingdom",
			"US", "United States", "ES", "Spain", "IT", "Italy");
	public static final Map<String, String> LANGUAGES = ordered("en", "English", "fr", "French", "de", "German",
			"es", "Spanish");
	private static final Map<String, Integer> PICTURE_SIDES = ordered("xlarge", 256, "large", 128, "medium", 64,
			"thumbnail", 32);
	private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
	private static final Pattern NICK = Pattern.compile("^[a-z0-9][a-z0-9._-]{2,29}$");
	private static final String BAD_TOKEN = "Invalid login token";
	private static final Set<String> OWN_SHAPE = Set.of("/account/mood", "/account/changePassword", "/contact/listinfo");
	private static final Set<String> WITH_TOKEN = Set.of("/contact/contacts", "/contact/favorites", "/contact/search",
			"/contact/request", "/account/save", "/account/jtoken", "/account/forward", "/account/file/upload", "/space",
			"/comment", "/gallery", "/timeline/global", "/timeline/space", "/timeline/notification", "/call/turninfo",
			"/call/history", "/facebook/storeToken", "/social/google/storeToken");

	/** A non-JSON answer. */
	private record Raw(int status, String type, byte[] data) {
	}

	private record Req(String method, String path, Map<String, String> query, byte[] body, String contentType) {
		String q(String name) {
			String v = query.get(name);
			return v == null || v.isEmpty() ? null : v;
		}
	}

	/** A request the backend refuses: answered as an error entry with this text. */
	private static final class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Refusal(String text) {
			super(text);
		}
	}

	private static final Raw NOT_FOUND = new Raw(404, "text/plain;charset=UTF-8", "Not found".getBytes(UTF_8));

	/** The backend started last (the engine stand-in keeps its data here). */
	private static volatile Backend current;

	private final HttpServer server;
	private final ExecutorService pool;
	private final ObjectMapper json = new ObjectMapper();
	private final SecureRandom random = new SecureRandom();
	private final byte[] secret = new byte[32];
	private long sequence = 1000;

	private final Map<String, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Account> byToken = new HashMap<>();
	private final Map<String, String> spaces = new HashMap<>();
	private final List<FriendRequest> requests = new ArrayList<>();
	private final Map<String, Identity> identities = new LinkedHashMap<>();
	private final Map<String, StoredFile> files = new LinkedHashMap<>();
	private final List<MediaItem> media = new ArrayList<>();
	private final List<Event> events = new ArrayList<>();
	private final List<ChatMessage> chats = new ArrayList<>();
	private final List<CallRecord> calls = new ArrayList<>();
	private final List<Registration> registrations = new ArrayList<>();
	private final Map<String, String> presence = new HashMap<>();
	private final Map<String, String> failing = new HashMap<>();

	private Backend() throws IOException {
		random.nextBytes(secret);
		json.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-stand-in");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::exchange);
	}

	// ------------------------------------------------------------------ server

	/** Starts a new, empty backend on a free port of 127.0.0.1. */
	public static Backend start() {
		try {
			Backend backend = new Backend();
			// The server's dispatcher thread takes the daemon flag of the thread that starts it: a
			// daemon starter keeps a forgotten backend from holding the JVM open.
			Thread starter = new Thread(backend.server::start, "backend-stand-in-start");
			starter.setDaemon(true);
			starter.start();
			starter.join();
			current = backend;
			return backend;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}

	/** The backend started last, or null. */
	public static Backend current() {
		return current;
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** "http://127.0.0.1:PORT" */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Points the app at this backend: cybenex.rootUrl, cybenex.uploadUrl and cybenex.apiUrl. */
	public Backend useForApp() {
		for (String property : List.of("cybenex.rootUrl", "cybenex.uploadUrl", "cybenex.apiUrl"))
			System.setProperty(property, url());
		return this;
	}

	// ------------------------------------------------------------------ Java API: accounts

	/** A new account; nickName null derives one from the address. Invalid or taken values throw. */
	public synchronized Account createAccount(String email, String password, String firstName, String lastName,
			String nickName) {
		String problem = emailProblem(email, null);
		if (problem == null && nickName != null) problem = nickProblem(nickName, null);
		if (problem != null) throw new IllegalArgumentException(problem);
		return newAccount(email, password, firstName, lastName, nickName != null ? nickName : freeNick(email));
	}

	/** An anonymous caller (jid id_anonymous@DOMAIN), found by /contact/listinfo, never by search. */
	public synchronized Account createAnonymous(String firstName, String lastName) {
		String id = newId();
		Account a = new Account(id, id + "_anonymous@" + DOMAIN, token(12), true);
		a.setFirstName(firstName); a.setLastName(lastName); a.setNickName(id);
		a.setVisibleInSearch(false);
		accounts.put(id, a);
		return a;
	}

	public synchronized List<Account> accounts() {
		return new ArrayList<>(accounts.values());
	}

	public synchronized Account accountById(String cybenexId) {
		return cybenexId == null ? null : accounts.get(cybenexId);
	}

	public synchronized Account accountByEmail(String email) {
		return email == null ? null : find(a -> email.trim().equalsIgnoreCase(a.getEmail()));
	}

	/** By bare or full jid (a /resource is ignored). */
	public synchronized Account accountByJid(String jid) {
		String bare = bare(jid);
		return bare == null ? null : find(a -> a.jid.equals(bare));
	}

	public synchronized Account accountByNickName(String nickName) {
		return nickName == null ? null : find(a -> nickName.equalsIgnoreCase(a.getNickName()));
	}

	public synchronized Account accountByToken(String loginToken) {
		return loginToken == null ? null : byToken.get(loginToken);
	}

	/** Signs the account in without HTTP: a new valid login token. */
	public synchronized String loginTokenFor(Account account) {
		String t = token(16);
		account.loginTokens.add(t);
		byToken.put(t, account);
		return t;
	}

	/** True when password is the XMPP password the backend issued for this jid. */
	public synchronized boolean checkXmppPassword(String jid, String password) {
		Account a = accountByJid(jid);
		return a != null && a.xmppPassword.equals(password);
	}

	/** Issues the account a new XMPP password (as a reset on the server does): the old one stops working. */
	public synchronized String renewXmppPassword(Account account) {
		account.xmppPassword = token(12);
		return account.xmppPassword;
	}

	/** True for a TURN login/password pair /call/turninfo handed out and not yet expired. */
	public synchronized boolean checkTurnCredentials(String login, String password) {
		try {
			long expiry = Long.parseLong(login.substring(0, login.indexOf(':')));
			return expiry > System.currentTimeMillis() / 1000 && hmac("HmacSHA1", login).equals(password);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * From now on the endpoint at path (e.g. "/contact/contacts") answers an error entry with this
	 * text, as a server in trouble does; null serves it again.
	 */
	public synchronized void failEndpoint(String path, String text) {
		failing.put(path, text);
	}

	// ------------------------------------------------------------------ Java API: relations

	/** Makes a and b contacts (both ways); b counts as the one who accepted. */
	public synchronized void makeContacts(Account a, Account b) {
		if (a == b) throw new IllegalArgumentException("An account is not its own contact");
		connect(a, b);
	}

	public synchronized boolean areContacts(Account a, Account b) {
		return a.contactIds.contains(b.cybenexId);
	}

	public synchronized List<Account> contactsOf(Account a) {
		return a.contactIds.stream().map(accounts::get).collect(Collectors.toList());
	}

	public synchronized void addFavorite(Account owner, Account contact) {
		owner.favoriteIds.add(contact.cybenexId);
	}

	public synchronized void removeFavorite(Account owner, Account contact) {
		owner.favoriteIds.remove(contact.cybenexId);
	}

	/**
	 * A pending request from one jid to another (kept once per pair). When the other side had
	 * already asked, the two become contacts. False for unknown jids, self, or existing contacts.
	 */
	public synchronized boolean sendFriendRequest(String fromJid, String toJid, String message) {
		Account from = accountByJid(fromJid), to = accountByJid(toJid);
		if (from == null || to == null || from == to || areContacts(from, to)) return false;
		if (pending(to, from) != null) {
			connect(to, from);
			return true;
		}
		requests.removeIf(r -> r.fromJid().equals(from.jid) && r.toJid().equals(to.jid));
		requests.add(new FriendRequest(from.jid, to.jid, message, new Date()));
		return true;
	}

	/** Accepts the pending request of requesterJid to accepterJid: both become contacts. */
	public synchronized boolean acceptFriendRequest(String accepterJid, String requesterJid) {
		Account accepter = accountByJid(accepterJid), requester = accountByJid(requesterJid);
		if (accepter == null || requester == null || pending(requester, accepter) == null) return false;
		connect(requester, accepter);
		return true;
	}

	/** Drops the requests between the two (either way) and their contact relation, if any. */
	public synchronized void deleteFriendRequest(String ownerJid, String otherJid) {
		Account owner = accountByJid(ownerJid), other = accountByJid(otherJid);
		if (owner == null || other == null) return;
		requests.removeIf(r -> between(r.fromJid(), r.toJid(), owner.jid, other.jid));
		owner.contactIds.remove(other.cybenexId);
		other.contactIds.remove(owner.cybenexId);
		owner.favoriteIds.remove(other.cybenexId);
		other.favoriteIds.remove(owner.cybenexId);
	}

	public synchronized List<FriendRequest> friendRequests() {
		return new ArrayList<>(requests);
	}

	public synchronized List<FriendRequest> pendingRequestsTo(String jid) {
		String bare = bare(jid);
		return requests.stream().filter(r -> r.toJid().equals(bare)).collect(Collectors.toList());
	}

	// ------------------------------------------------------------------ Java API: social identities

	/** A Facebook identity; returns the access token its sign-in yields. */
	public synchronized String facebookIdentity(String email, String firstName, String lastName) {
		return identity("facebook", email, firstName, lastName);
	}

	/** A Google identity; returns the access token its sign-in yields. */
	public synchronized String googleIdentity(String email, String firstName, String lastName) {
		return identity("google", email, firstName, lastName);
	}

	public synchronized Identity identity(String accessToken) {
		return accessToken == null ? null : identities.get(accessToken);
	}

	/** A friend of that identity, seen through its gateway; returns the friend's gateway jid. */
	public synchronized String addGatewayFriend(String accessToken, String friendId, String name) {
		Identity id = identities.get(accessToken);
		if (id == null) throw new IllegalArgumentException("Unknown access token");
		String jid = friendId.toLowerCase() + "@" + (id.provider().equals("google") ? "googleplus" : "facebook") + "." + DOMAIN;
		id.friends().put(jid, name);
		return jid;
	}

	/** Links the identity of accessToken to the account as its gateway (as /…/storeToken does). */
	public synchronized void linkGateway(Account account, String accessToken) {
		Identity id = identities.get(accessToken);
		if (id == null) throw new IllegalArgumentException("Unknown access token");
		account.gateways.put(id.provider(), accessToken);
	}

	public synchronized void unlinkGateway(Account account, String provider) {
		account.gateways.remove(provider);
	}

	/** The gateway contacts of the account's linked identities: jid to name. */
	public synchronized Map<String, String> gatewayContacts(Account account) {
		Map<String, String> out = new LinkedHashMap<>();
		for (String token : account.gateways.values()) out.putAll(identities.get(token).friends());
		return out;
	}

	// ------------------------------------------------------------------ Java API: presence, chat, calls, push

	/** "OFFLINE", "BUSY", "AWAY" or "AVAILABLE" (the names of the app's Presence); OFFLINE by default. */
	public synchronized String presence(String jid) {
		return presence.getOrDefault(bare(jid), "OFFLINE");
	}

	public synchronized void setPresence(String jid, String value) {
		presence.put(bare(jid), value == null ? "OFFLINE" : value.toUpperCase());
	}

	public synchronized ChatMessage storeChatMessage(String fromJid, String toJid, String body) {
		ChatMessage m = new ChatMessage(next(), bare(fromJid), bare(toJid), body, new Date());
		chats.add(m);
		return m;
	}

	/** The messages between the two jids, oldest first. */
	public synchronized List<ChatMessage> chatMessages(String jidA, String jidB) {
		String a = bare(jidA), b = bare(jidB);
		return chats.stream().filter(m -> between(m.fromJid(), m.toJid(), a, b)).collect(Collectors.toList());
	}

	/** A call between two accounts, for /call/history; null when either jid is no account. */
	public synchronized CallRecord addCall(String callerJid, String calleeJid, Date begin, boolean answered) {
		Account caller = accountByJid(callerJid), callee = accountByJid(calleeJid);
		if (caller == null || callee == null) return null;
		CallRecord c = new CallRecord(next(), caller.cybenexId, callee.cybenexId, begin == null ? new Date() : begin, answered);
		calls.add(c);
		return c;
	}

	/** The account's calls, newest first. */
	public synchronized List<CallRecord> callHistory(Account account) {
		List<CallRecord> out = calls.stream()
				.filter(c -> c.callerId().equals(account.cybenexId) || c.calleeId().equals(account.cybenexId))
				.sorted((x, y) -> y.begin().compareTo(x.begin())).collect(Collectors.toList());
		return out;
	}

	public synchronized List<Registration> registrations() {
		return new ArrayList<>(registrations);
	}

	public synchronized List<Registration> registrationsOf(Account account) {
		return registrations.stream().filter(r -> r.cybenexId().equals(account.cybenexId)).collect(Collectors.toList());
	}

	// ------------------------------------------------------------------ Java API: files, media, timeline

	/** The hash of the space two accounts share (Contact.hash, CommentPostRequest.spaceHash). */
	public synchronized String spaceHash(Account a, Account b) {
		String key = a.cybenexId.compareTo(b.cybenexId) < 0 ? a.cybenexId + "|" + b.cybenexId : b.cybenexId + "|" + a.cybenexId;
		return spaces.computeIfAbsent(key, k -> token(8));
	}

	public synchronized List<StoredFile> files() {
		return new ArrayList<>(files.values());
	}

	public synchronized List<MediaItem> media() {
		return new ArrayList<>(media);
	}

	/** The media the account sent or was shared, newest first. */
	public synchronized List<MediaItem> mediaOf(Account account) {
		return newestFirst(media, m -> m.involves(account.cybenexId));
	}

	public synchronized MediaItem mediaByHash(String hash) {
		return media.stream().filter(m -> m.hash().equals(hash)).findFirst().orElse(null);
	}

	/** The account's timeline events, newest first. */
	public synchronized List<Event> eventsOf(Account account) {
		return newestFirst(events, e -> e.audience().contains(account.cybenexId));
	}

	// ------------------------------------------------------------------ HTTP

	private void exchange(HttpExchange ex) throws IOException {
		try {
			Req r = new Req(ex.getRequestMethod(), ex.getRequestURI().getPath(), Bytes.query(ex.getRequestURI().getRawQuery()),
					ex.getRequestBody().readAllBytes(), ex.getRequestHeaders().getFirst("Content-Type"));
			Object out;
			synchronized (this) {
				try {
					out = route(r);
				} catch (Refusal e) {
					out = fail(e.getMessage());
				}
			}
			if (out instanceof Raw raw) send(ex, raw.status(), raw.type(), raw.data());
			else send(ex, 200, "application/json;charset=UTF-8", json.writeValueAsBytes(out));
		} catch (Exception e) {
			send(ex, 500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
		if (!head) ex.getResponseBody().write(body);
	}

	private Object route(Req r) throws IOException {
		String p = r.path();
		if (failing.get(p) != null) return fail(failing.get(p));
		if (p.startsWith("/picture/")) return picture(p.substring(9));
		if (p.startsWith("/file/")) return file(p.substring(6));
		Object open = switch (p) { // no login token needed
		case "/auth/login" -> login(read(r, Credentials.class));
		case "/auth/check" -> check(r.q("loginToken"));
		case "/account/checkNickname" -> validation(nickProblem(r.q("nickname"), null));
		case "/account/checkAddress" -> validation(emailProblem(r.q("login"), null));
		case "/account/subscribe" -> subscribe(read(r, SubscribeRequest.class));
		case "/facebook/back" -> socialLogin("facebook", r.q("accessToken"));
		case "/social/google/backMobile" -> socialLogin("google", r.q("accessToken"));
		case "/mobile/register", "/mobile/unregister" -> push(Bytes.form(new String(r.body(), UTF_8)), p.endsWith("/register"));
		default -> null;
		};
		if (open != null) return open;
		Account me = accountByToken(r.q("loginToken"));
		if (OWN_SHAPE.contains(p) && me == null)
			return map(p.equals("/contact/listinfo") ? "errorMessage" : "errorMsg", BAD_TOKEN);
		if (!OWN_SHAPE.contains(p) && !WITH_TOKEN.contains(p) && !p.startsWith("/media/")) return NOT_FOUND;
		if (me == null) return fail(BAD_TOKEN);
		return switch (p) {
		case "/account/mood" -> mood(me, read(r, Mood.class));
		case "/account/changePassword" -> changePassword(me, read(r, Passwords.class));
		case "/contact/listinfo" -> listInfo(read(r, ContactsInfoRequest.class));
		case "/contact/contacts" -> ok(contacts(me));
		case "/contact/favorites" -> ok(new ArrayList<>(me.favoriteIds));
		case "/contact/search" -> search(me, r);
		case "/contact/request" -> request(me, read(r, Request.class));
		case "/account/save" -> save(me, read(r, UserSettings.class));
		case "/account/jtoken" -> jtoken(me, new String(r.body(), ISO_8859_1));
		case "/account/forward" -> forward(me, read(r, ForwardRequest.class));
		case "/account/file/upload" -> upload(me, r);
		case "/space" -> space(me, read(r, SpaceRequest.class));
		case "/comment" -> comment(me, read(r, CommentPostRequest.class));
		case "/gallery" -> gallery(me, r);
		case "/timeline/global", "/timeline/space", "/timeline/notification" -> timeline(me, r);
		case "/call/turninfo" -> ok(turn(me));
		case "/call/history" -> ok(history(me));
		case "/facebook/storeToken" -> storeToken(me, "facebook", r);
		case "/social/google/storeToken" -> storeToken(me, "google", r);
		default -> mediaAnswer(me, p.substring("/media/".length()));
		};
	}

	private <T> T read(Req r, Class<T> type) throws IOException {
		return r.body().length == 0 ? null : json.readValue(r.body(), type);
	}

	// ------------------------------------------------------------------ endpoints: sign-in and account

	private Object login(Credentials c) {
		if (c == null || blank(c.getLogin()) || blank(c.getPassword())) return fail("Missing email or password");
		Account a = accountByEmail(c.getLogin());
		if (a == null || a.getPassword() == null || !a.getPassword().equals(c.getPassword()))
			return fail("Wrong email or password");
		return ok(generalInfo(a, loginTokenFor(a), false));
	}

	private Object check(String loginToken) {
		Account a = accountByToken(loginToken);
		return a == null ? fail(BAD_TOKEN) : ok(generalInfo(a, loginToken, false));
	}

	private Object socialLogin(String provider, String accessToken) {
		Identity id = identity(accessToken);
		if (id == null || !id.provider().equals(provider)) return fail("Unknown " + provider + " access token");
		Account a = accountByEmail(id.email());
		boolean created = a == null;
		if (created) {
			a = newAccount(id.email(), null, id.firstName(), id.lastName(), freeNick(id.email()));
			a.setProvider(provider);
		}
		return ok(generalInfo(a, loginTokenFor(a), created));
	}

	private Object storeToken(Account me, String provider, Req r) {
		Identity id = identity(r.q("token"));
		if (id == null || !id.provider().equals(provider)) return fail("Unknown " + provider + " access token");
		me.gateways.put(provider, id.accessToken());
		return ok(generalInfo(me, r.q("loginToken"), false));
	}

	private Object subscribe(SubscribeRequest s) {
		if (s == null) return map("errorMsg", "Missing request");
		String problem = emailProblem(s.getEmail(), null);
		if (problem != null) return map("errorMsg", problem);
		if (blank(s.getPassword())) return map("errorMsg", "Missing password");
		Object[] picture = null;
		if (!blank(s.getProfilePicture()) && (picture = Bytes.dataUri(s.getProfilePicture())) == null)
			return map("errorMsg", "Invalid profile picture");
		Account a = newAccount(s.getEmail(), s.getPassword(), s.getFirstName(), s.getLastName(), freeNick(s.getEmail()));
		if (picture != null) a.setPicture((byte[]) picture[0], (String) picture[1]);
		return map("cybenexId", a.cybenexId);
	}

	/** Each non-null field of the settings is stored, after all of them were checked. */
	private Object save(Account me, UserSettings s) {
		if (s == null) return fail("Missing settings");
		if (s.getNickName() != null && !s.getNickName().equalsIgnoreCase(me.getNickName())) refuse(nickProblem(s.getNickName(), me));
		if (s.getEmail() != null && !s.getEmail().trim().equalsIgnoreCase(me.getEmail())) refuse(emailProblem(s.getEmail(), me));
		if (s.getLanguage() != null && !LANGUAGES.containsKey(s.getLanguage())) refuse("Unknown language");
		Date birthdate = null;
		try {
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
			format.setLenient(false);
			birthdate = blank(s.getBirthdate()) ? null : format.parse(s.getBirthdate().trim());
		} catch (ParseException e) {
			refuse("Invalid birthdate");
		}
		Object[] picture = s.getProfilePicture() == null ? null : Bytes.dataUri(s.getProfilePicture());
		if (s.getProfilePicture() != null && picture == null) refuse("Invalid profile picture");
		if (s.getNickName() != null) me.setNickName(s.getNickName().trim());
		if (s.getEmail() != null) me.setEmail(s.getEmail());
		if (birthdate != null) me.setBirthdate(birthdate);
		if (s.getFirstName() != null) me.setFirstName(s.getFirstName());
		if (s.getLastName() != null) me.setLastName(s.getLastName());
		if (s.getCity() != null) me.setCity(s.getCity());
		if (s.getCountry() != null) me.setCountry(s.getCountry());
		if (s.getGender() != null) me.setGender(s.getGender());
		if (s.getLanguage() != null) me.setLanguage(s.getLanguage());
		if (s.getTimezone() != null) me.setTimezone(s.getTimezone());
		if (s.getMissedCallPeriod() != null) me.setMissedCallPeriod(s.getMissedCallPeriod());
		if (s.getVisibleInSearch() != null) me.setVisibleInSearch(s.getVisibleInSearch());
		if (s.getVisibleInDirectory() != null) me.setVisibleInDirectory(s.getVisibleInDirectory());
		if (s.getAllowEmailNotifications() != null) me.setAllowEmailNotifications(s.getAllowEmailNotifications());
		if (s.getAllowDefaultGwMood() != null) me.setAllowDefaultGwMood(s.getAllowDefaultGwMood());
		if (s.getSaveConvers() != null) me.setSaveConvers(s.getSaveConvers());
		if (picture != null) me.setPicture((byte[]) picture[0], (String) picture[1]);
		return ok(userInfo(me));
	}

	private Object changePassword(Account me, Passwords p) {
		if (p == null || me.getPassword() == null || !me.getPassword().equals(p.getOldPassword()))
			return map("passwordChanged", "false", "errorMsg", "Wrong password");
		if (blank(p.getNewPassword())) return map("passwordChanged", "false", "errorMsg", "Invalid new password");
		me.setPassword(p.getNewPassword());
		return map("passwordChanged", "true");
	}

	/** ChangeMoodResponse's shape (as a map: that bean, a Response, does not serialize). */
	private Object mood(Account me, Mood m) {
		if (m == null) return map("errorMsg", "Missing mood");
		me.setMood(m.getMoodMsg());
		return map("error", false, "mood", me.getMood());
	}

	/** The other side of XmppTokenExchange: the account's XMPP password, encrypted with the key sent. */
	private Object jtoken(Account me, String body) {
		String b64 = body.trim();
		if (b64.length() >= 2 && b64.startsWith("\"") && b64.endsWith("\"")) b64 = b64.substring(1, b64.length() - 1);
		byte[] packed;
		try {
			packed = Base64.getDecoder().decode(b64);
		} catch (IllegalArgumentException e) {
			return fail("Malformed token request");
		}
		if (packed.length <= 16) return fail("Malformed token request");
		String jid = new String(packed, 16, packed.length - 16, UTF_8);
		if (!me.jid.equalsIgnoreCase(bare(jid))) return fail("This jid does not belong to the account");
		try {
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(packed, 0, 16, "AES"), new IvParameterSpec(iv));
			byte[] sealed = cipher.doFinal(me.xmppPassword.getBytes(UTF_8));
			byte[] answer = new byte[16 + sealed.length];
			System.arraycopy(iv, 0, answer, 0, 16);
			System.arraycopy(sealed, 0, answer, 16, sealed.length);
			return ok(Base64.getEncoder().encodeToString(answer));
		} catch (GeneralSecurityException e) {
			return fail("Cannot encrypt: " + e.getMessage());
		} finally {
			Arrays.fill(packed, (byte) 0);
		}
	}

	private Object turn(Account me) {
		String login = (System.currentTimeMillis() / 1000 + 86400) + ":" + me.cybenexId;
		TurnInfos t = new TurnInfos();
		t.setServer("turn:127.0.0.1:3478"); t.setLogin(login); t.setPassword(hmac("HmacSHA1", login));
		t.setStunServer("stun:127.0.0.1:3478");
		return t;
	}

	private Object push(Map<String, String> form, boolean register) {
		String regId = form.get("registrationId");
		if (blank(regId)) return fail("Missing registrationId");
		registrations.removeIf(r -> r.registrationId().equals(regId));
		if (register) {
			Account a = accountById(form.get("cybenexId"));
			if (a == null) return fail("Unknown account");
			registrations.add(new Registration(form.get("app"), form.get("deviceId"), regId, a.cybenexId, new Date()));
		}
		return ok(null);
	}

	// ------------------------------------------------------------------ endpoints: contacts

	/** The account's contacts, then the people whose friend request to it is pending. */
	private List<Contact> contacts(Account me) {
		List<Contact> out = new ArrayList<>();
		for (String id : me.contactIds) out.add(contactBean(accounts.get(id), me));
		for (FriendRequest r : pendingRequestsTo(me.jid)) {
			Account from = accountByJid(r.fromJid());
			if (from != null && !areContacts(me, from)) out.add(contactBean(from, me));
		}
		return out;
	}

	private Object listInfo(ContactsInfoRequest req) {
		List<Contact> out = new ArrayList<>();
		for (String jid : req == null ? Set.<String>of() : req.getJids()) {
			Account a = accountByJid(jid);
			if (a != null) out.add(contactBean(a, null));
		}
		return map("contactInfos", out);
	}

	/** A plain list: query against names and nickname, then country, city, language and age. */
	private Object search(Account me, Req r) {
		String query = r.q("query") == null ? "" : r.q("query").trim().toLowerCase();
		String country = r.q("country"), city = r.q("city"), language = r.q("language");
		int[] ages = ageRange(r.q("age"));
		return accounts.values().stream()
				.filter(a -> a != me && !a.anonym && a.isVisibleInSearch() && a.isVisibleInDirectory())
				.filter(a -> {
					String names = (a.getFullName() + " " + Objects.toString(a.getNickName(), "")).toLowerCase();
					for (String word : query.split("\\s+"))
						if (!names.contains(word)) return false;
					return true;
				})
				.filter(a -> country == null || country.equalsIgnoreCase(a.getCountry()))
				.filter(a -> city == null || city.trim().equalsIgnoreCase(a.getCity() == null ? null : a.getCity().trim()))
				.filter(a -> language == null || language.equalsIgnoreCase(a.getLanguage()))
				.filter(a -> ages == null || (a.getBirthdate() != null && ages[0] <= age(a) && age(a) <= ages[1]))
				.map(a -> contactBean(a, null)).collect(Collectors.toList());
	}

	/** "18-25", "65+" or "30"; null when there is no age filter, an empty range when unreadable. */
	private static int[] ageRange(String age) {
		if (age == null) return null;
		try {
			String a = age.trim();
			if (a.endsWith("+"))
				return new int[] { Integer.parseInt(a.substring(0, a.length() - 1).trim()), Integer.MAX_VALUE };
			String[] bounds = a.split("-");
			return new int[] { Integer.parseInt(bounds[0].trim()), Integer.parseInt(bounds[bounds.length - 1].trim()) };
		} catch (RuntimeException e) {
			return new int[] { 1, 0 };
		}
	}

	private static int age(Account a) {
		LocalDate born = a.getBirthdate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		return Period.between(born, LocalDate.now()).getYears();
	}

	private Object request(Account me, Request q) {
		Account to = q == null ? null : accountById(q.getCybenexId());
		if (to == null || to == me) return fail("Unknown contact");
		if (areContacts(me, to)) return fail("Already a contact");
		sendFriendRequest(me.jid, to.jid, q.getMessage());
		return ok(null);
	}

	// ------------------------------------------------------------------ endpoints: files, media, timeline

	private Object upload(Account me, Req r) {
		Bytes.Part part = Bytes.multipart(r.body(), r.contentType()).get("file");
		if (part == null || part.data().length == 0) return fail("Missing file part \"file\"");
		String name = part.fileName() == null || part.fileName().isBlank() ? "file"
				: part.fileName().substring(Math.max(part.fileName().lastIndexOf('/'), part.fileName().lastIndexOf('\\')) + 1);
		String type = part.contentType();
		if (blank(type) || type.equals("application/octet-stream"))
			type = Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(name), Bytes.imageType(part.data()));
		int[] size = type.startsWith("image/") ? Bytes.imageSize(part.data()) : new int[2];
		String hash = token(8);
		String url = url() + "/file/" + hash + "/" + URLEncoder.encode(name, UTF_8).replace("+", "%20");
		files.put(hash, new StoredFile(hash, me.cybenexId, name, type, part.data(), size[0], size[1], url, new Date()));
		return ok(url);
	}

	/**
	 * Each uploaded file becomes a media shared with the contacts named (and the contacts whose
	 * address is given; other addresses are kept on the media as invitations).
	 */
	private Object space(Account me, SpaceRequest s) {
		if (s == null || s.getFileUrls() == null || s.getFileUrls().isEmpty()) return fail("No file to share");
		List<StoredFile> shared = new ArrayList<>();
		for (String fileUrl : s.getFileUrls()) {
			StoredFile f = fileByUrl(fileUrl);
			if (f == null || !f.ownerId().equals(me.cybenexId)) return fail("Unknown file: " + fileUrl);
			shared.add(f);
		}
		Set<Account> to = new LinkedHashSet<>();
		for (String id : s.getCybenexIds() == null ? Set.<String>of() : s.getCybenexIds())
			to.add(contactOf(me, id));
		Set<String> emails = new LinkedHashSet<>();
		for (String email : s.getEmails() == null ? Set.<String>of() : s.getEmails()) {
			if (blank(email)) continue;
			Account a = accountByEmail(email);
			if (a != null && areContacts(me, a)) to.add(a);
			else if (a != me) emails.add(email.trim().toLowerCase());
		}
		if (to.isEmpty() && emails.isEmpty()) return fail("No contact or address to share with");
		String comment = blank(s.getComment()) ? null : s.getComment().trim();
		List<Media> out = new ArrayList<>();
		for (StoredFile f : shared) {
			MediaItem m = new MediaItem(next(), token(8), f, me.cybenexId, comment, emails, new ArrayList<>(), new Date());
			media.add(m);
			for (Account a : to) share(m, me, a, comment);
			contentEvent(m, me, to);
			out.add(mediaBean(m, me));
		}
		return ok(out);
	}

	private Object forward(Account me, ForwardRequest f) {
		MediaItem m = f == null ? null : mediaByHash(hashPart(f.getHash()));
		if (m == null || !m.involves(me.cybenexId)) return fail("Unknown media");
		if (f.getCybenexIds() == null || f.getCybenexIds().isEmpty()) return fail("No contact to forward to");
		Set<Account> to = new LinkedHashSet<>();
		for (String id : f.getCybenexIds())
			if (m.shareBetween(me.cybenexId, id) == null) to.add(contactOf(me, id));
		for (Account a : to) share(m, me, a, null);
		if (!to.isEmpty()) contentEvent(m, me, to);
		return ok(mediaBean(m, me));
	}

	private Object comment(Account me, CommentPostRequest c) {
		MediaItem m = c == null ? null : mediaByHash(hashPart(c.getFileHash()));
		if (m == null || !m.involves(me.cybenexId)) return fail("Unknown media");
		if (blank(c.getContent())) return fail("Empty comment");
		Share share = m.shares().stream().filter(s -> s.spaceHash().equals(c.getSpaceHash()) && s.involves(me.cybenexId))
				.findFirst().orElse(null);
		if (share == null) return fail("Unknown space");
		Comment k = new Comment(next(), me.cybenexId, c.getContent().trim(), new Date());
		share.comments().add(k);
		return ok(commentBean(k));
	}

	private Object mediaAnswer(Account me, String hash) {
		MediaItem m = mediaByHash(hashPart(hash));
		return m == null || !m.involves(me.cybenexId) ? fail("Unknown media") : ok(mediaBean(m, me));
	}

	private Object gallery(Account me, Req r) {
		String with = r.q("with"), filter = r.q("filterOption");
		if (filter != null && !filter.equals("image") && !filter.equals("other")) return fail("Unknown filterOption");
		List<MediaItem> all = newestFirst(media, m -> m.involves(me.cybenexId)
				&& (with == null || m.shareBetween(me.cybenexId, with) != null)
				&& (filter == null || m.file().isImage() == filter.equals("image")));
		return ok(page(all, MediaItem::id, r, 20, m -> mediaBean(m, me)));
	}

	private Object timeline(Account me, Req r) {
		String with = r.q("with");
		boolean space = r.path().endsWith("/space"), notification = r.path().endsWith("/notification");
		if (space && with == null) return fail("Missing with");
		List<Event> all = newestFirst(events, e -> e.audience().contains(me.cybenexId)
				&& (!space || (e.audience().contains(with) && (e.authorId().equals(me.cybenexId) || e.authorId().equals(with))))
				&& (!notification || !e.authorId().equals(me.cybenexId)));
		Timeline t = new Timeline();
		t.setEvents(page(all, Event::id, r, 12, e -> eventBean(e, me)));
		return ok(t);
	}

	private List<History.Event> history(Account me) {
		List<History.Event> out = new ArrayList<>();
		for (CallRecord c : callHistory(me)) {
			boolean incoming = c.calleeId().equals(me.cybenexId);
			History.Event e = new History.Event();
			e.setUser(contactBean(accounts.get(incoming ? c.callerId() : c.calleeId()), me));
			e.setType("video"); e.setCallBegin(c.begin()); e.setMissed(incoming && !c.answered());
			out.add(e);
		}
		return out;
	}

	private Object picture(String rest) {
		String[] parts = rest.split("/");
		Account a = accountById(parts[0]);
		Integer side = parts.length > 1 ? PICTURE_SIDES.get(parts[1]) : null;
		if (a == null || side == null) return NOT_FOUND;
		return a.hasPicture() ? new Raw(200, a.getPictureType(), a.getPicture())
				: new Raw(200, "image/png", Bytes.defaultPicture(side, a.cybenexId));
	}

	private Object file(String rest) {
		StoredFile f = files.get(rest.split("/")[0]);
		return f == null ? NOT_FOUND : new Raw(200, f.contentType(), f.data());
	}

	// ------------------------------------------------------------------ paging

	/**
	 * A page of the newest-first list: the items older than beforeId (ids are increasing), at most
	 * size (query parameter, else the default).
	 */
	private <I, B> Page<B> page(List<I> all, ToLongFunction<I> id, Req r, int defaultSize, Function<I, B> bean) {
		int size;
		long before;
		try {
			size = r.q("size") == null ? defaultSize : Integer.parseInt(r.q("size"));
			before = r.q("beforeId") == null ? Long.MAX_VALUE : Long.parseLong(r.q("beforeId"));
		} catch (NumberFormatException e) {
			throw new Refusal("Invalid size or beforeId");
		}
		if (size <= 0) size = defaultSize;
		List<I> rest = all.stream().filter(i -> id.applyAsLong(i) < before).collect(Collectors.toList());
		Page<B> page = new Page<>();
		page.setContent(rest.stream().limit(size).map(bean).collect(Collectors.toList()));
		page.setNumberOfElements(page.getContent().size()); page.setSize(size);
		page.setTotalElements(all.size()); page.setTotalPages((all.size() + size - 1) / size);
		page.setNumber((all.size() - rest.size()) / size); // pages before this one
		page.setFirstPage(rest.size() == all.size()); page.setLastPage(rest.size() <= size);
		return page;
	}

	// ------------------------------------------------------------------ beans the app reads

	private GeneralInfo generalInfo(Account a, String loginToken, boolean newUser) {
		GeneralInfo g = new GeneralInfo();
		g.setAuthenticated("true"); g.setLoginToken(loginToken); g.setUserInfo(userInfo(a));
		g.setCurrentLanguage(a.getLanguage()); g.setBaseImageUrl(url() + "/picture/"); g.setBaseCybenexUri(url());
		g.setServiceName("Cybenex"); g.setUserEmail(a.getEmail()); g.setUserVoiceId(a.cybenexId);
		g.setSearchMinCharacters("3");
		g.setUserVoiceSSO(hmac("HmacSHA256", "sso|" + a.cybenexId + "|" + a.getEmail())); g.setNewUser(newUser);
		g.setCountries(COUNTRIES); g.setAvailableLanguage(LANGUAGES); g.setPictureUrls(pictureUrls(a));
		return g;
	}

	private UserInfo userInfo(Account a) {
		UserInfo u = new UserInfo(a.getFirstName(), a.getLastName());
		u.setCybenexId(a.cybenexId); u.setJabberId(a.jid); u.setEmail(a.getEmail());
		u.setNickName(a.getNickName()); u.setCity(a.getCity()); u.setCountry(a.getCountry());
		Language language = new Language();
		language.setCode(a.getLanguage() == null ? "en" : a.getLanguage());
		u.setLanguage(language); u.setGender(a.getGender()); u.setBirthdate(a.getBirthdate());
		u.setMood(a.getMood()); u.setTimezone(a.getTimezone()); u.setMissedCallPeriod(a.getMissedCallPeriod());
		u.setVisibleInSearch(a.isVisibleInSearch()); u.setVisibleInDirectory(a.isVisibleInDirectory());
		u.setAllowEmailNotifications(a.isAllowEmailNotifications());
		u.setAllowDefaultGwMood(a.isAllowDefaultGwMood()); u.setSaveConvers(a.isSaveConvers()); u.setAnonym(a.anonym);
		u.setProvider(a.getProvider()); u.setImageLoaded(a.hasPicture()); u.setAcknowledged(true);
		u.setCreationDate(a.creationDate); u.setLastUpdate(a.getLastUpdate());
		return u;
	}

	private PictureProfileUrls pictureUrls(Account a) {
		PictureProfileUrls p = new PictureProfileUrls();
		String base = url() + "/picture/" + a.cybenexId + "/";
		String version = "?v=" + a.getPictureVersion();
		p.setDefaultPicture(!a.hasPicture()); p.setXlarge(base + "xlarge" + version);
		p.setLarge(base + "large" + version); p.setMedium(base + "medium" + version);
		p.setThumbnail(base + "thumbnail" + version);
		return p;
	}

	/** The account as the viewer's contact list shows it (hash: their shared space), or plain. */
	private Contact contactBean(Account a, Account viewer) {
		Contact c = new Contact();
		c.setCybenexId(a.cybenexId); c.setJabberId(a.jid); c.setFirstName(a.getFirstName());
		c.setLastName(a.getLastName()); c.setNickName(a.getNickName()); c.setCity(a.getCity());
		c.setCountry(a.getCountry()); c.setPictureUrls(pictureUrls(a));
		if (viewer != null) c.setHash(spaceHash(viewer, a));
		return c;
	}

	/** The media as the viewer sees it: the sharings the viewer is part of, named by the other side. */
	private Media mediaBean(MediaItem m, Account viewer) {
		Media b = new Media();
		StoredFile f = m.file();
		b.setId(m.id()); b.setHash(m.hash()); b.setFileName(f.fileName());
		b.setContentType(f.contentType()); b.setWidth(f.width()); b.setHeight(f.height());
		b.setWidthSmall(f.width()); b.setWidthMedium(f.width()); b.setUrl(f.url());
		b.setUrlSmall(f.url()); b.setUrlMedium(f.url()); b.setSender(m.senderId());
		for (Share s : m.shares()) {
			if (!s.involves(viewer.cybenexId)) continue;
			Sharing sharing = new Sharing();
			sharing.setCybenexId(s.other(viewer.cybenexId));
			sharing.setComments(s.comments().stream().map(this::commentBean).collect(Collectors.toList()));
			b.getSharings().add(sharing);
		}
		return b;
	}

	private CommentInfo commentBean(Comment k) {
		CommentInfo c = new CommentInfo();
		c.setId(k.id()); c.setCybenexId(k.authorId());
		Account author = accounts.get(k.authorId());
		c.setJabberId(author == null ? null : author.jid); c.setContent(k.content()); c.setPostDate(k.date());
		return c;
	}

	/** The event as the viewer sees it: own events carry no author name, a friendship names the other. */
	private Timeline.Event eventBean(Event e, Account viewer) {
		Timeline.Event b = new Timeline.Event();
		Map<String, Object> parameters = new LinkedHashMap<>();
		b.setId(e.id()); b.setType(e.type()); b.setDate(e.date());
		Account shown = accounts.get(e.authorId());
		if (e.type().equals("friendship"))
			shown = accounts.get(e.audience().stream().filter(id -> !id.equals(viewer.cybenexId)).findFirst().orElse(e.authorId()));
		b.setCybenexId(shown.cybenexId);
		if (shown != viewer) {
			b.setAuthorFirstName(shown.getFirstName());
			b.setAuthorLastName(shown.getLastName());
			parameters.put("space", spaceHash(shown, viewer));
		}
		if (e.media() != null) {
			StoredFile f = e.media().file();
			b.setFileType(f.isImage() ? "image" : "other");
			b.setFileContentType(f.contentType());
			b.setFileName(f.fileName());
			b.setFileSize(f.data().length);
			b.setMediumUrl(f.url());
			parameters.put("media", e.media().hash());
		}
		b.setParameters(parameters);
		return b;
	}

	// ------------------------------------------------------------------ helpers

	private Account newAccount(String email, String password, String firstName, String lastName, String nickName) {
		String id = newId();
		Account a = new Account(id, nickName.toLowerCase() + "@" + DOMAIN, token(12), false);
		a.setEmail(email); a.setPassword(password); a.setFirstName(firstName);
		a.setLastName(lastName); a.setNickName(nickName);
		accounts.put(id, a);
		return a;
	}

	private void connect(Account a, Account accepter) {
		requests.removeIf(r -> between(r.fromJid(), r.toJid(), a.jid, accepter.jid));
		if (areContacts(a, accepter)) return;
		a.contactIds.add(accepter.cybenexId);
		accepter.contactIds.add(a.cybenexId);
		events.add(new Event(next(), "friendship", accepter.cybenexId, Set.of(a.cybenexId, accepter.cybenexId), null, new Date()));
	}

	private FriendRequest pending(Account from, Account to) {
		return requests.stream().filter(r -> r.fromJid().equals(from.jid) && r.toJid().equals(to.jid)).findFirst().orElse(null);
	}

	private void share(MediaItem m, Account from, Account to, String comment) {
		Share s = new Share(from.cybenexId, to.cybenexId, spaceHash(from, to), new ArrayList<>(), new Date());
		if (comment != null) s.comments().add(new Comment(next(), from.cybenexId, comment, new Date()));
		m.shares().add(s);
	}

	private void contentEvent(MediaItem m, Account author, Set<Account> to) {
		Set<String> audience = new LinkedHashSet<>();
		audience.add(author.cybenexId);
		to.forEach(a -> audience.add(a.cybenexId));
		events.add(new Event(next(), "content", author.cybenexId, Collections.unmodifiableSet(audience), m, new Date()));
	}

	/** The contact of me with that id; refused when it is none. */
	private Account contactOf(Account me, String cybenexId) {
		Account a = accountById(cybenexId);
		if (a == null || !areContacts(me, a)) refuse("Not a contact: " + cybenexId);
		return a;
	}

	private StoredFile fileByUrl(String fileUrl) {
		int at = fileUrl == null ? -1 : fileUrl.indexOf("/file/");
		return at < 0 ? null : files.get(fileUrl.substring(at + 6).split("[/?]")[0]);
	}

	/** As DocumentDetailActivity does: of "a-b" the part after the dash. */
	private static String hashPart(String hash) {
		return hash == null ? null : hash.split("-").length > 1 ? hash.split("-")[1] : hash;
	}

	private String identity(String provider, String email, String firstName, String lastName) {
		String t = token(20);
		identities.put(t, new Identity(provider, t, email.trim().toLowerCase(), firstName, lastName, new LinkedHashMap<>()));
		return t;
	}

	private String emailProblem(String email, Account self) {
		if (email == null || !EMAIL.matcher(email.trim()).matches()) return "Invalid email address";
		Account owner = accountByEmail(email);
		return owner != null && owner != self ? "Email address already used" : null;
	}

	private String nickProblem(String nickName, Account self) {
		if (nickName == null || !NICK.matcher(nickName.trim().toLowerCase()).matches())
			return "Invalid nickname: 3 to 30 letters, digits, '.', '_' or '-'";
		Account owner = accountByNickName(nickName.trim());
		return owner != null && owner != self ? "Nickname already used" : null;
	}

	/** The answer ValidatorStatus reads: error false, or a list of {code, text}. */
	private static Object validation(String problem) {
		return problem == null ? map("error", false)
				: map("error", List.of(map("code", problem.startsWith("Invalid") ? "2" : "1", "text", problem, "data", null)));
	}

	private String freeNick(String email) {
		String base = email.trim().toLowerCase().replaceAll("@.*", "").replaceAll("[^a-z0-9._-]", "").replaceAll("^[._-]+", "");
		if (base.length() < 3) base = "user" + base;
		base = base.substring(0, Math.min(base.length(), 24));
		String nick = base;
		for (int n = 2; accountByNickName(nick) != null; n++) nick = base + n;
		return nick;
	}

	private Account find(Predicate<Account> test) {
		return accounts.values().stream().filter(test).findFirst().orElse(null);
	}

	private static <T> List<T> newestFirst(List<T> items, Predicate<T> keep) {
		List<T> out = items.stream().filter(keep).collect(Collectors.toList());
		Collections.reverse(out);
		return out;
	}

	/** True when from and to are x and y, either way round. */
	private static boolean between(String from, String to, String x, String y) {
		return (from.equals(x) && to.equals(y)) || (from.equals(y) && to.equals(x));
	}

	private static String bare(String jid) {
		return jid == null ? null : jid.split("/")[0].trim().toLowerCase();
	}

	private long next() {
		return ++sequence;
	}

	private String newId() {
		String id;
		do {
			id = token(5);
		} while (accounts.containsKey(id));
		return id;
	}

	private String token(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}

	private String hmac(String algorithm, String text) {
		try {
			Mac mac = Mac.getInstance(algorithm);
			mac.init(new SecretKeySpec(secret, algorithm));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Refuses the request when there is a problem (answered as an error entry with its text). */
	private static void refuse(String problem) {
		if (problem != null) throw new Refusal(problem);
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static Map<String, Object> ok(Object data) {
		return map("error", false, "data", data);
	}

	private static Map<String, Object> fail(String text) {
		return map("error", List.of(map("text", text)), "data", null);
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	@SuppressWarnings("unchecked")
	private static <V> Map<String, V> ordered(Object... keysAndValues) {
		Map<String, V> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], (V) keysAndValues[i + 1]);
		return Collections.unmodifiableMap(m);
	}
}
