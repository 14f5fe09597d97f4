/*
 * Base for Robolectric tests of the app. The custom runner calls startBackend inside the test's
 * sandbox before Robolectric builds the application. setUpApp then clears the static state of the
 * realtime client and the animation libraries, and warms up the native graphics once. stopBackend
 * waits for the background executor, then resets the static account and notification state before
 * stopping the backend. In between, tests use helpers that run the main looper until a condition
 * holds, search view trees for texts, save screenshots, sign an account in, bind the call service
 * on demand, run GCM intents and share files over HTTP against the backend.
 */
package com.cybenex.prace;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.IInterface;
import android.text.TextUtils;
import android.view.View.MeasureSpec;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.api.LoginTokenService_;
import com.cybenex.prace.model.GeneralInfo;
import com.cybenex.prace.model.SpaceRequest;
import com.cybenex.prace.service.CallService_;
import com.cybenex.prace.storage.CybenexPrefs_;
import com.cybenex.rtcclient.WebrtcClient;
import com.cybenex.standin.Account;
import com.cybenex.standin.Backend;
import com.facebook.Session;
import com.google.android.gms.auth.GoogleAuthUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.androidannotations.api.BackgroundExecutor;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs each test against a fresh backend stand-in, with the app's singletons of the previous test dropped
 * (Robolectric keeps static state between tests). Both happen before Robolectric creates the application,
 * which reads the backend's address. The call service is not bound unless a test starts it.
 */
@RunWith(AppTestCase.Runner.class)
public abstract class AppTestCase {

