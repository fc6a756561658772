/*
 * Drives the app inside Robolectric against a GameWorld created on the emulated external storage.
 * It checks that a box chosen through notification actions or through the EditorWindow floating
 * window fills the upload form, that a downloaded creation is pasted, undone or kept, that pastes
 * are refused, and that the help dialogs appear. Each test first creates a world, then reaches its
 * screen through uploadForm or pastePage, both of which launch the signed-in app. Helpers press
 * notification actions by sending their PendingIntents and start the service from the intents the
 * app queued. waitUntil polls until asynchronous work shows a toast, a dialog or a button text;
 * activity, controller and settle come from AppTestBase.
 */
package com.lormebex.creationsharefree;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lormebex.creationsharefree.standout.EditorWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import standin.GameWorld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs E19-E22 in a game stand-in world where DbInterface looks for it: selecting a box with the
 * notification and with the floating window for the upload form, pasting a downloaded creation,
 * help and opening the game.
 */
@RunWith(RobolectricTestRunner.class)
public class InWorldTest extends AppTestBase {
	
	@Test
	public void theNotificationSelectsABoxForTheUploadForm() throws Exception {
		GameWorld world = world("home");
		View form = uploadForm();
		form.findViewById(R.id.buttonSelectCreationNotification).performClick();
		press(R.string.notif_copy_start_selection);
		// The end corner is taken where the player stands after this move, so the 3 x 3 x 4 box
		// checked below depends on these coordinates.
		world.movePlayer(3.5f, 6, 4.5f, 90);
		press(R.string.notif_copy_end_selection);
		press(R.string.notif_copy_select);
		press(R.string.notif_copy_use_this);
		// The cut creation is expected as creation.zip in the parent folder of the world's
		// database path.
		assertTrue(new File(new File(world.dbPath()).getParent(), "creation.zip").isFile());
		assertSelected(form, 3, 3, 4);
	}
	
	@Test
	public void theNotificationRefusesATooLargeBoxAndOneEndedInAnotherWorld() throws Exception {
		GameWorld world = world("home");
		uploadForm().findViewById(R.id.buttonSelectCreationNotification).performClick();
		press(R.string.notif_copy_start_selection);
		// Moving 500 blocks along x makes the box larger than the app accepts, so the end is
		// refused.
		world.movePlayer(500.5f, 4, 1.5f, 0);
		press(R.string.notif_copy_end_selection);
		assertToast(R.string.toast_selection_too_large);
		// A second world is created after the start was taken in "home", so the next end falls in
		// another world and is refused.
		world("newer");
		press(R.string.notif_copy_end_selection);
		assertToast(R.string.start_and_end_in_same_world);
		// After both refusals the end action is still on the notification, so the user can retry.
		assertNotNull(action(R.string.notif_copy_end_selection));
	}
	
	@Test
	public void theNotificationStartsInAWorldPlayedAfterAStartFoundNone() throws Exception {
		uploadForm().findViewById(R.id.buttonSelectCreationNotification).performClick();
		// No world exists yet, so the start fails with the could-not-locate toast.
		press(R.string.notif_copy_start_selection);
		assertToast(R.string.could_not_locate_world_files);
		world("home");
		// Once a world exists, the same start action succeeds and the notification moves on to
		// offering the end.
		press(R.string.notif_copy_start_selection);
		assertNotNull(action(R.string.notif_copy_end_selection));
	}
	
	@Test
	public void theFloatingWindowSelectsABoxAndBringsTheAppBackWithIt() throws Exception {
		GameWorld world = world("home");
		View form = uploadForm();
		form.findViewById(R.id.buttonSelectCreationWindow).performClick();
		// Must run after the click, because startWindow replays the service starts that the click
		// queued.
		final Button action = (Button) startWindow().findViewById(R.id.buttonAction);
		action.performClick();
		world.movePlayer(3.5f, 6, 4.5f, 0);
		action.performClick();
		// The first click starts the box and the second ends it after the move. The third selects
		// it, and the label becomes "use this" only once that work finishes, hence the wait.
		action.performClick();
		waitUntil(() -> action.getText().toString().equals(activity.getString(R.string.editor_window_use_this)));
		action.performClick();
		// The window brings the app back by starting an activity; handing that intent to the
		// controller delivers it to the running activity as a new intent.
		controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertSelected(form, 3, 3, 4);
	}
	
