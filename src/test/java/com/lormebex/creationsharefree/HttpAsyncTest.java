package com.lormebex.creationsharefree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lormebex.creationsharefree.util.McraftError;
import com.lormebex.creationsharefree.util.McraftErrors;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ShareServer;

@RunWith(RobolectricTestRunner.class)
public class HttpAsyncTest {
	/**
	 * The three tokens name their account's email; ADMIN's matches the admin the server is started
	 * with.
	 */
	private static final String OWNER = "token:owner@test.com:1", OTHER = "token:other@test.com:1", ADMIN = "token:admin@test.com:1";
	private ShareServer server;
	private Activity activity;

	@Before
	public void setUp() {
		server = ShareServer.start("admin@test.com");
		// Both URLs point HttpAsync at this test's server, so every request and image link reaches
		// it.
		HttpAsync.urlServer = server.url();
		HttpAsync.apiURL = server.url() + "api.php";
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// Runs one request as the app does (token set, executed on the pool) and waits for onTaskComplete.
	private HttpAsync run(String token, boolean showDialog, Consumer<HttpAsync> request) throws Exception {
		// A one-element array lets the lambda set the flag.
		final boolean[] done = { false };
		HttpAsync async = new HttpAsync(activity, (httpAsync, result) -> done[0] = true, showDialog);
		async.setUserToken(token);
		request.accept(async);
		// Polls for up to ten seconds, idling the main looper every 5 ms so the completion
		// callback posted there can run.
		for (long end = System.currentTimeMillis() + 10000; !done[0] && System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("request finished", done[0]);
		return async;
	}

	private JSONObject ok(String token, Consumer<HttpAsync> request) throws Exception {
		HttpAsync async = run(token, false, request);
		// The raw response is the assertion message, so a failure shows what the server sent.
		assertTrue(async.getResponseString(), async.wasResponseSuccess());
		return async.getResponseDataJSONObject();
	}

	private String[] keys(String token, Consumer<HttpAsync> request) throws Exception {
		HttpAsync async = run(token, false, request);
		assertEquals(HttpAsync.ACTION_GET_CREATION_KEYS, async.getAction());
		JSONArray data = async.getResponseDataJSONArray();
		// No data array means no keys, giving an empty result rather than a crash.
		String[] keys = new String[data == null ? 0 : data.length()];
		for (int i = 0; i < keys.length; i++) keys[i] = data.getString(i);
		return keys;
	}

	// The request fails with the code and the app shows the McraftErrors text for it.
	private void fails(int code, String token, Consumer<HttpAsync> request) throws Exception {
		// showDialog is true so the app's error dialog appears; its message must be the error
		// text, a blank line, then the resolution.
		HttpAsync async = run(token, true, request);
		assertEquals(code, async.getResponseErrorCode());
		assertFalse(async.wasResponseSuccess());
		McraftError error = McraftErrors.getError(code);
		assertFalse(error.getErrorMessage(activity).isEmpty());
		assertEquals(error.getErrorMessage(activity) + "\n\n" + error.getErrorResolution(activity),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * Writes a zip holding creation.dat: three ints for the size, then two zero bytes per block;
	 * 3,5,2 gives 12 header bytes plus 60.
	 */
	private File creationFile(String name, int sx, int sy, int sz) throws Exception {
		File file = new File(activity.getCacheDir(), name + ".zip");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry("creation.dat"));
		DataOutputStream out = new DataOutputStream(zip);
		out.writeInt(sx);
		out.writeInt(sy);
		out.writeInt(sz);
		out.write(new byte[sx * sy * sz * 2]);
		out.flush();
		zip.close();
		return file;
	}

	@Test
	public void accountFlow() throws Exception {
		// An empty token is a bad key, while OWNER's valid token has no account yet.
		fails(HttpAsync.MCRAFT_ERROR_BAD_USER_KEY, "", a -> a.verifyUser());
		fails(HttpAsync.MCRAFT_ERROR_USER_NOT_FOUND, OWNER, a -> a.verifyUser());
		// Free email and nickname pass the availability check; once taken, each fails below, and
		// the nickname check ignores case.
		ok("", a -> a.getUser("owner@test.com", "Steve Builder"));
		// The nickname " ab" is rejected as invalid.
		fails(HttpAsync.MCRAFT_ERROR_NICKNAME_INVALID, OWNER, a -> a.createUser(" ab"));
		User owner = new User(ok(OWNER, a -> a.createUser("Steve Builder")));
		assertEquals("owner@test.com", owner.getEmail());
		assertFalse(owner.isAdmin());
		assertEquals("Steve Builder", new User(ok(OWNER, a -> a.verifyUser())).getNickname());
		fails(HttpAsync.MCRAFT_ERROR_EMAIL_EXISTS, "", a -> a.getUser("owner@test.com", ""));
		fails(HttpAsync.MCRAFT_ERROR_NICKNAME_EXISTS, "", a -> a.getUser("", "steve builder"));
		fails(HttpAsync.MCRAFT_ERROR_NICKNAME_EXISTS, OTHER, a -> a.createUser("Steve Builder"));
		assertTrue(new User(ok(ADMIN, a -> a.createUser("Admin1"))).isAdmin());

		User renamed = new User(ok(OWNER, a -> a.changeNickname("Steve 2")));
		assertEquals("Steve 2", renamed.getNickname());
		fails(HttpAsync.MCRAFT_ERROR_NICKNAME_EXISTS, ADMIN, a -> a.changeNickname("Steve 2"));
		// OTHER never got an account, since its createUser failed above.
		fails(HttpAsync.MCRAFT_ERROR_BAD_USER_KEY, OTHER, a -> a.changeNickname("Other"));
		// The three-argument lookup finds a user by key or by nickname, and nickname case is
		// ignored.
		assertEquals("Steve 2", new User(ok("", a -> a.getUser(owner.getKey(), "", ""))).getNickname());
		assertEquals(owner.getKey(), new User(ok("", a -> a.getUser("", "", "STEVE 2"))).getKey());
		fails(HttpAsync.MCRAFT_ERROR_USER_NOT_FOUND, "", a -> a.getUser("", "", "Nobody"));
	}

	@Test
	public void badArgumentsAreToldOnceAndSendNothing() throws Exception {
		int[] told = { 0, 0 };
		// A limit of 0 is rejected: the listener hears STATUS_INVALID_ARGUMENTS once, and no
		// request is made.
		new HttpAsync(activity, (httpAsync, result) -> { told[0]++; told[1] = result; }).getCreationKeys(0, 0, HttpAsync.SORT_BY_MOST_RECENT);
		// A null key with no listener must not call anything either.
		new HttpAsync(activity).getCreationData(null);
		for (int i = 0; i < 40; i++, Thread.sleep(5)) shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new int[] { 1, HttpAsync.STATUS_INVALID_ARGUMENTS }, told);
	}

	@Test
	public void creationFlow() throws Exception {
		ok(OWNER, a -> a.createUser("Owner"));
		ok(OTHER, a -> a.createUser("Other"));
		ok(ADMIN, a -> a.createUser("Admin"));
		File file = creationFile("tower", 3, 5, 2);
		fails(HttpAsync.MCRAFT_ERROR_NO_CREATION_NAME, OWNER, a -> a.uploadCreation("", "d", 4, 0, file.getPath()));
		// The fourth argument is privacy; a non-admin may not upload with privacy 1.
		fails(HttpAsync.MCRAFT_ERROR_PERMISSION_DENIED, OWNER, a -> a.uploadCreation("n", "d", 4, 1, file.getPath()));
		Creation tower = new Creation(ok(OWNER, a -> a.uploadCreation("Stone Tower", "A tall tower", 4, 0, file.getPath())));
		// The volume is the product of the dimensions, 3*5*2 = 30.
		assertEquals(3 * 5 * 2, tower.getVolume());
		assertEquals("Owner", tower.getCreatorNickname());
		String t = tower.getKey();
		File hut = creationFile("hut", 9, 9, 9);
		String big = new Creation(ok(OTHER, a -> a.uploadCreation("Big Hut", "Wooden", 1, 0, hut.getPath()))).getKey();
		// The admin's privacy-2 upload is private to its owner.
		String hidden = new Creation(ok(ADMIN, a -> a.uploadCreation("Secret", "Tower of admin", 4, 2, file.getPath()))).getKey();

		// lists: newest first, category, user, sort, search; the private one only for its owner
		assertArrayEquals(new String[] { big, t }, keys(OTHER, a -> a.getLastNCreationKeys(10)));
		assertArrayEquals(new String[] { hidden, t }, keys(ADMIN, a -> a.getCreationKeys(10, 4, HttpAsync.SORT_BY_MOST_RECENT)));
		assertArrayEquals(new String[] { t }, keys(OWNER, a -> a.getCreationKeysForUser(10, 0, HttpAsync.SORT_BY_DOWNLOADS, tower.getUser().getKey())));
		// By volume, the 9x9x9 hut (729) comes before the tower (30).
		assertArrayEquals(new String[] { big, t }, keys("", a -> a.getCreationKeys(10, 0, HttpAsync.SORT_BY_VOLUME)));
		assertArrayEquals(new String[] { t }, keys("", a -> a.getCreationKeysBySearch(10, "tower")));
		assertEquals(1, keys("", a -> a.getLastNCreationKeys(1)).length);
		assertEquals(2, run("", false, a -> a.getCreationsData(10)).getResponseDataJSONArray().length());
		// Unknown key "x" yields no entry, so three keys give two results.
		JSONArray tiny = run("", false, a -> a.getCreationsByKeys(new String[] { "x", big, t }, 1, 2)).getResponseDataJSONArray();
		assertEquals(2, tiny.length());
		assertEquals("Stone Tower", new Creation(tiny.getJSONObject(1)).getName());
		// This reply leaves the description empty.
		assertEquals("", new Creation(tiny.getJSONObject(1)).getDescription());
		fails(HttpAsync.MCRAFT_ERROR_CREATION_NOT_FOUND, OTHER, a -> a.getCreationData(hidden));

		// edit, rate
		fails(HttpAsync.MCRAFT_ERROR_PERMISSION_DENIED, OTHER, a -> a.updateCreation(t, "Mine", null, -1, -1, -1));
		// Even the owner may not change privacy; only the admin can, further below.
		fails(HttpAsync.MCRAFT_ERROR_PERMISSION_DENIED, OWNER, a -> a.updateCreation(t, null, null, -1, 1, -1));
		Creation edited = new Creation(ok(OWNER, a -> a.updateCreation(t, "Old Tower", "Tall", 5, -1, 3)));
		assertEquals("Old Tower", edited.getName());
		assertEquals(3, edited.getDefaultDirection());
		// The other arguments are null or -1, and only the privacy changes here.
		assertEquals(1, new Creation(ok(ADMIN, a -> a.updateCreation(t, null, null, -1, 1, -1))).getPrivacy());
		// With privacy 1 the tower vanishes from OTHER's list.
		assertArrayEquals(new String[] { big }, keys(OTHER, a -> a.getLastNCreationKeys(10)));
		assertEquals(4f, new Creation(ok(OTHER, a -> a.rateCreation(t, 4))).getRating(), 0);
		fails(HttpAsync.MCRAFT_ERROR_ALREADY_RATED, OTHER, a -> a.rateCreation(t, 5));
		// The rating is the average of 4 and 2, giving 3.
		assertEquals(3f, new Creation(ok(ADMIN, a -> a.rateCreation(t, 2))).getRating(), 0);

		// download: the creation file, then the downloadables unzipped into the creations dir
		File dl = new File(activity.getCacheDir(), "dl.zip");
		assertTrue(run(OTHER, false, a -> a.downloadCreationFile(t, dl.getPath())).wasResponseSuccess());
		// More than the 12 header bytes arrived.
		assertTrue(dl.length() > 12);
		String tmp = CreationFileUtils.getTempCreationZip(activity, t).getPath();
		String dir = CreationFileUtils.getCreationsDir(activity).getPath();
		// The downloadables zip is unpacked into the creations folder, and the temp zip is removed
		// after.
		assertTrue(run(OTHER, false, a -> a.downloadDownloadablesFile(t, tmp, dir)).wasResponseSuccess());
		assertTrue(CreationFileUtils.doesCreationZipExist(activity, t));
		assertNotNull(CreationFileUtils.getCreationImagePath(activity, t, Creation.IMAGE_THUMBNAIL, 4));
		assertFalse(new File(tmp).exists());
		// Both the creation's and the user's download counts rose to 1.
		assertEquals(1, new Creation(ok(OTHER, a -> a.getCreationData(t))).getNumDownloads());
		assertEquals(1, new User(ok(OTHER, a -> a.verifyUser())).getNumDownloads());
		fails(HttpAsync.MCRAFT_ERROR_CREATION_NOT_FOUND, OTHER, a -> a.downloadDownloadablesFile("nope", tmp, dir));
		InputStream image = new URL(HttpAsync.getImageURL(t, HttpAsync.IMAGE_NORMAL, 2)).openStream();
		byte[] head = new byte[4];
		assertEquals(4, image.read(head));
		image.close();
		// The image bytes start with the PNG signature.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, head);

		// delete: owner or admin
		fails(HttpAsync.MCRAFT_ERROR_PERMISSION_DENIED, OTHER, a -> a.deleteCreation(t));
		// A delete reply returns the deleted key under "k".
		assertEquals(t, ok(OWNER, a -> a.deleteCreation(t)).getString("k"));
		ok(ADMIN, a -> a.deleteCreation(big));
		fails(HttpAsync.MCRAFT_ERROR_CREATION_NOT_FOUND, OWNER, a -> a.getCreationData(t));
		// Only the private admin creation is left, and an anonymous list omits it.
		assertEquals(0, keys("", a -> a.getLastNCreationKeys(10)).length);
	}
}