	public static class Runner extends RobolectricTestRunner {

		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod)
				throws Throwable {
			// The method is invoked on the class as loaded by the sandbox. That way, the statics
			// it clears belong to the class copies the test actually uses.
			sandbox.bootstrappedClass(AppTestCase.class).getMethod("startBackend").invoke(null);
			super.beforeTest(sandbox, method, bootstrappedMethod);
		}
	}

	/**
	 * The non-final static references of these classes are nulled before each test, so later
	 * accesses build new instances instead of reusing the previous test's. Class.forName resolves
	 * the names through the sandboxed class's loader.
	 */
	private static final String[] SINGLETONS = { "com.cybenex.prace.api.LoginTokenService_",
			"com.cybenex.prace.api.RestClientWrapper_", "com.cybenex.prace.api.GalleryService_",
			"com.cybenex.prace.api.HistoryService_", "com.cybenex.prace.api.TimelineService_",
			"com.cybenex.prace.model.dao.ContactDao_", "com.cybenex.prace.model.dao.FileCacheDao_",
			"com.cybenex.prace.storage.DbAdapter_", "com.cybenex.prace.manager.CybenexContactsManager_",
			"com.cybenex.prace.api.call.CallClient", "com.cybenex.prace.service.CallService" };

	/**
	 * Static because startBackend is static and runs before any test instance exists. It is
	 * replaced on every test.
	 */
	protected static Backend backend;
	/**
	 * Stays true for as long as this class copy is loaded, so the graphics warm-up runs only once.
	 */
	private static boolean graphicsReady;
	protected Application app;

	public static void startBackend() throws Exception {
		for (String name : SINGLETONS)
			clearStatics(Class.forName(name));
		// Clearing comes first, so a singleton created while the backend starts or is set for the
		// app is not dropped.
		backend = Backend.start().useForApp();
	}

	/** Drops the static references a class keeps, its handlers aside (they are bound to the main looper). */
	private static void clearStatics(Class<?> c) throws IllegalAccessException {
		for (Field f : c.getDeclaredFields()) {
			// Final fields are skipped because setting them throws, and primitives are skipped
			// because null cannot be assigned to them.
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()
					&& f.getType() != Handler.class) {
				f.setAccessible(true);
				// The target object is null because the fields are static.
				f.set(null, null);
			}
		}
	}

	@Before
	public void setUpApp() throws Exception {
		// Instrumented for the engine stand-in, WebrtcClient's statics lose their final: only these go.
		for (String field : new String[] { "instance", "native_cb", "call_cb", "xmpp_cb", "roster_cb" })
			ReflectionHelpers.setStaticField(WebrtcClient.class, field, null);
		// Both NineOldAndroids copies keep their running animations in static lists; one left from a
		// test whose looper was reset would keep them from scheduling frames for new ones.
		com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
		com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
		// This is only valid after the runner's beforeTest has built this test's application.
		app = RuntimeEnvironment.getApplication();
		if (!graphicsReady) {
			// Robolectric's native graphics set up their JNI references on first use, and two app threads decoding at
			// once have aborted the JVM then ("JniConstants: Class not found"): a first use here.
			File png = new File(app.getCacheDir(), "first.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			// A 1×1 PNG is written and read back, so both encoding and decoding happen on the test
			// thread before any app thread uses them.
			BitmapFactory.decodeFile(png.getPath());
			graphicsReady = true;
		}
		// Until startCallService lifts this, binding the call service fails, so a sign-in in
		// another test does not start it.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, CallService_.class));
	}

	@After
	public void stopBackend() throws InterruptedException {
		// The app's background work of this test (a contacts reload binding the call service, say) ends here,
		// not in the next test.
		ThreadPoolExecutor background = (ThreadPoolExecutor) BackgroundExecutor.DEFAULT_EXECUTOR;
		// Polls every 10 ms for up to 10 s. On timeout, cleanup goes on without failing the test.
		for (long end = System.currentTimeMillis() + 10000; (background.getActiveCount() > 0
				|| !background.getQueue().isEmpty()) && System.currentTimeMillis() < end;)
			Thread.sleep(10);
		// The stand-ins' device accounts and Crouton's queue are static: a leftover would reach the next test.
		Crouton.cancelAllCroutons();
		Session.setDeviceAccessToken(null);
		Session.setActiveSession(null);
		GoogleAuthUtil.setDeviceAccount(null, null);
		// Stopped last, after the background work, so no task of this test reaches a stopped
		// backend.
		backend.stop();
	}

	/**
	 * Runs the main looper until the condition holds, the background tasks going on meanwhile. Robolectric's clock
	 * moves with the real one, so delayed posts (Picasso's batches, say) are delivered too.
	 */
	protected static void await(String what, BooleanSupplier condition) {
		// Ten-second limit. The condition is checked after each 20 ms slice of looper time, so a
		// condition that already holds returns after one idle.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// idleMainLooper runs the main looper's due tasks over 20 ms. The real sleep gives
			// background threads time to progress and post their results.
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// fail throws an AssertionError, which ends the test with the description of what was
		// awaited.
		fail("timed out waiting for " + what);
	}

	/** Runs the main looper until the app's background work has ended (the sign-in's second reload, say). */
	protected static void settle() {
		ThreadPoolExecutor background = (ThreadPoolExecutor) BackgroundExecutor.DEFAULT_EXECUTOR;
		// Both the executor and the main looper must be idle, because background tasks post to the
		// main thread, and those posts may queue more background work.
		await("background work done", () -> background.getActiveCount() == 0 && background.getQueue().isEmpty()
				&& shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Draws the activity's window into target/screens/NAME.png. */
	protected static File screenshot(Activity activity, String name) throws IOException {
		View view = activity.getWindow().getDecorView();
		// A fixed 480×800 measure and layout make screenshots independent of the configured
		// screen.
		view.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		// The mkdirs result is ignored. An existing directory is fine, and a failure surfaces when
		// the stream opens.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Whether a visible TextView in the view's tree shows the text. */
	protected static boolean shows(View view, String text) {
		// An invisible or gone view ends the search for its whole subtree, so a visible view
		// inside it is not found.
		if (view.getVisibility() != View.VISIBLE)
			return false;
		// contentEquals compares characters whatever CharSequence type the TextView holds, a
		// Spanned for example.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	/** The texts of the TextViews in the view's tree with that id, or of all of them for id 0. */
	protected static List<String> texts(View view, int id) {
		List<String> out = new ArrayList<>();
		// Unlike shows, this does not check visibility, so hidden TextViews count. The texts come
		// in depth-first, parent-before-children order.
		if (view instanceof TextView && (id == 0 || view.getId() == id))
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) view).getChildAt(i), id));
		return out;
	}

	/** The texts of the croutons on the activity (Crouton's text view has id 257). */
	protected static List<String> croutons(Activity activity) {
		return texts(activity.getWindow().getDecorView(), 257);
	}

	/** Stores the account's login token, as a past sign-in did. */
	protected String storeLogin(Account account) {
		String token = backend.loginTokenFor(account);
		// The token goes into the preference that the binder in startCallService checks before
		// creating the service.
		new CybenexPrefs_(app).loginToken().put(token);
		return token;
	}

	/** Signs the account in the way the launcher does with a stored token, and waits for the contacts. */
	protected void signIn(Account account) {
		storeLogin(account);
		GeneralInfo info = LoginTokenService_.getInstance_(app).getGeneralInfo();
		CybenexManager.getInstance().setGeneralInfo(info, null);
		// Returns once the data is loaded. Background work started by the load may still be
		// running, which settle waits for.
		await("contacts loaded", () -> CybenexManager.getInstance().hasDataLoaded());
	}

	/** The call service once the app has bound it (after startCallService), else null. */
	protected CallService_ callService;

	/**
	 * Plays Android's part for the call service: from now on the app's bindService (CallClient,
	 * reached from the sign-in's loadContacts) binds it, the service being created with Robolectric's
	 * service controller when the app's connection receives it, as BIND_AUTO_CREATE does; and the
	 * device's sticky connectivity broadcast is there, so the service connects to the engine stand-in
	 * (com.cybenex.engine.Peer plays the far side). Call it before the app signs in.
	 */
	protected void startCallService() {
		ComponentName name = new ComponentName(app, CallService_.class);
		ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		((List<?>) ReflectionHelpers.callInstanceMethod(instrumentation, "getUnbindableComponents")).remove(name);
		// The binder is handed to the app's connection. Its queryLocalInterface creates the
		// service lazily, on the first lookup by the app.
		shadowOf(app).setComponentNameAndServiceForBindService(name, new Binder() {
			@Override
			public IInterface queryLocalInterface(String descriptor) {
				if (callService == null) {
					// With no login token the service's start signs out and ends the process.
					if (TextUtils.isEmpty(new CybenexPrefs_(app).loginToken().get()))
						throw new IllegalStateException("call service bound with no login token stored");
					// Created once per test: later lookups reuse callService. The field belongs to
					// the instance, so each test starts without a service.
					callService = Robolectric.buildService(CallService_.class).create().get();
				}
				// Each lookup goes through the real service's onBind binder, so the app gets the
				// service's own interface.
				return callService.onBind(new Intent(app, CallService_.class)).queryLocalInterface(descriptor);
			}
		});
		// Because the broadcast is sticky, a receiver that the service registers later still gets
		// it.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Runs the GCMIntentService intents the app started (GCM stand-in: registration, unregistration); the others are passed over. */
	protected int runGcmIntents() {
		int n = 0;
		// Drains the queue of started services. Non-GCM intents are consumed too, so later calls
		// no longer see them.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(GCMIntentService.class.getName())) {
				runGcmIntent(intent);
				n++;
			}
		}
		return n;
	}

	/** Hands a GCM intent (e.g. a pushed message: action com.google.android.c2dm.intent.RECEIVE) to a new GCMIntentService. */
	protected void runGcmIntent(Intent intent) {
		// onHandleIntent runs directly on the test thread, not on the IntentService's worker
		// thread.
		Robolectric.buildService(GCMIntentService.class).create().get().onHandleIntent(intent);
	}

	/** Shares a file of the account with its contacts as UploadActivity does (upload, then /space); the media's hash. */
	protected static String shareFile(Account from, String name, byte[] data, String comment, Account... to) throws IOException {
		String token = backend.loginTokenFor(from);
		// Sends two requests. A multipart upload returns the stored file's URL in data. Then a
		// JSON /space request shares that URL with the recipients' ids.
		HttpPost upload = new HttpPost(backend.url() + "/account/file/upload?loginToken=" + token);
		MultipartEntity file = new MultipartEntity();
		file.addPart("file", new ByteArrayBody(data, name));
		upload.setEntity(file);
		SpaceRequest space = new SpaceRequest();
		// The upload's data field is taken as the only file URL.
		space.setFileUrls(Set.of(postToBackend(upload).get("data").getTextValue()));
		// Recipients listed twice collapse into one entry in the set.
		space.setCybenexIds(Arrays.stream(to).map(Account::getCybenexId).collect(Collectors.toSet()));
		space.setComment(comment);
		HttpPost submit = new HttpPost(backend.url() + "/space?loginToken=" + token);
		submit.setEntity(new StringEntity(new ObjectMapper().writeValueAsString(space), "application/json", "UTF-8"));
		// The hash is taken from the first element of the /space answer's data array.
		return postToBackend(submit).get("data").get(0).get("hash").getTextValue();
	}

	private static JsonNode postToBackend(HttpPost request) throws IOException {
		JsonNode answer = new ObjectMapper().readTree(new DefaultHttpClient().execute(request).getEntity().getContent());
		// Throws with the whole answer as the message when the error field is not a boolean.
		if (!answer.get("error").isBoolean()) throw new IOException(answer.toString());
		return answer;
	}
}
