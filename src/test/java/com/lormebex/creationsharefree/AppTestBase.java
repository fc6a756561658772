package com.lormebex.creationsharefree;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.View;
import android.widget.TextView;

import com.cydazo.leveldblib.EditMapAsync;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.GameWorld;
import standin.ShareServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app's tests share: the server stand-in on this machine, a device Google account, the
 * activity launched as Android launches it, and creations uploaded through HttpAsync.
 */
public abstract class AppTestBase {
	
	protected static final String EMAIL = "player@example.com";
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	protected ShareServer server;
	protected ActivityController<MainActivity> controller;
	private File cut;
	protected MainActivity activity;
	
	@Before
	public void startServer() {
		server = ShareServer.start(adminEmail());
		HttpAsync.urlServer = server.url();
		HttpAsync.apiURL = server.url() + "api.php";
	}
	
	@After
	public void stopServer() {
		server.stop();
	}
	
	protected String adminEmail() {
		return null;
	}
	
	protected static void addAccount(String email) {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(email, "com.google"));
	}
	
	/**
	 * Launches the app with the device account, waiting until the server knows the user.
	 */
	protected MainActivity launchSignedIn(String nickname) throws Exception {
		createUser(EMAIL, nickname);
		addAccount(EMAIL);
		launch();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getUserKey() != null;
			}
		});
		return activity;
	}
	
	protected MainActivity launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		return activity;
	}
	
	/**
	 * Runs the main looper while the app's background tasks finish, until the condition holds.
	 */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}
	
	protected void settle() throws Exception {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}
	
	/**
	 * One request through HttpAsync with the account's token; returns the reply's data.
	 */
	protected JSONObject request(String email, Request request) throws Exception {
		final HttpAsync[] done = new HttpAsync[1];
		HttpAsync httpAsync = new HttpAsync(RuntimeEnvironment.getApplication(), new AsyncTaskListener() {
			public void onTaskComplete(HttpAsync httpAsync, int result) {
				done[0] = httpAsync;
			}
		});
		httpAsync.setUserToken("token:" + email + ":1");
		request.send(httpAsync);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return done[0] != null;
			}
		});
		assertTrue(done[0].getResponseString(), done[0].wasResponseSuccess());
		return done[0].getResponseDataJSONObject();
	}
	
	protected interface Request {
		void send(HttpAsync httpAsync) throws Exception;
	}
	
	protected String createUser(String email, final String nickname) throws Exception {
		return request(email, new Request() {
			public void send(HttpAsync httpAsync) {
				httpAsync.createUser(nickname);
			}
		}).getString("k");
	}
	
	/**
	 * Uploads a creation cut from a game stand-in world by EditMap; returns its key.
	 */
	protected String upload(String email, final String name, final int category) throws Exception {
		if (cut == null) cut = cut();
		final File file = cut;
		return request(email, new Request() {
			public void send(HttpAsync httpAsync) {
				httpAsync.uploadCreation(name, "A " + name + " to share", category, Creation.PRIVACY_PUBLIC, file.getPath());
			}
		}).getString("k");
	}
	
	/**
	 * A creation file of 3 x 4 x 5 blocks that EditMapAsync cuts from a game stand-in world.
	 */
	protected File cut() throws Exception {
		GameWorld world = GameWorld.create(folder.newFolder(), "cut");
		final File file = folder.newFile();
		final int[] copied = new int[1];
		new EditMapAsync(RuntimeEnvironment.getApplication(), new com.cydazo.leveldblib.AsyncTaskListener() {
			public void onTaskComplete(int result) {
				copied[0] = result;
			}
		}).copyToFile(world.dbPath(), 0, 0, 0, 2, 3, 4, file);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return copied[0] == EditMapAsync.SUCCESS_COPY_TO_FILE;
			}
		});
		return file;
	}
	
	/**
	 * The list of the shown Browse screen's tab, once its rows have loaded.
	 */
	protected CreationsFragment tab(int index, final int rows) throws Exception {
		ViewPager pager = (ViewPager) current().getView().findViewById(R.id.pager);
		pager.setCurrentItem(index);
		final CreationsFragment list = (CreationsFragment) ((TabsPagerAdapter) pager.getAdapter()).getItem(index);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getListAdapter() != null && list.getListAdapter().getCount() == rows;
			}
		});
		return list;
	}
	
	protected static String names(CreationsFragment list) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			names.append(names.length() > 0 ? "," : "").append(((Creation) list.getListAdapter().getItem(i)).getName());
		}
		return names.toString();
	}
	
	protected Fragment current() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}
	
	/**
	 * The menu the action bar shows.
	 */
	protected Menu optionsMenu() {
		return optionsMenu(activity.getWindow().getDecorView());
	}
	
	private static Menu optionsMenu(View view) {
		if (view instanceof ActionMenuView) return ((ActionMenuView) view).getMenu();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Menu menu = optionsMenu(((ViewGroup) view).getChildAt(i));
			if (menu != null) return menu;
		}
		return null;
	}
	
	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
	
	protected static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may have no message view (seen now and then while a request runs).
		TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
		return message == null ? "" : message.getText().toString();
	}
}