	@Test
	public void theFloatingWindowRefusesATooSmallOrTooLargeBox() throws Exception {
		GameWorld world = world("home");
		uploadForm().findViewById(R.id.buttonSelectCreationWindow).performClick();
		Button action = (Button) startWindow().findViewById(R.id.buttonAction);
		action.performClick();
		// Ending where the selection started is refused as too small.
		action.performClick();
		assertToast(R.string.toast_selection_too_small);
		world.movePlayer(500.5f, 4, 1.5f, 0);
		action.performClick();
		assertToast(R.string.toast_selection_too_large);
		// After both refusals the button still reads "end selection", so the window stays at its
		// end step.
		assertEquals(activity.getString(R.string.editor_window_end_selection), action.getText().toString());
	}
	
	@Test
	public void aDownloadedCreationIsPastedAtThePlayerInThePagersDirectionThenUndoneOrKept() throws Exception {
		GameWorld world = world("home");
		View page = pastePage();
		// The paste is anchored at the player's block, 10,4,10.
		world.movePlayer(10.5f, 4, 10.5f, 0);
		page.findViewById(R.id.buttonPaste).performClick();
		waitForDialog(R.string.dialog_paste_success_text);
		// The 3 x 4 x 5 box cut from a flat world: bedrock at its bottom, grass at its top.
		assertEquals(7, world.block(10, 4, 10)[0]);
		// 12,7,14 is 10+2, 4+3, 10+4: the far top corner of the 3 x 4 x 5 box starting at the
		// player.
		assertEquals(2, world.block(12, 7, 14)[0]);
		// x=14 lies beyond the 3 blocks along x, so it stays empty before any turn.
		assertEquals(0, world.block(14, 4, 10)[0]);
		// Undo is still offered after the screen turns.
		activity = controller.recreate().get();
		settle();
		page = current().getView();
		assertEquals(View.VISIBLE, page.findViewById(R.id.buttonUndo).getVisibility());
		page.findViewById(R.id.buttonUndo).performClick();
		waitForDialog(R.string.dialog_undo_success_text);
		assertEquals(0, world.block(10, 4, 10)[0]);
		((ViewPager) page.findViewById(R.id.view_pager)).setCurrentItem(1);
		page.findViewById(R.id.buttonPaste).performClick();
		waitForDialog(R.string.dialog_paste_success_text);
		page.findViewById(R.id.buttonKeep).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.buttonPaste).getVisibility());
		// Keep ends the paste, so Paste is offered again and Undo is hidden.
		assertEquals(View.GONE, page.findViewById(R.id.buttonUndo).getVisibility());
		// Turned a quarter: 5 along x, 3 along z.
		assertEquals(7, world.block(14, 4, 10)[0]);
		// With the quarter turn, x+4 is filled and z+4 is empty: the reverse of the first paste.
		assertEquals(0, world.block(10, 4, 14)[0]);
	}
	
	@Test
	public void pastingWhileTheGameHoldsTheWorldOrFromABadFileIsRefused() throws Exception {
		GameWorld world = world("home");
		View page = pastePage();
		// While the world is held open, the paste must fail with the in-world error and not touch
		// the world.
		world.holdOpen();
		page.findViewById(R.id.buttonPaste).performClick();
		waitForDialog(R.string.dialog_error_in_world_text);
		world.release();
		// Overwrites the downloaded creation's zip with bytes that are not a zip, so the next
		// paste fails with the general error.
		try (FileOutputStream out = new FileOutputStream(CreationFileUtils.getCreationZip(activity, ((PasteCreationFragment) current()).getCreation()))) {
			out.write("not a zip".getBytes("UTF-8"));
		}
		page.findViewById(R.id.buttonPaste).performClick();
		waitForDialog(R.string.dialog_error_general_text);
		// Neither refused paste wrote anything, so 1,4,1 stays empty.
		assertEquals(0, world.block(1, 4, 1)[0]);
	}
	
	@Test
	public void helpIsShownAndThePasteSuccessOpensMinecraft() throws Exception {
		world("home");
		View page = pastePage();
		page.findViewById(R.id.buttonOpenPasteHelp).performClick();
		assertEquals(activity.getString(R.string.paste_help_text), dialogText());
		page.findViewById(R.id.buttonPaste).performClick();
		waitForDialog(R.string.dialog_paste_success_text);
		Button open = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
		open.performClick();
		settle();
		// Before the game's package is registered, opening it gives the not-installed toast.
		assertToast(R.string.minecraft_not_installed);
		ComponentName game = new ComponentName("com.mojang.minecraftpe", "com.mojang.minecraftpe.MainActivity");
		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		packages.addActivityIfNotPresent(game);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registering the main activity with a MAIN/LAUNCHER filter lets the package manager
		// resolve a launch intent, so the second click starts the game.
		packages.addIntentFilterForActivity(game, launcher);
		open.performClick();
		settle();
		assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());
		// Page 3 is the same page that uploadForm opens; it holds the upload help button.
		activity.displayView(3, true);
		settle();
		current().getView().findViewById(R.id.buttonOpenUploadHelp).performClick();
		assertEquals(activity.getString(R.string.upload_help_text), dialogText());
	}
	
	private static GameWorld world(String folder) throws IOException {
		return GameWorld.create(Environment.getExternalStorageDirectory(), folder);
	}
	
	private View uploadForm() throws Exception {
		launchSignedIn("Builder");
		activity.displayView(3, true);
		settle();
		return current().getView();
	}
	
	/**
	 * Uploads a creation cut from 0,0,0 to 2,3,4 of a flat world, downloads it through the app and
	 * opens its paste page from its detail page.
	 */
	private View pastePage() throws Exception {
		launchSignedIn("Builder");
		activity.download(new Creation(upload(EMAIL, "Tower", 1)));
		waitUntil(() -> !activity.getOnDeviceCreations(1).isEmpty());
		activity.viewCreation(activity.getOnDeviceCreations(1).get(0));
		settle();
		current().getView().findViewById(R.id.buttonPaste).performClick();
		settle();
		assertTrue(current() instanceof PasteCreationFragment);
		return current().getView();
	}
	
	private Notification.Action action(int title) {
		// Reads the posted notification with id 1234. It returns null when that notification or
		// its actions are missing, which lets press poll on it.
		Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1234);
		if (notification != null && notification.actions != null) {
			for (Notification.Action action : notification.actions) {
				if (action.title.toString().equals(activity.getString(title))) return action;
			}
		}
		return null;
	}
	
	/**
	 * Sends the notification button's PendingIntent as the notification does when it is tapped.
	 */
	private void press(final int title) throws Exception {
		// The action can appear after the previous step has settled, so press polls first and then
		// reads the action again from the latest notification.
		waitUntil(() -> action(title) != null);
		action(title).actionIntent.send();
		settle();
	}
	
	/**
	 * Starts the EditorWindow service with the intents the app sent, as Android does, and returns
	 * the window it added through the WindowManager.
	 */
	private View startWindow() {
		ServiceController<EditorWindow> service = null;
		Intent intent;
		// Each queued intent gets the next startId from 1. The first builds and creates the
		// service, and later ones reach the same instance, so a close-all followed by a show acts
		// on one service.
		for (int startId = 1; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; startId++) {
			service = service == null ? Robolectric.buildService(EditorWindow.class, intent).create() : service.withIntent(intent);
			service.startCommand(0, startId);
		}
		// The view added last is the newest floating window.
		List<View> views = Shadow.<ShadowWindowManagerImpl>extract(service.get().getSystemService(Context.WINDOW_SERVICE)).getViews();
		return views.get(views.size() - 1);
	}
	
	private void assertSelected(View form, int x, int y, int z) {
		// For 3,3,4 the expected text is the selected message followed by lines "3 wide", "3 high"
		// and "4 long.", each using its string resource.
		assertEquals(activity.getString(R.string.upload_creation_selected_message) + "\n" + x + " " + activity.getString(R.string.blocks_wide)
				+ "\n" + y + " " + activity.getString(R.string.blocks_high) + "\n" + z + " " + activity.getString(R.string.blocks_long) + ".",
				text(form, R.id.textViewSelectionStatus));
		Button upload = (Button) form.findViewById(R.id.buttonSubmit);
		// A selection alone leaves Submit disabled; it enables once both the name and the
		// description have text.
		assertFalse(upload.isEnabled());
		((EditText) form.findViewById(R.id.editTextName)).setText("Tower");
		((EditText) form.findViewById(R.id.editTextDescription)).setText("A tall tower");
		assertTrue(upload.isEnabled());
	}
	
	private void assertToast(int text) {
		assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
	}
	
	private void waitForDialog(final int text) throws Exception {
		// Waits until the latest dialog is an AlertDialog showing the given text, because the
		// paste and undo results arrive asynchronously.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialogText().equals(activity.getString(text)));
	}
}
